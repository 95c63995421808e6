/*
 * Stands in for the marketplace's web API (/v1/...): the in-memory state behind ApiServer (accounts and sessions,
 * categories, hourlies, jobs, work streams with their messages, proposals, invoices, deposits, feedback, notifications,
 * payments and uploaded files), started from backend/seed.json, and the handler of every endpoint.
 */
package backend;

import backend.ApiServer.Req;
import backend.ApiServer.Upload;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves each marketplace endpoint from in-memory maps that are seeded from backend/seed.json when
 * the object is built. The synchronized handle method maps the session id to a user (0 for a
 * guest) and collects the numeric path segments into r.ids. It builds a route key such as
 * "POST/v1/job/#/star", dispatches it through _route, and makes every "/files/n" string in a JSON
 * reply absolute. Records take ids from one counter that starts at 1000, and failures are thrown
 * as ApiError with a status and a JSON body. A checkout completes only on payPage, and only after
 * setPaymentsPaid(true); otherwise the caller is redirected to the canceled page.
 */
class Market {

	/** A reply other than 200, with its JSON body. */
	static class ApiError extends Exception {
		final int status;
		final JSONObject body;

		ApiError(int status, JSONObject body) {
			super(body.toString());
			this.status = status;
			this.body = body;
		}
	}

	/** Turns a stored record into its reply form. */
	interface Render {
		JSONObject of(JSONObject o) throws Exception;
	}

	static final int PAGE = 5;
	static final String[] CURRENCIES = {"GBP", "EUR", "USD"};
	static final double[] RATES = {1, 1.17, 1.27};
	static final String[] JOB_STATUS = {"Under moderation", "Receiving proposals", "Received proposals", "Accepted proposals",
			"Awarded", "Completed", "Cancelled", "Paused", "Expired", "Rejected", "Archived", "Expired (received proposals)",
			"Expired (accepted proposals)", "Removed"};
	static final Comparator<JSONObject> LATEST = Comparator.comparing((JSONObject o) -> o.optString("created_at"))
			.thenComparingInt(o -> o.optInt("id")).reversed();

	private final String _base;
	private volatile boolean _paid;
	private int _nextId = 1000;
	private JSONObject _locale;
	private JSONArray _hourlieCategories, _jobCategories;
	private final Map<Integer, JSONObject> _users = new LinkedHashMap<>(), _jobs = new LinkedHashMap<>(),
			_hourlies = new LinkedHashMap<>(), _streams = new LinkedHashMap<>(), _messages = new LinkedHashMap<>(),
			_proposals = new LinkedHashMap<>(), _invoices = new LinkedHashMap<>(), _deposits = new LinkedHashMap<>(),
			_reviews = new LinkedHashMap<>(), _notes = new LinkedHashMap<>();
	private final Map<String, Integer> _sessions = new HashMap<>(), _tokens = new HashMap<>(), _devices = new HashMap<>();
	private final Map<String, Set<Integer>> _stars = new HashMap<>();
	private final Map<String, JSONObject> _checkouts = new HashMap<>();
	private final Set<String> _expiredDevices = Collections.synchronizedSet(new LinkedHashSet<String>());
	private final List<Upload> _files = new ArrayList<>();
	private final SecureRandom _random = new SecureRandom();

	Market(String base) throws IOException {
		_base = base;
		try (InputStream in = Market.class.getResourceAsStream("/backend/seed.json")) {
			_seed(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IOException("backend/seed.json: " + e, e);
		}
	}

	void setPaymentsPaid(boolean paid) {
		_paid = paid;
	}

	/** GCM no longer knows this registration id, so subscribing it answers notregistered-device. */
	void expireDevice(String token) {
		_expiredDevices.add(token);
	}

	private void _seed(JSONObject seed) throws Exception {
		_locale = seed.getJSONObject("locale");
		_hourlieCategories = seed.getJSONArray("hourlieCategories");
		_jobCategories = seed.getJSONArray("jobCategories");
		JSONArray files = seed.getJSONArray("files");
		for (int i = 0; i < files.length(); i++) {
			Upload file = new Upload();
			file.name = files.getJSONObject(i).getString("name");
			file.type = "image/png";
			file.data = png(Integer.parseInt(files.getJSONObject(i).getString("color"), 16));
			_files.add(file);
		}
		_load(seed.getJSONArray("users"), _users);
		_load(seed.getJSONArray("hourlies"), _hourlies);
		_load(seed.getJSONArray("jobs"), _jobs);
		_load(seed.getJSONArray("reviews"), _reviews);
		for (JSONObject u : _users.values()) {
			if (u.has("token")) {
				_tokens.put(u.getString("token"), u.getInt("id"));
			}
		}
		JSONArray streams = seed.getJSONArray("streams");
		for (int i = 0; i < streams.length(); i++) {
			JSONObject s = streams.getJSONObject(i);
			JSONArray messages = (JSONArray) s.remove("messages");
			_load(new JSONArray().put(s), _streams);
			for (int j = 0; j < messages.length(); j++) {
				JSONObject m = messages.getJSONObject(j);
				post(s, m.getInt("author_id"), "message", "created", "", m.getString("comment"), 0, m.optJSONArray("attachments"));
			}
		}
	}

	/** Stores seed records by id; "age_days" and "ends_in_days" become dates. */
	private void _load(JSONArray records, Map<Integer, JSONObject> into) throws Exception {
		for (int i = 0; i < records.length(); i++) {
			JSONObject o = records.getJSONObject(i);
			String created = date(-o.optInt("age_days") * 86400000L);
			o.put("created_at", created).put("updated_at", created);
			if (o.has("ends_in_days")) {
				o.put("ends_at", date(o.getInt("ends_in_days") * 86400000L));
			}
			o.remove("age_days");
			o.remove("ends_in_days");
			into.put(o.getInt("id"), o);
		}
	}

	synchronized Object handle(Req r) throws Exception {
		Integer user = r.sid == null ? null : _sessions.get(r.sid);
		r.user = user == null ? 0 : user;
		r.ids = new ArrayList<>();
		StringBuilder key = new StringBuilder(r.method);
		for (String segment : r.path.split("/")) {
			if (segment.matches("\\d{1,9}")) {
				r.ids.add(Integer.parseInt(segment));
				key.append("/#");
			} else if (!segment.isEmpty()) {
				key.append('/').append(segment);
			}
		}
		Object result = _route(r, key.toString());
		return result instanceof JSONObject ? _absolute(result) : result;
	}

	private Object _route(Req r, String key) throws Exception {
		switch (key) {
		case "GET/v1/locale":
			return copy(_locale);
		case "GET/v1/meta/testExpire":
			throw new ApiError(426, obj("status", "upgrade-required", "error", "This version has expired, please upgrade the app"));
		case "GET/v1/user":
			return page(r, new ArrayList<>(_users.values()), this::user);
		case "POST/v1/user":
			return createUser(r);
		case "PUT/v1/user":
			return editUser(r);
		case "POST/v1/user/login": {
			JSONObject u = byPassword(r.f("email"), r.f("password"));
			return session(r, u.getInt("id"));
		}
		case "POST/v1/user/loginByToken": {
			Integer id = _tokens.get(r.f("token"));
			if (id == null) {
				String email = FacebookGraph.emailOf(r.f("token"));
				throw bad("token", email != null && byEmail(email) != null ? "registered" : "not-connected");
			}
			return session(r, id);
		}
		case "POST/v1/user/connect": {
			JSONObject u = byPassword(r.f("email"), r.f("password"));
			if (r.f("token").isEmpty()) {
				throw bad("token", "The Facebook token is missing");
			}
			_tokens.put(r.f("token"), u.getInt("id"));
			return obj("id", u.getInt("id"));
		}
		case "POST/v1/user/logout":
			_sessions.remove(r.sid);
			return obj("id", 0);
		case "GET/v1/user/isguest":
			return obj("id", r.user);
		case "POST/v1/user/subscribe":
		case "POST/v1/user/unsubscribe": {
			int me = me(r);
			if (r.f("token").isEmpty() || _expiredDevices.contains(r.f("token"))) {
				throw new ApiError(400, obj("error", "notregistered-device"));
			}
			if (key.endsWith("/subscribe")) {
				_devices.put(r.f("token"), me);
			} else {
				_devices.remove(r.f("token"));
			}
			return obj("token", r.f("token"));
		}
		case "GET/v1/user/#":
			return obj("data", pick(user(get(_users, id(r))), r.q("a")));
		case "POST/v1/user/#/image": {
			if (id(r) != me(r)) {
				throw error(403, "You can only change your own photo");
			}
			String url = store(upload(r, "image"));
			_users.get(r.user).put("photo", url);
			return obj("id", r.user, "photo", url);
		}
		case "POST/v1/user/#/contact":
			return contact(r);
		case "GET/v1/user/#/feedback":
			get(_users, id(r));
			return page(r, reviews("to_id", id(r)), this::copy);
		case "GET/v1/hourlie/#/feedback":
			get(_hourlies, id(r));
			return page(r, reviews("hourlie_id", id(r)), this::copy);
		case "POST/v1/feedback":
			return feedback(r);
		case "POST/v1/feedback/#/reply":
			return reply(r);

		case "GET/v1/job":
			return jobs(r);
		case "POST/v1/job":
			return postJob(r);
		case "GET/v1/job/#":
			return obj("data", pick(job(get(_jobs, id(r))), r.q("a")));
		case "POST/v1/job/#/activate": {
			JSONObject j = own(r, _jobs);
			boolean active = j.optInt("status", 1) == 7;
			j.put("status", active ? (count(_proposals, "job_id", j.getInt("id")) > 0 ? 2 : 1) : 7).put("active", active ? 1 : 0).put("published", active);
			return obj("active", active);
		}
		case "POST/v1/job/#/star":
			return star(r, "job", get(_jobs, id(r)));
		case "POST/v1/job/#/attach": {
			JSONObject j = own(r, _jobs);
			Upload file = upload(r, "filename");
			j.getJSONArray("attachments").put(obj("name", file.name, "url", store(file)));
			return obj("id", j.getInt("id"));
		}
		case "GET/v1/jobCategory":
			return categories(_jobCategories, _jobs.values(), j -> j.optInt("active", 1) == 1);

		case "GET/v1/hourlie":
			return hourlies(r);
		case "POST/v1/hourlie":
			return postHourlie(r);
		case "GET/v1/hourlie/#":
			return obj("data", pick(hourlie(get(_hourlies, id(r))), r.q("a")));
		case "POST/v1/hourlie/#/activate": {
			JSONObject h = own(r, _hourlies);
			h.put("published", !h.optBoolean("published", true));
			return obj("active", h.getBoolean("published"));
		}
		case "POST/v1/hourlie/#/star":
			return star(r, "hourlie", get(_hourlies, id(r)));
		case "POST/v1/hourlie/#/image": {
			JSONObject h = own(r, _hourlies);
			Upload file = upload(r, "image");
			String url = store(file), list = file.name.toLowerCase().matches(".*\\.(mp4|3gp|mov|avi|mkv|webm)")
					|| file.type.startsWith("video/") ? "videos" : "images";
			if (!h.has(list)) {
				h.put(list, new JSONArray());
			}
			int id = nextId();
			h.getJSONArray(list).put(obj("id", id, "thumb", url, "mobile", url, "url", url));
			return obj("id", id, "url", url);
		}
		case "GET/v1/hourlieCategory":
			return categories(_hourlieCategories, _hourlies.values(), h -> h.optBoolean("published", true));

		case "GET/v1/stream":
			return streams(r);
		case "GET/v1/stream/#":
			return obj("data", stream(mine(id(r), me(r)), r.user));
		case "GET/v1/stream/#/messages":
		case "GET/v1/stream/#/messages/page/#":
			return messages(r);
		case "POST/v1/stream/#/message": {
			JSONObject s = mine(id(r), me(r));
			Upload file = r.files.get("file");
			if (r.f("text").trim().isEmpty() && file == null) {
				throw bad("text", "Please write a message");
			}
			return obj("id", post(s, r.user, "message", "created", "", r.f("text").trim(), 0, file == null ? null : attachment(file)).getInt("id"));
		}
		case "POST/v1/stream/#/read":
			mine(id(r), me(r)).put("read_" + r.user, now());
			return obj("id", id(r));
		case "POST/v1/stream/#/star": {
			JSONObject s = mine(id(r), me(r));
			s.put("starred_" + r.user, !s.optBoolean("starred_" + r.user));
			return obj("id", id(r), "is_starred", s.getBoolean("starred_" + r.user));
		}
		case "POST/v1/stream/#/archive":
			mine(id(r), me(r)).put("folder_" + r.user, "archive");
			return obj("id", id(r), "folder", "archive");

		case "GET/v1/proposal/#": {
			JSONObject p = get(_proposals, id(r));
			mine(p.getInt("stream_id"), me(r));
			return obj("data", copy(p));
		}
		case "POST/v1/proposal":
			return propose(r);
		case "POST/v1/proposal/#/cancel":
		case "POST/v1/proposal/#/decline":
			return settle(r, _proposals, "proposal", key.endsWith("cancel"));
		case "GET/v1/invoice/#": {
			JSONObject i = copy(get(_invoices, id(r)));
			return obj("data", i.put("escrow", mine(i.getInt("stream_id"), me(r)).optDouble("escrow")));
		}
		case "POST/v1/invoice":
			return invoice(r);
		case "POST/v1/invoice/#/cancel":
		case "POST/v1/invoice/#/decline":
			return settle(r, _invoices, "invoice", key.endsWith("cancel"));
		case "POST/v1/deposit": {
			int me = me(r);
			JSONObject s = seller(r);
			double amount = dec(r.f("req_amt"));
			if (amount <= 0) {
				throw bad("req_amt", "Please enter the amount of the deposit");
			}
			JSONObject d = entity(_deposits, s, me, amount);
			post(s, me, "deposit_request", "created", name(me) + " requested a deposit", "", d.getInt("id"), null);
			return obj("id", d.getInt("id"), "stream_id", s.getInt("id"));
		}
		case "POST/v1/deposit/#/cancel":
		case "POST/v1/deposit/#/decline":
			return settle(r, _deposits, "deposit_request", key.endsWith("cancel"));

		case "GET/v1/notification": {
			JSONArray data = new JSONArray();
			for (JSONObject n : mineNotes(me(r))) {
				data.put(copy(n));
			}
			return obj("data", data, "count", data.length());
		}
		case "GET/v1/notification/countNew": {
			int count = 0;
			for (JSONObject n : mineNotes(me(r))) {
				count += n.getInt("is_read") == 0 ? 1 : 0;
			}
			return obj("count", count);
		}
		case "GET/v1/notification/#/read": {
			JSONObject n = get(_notes, id(r));
			if (n.getInt("user_id") != me(r)) {
				throw error(404, "No such notification");
			}
			n.put("is_read", 1);
			return obj("id", id(r));
		}

		case "POST/v1/payment/checkout":
			return checkout(r);
		case "GET/v1/payment/escrowBalance": {
			int me = me(r);
			double sum = 0;
			for (JSONObject s : _streams.values()) {
				if ((s.getInt("buyer_id") == me || s.getInt("seller_id") == me) && s.getInt("seller_id") == num(r.q("seller"))
						&& s.optInt("job_id") == num(r.q("project"))) {
					sum += s.optDouble("escrow");
				}
			}
			return obj("available_balance", round(sum));
		}
		case "GET/payment/succeed":
		case "GET/payment/canceled":
		case "GET/payment/error":
			return "<html><body><p>Payment " + key.substring(12) + "</p></body></html>";
		case "GET/files/#": {
			Upload file = id(r) <= _files.size() ? _files.get(id(r) - 1) : null;
			if (file == null) {
				throw error(404, "No such file");
			}
			String type = URLConnection.guessContentTypeFromName(file.name);
			r.type = type != null ? type : file.type;
			return file.data;
		}
		default:
			if (key.startsWith("GET/payment/page/")) {
				return payPage(r, key.substring(17));
			}
			throw error(404, "Not found: " + r.method + " " + r.path);
		}
	}

	// ---- accounts

	private JSONObject createUser(Req r) throws Exception {
		boolean facebook = r.q("via").equals("facebook");
		String email = r.f("email").trim().toLowerCase();
		if (r.f("fname").trim().isEmpty() || r.f("lname").trim().isEmpty()) {
			throw bad("fname", "Please enter your first and last name");
		}
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw bad("email", "Please enter a valid e-mail address");
		}
		if (byEmail(email) != null) {
			throw bad("email", "registered");
		}
		if (facebook ? r.f("token").isEmpty() : r.f("password").length() < 5) {
			throw facebook ? bad("token", "The Facebook token is missing") : bad("password", "The password needs at least 5 characters");
		}
		int id = nextId();
		_users.put(id, obj("id", id, "fname", r.f("fname").trim(), "lname", r.f("lname").trim(), "email", email,
				"password", facebook ? "" : r.f("password"), "country", _locale.optString("country"), "city", "",
				"currency", _locale.optString("currency"), "created_at", now()));
		if (facebook) {
			_tokens.put(r.f("token"), id);
		}
		return obj("id", id);
	}

	private JSONObject editUser(Req r) throws Exception {
		JSONObject u = _users.get(me(r));
		if (r.has("currency") && !Arrays.asList(CURRENCIES).contains(r.f("currency"))) {
			throw bad("currency", "Unknown currency");
		}
		if ((r.has("fname") && r.f("fname").trim().isEmpty()) || (r.has("lname") && r.f("lname").trim().isEmpty())) {
			throw bad("fname", "Please enter your first and last name");
		}
		for (String k : new String[] {"currency", "fname", "lname", "job_title", "about"}) {
			if (r.has(k)) {
				u.put(k, r.f(k).trim());
			}
		}
		return obj("id", r.user);
	}

	private JSONObject byEmail(String email) {
		for (JSONObject u : _users.values()) {
			if (u.optString("email").equalsIgnoreCase(email.trim())) {
				return u;
			}
		}
		return null;
	}

	private JSONObject byPassword(String email, String password) throws Exception {
		JSONObject u = byEmail(email);
		if (u == null || u.optString("password").isEmpty() || !u.optString("password").equals(password)) {
			throw bad("email", "Wrong e-mail address or password");
		}
		return u;
	}

	private JSONObject session(Req r, int id) throws Exception {
		byte[] bytes = new byte[16];
		_random.nextBytes(bytes);
		StringBuilder sid = new StringBuilder();
		for (byte b : bytes) {
			sid.append(String.format("%02x", b));
		}
		_sessions.put(sid.toString(), id);
		r.cookieOut = sid.toString();
		return obj("id", id);
	}

	private int me(Req r) throws Exception {
		if (r.user == 0) {
			throw error(401, "Please log in");
		}
		return r.user;
	}

	private String name(int id) {
		JSONObject u = _users.get(id);
		return u == null ? "Someone" : (u.optString("fname") + " " + u.optString("lname")).trim();
	}

	private JSONObject user(JSONObject u) throws Exception {
		JSONObject o = copy(u);
		for (String k : new String[] {"password", "email", "token"}) {
			o.remove(k);
		}
		List<JSONObject> reviews = reviews("to_id", u.getInt("id"));
		return o.put("rating", average(reviews)).put("reviews_count", reviews.size())
				.put("hour_rate", prices(u.optDouble("hour_rate", 0), u.optString("currency", "GBP")))
				.put("online", _sessions.containsValue(u.getInt("id")) ? 1 : 0);
	}

	private JSONObject contact(Req r) throws Exception {
		int me = me(r), to = get(_users, id(r)).getInt("id");
		if (to == me) {
			throw bad("user", "You can't contact yourself");
		}
		if (r.f("text").trim().isEmpty()) {
			throw bad("text", "Please write a message");
		}
		JSONObject s = null;
		for (JSONObject t : _streams.values()) {
			if (t.getInt("buyer_id") == me && t.getInt("seller_id") == to && t.optInt("job_id") == 0 && t.optInt("hourlie_id") == 0) {
				s = t;
			}
		}
		if (s == null) {
			String title = r.f("title").trim();
			s = newStream(me, to, 0, 0, title.isEmpty() ? "Message from " + name(me) : title, _users.get(me).optString("currency", "GBP"));
		}
		post(s, me, "message", "created", "", r.f("text").trim(), 0, null);
		return obj("id", s.getInt("id"));
	}

	// ---- categories, jobs and hourlies

	private JSONObject categories(JSONArray categories, Iterable<JSONObject> items, Predicate<JSONObject> shown) throws Exception {
		JSONArray data = new JSONArray();
		for (int i = 0; i < categories.length(); i++) {
			JSONObject c = categories.getJSONObject(i);
			JSONArray subs = c.optJSONArray("categories"), out = new JSONArray();
			int total = 0;
			for (int j = -1; j < (subs == null ? 0 : subs.length()); j++) {
				JSONObject sub = j < 0 ? c : subs.getJSONObject(j);
				int count = 0;
				for (JSONObject item : items) {
					count += item.optInt("category_id") == sub.getInt("id") && shown.test(item) ? 1 : 0;
				}
				total += count;
				if (j >= 0) {
					out.put(obj("id", sub.getInt("id"), "name", sub.getString("name"), "count", count));
				}
			}
			data.put(obj("id", c.getInt("id"), "name", c.getString("name"), "count", total, "categories", out));
		}
		return obj("data", data);
	}

	/** The top category that holds the id (the id itself for a top one), or 0 when unknown. */
	private int topCategory(JSONArray categories, int id) throws Exception {
		for (int i = 0; i < categories.length(); i++) {
			JSONObject c = categories.getJSONObject(i);
			JSONArray subs = c.optJSONArray("categories");
			for (int j = 0; subs != null && j < subs.length(); j++) {
				if (subs.getJSONObject(j).getInt("id") == id) {
					return c.getInt("id");
				}
			}
			if (c.getInt("id") == id) {
				return id;
			}
		}
		return 0;
	}

	private boolean matches(Req r, JSONArray categories, JSONObject item, String kind, String text) throws Exception {
		int category = num(r.q("f[cat]")), cat = item.optInt("category_id");
		if (category != 0 && cat != category && topCategory(categories, cat) != category) {
			return false;
		}
		if (r.q("f[favourites]").equals("1") && !stars(kind, item.getInt("id")).contains(r.user)) {
			return false;
		}
		for (String word : r.q("f[q]").toLowerCase().trim().split("\\s+")) {
			if (!text.toLowerCase().contains(word)) {
				return false;
			}
		}
		return true;
	}

	private JSONObject jobs(Req r) throws Exception {
		int owner = num(r.q("f[user_id]"));
		String sort = r.q("sort");
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject j : _jobs.values()) {
			int uid = j.getInt("user_id"), status = jobStatus(j);
			boolean shown = j.optInt("active", 1) == 1 || (owner == uid && r.user == uid);
			if (shown && (owner == 0 || uid == owner) && matches(r, _jobCategories, j, "job", j.optString("title") + " " + j.optString("description"))
					&& (!sort.equals("urgent") || j.optBoolean("is_urgent")) && (!sort.equals("openforproposal") || status == 1 || status == 2)) {
				out.add(job(j));
			}
		}
		out.sort(LATEST);
		return page(r, out, o -> o);
	}

	private int jobStatus(JSONObject j) {
		int status = j.optInt("status", 1);
		boolean expired = j.optString("ends_at").compareTo(now()) < 0;
		return expired && status == 1 ? 8 : expired && status == 2 ? 11 : expired && status == 3 ? 12 : status;
	}

	private JSONObject job(JSONObject j) throws Exception {
		int id = j.getInt("id"), status = jobStatus(j);
		return copy(j).put("price", prices(j.optDouble("price", 0), j.optString("currency", "GBP")))
				.put("status", obj("id", status, "label", JOB_STATUS[status])).put("is_urgent", j.optBoolean("is_urgent"))
				.put("proposal_count", count(_proposals, "job_id", id)).put("starred_by", new JSONArray(stars("job", id)))
				.put("html_url", _base + "/job/" + id);
	}

	private JSONObject postJob(Req r) throws Exception {
		JSONObject u = _users.get(me(r));
		String title = r.f("title").trim(), currency = r.f("currency").isEmpty() ? u.optString("currency", "GBP") : r.f("currency");
		if (title.isEmpty()) {
			throw bad("title", "Please enter a title for the job");
		}
		if (r.f("description").trim().isEmpty()) {
			throw bad("description", "Please describe the job");
		}
		if (!Arrays.asList(CURRENCIES).contains(currency)) {
			throw bad("currency", "Unknown currency");
		}
		int id = nextId();
		JSONObject j = obj("id", id, "user_id", r.user, "category_id", num(r.f("category_id")), "title", title,
				"description", r.f("description").trim(), "currency", currency, "price", dec(r.f("price")),
				"unit", r.f("unit").isEmpty() ? "fixed" : r.f("unit"), "is_urgent", false, "active", 1, "published", true, "status", 1,
				"attachments", new JSONArray(), "created_at", now(), "updated_at", now(), "ends_at", date(30 * 86400000L));
		if (r.f("local").equals("1")) {
			j.put("location", obj("city", u.optString("city"), "country", u.optString("country", "GB")));
		}
		_jobs.put(id, j);
		return obj("id", id);
	}

	private JSONObject hourlies(Req r) throws Exception {
		int owner = num(r.q("f[user_id]"));
		String sort = r.q("sort"), country = r.q("f[country]");
		String currency = r.user > 0 ? _users.get(r.user).optString("currency", "GBP") : _locale.optString("currency");
		double min = dec(r.q("min_price")), max = dec(r.q("max_price"));
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject h : _hourlies.values()) {
			int uid = h.getInt("user_id");
			double price = prices(h.optDouble("price"), h.optString("currency")).getDouble(currency);
			JSONArray videos = h.optJSONArray("videos");
			if ((h.optBoolean("published", true) || (owner == uid && r.user == uid)) && (owner == 0 || uid == owner)
					&& (country.isEmpty() || country.equalsIgnoreCase(_users.get(uid).optString("country")))
					&& matches(r, _hourlieCategories, h, "hourlie", h.optString("title") + " " + h.optString("description") + " " + h.optString("tags"))
					&& (!sort.equals("with-videos") || (videos != null && videos.length() > 0)) && price >= min && (max <= 0 || price < max)) {
				out.add(hourlie(h));
			}
		}
		out.sort(sort.equals("top-picks") ? Comparator.comparingInt((JSONObject o) -> o.optInt("featured"))
				.thenComparingDouble(o -> o.optDouble("rating")).reversed().thenComparing(LATEST)
				: sort.equals("most-popular") ? Comparator.comparingInt((JSONObject o) -> o.optInt("sales")).reversed().thenComparing(LATEST)
				: LATEST);
		return page(r, out, o -> o);
	}

	private JSONObject hourlie(JSONObject h) throws Exception {
		int id = h.getInt("id");
		List<JSONObject> reviews = reviews("hourlie_id", id);
		return copy(h).put("price", prices(h.optDouble("price"), h.optString("currency", "GBP"))).put("rating", average(reviews))
				.put("reviews_count", reviews.size()).put("active", h.optBoolean("published", true) ? 1 : 0)
				.put("starred_by", new JSONArray(stars("hourlie", id))).put("html_url", _base + "/hourlie/" + id);
	}

	private JSONObject postHourlie(Req r) throws Exception {
		JSONObject u = _users.get(me(r));
		String title = r.f("title").trim(), currency = r.f("currency").isEmpty() ? u.optString("currency", "GBP") : r.f("currency");
		int category = num(r.f("category_id")), days = num(r.f("delivery_days"));
		if (title.isEmpty()) {
			throw bad("title", "Please enter a title for the hourlie");
		}
		if (r.f("description").trim().isEmpty()) {
			throw bad("description", "Please describe the hourlie");
		}
		if (dec(r.f("price")) <= 0) {
			throw bad("price", "Please enter a price");
		}
		if (!Arrays.asList(CURRENCIES).contains(currency)) {
			throw bad("currency", "Unknown currency");
		}
		if (topCategory(_hourlieCategories, category) == 0) {
			throw bad("category_id", "Please choose a category");
		}
		if (days <= 0) {
			throw bad("delivery_days", "Please enter the delivery time in days");
		}
		int id = nextId();
		_hourlies.put(id, obj("id", id, "user_id", r.user, "category_id", category, "title", title, "description", r.f("description").trim(),
				"currency", currency, "price", dec(r.f("price")), "tags", r.f("tagList"), "requirements", r.f("requirements"),
				"delivery_days", days, "duration", num(r.f("duration")), "local", r.f("local"), "sales", 0, "featured", 0,
				"published", true, "images", new JSONArray(), "videos", new JSONArray(), "created_at", now()));
		return obj("id", id);
	}

	private JSONObject star(Req r, String kind, JSONObject item) throws Exception {
		int me = me(r), owner = item.getInt("user_id");
		Set<Integer> stars = stars(kind, item.getInt("id"));
		boolean active = !stars.remove(me);
		if (active) {
			stars.add(me);
			if (owner != me) {
				notify(owner, me, "star_" + kind, name(me) + " starred your " + kind + " \"" + item.optString("title") + "\"", 0, item.getInt("id"));
			}
		}
		return obj("active", active);
	}

	private Set<Integer> stars(String kind, int id) {
		return _stars.computeIfAbsent(kind + "/" + id, k -> new LinkedHashSet<>());
	}

	// ---- reviews

	private List<JSONObject> reviews(String key, int id) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject v : _reviews.values()) {
			if (v.optInt(key) == id) {
				out.add(v);
			}
		}
		out.sort(LATEST);
		return out;
	}

	/** The app shows a member's or hourlie's rating as a fraction of 1 (x100 %); a review rates 1 to 5 stars. */
	private double average(List<JSONObject> reviews) {
		double sum = 0;
		for (JSONObject v : reviews) {
			sum += v.optDouble("rating");
		}
		return reviews.isEmpty() ? 0 : round(sum / reviews.size() / 5);
	}

	private JSONObject feedback(Req r) throws Exception {
		int me = me(r), rating = num(r.f("rating"));
		JSONObject i = _invoices.get(num(r.f("invoice_id")));
		if (i == null) {
			throw bad("invoice_id", "Unknown invoice");
		}
		JSONObject s = mine(i.getInt("stream_id"), me);
		if (num(r.f("to_id")) != other(s, me)) {
			throw bad("to_id", "Feedback goes to the other member of the work stream");
		}
		if (i.getString("status").equals("pending") || i.getString("status").equals("cancelled") || i.getString("status").equals("declined")) {
			throw bad("invoice_id", "Feedback can be left once the invoice is paid");
		}
		if (reviewed(me, i.getInt("id"))) {
			throw bad("invoice_id", "You have already left feedback for this invoice");
		}
		if (rating < 1 || rating > 5) {
			throw bad("rating", "Please rate from 1 to 5");
		}
		if (r.f("comments").trim().isEmpty()) {
			throw bad("comments", "Please write a comment");
		}
		int id = nextId();
		_reviews.put(id, obj("id", id, "user_id", me, "to_id", other(s, me), "rating", rating, "comment", r.f("comments").trim(),
				"created_at", now(), "replies", new JSONArray(), "hourlie_id", s.optInt("hourlie_id"), "job_id", s.optInt("job_id"),
				"invoice_id", i.getInt("id"), "stream_id", s.getInt("id")));
		post(s, me, "feedback", "created", name(me) + " left feedback", r.f("comments").trim(), id, null);
		return obj("id", id);
	}

	private boolean reviewed(int user, int invoice) {
		for (JSONObject v : _reviews.values()) {
			if (v.optInt("user_id") == user && v.optInt("invoice_id") == invoice) {
				return true;
			}
		}
		return false;
	}

	private JSONObject reply(Req r) throws Exception {
		int me = me(r);
		JSONObject v = get(_reviews, id(r));
		if (v.getInt("to_id") != me) {
			throw error(403, "Only the reviewed member can reply");
		}
		if (v.getJSONArray("replies").length() > 0) {
			throw bad("comment", "You have already replied to this feedback");
		}
		if (r.f("comment").trim().isEmpty()) {
			throw bad("comment", "Please write a reply");
		}
		v.getJSONArray("replies").put(obj("comment", r.f("comment").trim(), "created_at", now()));
		notify(v.getInt("user_id"), me, "feedback_reply", name(me) + " replied to your feedback", v.optInt("stream_id"), v.getInt("id"));
		return obj("id", v.getInt("id"));
	}

	// ---- streams and messages

	private JSONObject newStream(int buyer, int seller, int job, int hourlie, String title, String currency) throws Exception {
		int id = nextId();
		JSONObject s = obj("id", id, "buyer_id", buyer, "seller_id", seller, "job_id", job, "hourlie_id", hourlie, "title", title,
				"description", "", "currency", currency, "status", "discussion", "escrow", 0, "created_at", now(), "updated_at", now());
		_streams.put(id, s);
		return s;
	}

	private JSONObject mine(int id, int me) throws Exception {
		JSONObject s = get(_streams, id);
		if (s.getInt("buyer_id") != me && s.getInt("seller_id") != me) {
			throw error(403, "This work stream isn't yours");
		}
		return s;
	}

	/** The stream named by the form's stream_id, which the caller must sell in. */
	private JSONObject seller(Req r) throws Exception {
		JSONObject s = _streams.get(num(r.f("stream_id")));
		if (s == null || s.getInt("seller_id") != me(r)) {
			throw bad("stream_id", "Only the seller of the work stream can do this");
		}
		return s;
	}

	private int other(JSONObject s, int user) throws Exception {
		return s.getInt("buyer_id") == user ? s.getInt("seller_id") : s.getInt("buyer_id");
	}

	private List<JSONObject> messagesOf(int stream) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject m : _messages.values()) {
			if (m.optInt("stream_id") == stream) {
				out.add(m);
			}
		}
		return out;
	}

	private JSONObject latestProposal(int stream) {
		JSONObject latest = null;
		for (JSONObject p : _proposals.values()) {
			latest = p.optInt("stream_id") == stream ? p : latest;
		}
		return latest;
	}

	private JSONObject stream(JSONObject s, int me) throws Exception {
		int id = s.getInt("id");
		boolean seller = s.getInt("seller_id") == me, progress = s.optString("status").equals("progress");
		List<JSONObject> messages = messagesOf(id);
		JSONObject last = messages.isEmpty() ? null : messages.get(messages.size() - 1), proposal = latestProposal(id);
		return obj("id", id, "status", s.optString("status"), "folder", s.optString("folder_" + me, "default"),
				"is_starred", s.optBoolean("starred_" + me), "is_seller", seller, "job_id", s.optInt("job_id"),
				"hourlie_id", s.optInt("hourlie_id"), "proposal_status", proposal == null ? "" : proposal.getString("status"),
				"clarification_status", "", "title", s.optString("title"), "description", s.optString("description"),
				"currency", s.optString("currency", "GBP"), "last_message_id", last == null ? 0 : last.getInt("id"),
				"last_message", last == null ? "" : last.optString("comment").isEmpty() ? last.optString("event_text") : last.optString("comment"),
				"read_at", s.optString("read_" + me), "created_at", s.optString("created_at"), "updated_at", s.optString("updated_at"),
				"participant_id", other(s, me), "escrow", s.optDouble("escrow", 0),
				"permissions", obj("StreamProposalAttachment", obj("enabled", seller && !progress),
						"StreamInvoiceAttachment", obj("enabled", seller && progress), "StreamRequestDepositAttachment", obj("enabled", seller)));
	}

	private JSONObject streams(Req r) throws Exception {
		int me = me(r);
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject s : _streams.values()) {
			if (s.getInt("buyer_id") == me || s.getInt("seller_id") == me) {
				JSONObject v = stream(s, me);
				if (is(r, "f[folder]", v.getString("folder")) && is(r, "f[status]", v.getString("status"))
						&& is(r, "f[proposal]", v.getString("proposal_status")) && is(r, "f[starred]", v.getBoolean("is_starred") ? "1" : "0")
						&& is(r, "f[unread]", v.getString("read_at").isEmpty() ? "1" : "0")) {
					out.add(v);
				}
			}
		}
		out.sort(Comparator.comparing((JSONObject o) -> o.optString("updated_at")).thenComparingInt(o -> o.optInt("id")).reversed());
		return page(r, out, o -> o);
	}

	private boolean is(Req r, String filter, String value) {
		return r.q(filter).isEmpty() || r.q(filter).equals(value);
	}

	private JSONObject messages(Req r) throws Exception {
		int id = mine(id(r), me(r)).getInt("id");
		List<JSONObject> messages = messagesOf(id);
		int pages = Math.max(1, (messages.size() + PAGE - 1) / PAGE);
		int page = Math.min(pages, Math.max(1, r.ids.size() > 1 ? r.ids.get(1) : num(r.q("page"))));
		JSONArray data = new JSONArray();
		for (int i = (page - 1) * PAGE; i < Math.min(messages.size(), page * PAGE); i++) {
			data.put(message(messages.get(i), r.user));
		}
		String url = _base + "/v1/stream/" + id + "/messages/page/";
		return obj("data", data, "count", messages.size(), "page", page, "pageCount", pages,
				"nextUrl", page < pages ? url + (page + 1) : null, "previousUrl", page > 1 ? url + (page - 1) : null);
	}

	private JSONObject message(JSONObject m, int me) throws Exception {
		JSONObject o = copy(m);
		o.remove("ref");
		o.remove("stream_id");
		int ref = m.optInt("ref"), reply = 0, feedback = 0;
		String type = m.getString("type");
		JSONObject e = type.equals("proposal") ? _proposals.get(ref) : type.equals("invoice") ? _invoices.get(ref)
				: type.equals("deposit_request") ? _deposits.get(ref) : type.equals("feedback") ? _reviews.get(ref) : null;
		if (e != null && type.equals("feedback")) {
			o.put("data", obj("id", ref, "rating", e.get("rating"), "replies", e.get("replies")));
			reply = e.getInt("to_id") == me && e.getJSONArray("replies").length() == 0 ? 1 : 0;
		} else if (e != null) {
			String status = e.getString("status");
			o.put("data", obj("id", ref, "amount", e.get("amount"), "state", status.equals("funded") ? "accepted" : status,
					"deposit", e.opt("deposit"), "unit", e.opt("unit")));
			feedback = type.equals("invoice") && m.optInt("is_system") == 1 && !reviewed(me, ref) ? 1 : 0;
		}
		return o.put("permissions", obj("allow_reply", reply, "allow_feedback", feedback));
	}

	/**
	 * Appends a message to the stream, marks the stream read for the author and unread for the other member, and
	 * notifies the other member.
	 */
	private JSONObject post(JSONObject s, int author, String type, String event, String text, String comment, int ref, JSONArray attachments)
			throws Exception {
		int id = nextId(), other = other(s, author);
		JSONObject m = obj("id", id, "stream_id", s.getInt("id"), "type", type, "event", event, "event_title", "", "event_text", text,
				"comment", comment, "author_id", author, "is_system", 0, "attachments", attachments == null ? new JSONArray() : attachments,
				"ref", ref, "created_at", now());
		_messages.put(id, m);
		s.put("updated_at", now()).put("read_" + author, now()).put("read_" + other, "");
		notify(other, author, "stream_" + type, text.isEmpty() ? name(author) + ": " + comment : text, s.getInt("id"), ref);
		return m;
	}

	private JSONArray attachment(Upload file) throws Exception {
		String type = URLConnection.guessContentTypeFromName(file.name);
		return new JSONArray().put(obj("type", type != null && type.startsWith("image/") ? "image" : "file", "name", file.name, "url", store(file)));
	}

	// ---- proposals, invoices, deposits

	private JSONObject propose(Req r) throws Exception {
		int me = me(r), entity = num(r.f("entity_id"));
		String title = r.f("title").trim();
		if (title.isEmpty()) {
			throw bad("title", "Please give the proposal a title");
		}
		JSONArray items = new JSONArray();
		double amount = 0;
		for (int i = 0; r.has("items[" + i + "][description]") || r.has("items[" + i + "][price]"); i++) {
			String description = r.f("items[" + i + "][description]").trim();
			double price = dec(r.f("items[" + i + "][price]"));
			if (description.isEmpty() || price <= 0) {
				throw bad("items", "Every item needs a description and a price");
			}
			items.put(obj("description", description, "net_rate", price));
			amount += price;
		}
		if (items.length() == 0) {
			throw bad("items", "Please add at least one item");
		}
		if (dec(r.f("deposit")) < 0) {
			throw bad("deposit", "The deposit can't be negative");
		}
		JSONObject s = null;
		if (r.f("entity_type").equals("job")) {
			JSONObject j = get(_jobs, entity);
			int status = jobStatus(j);
			if (j.getInt("user_id") == me) {
				throw bad("job", "You can't send a proposal for your own job");
			}
			if (status == 8 || status == 11 || status == 12) {
				throw bad("job", "This job has expired");
			}
			if (status != 1 && status != 2) {
				throw bad("job", "This job isn't receiving proposals");
			}
			for (JSONObject t : _streams.values()) {
				s = t.optInt("job_id") == entity && t.getInt("seller_id") == me ? t : s;
			}
			if (s == null) {
				s = newStream(j.getInt("user_id"), me, entity, 0, j.optString("title"), j.optString("currency", "GBP"));
			}
			j.put("status", 2);
		} else if (r.f("entity_type").equals("stream")) {
			s = mine(entity, me);
			if (s.getInt("seller_id") != me) {
				throw bad("stream", "Only the seller can send a proposal");
			}
		} else {
			throw bad("entity_type", "A proposal is for a job or a work stream");
		}
		JSONObject p = proposal(s, me, title, r.f("unit").isEmpty() ? "fixed" : r.f("unit"), items, amount, dec(r.f("deposit")), "pending");
		Upload file = r.files.get("file");
		post(s, me, "proposal", "created", name(me) + " sent a proposal", title, p.getInt("id"), file == null ? null : attachment(file));
		return obj("id", p.getInt("id"), "stream_id", s.getInt("id"));
	}

	private JSONObject proposal(JSONObject s, int sender, String title, String unit, JSONArray items, double amount, double deposit,
			String status) throws Exception {
		JSONObject p = entity(_proposals, s, sender, amount);
		return p.put("title", title).put("unit", unit).put("items", items).put("deposit", deposit).put("quantity", 1).put("status", status);
	}

	/** A new pending proposal, invoice or deposit of the stream, from the sender to the other member. */
	private JSONObject entity(Map<Integer, JSONObject> into, JSONObject s, int sender, double amount) throws Exception {
		int id = nextId();
		JSONObject e = obj("id", id, "stream_id", s.getInt("id"), "job_id", s.optInt("job_id"), "sender_id", sender,
				"recipient_id", other(s, sender), "amount", round(amount), "status", "pending", "created_at", now());
		into.put(id, e);
		return e;
	}

	private JSONObject invoice(Req r) throws Exception {
		int me = me(r);
		JSONObject s = seller(r);
		String item = "items[0][", description = r.f(item + "description]").trim(), unit = r.f(item + "unit]");
		double rate = dec(r.f(item + "netrate]")), hours = Math.max(1, dec(r.f(item + "hours]"))), vat = dec(r.f("vat"));
		if (description.isEmpty()) {
			throw bad("description", "Please describe the work");
		}
		if (rate <= 0) {
			throw bad("netrate", "Please enter the amount");
		}
		if (vat < 0 || vat > 100) {
			throw bad("vat", "VAT is a percentage from 0 to 100");
		}
		double net = round(rate * hours);
		JSONObject i = entity(_invoices, s, me, net * (1 + vat / 100));
		i.put("vat", vat).put("funded_at", "").put("approved_at", "").put("reference", "INV-" + i.getInt("id"))
				.put("items", new JSONArray().put(obj("id", nextId(), "description", description, "count", (int) hours, "unit", unit,
						"net_rate", rate, "net_amount", net, "start_at", r.f(item + "from_date]"), "end_at", r.f(item + "to_date]"))));
		post(s, me, "invoice", "created", name(me) + " sent an invoice", r.f("stream_msg"), i.getInt("id"), null);
		return obj("id", i.getInt("id"), "stream_id", s.getInt("id"));
	}

	/** Cancel (by the sender) or decline (by the recipient) a pending proposal, invoice or deposit. */
	private JSONObject settle(Req r, Map<Integer, JSONObject> from, String type, boolean cancel) throws Exception {
		int me = me(r);
		JSONObject e = get(from, id(r)), s = get(_streams, e.getInt("stream_id"));
		String state = cancel ? "cancelled" : "declined";
		if (e.getInt(cancel ? "sender_id" : "recipient_id") != me) {
			throw error(403, "Only the " + (cancel ? "sender" : "recipient") + " can do this");
		}
		if (!e.getString("status").equals("pending")) {
			throw bad("status", "This " + type.replace('_', ' ') + " is no longer pending");
		}
		e.put("status", state);
		post(s, me, type, state, name(me) + " " + state + " the " + type.replace('_', ' '), r.f("reason"), e.getInt("id"), null);
		return obj("id", e.getInt("id"), "stream_id", s.getInt("id"));
	}

	// ---- payments

	private JSONObject checkout(Req r) throws Exception {
		int me = me(r);
		JSONObject body = new JSONObject(r.body), input = body.getJSONArray("inputs").getJSONObject(0), headers = body.optJSONObject("headers");
		String type = input.optString("type");
		boolean release = r.q("provider").equals("pph"), escrow = headers != null && headers.optString("consumeEscrow").equals("1");
		payable(me, type, input.optInt("id"), release);
		if (release) {
			return obj("id", input.optInt("id"), "stream_id", release(me, input.optInt("id")), "nextUrl", null);
		}
		String token = "p" + Long.toHexString(_random.nextLong() & Long.MAX_VALUE);
		_checkouts.put(token, obj("user", me, "type", type, "id", input.optInt("id"), "escrow", escrow));
		return obj("nextUrl", _base + "/payment/page/" + token);
	}

	/** The billing stand-in: unpaid (canceled) unless setPaymentsPaid(true); paid performs the purchase. */
	private String payPage(Req r, String token) throws Exception {
		JSONObject c = _checkouts.remove(token);
		if (c == null) {
			throw error(404, "No such payment");
		}
		if (!_paid) {
			r.location = _base + "/payment/canceled";
			return "";
		}
		try {
			payable(c.getInt("user"), c.getString("type"), c.getInt("id"), false);
		} catch (ApiError e) {
			r.location = _base + "/payment/error";
			return "";
		}
		int stream = pay(c.getInt("user"), c.getString("type"), c.getInt("id"), c.getBoolean("escrow"));
		r.location = _base + "/payment/succeed" + (stream > 0 ? "?extras[stream_id]=" + stream : "");
		return "";
	}

	/** Checks that the user may pay for the item; answers its stream id, 0 if none. */
	private int payable(int me, String type, int id, boolean release) throws Exception {
		switch (type) {
		case "HourlieEntity": {
			JSONObject h = get(_hourlies, id);
			if (h.getInt("user_id") == me || !h.optBoolean("published", true)) {
				throw bad("id", h.getInt("user_id") == me ? "You can't buy your own hourlie" : "This hourlie isn't for sale");
			}
			return 0;
		}
		case "ProjectUpgradeEntity":
			if (get(_jobs, id).getInt("user_id") != me) {
				throw bad("id", "Only the job's owner can upgrade it");
			}
			return 0;
		case "InitialDepositEntity":
		case "PayDepositRequestEntity":
		case "PayInvoiceEntity": {
			JSONObject e = get(type.startsWith("Initial") ? _proposals : type.startsWith("PayDeposit") ? _deposits : _invoices, id);
			String status = e.getString("status");
			if (e.getInt("recipient_id") != me || !(status.equals("pending") || (release && status.equals("funded")))) {
				throw bad("id", "This can't be paid");
			}
			return e.getInt("stream_id");
		}
		default:
			throw bad("type", "Unknown payment type " + type);
		}
	}

	private int pay(int me, String type, int id, boolean useEscrow) throws Exception {
		if (type.equals("HourlieEntity")) {
			JSONObject h = _hourlies.get(id);
			double price = h.optDouble("price");
			JSONObject s = newStream(me, h.getInt("user_id"), 0, id, h.optString("title"), h.optString("currency", "GBP"));
			s.put("status", "progress").put("escrow", price).put("description", h.optString("requirements"));
			JSONObject p = proposal(s, h.getInt("user_id"), h.optString("title"), "fixed",
					new JSONArray().put(obj("description", h.optString("title"), "net_rate", price)), price, price, "accepted");
			post(s, me, "proposal", "hourlie", name(me) + " bought \"" + h.optString("title") + "\"", "", p.getInt("id"), null).put("is_system", 1);
			h.put("sales", h.optInt("sales") + 1);
			return s.getInt("id");
		}
		if (type.equals("ProjectUpgradeEntity")) {
			_jobs.get(id).put("is_urgent", true);
			return 0;
		}
		JSONObject e = (type.startsWith("Initial") ? _proposals : type.startsWith("PayDeposit") ? _deposits : _invoices).get(id);
		JSONObject s = _streams.get(e.getInt("stream_id"));
		double escrow = s.optDouble("escrow"), amount = e.getDouble("amount");
		if (type.equals("PayInvoiceEntity")) {
			s.put("escrow", round(escrow - (useEscrow ? Math.min(escrow, amount) : 0)));
			e.put("status", "funded").put("funded_at", now());
			post(s, me, "invoice", "accepted", name(me) + " paid invoice " + e.optString("reference"), "", id, null).put("is_system", 1);
		} else if (type.equals("InitialDepositEntity")) {
			s.put("escrow", round(escrow + e.optDouble("deposit"))).put("status", "progress");
			e.put("status", "accepted");
			if (_jobs.containsKey(s.optInt("job_id"))) {
				_jobs.get(s.optInt("job_id")).put("status", 3);
			}
			post(s, me, "proposal", "accepted", name(me) + " accepted the proposal", "", id, null);
		} else {
			s.put("escrow", round(escrow + amount));
			e.put("status", "accepted");
			post(s, me, "deposit_request", "accepted", name(me) + " paid the deposit", "", id, null);
		}
		return s.getInt("id");
	}

	/** Pays an invoice from the stream's escrow (or approves a funded one): no billing involved. */
	private int release(int me, int id) throws Exception {
		JSONObject i = _invoices.get(id), s = _streams.get(i.getInt("stream_id"));
		if (i.getString("status").equals("pending")) {
			if (s.optDouble("escrow") < i.getDouble("amount")) {
				throw bad("id", "There isn't enough money in escrow for this invoice");
			}
			s.put("escrow", round(s.optDouble("escrow") - i.getDouble("amount")));
		}
		i.put("status", "approved").put("approved_at", now());
		post(s, me, "invoice", "approved", name(me) + " released the payment of invoice " + i.optString("reference"), "", id, null)
				.put("is_system", 1);
		return s.getInt("id");
	}

	// ---- notifications

	private void notify(int user, int initiator, String type, String text, int stream, int reference) throws Exception {
		int id = nextId();
		_notes.put(id, obj("id", id, "user_id", user, "initiator", initiator, "text", text, "create_dt", now(), "type", type,
				"is_read", 0, "details", obj("streamId", stream, "reference_id", reference)));
	}

	private List<JSONObject> mineNotes(int me) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject n : _notes.values()) {
			if (n.optInt("user_id") == me) {
				out.add(n);
			}
		}
		Collections.reverse(out);
		return out;
	}

	// ---- shared helpers

	private JSONObject page(Req r, List<JSONObject> items, Render render) throws Exception {
		int page = Math.max(1, num(r.q("page"))), to = Math.min(items.size(), page * PAGE);
		JSONArray data = new JSONArray();
		for (int i = (page - 1) * PAGE; i < to; i++) {
			data.put(render.of(items.get(i)));
		}
		StringBuilder next = new StringBuilder(_base + r.path + "?");
		for (String pair : r.rawQuery == null ? new String[0] : r.rawQuery.split("&")) {
			String k = ApiServer.decode(pair.split("=", 2)[0]);
			if (!pair.isEmpty() && !k.equals("app_id") && !k.equals("app_key") && !k.equals("page")) {
				next.append(pair).append('&');
			}
		}
		return obj("data", data, "count", items.size(), "nextUrl", to < items.size() ? next.append("page=").append(page + 1).toString() : null);
	}

	/** The a= attribute sets: all fields with -defaults- (or none asked), otherwise only the named ones and the id. */
	private JSONObject pick(JSONObject full, String a) throws Exception {
		if (a.isEmpty() || a.contains("-defaults-")) {
			return full;
		}
		JSONObject o = obj("id", full.get("id"));
		for (String k : a.split(",")) {
			if (full.has(k.trim())) {
				o.put(k.trim(), full.get(k.trim()));
			}
		}
		return o;
	}

	private JSONObject own(Req r, Map<Integer, JSONObject> from) throws Exception {
		JSONObject o = get(from, id(r));
		if (o.getInt("user_id") != me(r)) {
			throw error(403, "Only the owner can do this");
		}
		return o;
	}

	private static JSONObject get(Map<Integer, JSONObject> from, int id) throws Exception {
		JSONObject o = from.get(id);
		if (o == null) {
			throw error(404, "Not found: " + id);
		}
		return o;
	}

	private Upload upload(Req r, String part) throws Exception {
		Upload file = r.files.get(part);
		if (file == null) {
			throw bad(part, "Please attach a file");
		}
		return file;
	}

	/** Keeps the file; answers its URL path, made absolute on the way out. */
	private String store(Upload file) {
		_files.add(file);
		return "/files/" + _files.size();
	}

	/** Makes every "/files/n" value absolute, in place (replies are copies). */
	private Object _absolute(Object v) throws JSONException {
		if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			for (Iterator<String> keys = o.keys(); keys.hasNext();) {
				String k = keys.next();
				o.put(k, _absolute(o.get(k)));
			}
		} else if (v instanceof JSONArray) {
			JSONArray a = (JSONArray) v;
			for (int i = 0; i < a.length(); i++) {
				a.put(i, _absolute(a.get(i)));
			}
		} else if (v instanceof String && ((String) v).startsWith("/files/")) {
			return _base + v;
		}
		return v;
	}

	private JSONObject prices(double amount, String currency) throws Exception {
		double gbp = amount / RATES[Math.max(0, Arrays.asList(CURRENCIES).indexOf(currency))];
		JSONObject o = new JSONObject();
		for (int i = 0; i < CURRENCIES.length; i++) {
			o.put(CURRENCIES[i], round(gbp * RATES[i]));
		}
		return o;
	}

	private static int count(Map<Integer, JSONObject> from, String key, int value) {
		int n = 0;
		for (JSONObject o : from.values()) {
			n += o.optInt(key) == value ? 1 : 0;
		}
		return n;
	}

	private int nextId() {
		return _nextId++;
	}

	private static int id(Req r) {
		return r.ids.get(0);
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return (int) dec(s);
		}
	}

	static double dec(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static double round(double d) {
		return Math.round(d * 100) / 100.0;
	}

	static String now() {
		return date(0);
	}

	static String date(long fromNow) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(System.currentTimeMillis() + fromNow));
	}

	JSONObject copy(JSONObject o) throws JSONException {
		return new JSONObject(o.toString());
	}

	static JSONObject obj(Object... pairs) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2) {
			o.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
		}
		return o;
	}

	static ApiError error(int status, String message) throws JSONException {
		return new ApiError(status, obj("error", message));
	}

	/** A 400 both error readers understand: "errors" {field: [message]} and the "error" string. */
	static ApiError bad(String field, String message) throws JSONException {
		return new ApiError(400, obj("error", message, "errors", obj(field, new JSONArray().put(message))));
	}

	/** A solid-colour 48x48 PNG, for the seed's pictures. */
	static byte[] png(int rgb) throws IOException {
		ByteArrayOutputStream pixels = new ByteArrayOutputStream(), zipped = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		for (int y = 0; y < 48; y++) {
			pixels.write(0);
			for (int x = 0; x < 48; x++) {
				pixels.write(rgb >> 16);
				pixels.write(rgb >> 8);
				pixels.write(rgb);
			}
		}
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(zipped)) {
			deflater.write(pixels.toByteArray());
		}
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(48).putInt(48).put((byte) 8).put((byte) 2).array());
		chunk(out, "IDAT", zipped.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		CRC32 crc = new CRC32();
		byte[] name = type.getBytes(StandardCharsets.ISO_8859_1);
		crc.update(name);
		crc.update(data);
		d.writeInt(data.length);
		d.write(name);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}
}

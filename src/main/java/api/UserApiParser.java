/*
 * Parses user-related JSON responses and stores the users and their portfolio items in the local
 * SQLite database. parse sends each request tag to a handler. A handler either writes users inside
 * one transaction, or only checks the id in a login or guest response. The guest id and the paging
 * link are kept in fields for callers to read after parsing. parse holds both the instance lock
 * and a lock on the class, so parsing is serialised across all instances.
 */
package api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

import java.util.ArrayList;

import model.User;
import model.UserPortfolioItem;

import notifications.UserNotifications;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Utilities;

public class UserApiParser implements ApiParser {

	// context
	protected Context _context;

	// vars
	protected ArrayList<Integer> _currentUserList;
	/**
	 * Paging link from the most recent list response. Single-user responses leave it unchanged.
	 */
	protected String _nextUrl;
	/**
	 * Set by _parseGuest and stays null until a guest response parses.
	 */
	protected Integer _guestId;

	public UserApiParser(Context context) {
		super();

		_context = context;

		_currentUserList = new ArrayList<Integer>();
		_nextUrl = null;

	}

	public String getNextUrl() {

		return _nextUrl;

	}

	public ArrayList<Integer> getCurrentUserList() {

		return new ArrayList<Integer>(_currentUserList);

	}

	@Override
	public synchronized Boolean parse(String tag, String jsonstring) {

		// This class-level lock also serialises parsing between separate instances, which the
		// instance lock alone would not do.
		synchronized (UserApiParser.class) {

			Boolean result = null;

			if (tag.equals(UserNotifications.userViewTag)) {

				result = _parseUser(jsonstring, false);

			} else if (tag.equals(UserNotifications.userLoginTag)) {

				result = _parseLogin(jsonstring);

			} else if (tag.equals(UserNotifications.userLogoutTag)) {

				// for now?
				result = true;

			} else if (tag.equals(UserNotifications.userIsGuestTag) || tag.equals(UserNotifications.userIsGuestSecondayTag)) {

				result = _parseGuest(jsonstring);

			} else if (tag.equals(UserNotifications.userContactTag)) {

				// for now?
				result = true;

			} else if (tag.equals(UserNotifications.userCurrencyTag)) {

				// for now?
				result = true;

			} else if (tag.equals(UserNotifications.userCreateTag)) {

				// for now?
				result = true;

			} else if (tag.equals(UserNotifications.userPostImageTag)) {

				// for now?
				result = true;

			} else if (tag.equals(UserNotifications.userOnlineTag)) {

				// for now?
				result = true;

			} else if (tag.equals(UserNotifications.userEditTag)) {

				// for now?
				result = true;

			} else if (tag.equals(UserNotifications.userListTag)) {

				result = _parseUser(jsonstring, true);

			}

			// An unrecognised tag returns null. The acknowledgement-only tags return true without
			// reading the body.
			return result;

		}

	}

	public Integer getGuestId() {

		return _guestId;

	}

	/**
	 * Follows the same steps as the stream parser: list mode stores the data array and the paging
	 * link, and single mode stores one data object. Every write happens in one transaction, which
	 * is rolled back if the JSON is malformed.
	 */
	protected Boolean _parseUser(String jsonstring, boolean isarray) {

		Boolean result = null;

		SQLiteDatabase db = null;

		try {

			DatabaseHelper helper = new DatabaseHelper(_context);
			db = helper.getWritableDatabase();

		} catch (Exception e) {
			return result;
		}

		try {

			// get list of users
			JSONObject object = new JSONObject(jsonstring);

			if (isarray) {

				JSONArray data = Utilities.getSafeJSONArray(object, "data");
				if (data == null) {
					db.close();
					return result;
				}

				_nextUrl = Utilities.getSafeString(object, "nextUrl");

				db.beginTransaction();
				for (int i = 0; i < data.length(); i++) {

					JSONObject userobject = data.getJSONObject(i);

					Integer userid = Utilities.getSafeInteger(userobject, "id");

					// The id is recorded even when _createUser skips an entry whose id is missing
					// or 0.
					_currentUserList.add(userid);

					_createUser(userobject, db);

				}

			} else {
				db.beginTransaction();

				JSONObject data = Utilities.getSafeJSONObject(object, "data");
				if (data == null) {
					db.endTransaction();
					db.close();
					return result;
				}

				_createUser(data, db);

			}

			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();

			result = true;

		} catch (JSONException e) {
			if (db.inTransaction())
				db.endTransaction();
			db.close();
		}

		return result;

	}

	protected Boolean _parseLogin(String jsonstring) {

		Boolean result = null;

		try {

			JSONObject object = new JSONObject(jsonstring);

			Integer id = Utilities.getSafeInteger(object, "id", 0);
			// Login succeeds only with a positive id, and nothing is written to the database. A
			// missing id counts as 0, so the result stays null.
			if (id > 0) {
				result = true;
			}

		} catch (JSONException e) {
		} catch (Exception e) {
		}

		return result;

	}

	protected Boolean _parseGuest(String jsonstring) {

		Boolean result = null;

		try {

			JSONObject object = new JSONObject(jsonstring);

			// Any response that parses overwrites the guest id, even with 0. A body that fails to
			// parse leaves the earlier value in place.
			_guestId = Utilities.getSafeInteger(object, "id", 0);
			if (_guestId > 0) {
				result = true;
			}

		} catch (JSONException e) {
		} catch (Exception e) {
		}

		return result;

	}

	protected Boolean _createUser(JSONObject object, SQLiteDatabase db) {

		Boolean result = null;

		if (object == null)
			return result;

		Integer id = Utilities.getSafeInteger(object, "id", 0);
		if (id == 0)
			return result;

		User u = new User(_context, id);

		// Deleting the user first turns the later add into a replace.
		u.remove(db);

		u.setAbout(Utilities.getSafeString(object, "about", ""));
		u.setCV(Utilities.getSafeString(object, "cv", ""));
		u.setFirstName(Utilities.getSafeString(object, "fname", ""));
		u.setIndustry(Utilities.getSafeString(object, "industry", ""));
		u.setTitle(Utilities.getSafeString(object, "job_title", ""));
		u.setLastName(Utilities.getSafeString(object, "lname", ""));
		u.setPhoto(Utilities.getSafeString(object, "photo", ""));
		u.setRating(Utilities.getSafeFloat(object, "rating", 0.0f));
		u.setCity(Utilities.getSafeString(object, "city", ""));
		u.setLevel(Utilities.getSafeString(object, "level_name", ""));
		// When these fields are missing they fall back to GB and GBP, not to an empty string.
		u.setCountryCode(Utilities.getSafeString(object, "country", "GB"));
		u.setCurrency(Utilities.getSafeString(object, "currency", "GBP"));
		u.setReviewCount(Utilities.getSafeInteger(object, "reviews_count", 0));

		JSONObject rates = Utilities.getSafeJSONObject(object, "hour_rate");
		if (rates != null) {

			u.setPayRateEUR(Utilities.getSafeFloat(rates, "EUR", 0.0f));
			u.setPayRateGBP(Utilities.getSafeFloat(rates, "GBP", 0.0f));
			u.setPayRateUSD(Utilities.getSafeFloat(rates, "USD", 0.0f));

		} else {

			u.setPayRateEUR(0.0f);
			u.setPayRateGBP(0.0f);
			u.setPayRateUSD(0.0f);

		}

		JSONObject cert = Utilities.getSafeJSONObject(object, "cert");
		if (cert != null) {

			int lvl = Utilities.getSafeInteger(cert, "level");
			// Only a positive certificate level keeps the badge URL. A level of 0 clears both
			// fields.
			if (lvl > 0) {

				u.setCERT(lvl);
				u.setCERTBadge(Utilities.getSafeString(cert, "url"));

			} else {

				u.setCERT(0);
				u.setCERTBadge("");

			}

		} else {

			u.setCERT(0);
			u.setCERTBadge("");

		}

		UserPortfolioItem p = new UserPortfolioItem(_context);
		// All portfolio items for this user are deleted before the new list is inserted, so the
		// stored items always match the latest response.
		p.remove(id, db);

		JSONArray items = Utilities.getSafeJSONArray(object, "portfolio_items");
		if (items != null && !items.equals("null") && items.length() > 0) {

			int length = items.length();

			for (int i = 0; i < length; i++) {

				JSONObject item = Utilities.getSafeJSONObjectFromArray(items, i);

				if (item != null) {

					UserPortfolioItem a = new UserPortfolioItem(_context);
					a.setUserId(id);
					String itemtitle = Utilities.getSafeString(item, "title");
					String itemdescription = Utilities.getSafeString(item, "description");
					// A title of 2 or more characters wins, and the description is appended only
					// if it is longer than 2. For example, "Web" plus "Logo design" gives "Web"
					// and "Logo design" on two lines, a title "A" gives just "Logo design", and
					// two short strings at index 0 give "Item 1".
					if (itemtitle.length() >= 2) {
						a.setItemName(itemtitle + (itemdescription.length() > 2 ? "\n" + itemdescription : ""));
					} else if (itemdescription.length() > 2) {
						a.setItemName(itemdescription);
					} else {
						a.setItemName("Item " + (i + 1));
					}
					a.setItemUrl(Utilities.getSafeString(item, "url"));
					a.setThumbUrl(Utilities.getSafeString(item, "thumb_url"));
					a.setIsImage(Utilities.getSafeInteger(item, "is_image", 0));

					a.add(db);

				}

			}

		}

		// The user row is written after its portfolio items, all on the caller's connection and
		// inside its transaction.
		u.add(db);

		result = true;

		return result;

	}

}

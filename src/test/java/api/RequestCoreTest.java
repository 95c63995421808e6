/*
 * Runs real API managers end to end against an HTTP server bound to a free local port. The
 * server's handler replays whatever status and body the test set, and it records each incoming
 * request line, cookie and body. Each test first registers observers on the notification centre
 * for the names it expects and then starts a manager call. It then waits for the first posted
 * notification before checking the notification's values, the recorded request and the rows stored
 * in the local model. The system property set at start carries this server's address as the API
 * URL.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import model.Hourlie;
import model.Proposal;
import model.ProposalItem;

import notifications.AppNotifications;
import notifications.HourlieNotifications;
import notifications.InvoiceNotifications;
import notifications.LocaleNotifications;
import notifications.ProposalNotifications;
import notifications.UserNotifications;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import session.SessionManager;

import utilities.ObservingService;

import testsupport.AppTestBase;

/**
 * The request core as every manager uses it: a real manager against an HTTP server in the test,
 * which answers what each case sets and records what the app sent.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestCoreTest {

	private HttpServer _server;
	/**
	 * Status and body sent back for every request until _answer changes them; the server's thread
	 * reads them when a request arrives.
	 */
	private int _status;
	private String _reply;
	/**
	 * One entry per request: method, URI and Cookie header on the first line, then the body after
	 * a newline, decoded as ISO-8859-1 so each byte maps to one character.
	 */
	private final List<String> _requests = new ArrayList<String>();
	/**
	 * Notifications seen by observers added through _observe, in arrival order; the tests read
	 * only the first.
	 */
	private final List<RequestNotification> _posted = new ArrayList<RequestNotification>();
	private final Context _context = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and the real one is read back when the URL
		// property is set.
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			_requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Cookie")
					+ "\n" + new String(body, StandardCharsets.ISO_8859_1));
			byte[] reply = _reply.getBytes(StandardCharsets.UTF_8);
			// An empty reply gives length 0, which this server API treats as a chunked body of any
			// length; closing the exchange ends it.
			exchange.sendResponseHeaders(_status, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		_server.start();
		System.setProperty("evbenor.staging.api_url", "http://127.0.0.1:" + _server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		// Stops at once, without waiting for open exchanges to finish.
		_server.stop(0);
	}

	private void _answer(int status, String reply) {
		_status = status;
		_reply = reply;
	}

	/**
	 * Each name gets its own observer, all feeding the one _posted list, so whichever expected
	 * notification comes first is what _awaitPosted returns.
	 */
	private void _observe(String... names) {
		for (String name : names) {
			ObservingService.getInstance().addObserver(name, (observable, data) -> _posted.add((RequestNotification) data));
		}
	}

	private RequestNotification _awaitPosted() throws Exception {
		// Polls through the shared helper until an observer has recorded something, then returns
		// the earliest entry.
		AppTestBase.waitUntil(() -> !_posted.isEmpty());
		return _posted.get(0);
	}

	@Test
	public void listReplyIsStoredAndReachesItsObserver() throws Exception {
		// One hourlie, id 7, with a price per currency, one video and published false; the checks
		// below read each of these from the stored row.
		_answer(200, "{\"count\":1,\"nextUrl\":null,\"data\":[{\"id\":7,\"user_id\":2,\"category_id\":1,\"title\":\"Logo\","
				+ "\"currency\":\"GBP\",\"delivery_days\":3,\"price\":{\"EUR\":60,\"GBP\":50,\"USD\":70},"
				+ "\"videos\":[{\"id\":1,\"url\":\"http://v/1\"}],\"published\":false}]}");
		_observe(HourlieNotifications.hourlieListCompleteNotification);

		new HourlieManager(_context).retrieveHourlieListFirst();

		RequestNotification note = _awaitPosted();
		// The list notification carries ids, not objects, and the first id is 7.
		assertEquals(7, ((ArrayList<?>) note.getValues().get("hourlieList")).get(0));
		assertTrue(_requests.get(0).startsWith("GET /v1/hourlie?"));
		Hourlie hourlie = new Hourlie(_context, 7);
		hourlie.load();
		assertEquals("Logo", hourlie.getTitle());
		// Spaces are dropped and the pound sign becomes GBP, so a formatted "£ 50" reduces to
		// GBP50 whatever spacing the formatter uses.
		assertEquals("GBP50", hourlie.getPriceString("GBP").replace(" ", "").replace("£", "GBP"));
		assertEquals(60f, hourlie.getPriceForCurrency("EUR"), 0f);
		// Flags are read as 0/1 integers: one video gives 1, published false gives 0, and the
		// review count absent from the reply reads 0.
		assertEquals(1, hourlie.hasVideo().intValue());
		assertEquals(0, hourlie.getHourliePublished().intValue());
		assertEquals(0, hourlie.getHourlieReviewCount().intValue());

		// activating writes the row again
		_posted.clear();
		_observe(HourlieNotifications.hourliePausedCompleteNotification);
		// The reply reports active true, and reloading the same row must then read published as 1.
		_answer(200, "{\"active\":true}");
		new HourlieManager(_context).pauseHourlie(7);
		_awaitPosted();
		hourlie.load();
		assertEquals(1, hourlie.getHourliePublished().intValue());
	}

	@Test
	public void postSendsItsPairsWithTheSessionCookie() throws Exception {
		// Stores the session value abc, which must reach the server in the Cookie header of the
		// POST.
		new SessionManager(_context).createUserIdSessionCookie("abc");
		_answer(200, "{}");
		_observe(InvoiceNotifications.invoiceCreateCompleteNotification);

		new InvoiceManager(_context).createInvoice(5, "Hi", 0f, "fixed", "Logo work", 100, 100, 1, "", "");

		assertEquals(5, _awaitPosted().getValues().get("streamId"));
		// Decoded so the checks can match readable pairs such as items[0][unit]=fixed instead of
		// percent-escaped brackets.
		String request = URLDecoder.decode(_requests.get(0), "UTF-8");
		assertTrue(request, request.startsWith("POST /v1/invoice?app_id="));
		assertTrue(request, request.contains(" PHPSESSID=abc"));
		// Fixes the pair order the manager writes: the stream pairs first, then the first item's
		// unit and description.
		assertTrue(request, request.contains("stream_id=5&stream_msg=Hi&items[0][unit]=fixed&items[0][description]=Logo work"));
	}

	@Test
	public void badRequestCarriesTheServersError() throws Exception {
		// A 400 with a JSON error field, whose text the bad-request notification must carry under
		// error.
		_answer(400, "{\"error\":\"Amount too low\"}");
		_observe(InvoiceNotifications.invoiceCreateBadNotification);

		new InvoiceManager(_context).createInvoice(5, "Hi", 0f, "fixed", "Logo work", 1, 1, 1, "", "");

		assertEquals("Amount too low", _awaitPosted().getValues().get("error"));
	}

	@Test
	public void offlineFailsWithoutARequest() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the connectivity check reports offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		_observe(InvoiceNotifications.invoiceDownloadFailedNotification);

		new InvoiceManager(_context).getInvoice(9);

		assertEquals("offline", _awaitPosted().getValues().get("error"));
		// The server recorded nothing, so the offline check ran before any HTTP call.
		assertTrue(_requests.isEmpty());
	}

	@Test
	public void statusCodesAreReadByValue() throws Exception {
		// a 400 on the locale is posted under its raw tag; a boxed 400 compared by reference never was
		_answer(400, "{}");
		// All three locale names are observed, so the test sees whichever of them the manager
		// posts for a 400.
		_observe(LocaleNotifications.localeTag, LocaleNotifications.localeCompleteNotification, LocaleNotifications.localeFailedNotification);

		new LocaleManager(_context).retrieveLocaleInformation();

		assertEquals(LocaleNotifications.localeTag, _awaitPosted().getRequestName());
	}

	@Test
	public void uploadSendsTheFileAndReportsProgress() throws Exception {
		File image = new File(_context.getCacheDir(), "photo.png");
		try (OutputStream out = new FileOutputStream(image)) {
			// 20000 zero bytes in the app cache, named so the multipart filename can be checked.
			out.write(new byte[20000]);
		}
		final List<Integer> progress = new ArrayList<Integer>();
		// Progress is collected apart from _posted, so the wait below ends only on the upload's
		// completion or failure notification.
		ObservingService.getInstance().addObserver(AppNotifications.uploadProgressNotification,
				(observable, data) -> progress.add((Integer) ((RequestNotification) data).getValues().get("progress")));
		_answer(200, "");
		_observe(UserNotifications.userPostImageCompleteNotification, UserNotifications.userPostImageFailedNotification);

		new UserApiManager(_context).postImage(2, image.getPath());

		_awaitPosted();
		assertTrue(_requests.get(0), _requests.get(0).startsWith("POST /v1/user/2/image?"));
		assertTrue(_requests.get(0).contains("name=\"image\"; filename=\"photo.png\""));
		// Only the last progress value is checked, and it must be 100 once the whole file has been
		// sent.
		assertEquals(100, progress.get(progress.size() - 1).intValue());
	}

	@Test
	public void proposalReplyFillsProposalAndItems() throws Exception {
		// An amount of 150.5 and item net rates of 100 and 50.5 check that fractional numbers
		// survive as floats; the items are read back by the proposal id.
		_answer(200, "{\"data\":{\"id\":12,\"job_id\":201,\"sender_id\":2,\"recipient_id\":1,\"status\":\"pending\","
				+ "\"amount\":150.5,\"deposit\":20,\"unit\":\"fixed\",\"quantity\":1,\"created_at\":\"2026-12-01 10:00:00\","
				+ "\"items\":[{\"description\":\"Logo\",\"net_rate\":100},{\"description\":\"Icons\",\"net_rate\":50.5}]}}");
		_observe(ProposalNotifications.proposalDownloadCompleteNotification);

		new ProposalManager(_context).getProposal(12);

		assertEquals(12, _awaitPosted().getValues().get("proposalId"));
		Proposal proposal = new Proposal(_context, 12);
		proposal.load();
		// recipient_id 1 is read back through getRecepientId.
		assertEquals(Integer.valueOf(1), proposal.getRecepientId());
		assertEquals("pending", proposal.getStatus());
		assertEquals(150.5f, proposal.getAmount(), 0f);
		ArrayList<ProposalItem> items = new ProposalItem(_context).getAll(12);
		assertEquals(2, items.size());
		assertEquals(50.5f, items.get(1).getNetRate(), 0f);
		// A proposal object for id 13 that was never loaded has no status.
		assertNull(new Proposal(_context, 13).getStatus());
	}
}

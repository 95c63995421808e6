/*
 * Robolectric tests of the work stream screen. They cover loading a stream and its older pages,
 * marking it read, the title link, which menu actions are enabled, a stream the server refuses,
 * sending messages with and without a picture, a failed or cancelled send, and leaving and
 * answering feedback. Other users' actions are made straight against the test server with call and
 * a cookie from the login endpoint; the app then logs in and opens stream 301 to see the result.
 * Helpers set up a paid invoice, pay checkouts, read the newest stored message, drive the reply
 * and picture dialogs, tap a matching message and read the screen's private menu.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Streams.openStream;
import static testsupport.Streams.shown;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import api.StreamManager;

import com.actionbarsherlock.view.Menu;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Predicate;

import model.StreamMessage;

import notifications.StreamNotifications;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;
import testsupport.Streams;

import utilities.ObservingService;

/**
 * Open a work stream, send a message in it, and leave or answer feedback from
 * its dialogs.
 */
public class WorkStreamTest extends AppTestBase {

	/**
	 * Form-encoded login bodies for the login endpoint; each call with one of them answers a
	 * cookie used by later calls.
	 */
	private static final String BUYER = "email=buyer@example.com&password=secret1", SELLER = "email=seller@example.com&password=secret2";

	/**
	 * Application context, used to build a StreamManager outside any screen.
	 */
	private final Context _context = RuntimeEnvironment.getApplication();

	@Test
	public void openingAStreamShowsEveryKindOfMessageMarksItReadAndPullsOlderPages() throws Exception {
		// The paid invoice, the feedback and the deposit request are all made first, so that the
		// stream holds every kind of message.
		int invoice = _paidInvoice();
		call("POST", "/v1/feedback", call("POST", "/v1/user/login", null, BUYER),
				"to_id=2&proj_id=201&invoice_id=" + invoice + "&comments=Lovely+logo&rating=5");
		call("POST", "/v1/deposit", call("POST", "/v1/user/login", null, SELLER), "stream_id=301&req_amt=30&client=1&job_id=201");
		login("buyer@example.com", "secret1");

		WorkStreamActivity stream = openStream(301);
		String title = ((TextView) stream.findViewById(R.id.txtViewTitle)).getText().toString();
		assertTrue(title, title.startsWith("#301 - Logo for a coffee shop - Escrow: "));
		// The first load shows 2 messages and each pull adds 5 older ones, 2 then 7 then 12; a
		// third pull sends no request because no pages are left.
		assertEquals(2, shown(stream).size());
		PullToRefreshListView list = (PullToRefreshListView) stream.findViewById(R.id.pull_refresh_list);
		pull(list);
		assertEquals(7, shown(stream).size());
		pull(list);
		assertEquals(12, shown(stream).size());
		int asked = server.requests().size();
		pull(list);
		assertEquals(asked, server.requests().size());

		TreeSet<String> kinds = new TreeSet<String>();
		ListView rows = list.getRefreshableView();
		for (int i = 0; i < shown(stream).size(); i++) {
			kinds.add(shown(stream).get(i).getStreamMessageType());
			// Every shown row must produce a view, with its position offset by the list's header
			// rows.
			assertNotNull(rows.getAdapter().getView(i + rows.getHeaderViewsCount(), null, rows));
		}
		// TreeSet removes duplicates and sorts the kinds, so the comparison is against an
		// alphabetical list.
		assertEquals(List.of("deposit_request", "feedback", "invoice", "message", "proposal"), List.copyOf(kinds));
		assertTrue(server.requests().contains("POST /v1/stream/301/read 1"));
		String bella = call("POST", "/v1/user/login", null, BUYER);
		// The backend's read_at for the stream is no longer empty once the screen has opened it.
		assertFalse(new JSONObject(call("GET", "/v1/stream/301", bella, null)).getJSONObject("data").getString("read_at").isEmpty());
	}

	@Test
	public void titleOpensTheLinkedJobOrHourlie() throws Exception {
		login("buyer@example.com", "secret1");
		WorkStreamActivity stream = openStream(301);
		stream.findViewById(R.id.txtViewTitle).performClick();
		Intent job = nextStarted(stream);
		assertEquals(JobActivity.class.getName(), job.getComponent().getClassName());
		// Stream 301's title links to job 201.
		assertEquals(201, job.getIntExtra("id", 0));
		stream.finish();
		// The first stream screen is finished and destroyed before another one is opened.
		destroyFinished();

		String bella = call("POST", "/v1/user/login", null, BUYER);
		_pay(bella, "HourlieEntity", 13, "");
		// The first stream listed for the buyer is taken as the one just bought.
		int bought = new JSONObject(call("GET", "/v1/stream", bella, null)).getJSONArray("data").getJSONObject(0).getInt("id");
		WorkStreamActivity order = openStream(bought);
		order.findViewById(R.id.txtViewTitle).performClick();
		Intent hourlie = nextStarted(order);
		assertEquals(HourlieGalleryActivity.class.getName(), hourlie.getComponent().getClassName());
		assertEquals(13, hourlie.getIntExtra("hourlieId", 0));
	}

	@Test
	public void menuItemsAreEnabledAsTheStreamAllows() throws Exception {
		login("buyer@example.com", "secret1");
		WorkStreamActivity buyer = openStream(301);
		// The buyer can use none of the three actions; tapping one shows a toast and starts
		// nothing.
		assertEquals("proposal false, invoice false, deposit false", _allowed(buyer));
		shadowOf(buyer).clickMenuItem(R.id.make_stream_proposal_action);
		assertEquals("You aren't allowed to make a Proposal in this WorkStream", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(buyer).getNextStartedActivity());

		buyer.finish();
		destroyFinished();
		_paidInvoice();
		login("seller@example.com", "secret2");
		// Once the invoice has been paid, the seller may invoice and request a deposit but may not
		// propose.
		assertEquals("proposal false, invoice true, deposit true", _allowed(openStream(301)));
	}

	@Test
	public void aStreamTheServerRefusesShowsAnErrorAndNothingMoreIsAsked() throws Exception {
		login("buyer@example.com", "secret1");
		// The buyer's view of the stream completes first, waited for through its completion
		// notification, before the app switches to a user outside the stream.
		Streams.awaitPosted(StreamNotifications.streamViewCompleteNotification, () -> new StreamManager(_context).viewStream(301));
		login("seller2@example.com", "secret3");

		launch(WorkStreamActivity.class, new Intent().putExtra("streamId", 301));
		waitUntil(() -> "Were couldn't retrieve your WorkStream".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal this exact request entry must not appear in the log.
		assertFalse(server.requests().contains("GET /v1/stream/301 3"));
	}

	@Test
	public void messageIsSentWithoutAndWithAPictureShowingTheUploadProgress() throws Exception {
		login("buyer@example.com", "secret1");
		WorkStreamActivity stream = openStream(301);
		_reply(stream, "Thanks, that looks great");
		waitUntil(() -> "Thanks, that looks great".equals(_last(stream).messageComment()));

		File picture = new File(stream.getCacheDir(), "photo.png");
		// The picture is written into the screen's cache directory from the PNG constant.
		Files.write(picture.toPath(), Base64.decode(PNG, Base64.DEFAULT));
		_pickPicture(stream, picture);
		ProgressDialog sending = _reply(stream, "Here is my sketch");
		waitUntil(() -> "Here is my sketch".equals(_last(stream).messageComment()));
		// The sending dialog's progress reaches 100 by the time the message shows.
		assertEquals(100, sending.getProgress());
		assertEquals(1, _last(stream).messageHasAttachments().intValue());

		JSONObject sent = _newest(call("POST", "/v1/user/login", null, SELLER));
		JSONObject file = sent.getJSONArray("attachments").getJSONObject(0);
		assertEquals("image", file.getString("type"));
		String url = file.getString("url");
		// The attachment url may be relative, in which case the server base is put in front of it.
		byte[] stored = new URL(url.startsWith("http") ? url : server.baseUrl() + url).openStream().readAllBytes();
		assertArrayEquals(Files.readAllBytes(picture.toPath()), stored);
	}

	@Test
	public void aMessageRefusedOrCancelledBeforeItStartsLeavesTheStreamAsItWas() throws Exception {
		login("buyer@example.com", "secret1");
		WorkStreamActivity stream = openStream(301);
		String seller = call("POST", "/v1/user/login", null, SELLER);
		int newest = _newest(seller).getInt("id");
		// An executor that drops every task keeps the send from ever reaching the server.
		ShadowPausedAsyncTask.overrideExecutor(request -> { });

		ProgressDialog refused = _reply(stream, "A message the server refuses");
		// Posting the refusal notification directly makes the screen react as it would to a
		// refused send: a toast and a closed progress dialog.
		ObservingService.getInstance().postNotification(StreamNotifications.streamSendMessageBadNotification);
		assertEquals("Were weren't able to send your message, please try again later", ShadowToast.getTextOfLatestToast());
		assertFalse(refused.isShowing());
		_reply(stream, "A message cancelled at once").cancel();
		// Pending main-thread work runs before the default executor is restored for later tests.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowPausedAsyncTask.reset();
		// The newest stored message is unchanged, so neither send reached the server.
		assertEquals(newest, _newest(seller).getInt("id"));
	}

	@Test
	public void feedbackIsLeftOnAPaidInvoiceAndRepliedTo() throws Exception {
		int invoice = _paidInvoice();
		login("buyer@example.com", "secret1");
		WorkStreamActivity buyer = openStream(301);
		// Tapping the system invoice message opens the leave-feedback dialog.
		Dialog leave = _tap(buyer, m -> m.getStreamMessageType().equals("invoice") && m.messageIsSystem() == 1);
		((RatingBar) leave.findViewById(R.id.userFeedbackRatingBar)).setRating(4);
		// A rating of 4 shows the very-good label.
		assertEquals(buyer.getString(R.string.rating_very_good), ((TextView) leave.findViewById(R.id.userFeedbackTextView)).getText());
		((EditText) leave.findViewById(R.id.userFeedbackEditText)).setText("Quick and friendly, thank you");
		leave.findViewById(R.id.userFeedbackSubmitButton).performClick();
		waitUntil(() -> "feedback".equals(_last(buyer).getStreamMessageType()));

		JSONObject review = new JSONObject(call("GET", "/v1/user/2/feedback", null, null)).getJSONArray("data").getJSONObject(0);
		assertEquals("Quick and friendly, thank you", review.getString("comment"));
		assertEquals(4, review.getInt("rating"));
		assertEquals(invoice, review.getInt("invoice_id"));
		buyer.finish();
		destroyFinished();

		login("seller@example.com", "secret2");
		WorkStreamActivity seller = openStream(301);
		Dialog reply = _tap(seller, m -> m.getStreamMessageType().equals("feedback"));
		((EditText) reply.findViewById(R.id.replyFeedbackEditText)).setText("Thank you, Bella");
		reply.findViewById(R.id.replyFeedbackSubmitButton).performClick();
		// The seller's reply shows on the last message once it has been saved.
		waitUntil(() -> "Thank you, Bella".equals(_last(seller).messageDataReply()));
	}

	@Test
	public void feedbackTheServerRefusesShowsItsError() throws Exception {
		_paidInvoice();
		login("buyer@example.com", "secret1");
		WorkStreamActivity buyer = openStream(301);
		Dialog leave = _tap(buyer, m -> m.getStreamMessageType().equals("invoice") && m.messageIsSystem() == 1);
		((EditText) leave.findViewById(R.id.userFeedbackEditText)).setText("No stars given");
		leave.findViewById(R.id.userFeedbackSubmitButton).performClick();
		// Without a rating the submission is refused with this error, and the user's feedback
		// count stays at 1.
		waitUntil(() -> "Please rate from 1 to 5".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, new JSONObject(call("GET", "/v1/user/2/feedback", null, null)).getInt("count"));
	}

	/**
	 * In stream 301, from other devices: the seller's proposal with a deposit of 50, which the
	 * buyer pays, then the seller's invoice of 50, which the buyer pays from escrow. Answers the
	 * invoice's id.
	 */
	private int _paidInvoice() throws Exception {
		String seller = call("POST", "/v1/user/login", null, SELLER), buyer = call("POST", "/v1/user/login", null, BUYER);
		// The proposal totals 150 and asks for a deposit of 50.
		int proposal = new JSONObject(call("POST", "/v1/proposal", seller, "entity_type=stream&entity_id=301&title=Logo"
				+ "&items[0][description]=Three+logo+concepts&items[0][price]=150&deposit=50")).getInt("id");
		_pay(buyer, "InitialDepositEntity", proposal, "");
		int invoice = new JSONObject(call("POST", "/v1/invoice", seller, "stream_id=301&stream_msg=Concepts"
				+ "&items[0][unit]=fixed&items[0][description]=Three+logo+concepts&items[0][netrate]=50")).getInt("id");
		// The invoice is paid with the provider query given.
		_pay(buyer, "PayInvoiceEntity", invoice, "?provider=pph");
		return invoice;
	}

	private void _pay(String buyer, String type, int id, String query) throws Exception {
		// The checkout body names the entity type and id to pay.
		JSONObject reply = new JSONObject(call("POST", "/v1/payment/checkout" + query, buyer,
				"{\"inputs\":[{\"type\":\"" + type + "\",\"id\":" + id + "}]}"));
		// isNull is true both when nextUrl is absent and when it is null; in either case no
		// payment page is followed.
		if (!reply.isNull("nextUrl")) {
			server.setPaymentsPaid(true);
			call("GET", reply.getString("nextUrl").substring(server.baseUrl().length()), buyer, null);
		}
	}

	/**
	 * The newest message of stream 301 as the backend stores it.
	 */
	private JSONObject _newest(String user) throws Exception {
		// Reads pageCount first, then takes the last element of the last page as the newest
		// message.
		int pages = new JSONObject(call("GET", "/v1/stream/301/messages", user, null)).getInt("pageCount");
		JSONArray page = new JSONObject(call("GET", "/v1/stream/301/messages?page=" + pages, user, null)).getJSONArray("data");
		return page.getJSONObject(page.length() - 1);
	}

	private static StreamMessage _last(WorkStreamActivity stream) {
		List<StreamMessage> shown = shown(stream);
		// When nothing is shown, an empty message is answered instead, so callers comparing fields
		// get false rather than an index error.
		return shown.isEmpty() ? new StreamMessage(stream, 0) : shown.get(shown.size() - 1);
	}

	/**
	 * Writes the text in the quick-reply dialog and sends it; answers the sending dialog.
	 */
	private static ProgressDialog _reply(WorkStreamActivity stream, String text) {
		// Tapping the field opens the reply dialog, which is then the latest dialog.
		stream.findViewById(R.id.quickReplyEdit).performClick();
		Dialog reply = ShadowDialog.getLatestDialog();
		((EditText) reply.findViewById(R.id.editText1)).setText(text);
		reply.findViewById(R.id.button1).performClick();
		// After sending, the latest dialog is the progress dialog that tracks the send.
		return (ProgressDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Picks the picture from the gallery, whose provider answers the file's path.
	 */
	private static void _pickPicture(WorkStreamActivity stream, File picture) {
		// A provider registered under the "media" authority answers every query with one row
		// holding the file's path under the requested columns.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
				MatrixCursor cursor = new MatrixCursor(columns);
				cursor.addRow(new Object[] { picture.getPath() });
				return cursor;
			}
			public boolean onCreate() { return true; }
			public String getType(Uri uri) { return "image/png"; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
		stream.findViewById(R.id.attachmentButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.select).performClick();
		// The gallery result is fed back as a content uri under the media authority, so the screen
		// resolves it through the provider above.
		shadowOf(stream).receiveResult(shadowOf(stream).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
	}

	/**
	 * Taps the first shown message that matches, away from the row's left edge; answers the dialog it opens.
	 */
	private static Dialog _tap(WorkStreamActivity stream, Predicate<StreamMessage> which) {
		ListView list = ((PullToRefreshListView) stream.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		List<StreamMessage> shown = shown(stream);
		for (int i = 0; i < shown.size(); i++) {
			if (which.test(shown.get(i))) {
				long now = SystemClock.uptimeMillis();
				// An ACTION_DOWN at x 300, y 10 is sent before the item click.
				list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 10, 0));
				// The message index is offset by the header rows to get the list position.
				list.performItemClick(null, i + list.getHeaderViewsCount(), 0);
				return ShadowDialog.getLatestDialog();
			}
		}
		throw new AssertionError("no such message shown");
	}

	private static String _allowed(WorkStreamActivity stream) throws Exception {
		// The screen's menu is a private field, so it is read by reflection; the three enabled
		// states are joined into one string so that a single assertion checks all of them.
		Field field = WorkStreamActivity.class.getDeclaredField("_menu");
		field.setAccessible(true);
		Menu menu = (Menu) field.get(stream);
		return "proposal " + menu.findItem(R.id.make_stream_proposal_action).isEnabled() + ", invoice "
				+ menu.findItem(R.id.make_stream_invoice_action).isEnabled() + ", deposit "
				+ menu.findItem(R.id.make_stream_deposit_action).isEnabled();
	}

	/** A 1x1 PNG. */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";
}

/*
 * Plays the deposit flow of seed work stream 301 through WorkStreamActivity. Requests come either
 * from the stream's menu dialog or straight through the API, as if from another device. Progress
 * is tracked through the last shown message, written as its type and event, and through the state
 * of the message that created the request. For a buyer's approval, payOn runs the payment page and
 * its result is handed back to the stream by hand. Whether the payment counts as paid is set on
 * the test server beforehand.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Streams.openStream;
import static testsupport.Streams.shown;
import static testsupport.Streams.tap;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import model.StreamMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;

/**
 * In a work stream the seller requests a deposit and may cancel the request; the buyer
 * declines it or approves it and pays it, from the stream's dialogs.
 */
public class DepositRequestTest extends AppTestBase {

	@Test
	public void sellerRequestsThenCancelsADeposit() throws Exception {
		login("seller@example.com", "secret2");
		WorkStreamActivity stream = openStream(301);
		_ask(stream, "30");
		waitUntil(() -> _last(stream).equals("deposit_request created"));
		// The newest message is the one that created the request; its data id is the deposit id
		// used below.
		int deposit = shown(stream).get(shown(stream).size() - 1).messageDataId();
		assertEquals("pending", _made(stream, deposit).messageDataState());

		// Tapping the request's message opens its dialog.
		tap(stream, "deposit_request", deposit);
		ShadowDialog.getLatestDialog().findViewById(R.id.depositCancelSubmitButton).performClick();
		waitUntil(() -> _last(stream).equals("deposit_request cancelled"));
		assertEquals("cancelled", _made(stream, deposit).messageDataState());
	}

	@Test
	public void buyerApprovesAndPaysADeposit() throws Exception {
		int deposit = _requestFromSeller();
		// Set before approving, so the payment run below counts as paid.
		server.setPaymentsPaid(true);
		login("buyer@example.com", "secret1");
		WorkStreamActivity stream = openStream(301);
		tap(stream, "deposit_request", deposit);
		ShadowDialog.getLatestDialog().findViewById(R.id.depositApproveSubmitButton).performClick();
		Intent page = nextStarted(stream);
		// The started page is the payment page, flagged as accepting a deposit.
		assertTrue(page.getBooleanExtra("acceptDeposit", false));
		PaymentWebViewActivity payment = payOn(page);
		shadowOf(stream).receiveResult(page, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());

		// Besides the accepted event, the title must end in 30.0, the requested 30 shown as a
		// double.
		waitUntil(() -> _last(stream).equals("deposit_request accepted")
				&& ((TextView) stream.findViewById(R.id.txtViewTitle)).getText().toString().endsWith("30.0"));
		assertEquals("accepted", _made(stream, deposit).messageDataState());
	}

	@Test
	public void approvalLeftUnpaidLeavesTheRequestToDecline() throws Exception {
		int deposit = _requestFromSeller();
		login("buyer@example.com", "secret1");
		WorkStreamActivity stream = openStream(301);
		tap(stream, "deposit_request", deposit);
		ShadowDialog.getLatestDialog().findViewById(R.id.depositApproveSubmitButton).performClick();
		Intent page = nextStarted(stream);
		PaymentWebViewActivity payment = payOn(page);
		shadowOf(stream).receiveResult(page, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
		// With the payment left unpaid, the last message falls back to the created event and the
		// request stays open for a decline.
		waitUntil(() -> _last(stream).equals("deposit_request created"));
		assertEquals("pending", _made(stream, deposit).messageDataState());

		tap(stream, "deposit_request", deposit);
		ShadowDialog.getLatestDialog().findViewById(R.id.depositDeclineSubmitButton).performClick();
		waitUntil(() -> _last(stream).equals("deposit_request declined"));
		assertEquals("declined", _made(stream, deposit).messageDataState());
	}

	@Test
	public void requestThatFailsItsCheckOrIsRefusedShowsWhy() throws Exception {
		login("seller@example.com", "secret2");
		WorkStreamActivity stream = openStream(301);
		_ask(stream, "thirty");
		assertEquals("Please enter a number value only", ShadowToast.getTextOfLatestToast());
		// Lets pending work run, so any request that had been made would already be in the log.
		settle();
		assertFalse(server.requests().contains("POST /v1/deposit 2"));
		// 0 passes the number check and is then refused with a toast. The last message stays the
		// plain one, so no request message was added.
		_ask(stream, "0");
		waitUntil(() -> "Please enter the amount of the deposit".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("message created", _last(stream));
	}

	/**
	 * Requests a deposit from the stream's menu, through its dialog.
	 */
	private static void _ask(WorkStreamActivity stream, String amount) {
		shadowOf(stream).clickMenuItem(R.id.make_stream_deposit_action);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.depositRequestEditText)).setText(amount);
		dialog.findViewById(R.id.depositRequestSubmitButton).performClick();
	}

	/**
	 * The seller requests a deposit of 30 in the seed stream, from another device.
	 */
	private int _requestFromSeller() throws Exception {
		// The inner call logs the seller in, and its reply serves as the session for the deposit
		// POST of 30 on stream 301 and job 201; the request's id is read from the answer.
		return new JSONObject(call("POST", "/v1/deposit", call("POST", "/v1/user/login", null, "email=seller@example.com&password=secret2"),
				"req_amt=30&client=1&stream_id=301&job_id=201")).getInt("id");
	}

	/**
	 * The shown message that made the request, whose state follows the request's.
	 */
	private static StreamMessage _made(WorkStreamActivity stream, int deposit) {
		// get() throws if no shown message has this data id with the created event.
		return shown(stream).stream().filter(m -> m.messageDataId() == deposit && m.getStreamMessageEvent().equals("created"))
				.findFirst().get();
	}

	private static String _last(WorkStreamActivity stream) {
		// Returns "" on an empty list so the waitUntil polls never index into it. Otherwise it
		// returns type and event joined by a space, such as "deposit_request created".
		return shown(stream).isEmpty() ? "" : shown(stream).get(shown(stream).size() - 1).getStreamMessageType() + " "
				+ shown(stream).get(shown(stream).size() - 1).getStreamMessageEvent();
	}
}

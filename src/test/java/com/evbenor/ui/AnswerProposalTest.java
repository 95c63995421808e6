/*
 * Exercises the proposal answer screen: a proposal is first created in seed work stream 301
 * through direct API calls made as the seller. The app, logged in as buyer or seller, then opens
 * that proposal from the stream. The tests check which buttons show, what each button starts or
 * sends, and the status the server reports afterwards. The payment page is driven through payOn,
 * and its result is handed back to the stream by hand, as the platform would deliver a forwarded
 * result.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Streams.openStream;
import static testsupport.Streams.shown;
import static testsupport.Streams.tap;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;

/**
 * The recipient of a proposal accepts (pays its deposit) or declines it, its sender
 * cancels it, in WorkStreamProposalActivity opened from the proposal in the work stream.
 */
public class AnswerProposalTest extends AppTestBase {

	/**
	 * Form-encoded login bodies for the two seeded accounts, used for direct API calls made
	 * outside the app.
	 */
	private static final String BUYER = "email=buyer@example.com&password=secret1", SELLER = "email=seller@example.com&password=secret2";

	@Test
	public void recipientAcceptsAndPaysTheDeposit() throws Exception {
		int proposal = _proposalFromSeller();
		// Makes the server count the payment as paid; the unpaid test leaves this off and finds
		// the proposal still pending.
		server.setPaymentsPaid(true);
		login("buyer@example.com", "secret1");
		WorkStreamActivity stream = openStream(301);
		Intent opened = _open(stream, proposal);
		WorkStreamProposalActivity screen = launch(WorkStreamProposalActivity.class, opened);
		waitUntil(() -> screen.findViewById(R.id.proposalAcceptButton).getVisibility() == View.VISIBLE);
		// The recipient sees accept but not cancel; the cancel button is for the sender, as the
		// next test checks.
		assertEquals(View.GONE, screen.findViewById(R.id.proposalCancelButton).getVisibility());

		screen.findViewById(R.id.proposalAcceptButton).performClick();
		Intent page = nextStarted(screen);
		// Accepting starts the payment page with acceptProposal set and closes the proposal
		// screen, so the page's result has to go to the stream.
		assertTrue(page.getBooleanExtra("acceptProposal", false));
		assertTrue(screen.isFinishing());
		PaymentWebViewActivity payment = payOn(page);
		assertTrue(shadowOf(payment).getResultIntent().getBooleanExtra("success", false));
		_forwardResult(stream, opened, page, payment);

		assertEquals("accepted", _status(BUYER, proposal));
		// After the result the stream reloads: its title ends with 50.0 and its newest event reads
		// accepted.
		waitUntil(() -> ((TextView) stream.findViewById(R.id.txtViewTitle)).getText().toString().endsWith("50.0")
				&& _lastEvent(stream).equals("accepted"));
	}

	@Test
	public void paymentLeftUnpaidKeepsTheProposalPending() throws Exception {
		int proposal = _proposalFromSeller();
		login("buyer@example.com", "secret1");
		WorkStreamActivity stream = openStream(301);
		Intent opened = _open(stream, proposal);
		WorkStreamProposalActivity screen = launch(WorkStreamProposalActivity.class, opened);
		waitUntil(() -> screen.findViewById(R.id.proposalAcceptButton).getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.proposalAcceptButton).performClick();
		Intent page = nextStarted(screen);
		PaymentWebViewActivity payment = payOn(page);

		// The default here is true, so a missing extra would fail; only an explicit false passes.
		assertFalse(shadowOf(payment).getResultIntent().getBooleanExtra("success", true));
		_forwardResult(stream, opened, page, payment);
		assertEquals("pending", _status(BUYER, proposal));
	}

	@Test
	public void senderCancelsAndRecipientDeclines() throws Exception {
		// Two separate proposals, so cancelling one leaves the other pending for the buyer to
		// decline.
		int cancelled = _proposalFromSeller(), declined = _proposalFromSeller();
		login("seller@example.com", "secret2");
		WorkStreamActivity stream = openStream(301);
		WorkStreamProposalActivity screen = launch(WorkStreamProposalActivity.class, _open(stream, cancelled));
		waitUntil(() -> screen.findViewById(R.id.proposalCancelButton).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, screen.findViewById(R.id.proposalAcceptButton).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.proposalDeclineButton).getVisibility());
		((EditText) screen.findViewById(R.id.proposalReasonEditText)).setText("Wrong amount");
		screen.findViewById(R.id.proposalCancelButton).performClick();
		waitUntil(() -> screen.isFinishing());
		assertEquals("cancelled", _status(SELLER, cancelled));
		waitUntil(() -> _lastEvent(stream).equals("cancelled"));
		// The seller's stream is finished and destroyed before the buyer logs in, so the second
		// part opens a fresh stream.
		stream.finish();
		destroyFinished();

		login("buyer@example.com", "secret1");
		WorkStreamProposalActivity answer = launch(WorkStreamProposalActivity.class, _open(openStream(301), declined));
		waitUntil(() -> answer.findViewById(R.id.proposalDeclineButton).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, answer.findViewById(R.id.proposalCancelButton).getVisibility());
		answer.findViewById(R.id.proposalDeclineButton).performClick();
		waitUntil(() -> answer.isFinishing());
		assertEquals("declined", _status(BUYER, declined));
	}

	@Test
	public void declineTheServerRefusesShowsItsError() throws Exception {
		int proposal = _proposalFromSeller();
		login("buyer@example.com", "secret1");
		WorkStreamProposalActivity screen = launch(WorkStreamProposalActivity.class, _open(openStream(301), proposal));
		waitUntil(() -> screen.findViewById(R.id.proposalDeclineButton).getVisibility() == View.VISIBLE);
		// The seller cancels directly on the server after the screen is shown, so the buyer's
		// decline reaches a proposal that is no longer pending.
		call("POST", "/v1/proposal/" + proposal + "/cancel", call("POST", "/v1/user/login", null, SELLER), "reason=");

		screen.findViewById(R.id.proposalDeclineButton).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("This proposal is no longer pending", ShadowToast.getTextOfLatestToast());
		// On a refused decline the screen stays open and shows the server's message.
		assertFalse(screen.isFinishing());
	}

	/**
	 * The seller sends a proposal with a deposit of 50 in the seed stream, from another device.
	 */
	private int _proposalFromSeller() throws Exception {
		// The login answer is what later calls take as their cookie argument.
		String seller = call("POST", "/v1/user/login", null, SELLER);
		return new JSONObject(call("POST", "/v1/proposal", seller, "unit=fixed&entity_type=stream&entity_id=301&user_id=0"
				+ "&title=Logo&items[0][description]=Three+logo+concepts&items[0][price]=150&deposit=50")).getInt("id");
	}

	private Intent _open(WorkStreamActivity stream, int proposal) throws Exception {
		// Taps the proposal row in the stream and returns the intent it started; this intent
		// launches the screen and later identifies the forwarded result.
		tap(stream, "proposal", proposal);
		return nextStarted(stream);
	}

	private static String _lastEvent(WorkStreamActivity stream) {
		// Returns an empty string while the stream shows no messages, so waitUntil keeps polling
		// instead of failing on an index.
		return shown(stream).isEmpty() ? "" : shown(stream).get(shown(stream).size() - 1).getStreamMessageEvent();
	}

	private String _status(String user, int proposal) throws Exception {
		// Logs in afresh as the given user, so the status read does not depend on who the app is
		// logged in as.
		return new JSONObject(call("GET", "/v1/proposal/" + proposal, call("POST", "/v1/user/login", null, user), null))
				.getJSONObject("data").getString("status");
	}

	/**
	 * The payment page forwards its result to the stream, which started the proposal screen for
	 * one; the stream then reloads.
	 */
	private static void _forwardResult(WorkStreamActivity stream, Intent opened, Intent page, PaymentWebViewActivity payment) {
		// The payment page must carry FLAG_ACTIVITY_FORWARD_RESULT, which is why the stream, not
		// the finished proposal screen, receives its result.
		assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		shadowOf(stream).receiveResult(opened, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
		// A visible progress bar shows the stream started reloading on that result.
		assertEquals(View.VISIBLE, stream.findViewById(R.id.progressBar1).getVisibility());
	}
}

/*
 * Runs the invoice flows of seed stream 301 after _underWay has put it under way with a deposit of
 * 50 in escrow. The seller creates invoices either through CreateInvoiceActivity, opened from the
 * stream's menu, or straight through the API. Every status check logs in afresh with the BUYER or
 * SELLER body and reads the invoice from the server. WorkStreamInvoiceActivity, opened by tapping
 * an invoice message, shows different buttons to buyer and seller. Where the stream's update is
 * checked, the payment's result is handed back to it by hand, and the test server's paid switch
 * decides whether a payment succeeds.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Streams.openStream;
import static testsupport.Streams.shown;
import static testsupport.Streams.tap;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;

/**
 * The seller creates an invoice in a work stream under way (CreateInvoiceActivity);
 * the buyer pays it, from escrow too, and releases it, or declines it, and the seller cancels it
 * (WorkStreamInvoiceActivity).
 */
public class InvoiceTest extends AppTestBase {

	/**
	 * Login request bodies for the two seed accounts.
	 */
	private static final String BUYER = "email=buyer@example.com&password=secret1", SELLER = "email=seller@example.com&password=secret2";

	@Test
	public void sellerCreatesAnInvoiceWhichTheStreamShows() throws Exception {
		_underWay();
		login("seller@example.com", "secret2");
		WorkStreamActivity stream = openStream(301);
		shadowOf(stream).clickMenuItem(R.id.make_stream_invoice_action);
		Intent started = nextStarted(stream);
		CreateInvoiceActivity form = launch(CreateInvoiceActivity.class, started);
		// Picks 5 March 2014 to 7 March 2014, a valid range.
		_fill(form, "Logo design, final files", "120", "20", 2014, 2014);

		form.findViewById(R.id.sendButton).performClick();
		// The success alert must be dismissed with its negative button before the form finishes.
		answerAlert("Congratulations!", DialogInterface.BUTTON_NEGATIVE);
		waitUntil(() -> form.isFinishing());
		// Hands the form's result code back to the stream, with no data intent.
		shadowOf(stream).receiveResult(started, shadowOf(form).getResultCode(), null);
		waitUntil(() -> _last(stream).equals("invoice created"));

		JSONObject invoice = _invoice(SELLER, shown(stream).get(shown(stream).size() - 1).messageDataId());
		// 120 plus 20 per cent VAT: 120 × 1.2 = 144.
		assertEquals(144, invoice.getDouble("amount"), 0.001);
		JSONObject item = invoice.getJSONArray("items").getJSONObject(0);
		assertEquals("Logo design, final files", item.getString("description"));
		// The picker's month 2 is March because months count from 0, which gives 2014-03-05.
		assertEquals("2014-03-05", item.getString("start_at"));
	}

	@Test
	public void invoiceFormChecksEachField() throws Exception {
		_underWay();
		login("seller@example.com", "secret2");
		WorkStreamActivity stream = openStream(301);
		shadowOf(stream).clickMenuItem(R.id.make_stream_invoice_action);
		CreateInvoiceActivity form = launch(CreateInvoiceActivity.class, nextStarted(stream));
		// "Too short" has 9 characters, the VAT is 101 and no dates are picked, and with these
		// values every one of the five frames must show the invalid outline.
		_fill(form, "Too short", "12.50", "101", 0, 0);
		form.findViewById(R.id.sendButton).performClick();
		for (int frame : new int[] {R.id.invoiceDescriptionLayout, R.id.amountRelativeLayout, R.id.invoiceVatRelativeLayout,
				R.id.startRelativeLayout, R.id.endRelativeLayout}) {
			assertEquals(R.drawable.post_job_frame_outline_invalid, shadowOf(form.findViewById(frame).getBackground()).getCreatedFromResId());
		}

		_fill(form, "Logo design, final files", "120", "20", 2014, 2013);
		form.findViewById(R.id.sendButton).performClick();
		// An end in 2013 before a start in 2014 fails the date order check with a toast, and no
		// invoice is posted.
		assertEquals("Please make sure the start date is before the end date", ShadowToast.getTextOfLatestToast());
		settle();
		assertFalse(server.requests().contains("POST /v1/invoice 2"));

		_fill(form, "Logo design, final files", "0", "20", 2014, 2014);
		form.findViewById(R.id.sendButton).performClick();
		// An amount of 0 ends in this toast, compared after trimming.
		waitUntil(() -> "Please enter the amount".equals(ShadowToast.getTextOfLatestToast().trim()));
	}

	@Test
	public void buyerPaysFromEscrowThenReleases() throws Exception {
		_underWay();
		int invoice = _invoiceFromSeller(40);
		// Set before the buyer pays, so the payment run below counts as paid.
		server.setPaymentsPaid(true);
		login("buyer@example.com", "secret1");
		WorkStreamActivity stream = openStream(301);
		Intent opened = _open(stream, invoice);
		WorkStreamInvoiceActivity screen = launch(WorkStreamInvoiceActivity.class, opened);
		waitUntil(() -> screen.findViewById(R.id.invoicePayEscrowButton).getVisibility() == View.VISIBLE);
		// The buyer is offered payment from escrow but not the seller's cancel.
		assertEquals(View.GONE, screen.findViewById(R.id.invoiceCancelButton).getVisibility());

		screen.findViewById(R.id.invoicePayEscrowButton).performClick();
		Intent page = nextStarted(screen);
		assertTrue(page.getBooleanExtra("acceptInvoice", false));
		PaymentWebViewActivity payment = payOn(page);
		// The page forwards its result past the invoice screen, so the stream receives it under
		// the intent that opened that screen.
		assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		shadowOf(stream).receiveResult(opened, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
		assertEquals("funded", _invoice(BUYER, invoice).getString("status"));
		// The 50 paid into escrow by _underWay, less this invoice's 40, leaves a title ending in
		// 10.0.
		waitUntil(() -> _last(stream).equals("invoice accepted") && _title(stream).endsWith("10.0"));

		// A fresh invoice screen after funding offers release instead of payment.
		WorkStreamInvoiceActivity paid = launch(WorkStreamInvoiceActivity.class, _open(stream, invoice));
		waitUntil(() -> paid.findViewById(R.id.invoiceReleaseButton).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, paid.findViewById(R.id.invoicePayButton).getVisibility());
		paid.findViewById(R.id.invoiceReleaseButton).performClick();
		waitUntil(() -> paid.isFinishing());
		assertEquals("approved", _invoice(BUYER, invoice).getString("status"));
		waitUntil(() -> _last(stream).equals("invoice approved"));
	}

	@Test
	public void paymentLeftUnpaidKeepsTheInvoicePending() throws Exception {
		_underWay();
		int invoice = _invoiceFromSeller(80);
		login("buyer@example.com", "secret1");
		WorkStreamInvoiceActivity screen = launch(WorkStreamInvoiceActivity.class, _open(openStream(301), invoice));
		// The paid switch stays off here, so the payment run below leaves the invoice unpaid.
		waitUntil(() -> screen.findViewById(R.id.invoicePayButton).getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.invoicePayButton).performClick();
		PaymentWebViewActivity payment = payOn(nextStarted(screen));

		// For this invoice of 80 only the plain pay button is offered; the escrow one stays gone.
		assertEquals(View.GONE, screen.findViewById(R.id.invoicePayEscrowButton).getVisibility());
		// The default of true makes a missing extra fail the check, just as a true one would.
		assertFalse(shadowOf(payment).getResultIntent().getBooleanExtra("success", true));
		assertEquals("pending", _invoice(BUYER, invoice).getString("status"));
	}

	@Test
	public void sellerCancelsAndBuyerDeclines() throws Exception {
		_underWay();
		int cancelled = _invoiceFromSeller(40), declined = _invoiceFromSeller(30);
		login("seller@example.com", "secret2");
		WorkStreamActivity stream = openStream(301);
		WorkStreamInvoiceActivity screen = launch(WorkStreamInvoiceActivity.class, _open(stream, cancelled));
		waitUntil(() -> screen.findViewById(R.id.invoiceCancelButton).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, screen.findViewById(R.id.invoicePayButton).getVisibility());
		screen.findViewById(R.id.invoiceCancelButton).performClick();
		waitUntil(() -> screen.isFinishing());
		assertEquals("cancelled", _invoice(SELLER, cancelled).getString("status"));
		waitUntil(() -> _last(stream).equals("invoice cancelled"));
		// The seller's stream is finished and destroyed before the buyer logs in and opens it
		// again.
		stream.finish();
		destroyFinished();

		login("buyer@example.com", "secret1");
		WorkStreamInvoiceActivity answer = launch(WorkStreamInvoiceActivity.class, _open(openStream(301), declined));
		waitUntil(() -> answer.findViewById(R.id.invoiceDeclineButton).getVisibility() == View.VISIBLE);
		((EditText) answer.findViewById(R.id.invoiceReasonEditText)).setText("Not agreed");
		answer.findViewById(R.id.invoiceDeclineButton).performClick();
		waitUntil(() -> answer.isFinishing());
		assertEquals("declined", _invoice(BUYER, declined).getString("status"));
	}

	/**
	 * The buyer accepts the seller's proposal in the seed stream and pays its deposit of 50 into
	 * escrow, from another device.
	 */
	private void _underWay() throws Exception {
		// Both accounts log in through the API, and each reply serves as that account's session
		// below.
		String seller = call("POST", "/v1/user/login", null, SELLER), buyer = call("POST", "/v1/user/login", null, BUYER);
		// A fixed-price proposal of 150 with a deposit of 50 on stream 301, made by the seller.
		int proposal = new JSONObject(call("POST", "/v1/proposal", seller, "unit=fixed&entity_type=stream&entity_id=301&user_id=0"
				+ "&title=Logo&items[0][description]=Three+logo+concepts&items[0][price]=150&deposit=50")).getInt("id");
		// The buyer checks out that deposit, and the JSON reply names the payment page as nextUrl.
		String page = new JSONObject(call("POST", "/v1/payment/checkout?provider=adyen", buyer,
				"{\"inputs\":[{\"type\":\"InitialDepositEntity\",\"id\":" + proposal + "}],\"headers\":{}}")).getString("nextUrl");
		// The page is loaded with the paid switch on so the deposit is paid, then the switch goes
		// back off so later payments stay unpaid unless a test turns it on. The URL is cut to its
		// path first, as call takes server paths.
		server.setPaymentsPaid(true);
		call("GET", page.substring(server.baseUrl().length()), buyer, null);
		server.setPaymentsPaid(false);
	}

	private int _invoiceFromSeller(int amount) throws Exception {
		// One fixed item of the given amount for 1 hour; the new invoice's id is read from the
		// reply.
		return new JSONObject(call("POST", "/v1/invoice", call("POST", "/v1/user/login", null, SELLER), "stream_id=301&stream_msg=Invoice"
				+ "&items[0][unit]=fixed&items[0][description]=Logo+design&items[0][netrate]=" + amount + "&items[0][hours]=1")).getInt("id");
	}

	private JSONObject _invoice(String user, int invoice) throws Exception {
		return new JSONObject(call("GET", "/v1/invoice/" + invoice, call("POST", "/v1/user/login", null, user), null)).getJSONObject("data");
	}

	/**
	 * Tapping the invoice message starts the invoice screen, and its intent is returned for
	 * launching.
	 */
	private static Intent _open(WorkStreamActivity stream, int invoice) throws Exception {
		tap(stream, "invoice", invoice);
		return nextStarted(stream);
	}

	private static String _last(WorkStreamActivity stream) {
		return shown(stream).isEmpty() ? "" : shown(stream).get(shown(stream).size() - 1).getStreamMessageType() + " "
				+ shown(stream).get(shown(stream).size() - 1).getStreamMessageEvent();
	}

	private static String _title(WorkStreamActivity stream) {
		return ((TextView) stream.findViewById(R.id.txtViewTitle)).getText().toString();
	}

	/**
	 * Fills the form; a year of 0 leaves the dates unpicked, otherwise the start is 5 March and the
	 * end 7 March of the given years.
	 */
	private static void _fill(CreateInvoiceActivity form, String description, String amount, String vat, int startYear, int endYear)
			throws Exception {
		((EditText) form.findViewById(R.id.invoiceDescriptionEdit)).setText(description);
		((EditText) form.findViewById(R.id.invoiceAmountEditText)).setText(amount);
		((EditText) form.findViewById(R.id.invoiceVatEditText)).setText(vat);
		// A start year of 0 leaves both dates unpicked, so endYear counts only when a start is
		// picked.
		if (startYear != 0) {
			_pickDate(form, R.id.startDateButton, startYear, 5);
			_pickDate(form, R.id.endDateButton, endYear, 7);
		}
	}

	private static void _pickDate(CreateInvoiceActivity form, int button, int year, int day) throws Exception {
		form.findViewById(button).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, 2, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the picker to close before the next field is touched.
		waitUntil(() -> !picker.isShowing());
	}
}

/*
 * Shows one invoice of a work stream and lets the user act on it. onCreate registers for invoice
 * and payment notifications and downloads the invoice. The download's notification calls
 * _populateFields, which reads the stored invoice, shows its items and chooses the buttons for the
 * user's role and the invoice's status. Each button shows a progress dialog and starts a request.
 * update moves each notification to the UI thread, where _handleNotification opens the payment
 * page, closes the screen or shows a toast. Observers are removed in onDestroy.
 */
package com.evbenor.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import api.InvoiceManager;
import api.PaymentManager;
import api.RequestNotification;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Observable;
import java.util.Observer;

import model.Invoice;
import model.InvoiceItem;
import model.Stream;

import notifications.InvoiceNotifications;
import notifications.PaymentNotifications;

import session.SessionManager;

import utilities.ObservingService;
import utilities.Utilities;

/**
 * An invoice of a work stream with its items. While it is pending its recipient (the buyer) may
 * pay it, from escrow too when the escrow balance covers it, or decline it, and its sender may
 * cancel it; once paid into escrow the buyer may release it. WorkStreamActivity handles the
 * outcomes.
 */
@SuppressLint("DefaultLocale")
public class WorkStreamInvoiceActivity extends SherlockActivity implements Observer, View.OnClickListener {

	/**
	 * Both ids come from the intent; getInt gives 0 for a missing extra.
	 */
	private Integer _streamId;
	private Integer _invoiceId;
	/**
	 * Stays null until _populateFields finds a stored invoice that is not clear.
	 */
	private Invoice _invoice;
	/**
	 * Replaced on each click. Action outcomes are handled only while this dialog is showing.
	 */
	private ProgressDialog _dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_stream_invoice);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Invoice");
		actionBar.setDisplayHomeAsUpEnabled(true);

		_streamId = getIntent().getExtras().getInt("streamId");
		_invoiceId = getIntent().getExtras().getInt("invoiceId");

		// All five buttons share onClick, which tells them apart by view id.
		findViewById(R.id.invoicePayButton).setOnClickListener(this);
		findViewById(R.id.invoicePayEscrowButton).setOnClickListener(this);
		findViewById(R.id.invoiceReleaseButton).setOnClickListener(this);
		findViewById(R.id.invoiceDeclineButton).setOnClickListener(this);
		findViewById(R.id.invoiceCancelButton).setOnClickListener(this);

		// Registered before the download starts, so its outcome is not missed.
		_registerObservers();

		// Fetched on each opening, as a payment changes the stored invoice's status; the download
		// shows it.
		new InvoiceManager(this).getInvoice(_invoiceId);
	}

	@Override
	public void onDestroy() {
		// Removed so the shared ObservingService stops calling this activity once it is gone.
		_removeObservers();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	protected void _populateFields() {
		// Reads the local store that the download just wrote, not the network reply.
		Invoice invoice = new Invoice(this, _invoiceId);
		invoice.load();
		// Another download may be rewriting the stored invoice; its own notification shows it then.
		if (invoice.isClear()) {
			return;
		}
		_invoice = invoice;
		Stream s = new Stream(this, _streamId);
		s.load();
		// The currency symbol comes from the invoice's stream and is used for the total and for
		// every item.
		String symbol = Utilities.getCurrencySymbol(s.getCurrency());

		((TextView) findViewById(R.id.invoiceReferenceTextView)).setText("Invoice #" + _invoice.getReference());
		((TextView) findViewById(R.id.invoiceStatusTextView)).setText("Status: " + _invoice.getStatus());
		((TextView) findViewById(R.id.invoiceAmountTextView)).setText("Amount: " + symbol
				+ String.format("%.2f", _invoice.getAmount()) + " (VAT " + _invoice.getVat() + "%)");

		StringBuilder items = new StringBuilder();
		// Each item gives one line, for example "Design: 3 x hour - " then the symbol and "40.00".
		for (InvoiceItem item : new InvoiceItem(this).getAll(_invoiceId)) {
			items.append(item.getDescription()).append(": ").append(item.getCount()).append(" x ")
					.append(item.getUnit()).append(" - ").append(symbol)
					.append(String.format("%.2f", item.getNetAmount())).append("\n");
		}
		((TextView) findViewById(R.id.invoiceItemsTextView)).setText(items.toString());

		// The recipient pays or declines a pending invoice and releases a paid (escrowed) one; the
		// sender cancels a pending one. Ids are compared as strings, as the session keeps the user
		// id as one.
		String userid = new SessionManager(this).getUserDetails().get("userId");
		boolean pending = _invoice.getStatus().equals("pending");
		// For example, a session userId "7" and a recipient id 7 compare equal as "7" and "7".
		boolean recipient = userid != null && userid.equals(_invoice.getRecepientId().toString());
		boolean sender = userid != null && userid.equals(_invoice.getSenderId().toString());

		// Pending and recipient shows pay, decline and the reason box. Paid and recipient shows
		// release. Pending and sender shows cancel and the reason box.
		findViewById(R.id.invoicePayButton).setVisibility(pending && recipient ? View.VISIBLE : View.GONE);
		findViewById(R.id.invoiceDeclineButton).setVisibility(pending && recipient ? View.VISIBLE : View.GONE);
		findViewById(R.id.invoiceReleaseButton).setVisibility(_invoice.getStatus().equals("paid") && recipient ? View.VISIBLE : View.GONE);
		findViewById(R.id.invoiceCancelButton).setVisibility(pending && sender ? View.VISIBLE : View.GONE);
		findViewById(R.id.invoiceReasonEditText).setVisibility(pending && (recipient || sender) ? View.VISIBLE : View.GONE);

		// Paying from escrow is offered once the balance held for this job and seller covers it.
		if (pending && recipient) {
			// The reply arrives as queryEscrowCompleteNotification, which may show the escrow pay
			// button.
			new PaymentManager(this).queryEscrowBalance(_invoice.getJobId(), _invoice.getSenderId());
		}
	}

	@Override
	public void onClick(View v) {
		// The reason is read for every button but sent only with a decline or a cancel.
		String reason = ((EditText) findViewById(R.id.invoiceReasonEditText)).getText().toString();
		_dialog = new ProgressDialog(this);
		_dialog.setIndeterminate(true);
		_dialog.setCancelable(true);

		if (v.getId() == R.id.invoicePayButton || v.getId() == R.id.invoicePayEscrowButton) {
			_dialog.setMessage("Contacting payment service...");
			// Both pay buttons use the same call; the last argument is true only for the escrow
			// button.
			new PaymentManager(this).checkOutInvoice(_invoiceId, "adyen", v.getId() == R.id.invoicePayEscrowButton);
		} else if (v.getId() == R.id.invoiceReleaseButton) {
			_dialog.setMessage("Releasing funds...");
			new PaymentManager(this).releaseInvoiceFunds(_invoiceId);
		} else if (v.getId() == R.id.invoiceDeclineButton) {
			_dialog.setMessage("Declining invoice...");
			new InvoiceManager(this).declineInvoice(_invoiceId, _streamId, reason);
		} else if (v.getId() == R.id.invoiceCancelButton) {
			_dialog.setMessage("Cancelling invoice...");
			new InvoiceManager(this).cancelInvoice(_invoiceId, _streamId, reason);
		}
		// Every one of the five buttons reaches one of the branches above, so the dialog shows on
		// every click.
		_dialog.show();
	}

	/**
	 * These thirteen names must match the list in _removeObservers, or a name stays registered
	 * after destroy.
	 */
	protected void _registerObservers() {
		ObservingService.getInstance().addObserver(InvoiceNotifications.invoiceDownloadCompleteNotification, this);
		ObservingService.getInstance().addObserver(InvoiceNotifications.invoiceDownloadFailedNotification, this);
		ObservingService.getInstance().addObserver(InvoiceNotifications.invoiceCancelCompleteNotification, this);
		ObservingService.getInstance().addObserver(InvoiceNotifications.invoiceCancelFailedNotification, this);
		ObservingService.getInstance().addObserver(InvoiceNotifications.invoiceCancelBadNotification, this);
		ObservingService.getInstance().addObserver(InvoiceNotifications.invoiceDeclineCompleteNotification, this);
		ObservingService.getInstance().addObserver(InvoiceNotifications.invoiceDeclineFailedNotification, this);
		ObservingService.getInstance().addObserver(InvoiceNotifications.invoiceDeclineBadNotification, this);
		ObservingService.getInstance().addObserver(PaymentNotifications.queryEscrowCompleteNotification, this);
		ObservingService.getInstance().addObserver(PaymentNotifications.invoiceAcceptCompleteNotification, this);
		ObservingService.getInstance().addObserver(PaymentNotifications.invoiceAcceptFailedNotification, this);
		ObservingService.getInstance().addObserver(PaymentNotifications.invoiceReleaseCompleteNotification, this);
		ObservingService.getInstance().addObserver(PaymentNotifications.invoiceReleaseFailedNotification, this);
	}

	protected void _removeObservers() {
		ObservingService.getInstance().removeObserver(InvoiceNotifications.invoiceDownloadCompleteNotification, this);
		ObservingService.getInstance().removeObserver(InvoiceNotifications.invoiceDownloadFailedNotification, this);
		ObservingService.getInstance().removeObserver(InvoiceNotifications.invoiceCancelCompleteNotification, this);
		ObservingService.getInstance().removeObserver(InvoiceNotifications.invoiceCancelFailedNotification, this);
		ObservingService.getInstance().removeObserver(InvoiceNotifications.invoiceCancelBadNotification, this);
		ObservingService.getInstance().removeObserver(InvoiceNotifications.invoiceDeclineCompleteNotification, this);
		ObservingService.getInstance().removeObserver(InvoiceNotifications.invoiceDeclineFailedNotification, this);
		ObservingService.getInstance().removeObserver(InvoiceNotifications.invoiceDeclineBadNotification, this);
		ObservingService.getInstance().removeObserver(PaymentNotifications.queryEscrowCompleteNotification, this);
		ObservingService.getInstance().removeObserver(PaymentNotifications.invoiceAcceptCompleteNotification, this);
		ObservingService.getInstance().removeObserver(PaymentNotifications.invoiceAcceptFailedNotification, this);
		ObservingService.getInstance().removeObserver(PaymentNotifications.invoiceReleaseCompleteNotification, this);
		ObservingService.getInstance().removeObserver(PaymentNotifications.invoiceReleaseFailedNotification, this);
	}

	/**
	 * Fail notifications may be posted from a background thread, so the work runs on the UI thread.
	 */
	@Override
	public void update(Observable observable, final Object data) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Every name registered here carries a RequestNotification.
				_handleNotification((RequestNotification) data);
			}
		});
	}

	protected void _handleNotification(RequestNotification notification) {
		String name = notification.getRequestName();

		if (name.equals(InvoiceNotifications.invoiceDownloadCompleteNotification)) {
			// The stream list behind also downloads invoices; only this one is shown.
			if (_invoiceId.equals(notification.getValues().get("invoiceId"))) {
				_populateFields();
			}
			return;
		} else if (name.equals(InvoiceNotifications.invoiceDownloadFailedNotification)) {
			_showToast("We couldn't retrieve your Invoice, please try again later...");
			return;
		} else if (name.equals(PaymentNotifications.queryEscrowCompleteNotification)) {
			// A missing balance leaves the escrow button hidden.
			Float balance = (Float) notification.getValues().get("availableBalance");
			if (balance != null && balance >= _invoice.getAmount()) {
				findViewById(R.id.invoicePayEscrowButton).setVisibility(View.VISIBLE);
			}
			return;
		}

		// An action's outcome counts only while its dialog shows; a cancelled dialog drops it.
		if (_dialog == null || !_dialog.isShowing()) {
			return;
		}
		// Dismissed before branching, so each outcome below closes the dialog once.
		_dialog.dismiss();

		// Read for every outcome, but only accept and release use it.
		String nextUrl = (String) notification.getValues().get("nextUrl");
		if (name.equals(PaymentNotifications.invoiceAcceptCompleteNotification)) {
			Intent intent = new Intent(this, PaymentWebViewActivity.class);
			intent.putExtra("url", nextUrl);
			intent.putExtra("acceptInvoice", true);
			// The page's result goes on to WorkStreamActivity (request 4367), which reloads the stream.
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(intent);
			// Finishing means back from the payment page does not return to this invoice.
			finish();
		} else if (name.equals(PaymentNotifications.invoiceReleaseCompleteNotification)) {
			// A release may need no payment page (no nextUrl, or the text "null"); it is then done.
			if (nextUrl != null && !nextUrl.equals("null")) {
				Intent intent = new Intent(this, PaymentWebViewActivity.class);
				intent.putExtra("url", nextUrl);
				intent.putExtra("releaseInvoice", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(intent);
			}
			// The screen closes whether or not a payment page was opened.
			finish();
		} else if (name.equals(InvoiceNotifications.invoiceCancelCompleteNotification)
				|| name.equals(InvoiceNotifications.invoiceDeclineCompleteNotification)) {
			// A cancel or decline needs no further page, so the screen simply closes.
			finish();
		} else if (name.equals(InvoiceNotifications.invoiceCancelBadNotification)
				|| name.equals(InvoiceNotifications.invoiceDeclineBadNotification)) {
			// Bad notifications carry the server's validation error under "error".
			_showToast((String) notification.getValues().get("error"));
		} else {
			// All the fail notifications end up here: accept, release, cancel and decline.
			_showToast("We weren't able to complete this action, please try again later...");
		}
	}

	protected void _showToast(String text) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		// The toast is centred rather than shown at the default position.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}

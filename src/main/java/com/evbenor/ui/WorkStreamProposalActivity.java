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

import api.PaymentManager;
import api.ProposalManager;
import api.RequestNotification;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Observable;
import java.util.Observer;

import model.Proposal;
import model.ProposalItem;
import model.Stream;
import model.StreamMessage;

import notifications.PaymentNotifications;
import notifications.ProposalNotifications;

import session.SessionManager;

import utilities.ObservingService;
import utilities.Utilities;

/**
 * A proposal of a work stream with its items. While it is pending its recipient may accept (pay
 * the deposit) or decline it, and its sender may cancel it; WorkStreamActivity handles the
 * outcomes.
 */
@SuppressLint("DefaultLocale")
public class WorkStreamProposalActivity extends SherlockActivity implements Observer, View.OnClickListener {

	private Integer _proposalId;
	private Integer _streamId;
	private ProgressDialog _dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_stream_proposal);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Proposal");
		actionBar.setDisplayHomeAsUpEnabled(true);

		_proposalId = getIntent().getExtras().getInt("proposalId");
		// The caller sends no stream id; the tapped message knows it.
		StreamMessage message = new StreamMessage(this, getIntent().getExtras().getInt("messageId"));
		message.load();
		_streamId = message.getStreamId();

		findViewById(R.id.proposalAcceptButton).setOnClickListener(this);
		findViewById(R.id.proposalDeclineButton).setOnClickListener(this);
		findViewById(R.id.proposalCancelButton).setOnClickListener(this);

		_registerObservers();

		Proposal proposal = new Proposal(this, _proposalId);
		proposal.load();
		if (proposal.isClear()) {
			new ProposalManager(this).getProposal(_proposalId);
		} else {
			_populateFields();
		}
	}

	@Override
	public void onDestroy() {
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
		Proposal proposal = new Proposal(this, _proposalId);
		proposal.load();
		// Another download may be rewriting the stored proposal; its own notification shows it then.
		if (proposal.isClear()) {
			return;
		}
		Stream s = new Stream(this, _streamId);
		s.load();
		String symbol = Utilities.getCurrencySymbol(s.getCurrency());

		((TextView) findViewById(R.id.proposalStatusTextView)).setText("Status: " + proposal.getStatus().toLowerCase());
		((TextView) findViewById(R.id.proposalAmountTextView)).setText("Amount: " + symbol
				+ String.format("%.2f", proposal.getAmount()) + " (" + proposal.getUnit() + ", " + proposal.getQuantity() + ")");
		((TextView) findViewById(R.id.proposalDepositTextView)).setText("Deposit: " + symbol
				+ String.format("%.2f", proposal.getDeposit()));

		StringBuilder items = new StringBuilder();
		for (ProposalItem item : new ProposalItem(this).getAll(_proposalId)) {
			items.append(item.getDescription()).append(" - ").append(symbol)
					.append(String.format("%.2f", item.getNetRate())).append("\n");
		}
		((TextView) findViewById(R.id.proposalItemsTextView)).setText(items.toString());

		// Only a pending proposal can be acted on: its recipient accepts or declines, its sender
		// cancels. Ids are compared as strings, as the session keeps the user id as one.
		String userid = new SessionManager(this).getUserDetails().get("userId");
		boolean pending = proposal.getStatus().equalsIgnoreCase("pending");
		boolean recipient = pending && userid != null && userid.equals(proposal.getRecepientId().toString());
		boolean sender = pending && userid != null && userid.equals(proposal.getSenderId().toString());

		findViewById(R.id.proposalAcceptButton).setVisibility(recipient ? View.VISIBLE : View.GONE);
		findViewById(R.id.proposalDeclineButton).setVisibility(recipient ? View.VISIBLE : View.GONE);
		findViewById(R.id.proposalCancelButton).setVisibility(sender ? View.VISIBLE : View.GONE);
		findViewById(R.id.proposalReasonEditText).setVisibility(recipient || sender ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		String reason = ((EditText) findViewById(R.id.proposalReasonEditText)).getText().toString();
		_dialog = new ProgressDialog(this);
		_dialog.setIndeterminate(true);
		_dialog.setCancelable(true);

		if (v.getId() == R.id.proposalAcceptButton) {
			_dialog.setMessage("Contacting payment service...");
			new PaymentManager(this).checkOutProposal(_proposalId, "adyen");
		} else if (v.getId() == R.id.proposalDeclineButton) {
			_dialog.setMessage("Declining proposal...");
			new ProposalManager(this).declineProposal(_proposalId, _streamId, reason);
		} else if (v.getId() == R.id.proposalCancelButton) {
			_dialog.setMessage("Cancelling proposal...");
			new ProposalManager(this).cancelProposal(_proposalId, _streamId, reason);
		}
		_dialog.show();
	}

	protected void _registerObservers() {
		ObservingService.getInstance().addObserver(ProposalNotifications.proposalDownloadCompleteNotification, this);
		ObservingService.getInstance().addObserver(ProposalNotifications.proposalDownloadFailedNotification, this);
		ObservingService.getInstance().addObserver(ProposalNotifications.proposalCancelCompleteNotification, this);
		ObservingService.getInstance().addObserver(ProposalNotifications.proposalCancelFailedNotification, this);
		ObservingService.getInstance().addObserver(ProposalNotifications.proposalCancelBadNotification, this);
		ObservingService.getInstance().addObserver(ProposalNotifications.proposalDeclineCompleteNotification, this);
		ObservingService.getInstance().addObserver(ProposalNotifications.proposalDeclineFailedNotification, this);
		ObservingService.getInstance().addObserver(ProposalNotifications.proposalDeclineBadNotification, this);
		ObservingService.getInstance().addObserver(PaymentNotifications.checkoutProposalAcceptedCompleteNotification, this);
		ObservingService.getInstance().addObserver(PaymentNotifications.checkoutProposalAcceptedFailedNotification, this);
	}

	protected void _removeObservers() {
		ObservingService.getInstance().removeObserver(ProposalNotifications.proposalDownloadCompleteNotification, this);
		ObservingService.getInstance().removeObserver(ProposalNotifications.proposalDownloadFailedNotification, this);
		ObservingService.getInstance().removeObserver(ProposalNotifications.proposalCancelCompleteNotification, this);
		ObservingService.getInstance().removeObserver(ProposalNotifications.proposalCancelFailedNotification, this);
		ObservingService.getInstance().removeObserver(ProposalNotifications.proposalCancelBadNotification, this);
		ObservingService.getInstance().removeObserver(ProposalNotifications.proposalDeclineCompleteNotification, this);
		ObservingService.getInstance().removeObserver(ProposalNotifications.proposalDeclineFailedNotification, this);
		ObservingService.getInstance().removeObserver(ProposalNotifications.proposalDeclineBadNotification, this);
		ObservingService.getInstance().removeObserver(PaymentNotifications.checkoutProposalAcceptedCompleteNotification, this);
		ObservingService.getInstance().removeObserver(PaymentNotifications.checkoutProposalAcceptedFailedNotification, this);
	}

	/**
	 * Fail notifications may be posted from a background thread, so the work runs on the UI thread.
	 */
	@Override
	public void update(Observable observable, final Object data) {
		runOnUiThread(new Runnable() {
			public void run() {
				_handleNotification((RequestNotification) data);
			}
		});
	}

	protected void _handleNotification(RequestNotification notification) {
		String name = notification.getRequestName();

		if (name.equals(ProposalNotifications.proposalDownloadCompleteNotification)) {
			// The stream list behind also downloads proposals; only this one is shown.
			if (_proposalId.equals(notification.getValues().get("proposalId"))) {
				_populateFields();
			}
			return;
		} else if (name.equals(ProposalNotifications.proposalDownloadFailedNotification)) {
			_showToast("We couldn't retrieve your Proposal, please try again later...");
			return;
		}

		// An action's outcome counts only while its dialog shows; a cancelled dialog drops it.
		if (_dialog == null || !_dialog.isShowing()) {
			return;
		}
		_dialog.dismiss();

		if (name.equals(PaymentNotifications.checkoutProposalAcceptedCompleteNotification)) {
			Intent intent = new Intent(this, PaymentWebViewActivity.class);
			intent.putExtra("url", (String) notification.getValues().get("nextUrl"));
			intent.putExtra("acceptProposal", true);
			// The page's result goes on to WorkStreamActivity (request 4367), which reloads the stream.
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(intent);
			finish();
		} else if (name.equals(ProposalNotifications.proposalCancelCompleteNotification)
				|| name.equals(ProposalNotifications.proposalDeclineCompleteNotification)) {
			finish();
		} else if (name.equals(ProposalNotifications.proposalCancelBadNotification)
				|| name.equals(ProposalNotifications.proposalDeclineBadNotification)) {
			_showToast((String) notification.getValues().get("error"));
		} else {
			_showToast("We weren't able to complete this action, please try again later...");
		}
	}

	protected void _showToast(String text) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}

/*
 * Shows one proposal and the hourlie of its work stream, filling the screen from models stored
 * locally once background downloads finish. When the device is online, onCreate reads the proposal
 * and stream ids from the intent and registers this activity for four download notifications. It
 * then starts the hourlie and proposal requests and shows a progress dialog. update dispatches on
 * the notification name, checks that the id in the notification matches this screen, fills the
 * matching fields and reveals the content. onDestroy unregisters the observers and closes the
 * dialog.
 */
package com.evbenor.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import api.HourlieManager;
import api.ProposalManager;
import api.RequestNotification;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import model.Hourlie;
import model.Proposal;
import model.Stream;

import notifications.HourlieNotifications;
import notifications.ProposalNotifications;

import utilities.AnalyticsTracker;
import utilities.NetworkManager;
import utilities.ObservingService;
import utilities.Utilities;

@SuppressLint("DefaultLocale")
public class WorkStreamHourlieProposalActivity extends SherlockActivity implements Observer {

	/**
	 * Ids come from the intent extras; Bundle.getInt gives 0 for a missing key, so a missing id
	 * becomes 0 here.
	 */
	private Integer _proposalId;
	private Integer _streamId;
	private TextView _descriptionTextView;
	private TextView _deliveryTextView;
	private TextView _quantityTextView;
	private TextView _orderedDateTextView;
	private TextView _amoutnTextView;
	private TextView _statusTextView;
	private ImageView _fetaView;
	/**
	 * Stays null when onCreate takes the offline branch, which is why onDestroy checks for null
	 * before dismissing it.
	 */
	private ProgressDialog _quickDialog;

	/**
	 * Set only in the online branch; the proposal fields and the dialog are built with it.
	 */
	private Context _context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_proposal_hourlie);
		// Content stays hidden until a download-complete notification with a matching id reveals
		// it. If both downloads fail, it stays hidden.
		findViewById(android.R.id.content).setVisibility(View.INVISIBLE);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Hourlie");
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Offline, only a toast appears: no views are bound, no observers are registered and no
		// requests are sent.
		if (!isOnline()) {
			Toast.makeText(getApplicationContext(),
					"You are not connected to the Internet", Toast.LENGTH_LONG)
					.show();
		} else {
			_context = this;

			_descriptionTextView = (TextView) findViewById(R.id.textView4);
			_deliveryTextView = (TextView) findViewById(R.id.textView11);
			_quantityTextView = (TextView) findViewById(R.id.textView2);
			_orderedDateTextView = (TextView) findViewById(R.id.textView5);
			_amoutnTextView = (TextView) findViewById(R.id.textView7);
			_statusTextView = (TextView) findViewById(R.id.textView8);
			_fetaView = (ImageView) findViewById(R.id.imageView1);

			_proposalId = getIntent().getExtras().getInt("proposalId");
			_streamId = getIntent().getExtras().getInt("streamId");
			// Registration happens before the requests below start, so their notifications reach
			// update.
			_registerObservers();

			Stream stream = new Stream(this, _streamId);
			stream.load();

			// The hourlie request needs the hourlie id stored on the stream, so a clear stream
			// sends none, and the hourlie fields keep their layout text.
			if (!stream.isClear()) {
				new HourlieManager(this).getHourlie(stream.getHourlieId());
			}
			new ProposalManager(_context).getProposal(_proposalId);

			// The dialog is dismissed by the first notification that update handles,
			// whichever request answers first.
			_quickDialog = new ProgressDialog(_context);
			_quickDialog.setMessage("Loading...");
			_quickDialog.setIndeterminate(true);
			_quickDialog.setCancelable(true);
			_quickDialog.show();
		    AnalyticsTracker.getInstance().trackPageView("android_app_stream_hourlie");
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
	}

	@Override
	public void onDestroy() {
		_removeObservers();
		if (_quickDialog != null && _quickDialog.isShowing()) {
			_quickDialog.dismiss();
		}
		super.onDestroy();
	}

	public boolean isOnline() {
		return NetworkManager.getInstance().isNetworkAvailable(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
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

	@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
	protected void _populateProposalFields(Integer id) {

		Proposal proposal = new Proposal(_context, id);
		proposal.load();
		// A created-at string that does not fit this pattern leaves createdAt null, and the
		// ordered date then shows "-".
		SimpleDateFormat parserSDF = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date createdAt = null;
		try {
			createdAt = parserSDF.parse(proposal.getCreatedAt());
		} catch (ParseException e) {

		}
		DateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
		// The stream is reloaded here only to get its currency for the amount.
		Stream s = new Stream(_context, _streamId);
		s.load();

		// The amount always has two decimals in the device's default locale; with a currency
		// symbol such as "£", an amount of 12.5 reads "£12.50".
		_amoutnTextView
				.setText(""
						+ Utilities.getCurrencySymbol(s.getCurrency())
						+ String.format("%.2f", proposal.getAmount()));
		_statusTextView.setText(proposal.getStatus().toLowerCase());
		_quantityTextView.setText(proposal.getQuantity().toString());
		_orderedDateTextView.setText(createdAt != null ? sdf.format(createdAt) : "-");
		// Status is lower-cased before comparing, so "Paid" or "ACCEPTED" also picks the green
		// image; any other status gets the blue one.
		if (proposal.getStatus().toLowerCase().equals("paid") || (proposal.getStatus().toLowerCase().equals("accepted"))) {
			_fetaView.setImageResource(R.drawable.bg_streams_green_l);
		} else {
			_fetaView.setImageResource(R.drawable.bg_streams_blue);
		}
	}

	@SuppressLint("SimpleDateFormat")
	protected void _populateHourlieFields(Boolean success) {
		// Stream and hourlie are reloaded from local storage on each call, so the fields reflect
		// whatever the download just saved.
		Stream stream = new Stream(this, _streamId);
		stream.load();

		Hourlie hourlie = new Hourlie(this, stream.getHourlieId());
		hourlie.load();

		if (success) {
			_descriptionTextView.setText(hourlie.getRequirements());

			SimpleDateFormat parserSDF = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date deliveredDate = null;
			try {
				// Delivery date is the stream's creation date plus the hourlie's delivery days;
				// the result is re-parsed with the same pattern, and a parse failure shows "-".
				deliveredDate = parserSDF.parse(Utilities.addDaysToDateString(
						stream.getCreatedAt(), hourlie.getDeliveryDays()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			DateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
			_deliveryTextView.setText(deliveredDate != null ? sdf.format(deliveredDate) : "-");

		} else if (!success) {
			_descriptionTextView.setText("-");
			_deliveryTextView.setText("-");
		}
	}

	protected void _registerObservers() {
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieDownloadCompleteNotification, this);
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieDownloadFailedNotification, this);
		ObservingService.getInstance().addObserver(ProposalNotifications.proposalDownloadCompleteNotification, this);
		ObservingService.getInstance().addObserver(ProposalNotifications.proposalDownloadFailedNotification, this);
	}

	/**
	 * Mirrors _registerObservers; run from onDestroy so the service stops calling this activity
	 * after it is destroyed.
	 */
	protected void _removeObservers() {
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieDownloadCompleteNotification, this);
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieDownloadFailedNotification, this);
		ObservingService.getInstance().removeObserver(ProposalNotifications.proposalDownloadCompleteNotification, this);
		ObservingService.getInstance().removeObserver(ProposalNotifications.proposalDownloadFailedNotification, this);
	}

	@Override
	public void update(Observable observable, Object data) {
		Boolean success = false;
		// Every registered notification carries a RequestNotification; any other payload would
		// throw ClassCastException here.
		RequestNotification requestnotification = (RequestNotification) data;

		// Success is set only when the stream has data and the hourlie id in the notification
		// matches the stream's hourlie. A notification for any other hourlie is ignored.
		if (requestnotification.getRequestName().equals(
				HourlieNotifications.hourlieDownloadCompleteNotification)) {
			Stream s = new Stream(this, _streamId);
			s.load();
			if (!s.isClear()) {
				Integer hid = (Integer) requestnotification.getValues().get(
						"hourlieId");
				Integer sid = s.getHourlieId();
				if (hid.equals(sid)) {
					success = true;
				}
			}
			if (!success) {
				return;
			}
			_populateHourlieFields(success);
			findViewById(android.R.id.content).setVisibility(View.VISIBLE);
		} else if (requestnotification.getRequestName().equals(
				HourlieNotifications.hourlieDownloadFailedNotification)) {
			// A failed hourlie download fills "-" but does not reveal the content; only a matching
			// complete notification does.
			success = false;
			_populateHourlieFields(success);
		} else if (requestnotification.getRequestName().equals(ProposalNotifications.proposalDownloadCompleteNotification)) {
			Integer id = (Integer) requestnotification.getValues().get(
					"proposalId");
			// A proposal notification for another id returns before the dialog is dismissed, so
			// the dialog keeps waiting.
			if (!_proposalId.equals(id)) {
				return;
			}
			_populateProposalFields(id);
			findViewById(android.R.id.content).setVisibility(View.VISIBLE);
		} else if (requestnotification.getRequestName().equals(ProposalNotifications.proposalDownloadFailedNotification)) {
			// After a failed proposal download the content stays hidden; the toast is centred so
			// it shows over the dialog area.
			Toast toast = Toast.makeText(this,"Were couldn't retrieve your Proposal, please try again later...", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		if (_quickDialog.isShowing()) {
			_quickDialog.dismiss();
		}
	}
}

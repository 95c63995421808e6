/*
 * Takes the Uri that launched the activity and routes it to a hourlie gallery, a job, a freelancer
 * profile or a work stream. The first path segment picks the kind of item. The id comes from the
 * path, or for stream links from the id query parameter, and an unreadable id sends the user to
 * HomeActivity instead. Each item is loaded first; when it is still clear, a download is requested
 * and a progress dialog shown, and update opens the screen once a completion notification arrives
 * through ObservingService. Stream links need a session: they go through LoginActivity for a
 * result, and onActivityResult retries the same link.
 */
package com.evbenor.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import api.HourlieManager;
import api.JobManager;
import api.RequestNotification;
import api.StreamManager;
import api.UserApiManager;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

import model.Hourlie;
import model.Job;
import model.Stream;
import model.User;

import notifications.HourlieNotifications;
import notifications.JobNotifications;
import notifications.StreamNotifications;
import notifications.UserNotifications;

import session.SessionManager;

import utilities.AnalyticsTracker;
import utilities.ObservingService;

public class IntentFilterHandlingActivity extends SherlockActivity implements Observer {

	/**
	 * Created only when a download is requested; it stays null for items opened straight from a
	 * loaded model, which is why update checks it before dismissing.
	 */
	private ProgressDialog _progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intent_filter);

		// Observers go in before _externalIntents issues any download request, so a completion
		// notification cannot arrive while nothing is listening; onDestroy removes them.
		_registerObservers();

		_externalIntents();
	}

	@Override
	public void onDestroy() {
		_removeObservers();

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		SessionManager session = new SessionManager(this);
		// Reads the launching intent again, so a retry after login reprocesses the original link.
		Intent intent = this.getIntent();
		Uri uri = intent.getData();

		// Returning from the login screen started by _openStream
		if (((requestCode == 11111) || (requestCode == 22222)) && session.isLoggedIn()) {
			// 11111 and 22222 are the request codes _openStream uses for the view and list logins;
			// any other result, or a user still logged out, just finishes this activity.
			_openStream(uri);

		} else {
			this.finish();
		}

	}

	@SuppressLint("DefaultLocale")
	protected void _externalIntents() {
		// With no Uri, or a first segment naming none of the four kinds, no branch runs and the
		// activity stays open on its layout.
		Intent intent = this.getIntent();
		Uri data = intent.getData();
		if (data != null) {

			Integer intParamValue = 0;

			List<String> params = data.getPathSegments();
			// Lowercased, so a link such as /Hourlie/57 is routed the same as /hourlie/57.
			String param = params.get(0).toLowerCase();

			if (param.equals("hourlie")) {

				try {
					// The id is the last segment, so /hourlie/some-title/57 and /hourlie/57 both
					// give 57; a non-numeric segment makes Integer.valueOf throw into the catch.
					String strData = params.get((params.size() - 1));
					intParamValue = Integer.valueOf(strData);
				} catch (Exception e) {
					// The return stops the method so nothing below runs with the default id of 0.
					Intent setIntent = new Intent(this, HomeActivity.class);
					setIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
					startActivity(setIntent);
					this.finish();
					return;
				}

				AnalyticsTracker.getInstance().trackPageView("android_app_home_hourlie_filter");

				// When the model is clear after load, the hourlie is requested through
				// HourlieManager and the result arrives in update; otherwise the gallery opens at
				// once with this id.
				Hourlie hourlie = new Hourlie(this, intParamValue);
				hourlie.load();

				if (hourlie.isClear()) {
					HourlieManager hourlieManager = new HourlieManager(this);
					hourlieManager.getHourlie(intParamValue);

					// The dialog is cancelable, so the user can close it while this activity keeps
					// waiting for the notification.
					_progressDialog = new ProgressDialog(this);
					_progressDialog.setMessage("Loading..");
					_progressDialog.setIndeterminate(true);
					_progressDialog.setCancelable(true);

					_progressDialog.show();

				} else {
					Intent i = new Intent(this, HourlieGalleryActivity.class);
					i.putExtra("hourlieId", intParamValue);
					startActivity(i);
					this.finish();
				}

			} else if (param.equals("job")) {

				try {
					// The job id is the last dash-separated token of the last path segment
					String strData = params.get((params.size() - 1));
					// For a segment like build-a-site-1234 the loop ends on 1234; with no tokens
					// lastToken stays null, and Integer.valueOf throws into the same catch as a
					// non-numeric id.
					StringTokenizer tokenizer = new StringTokenizer(strData, "-");
					String lastToken = null;
					while (tokenizer.hasMoreTokens()) {
						lastToken = tokenizer.nextToken();
					}
					intParamValue = Integer.valueOf(lastToken);

				} catch (Exception e) {
					Intent setIntent = new Intent(this, HomeActivity.class);
					setIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
					startActivity(setIntent);
					this.finish();
					return;
				}

				AnalyticsTracker.getInstance().trackPageView("android_app_home_job_filter");

				Job job = new Job(this, intParamValue);
				job.load();

				if (job.isClear()) {
					JobManager jobManager = new JobManager(this);
					jobManager.getJob(intParamValue);

					_progressDialog = new ProgressDialog(this);
					_progressDialog.setMessage("Loading..");
					_progressDialog.setIndeterminate(true);
					_progressDialog.setCancelable(true);

					_progressDialog.show();

				} else {
					Intent i = new Intent(getApplicationContext(), JobActivity.class);
					i.putExtra("id", intParamValue);
					startActivity(i);
					this.finish();
				}

			} else if (param.equals("freelancer")) {

				try {
					String strData = params.get((params.size() - 1));
					intParamValue = Integer.valueOf(strData);
				} catch (Exception e) {
					Intent setIntent = new Intent(this, HomeActivity.class);
					setIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
					startActivity(setIntent);
					this.finish();
					return;
				}

				AnalyticsTracker.getInstance().trackPageView("android_app_home_user_filter");

				// Same load-then-fetch pattern as hourlies, keyed by the user id and answered by a
				// user notification.
				User user = new User(this, intParamValue);
				user.load();

				if (user.isClear()) {
					UserApiManager userApiManager = new UserApiManager(this);
					userApiManager.getUser(intParamValue);

					_progressDialog = new ProgressDialog(this);
					_progressDialog.setMessage("Loading..");
					_progressDialog.setIndeterminate(true);
					_progressDialog.setCancelable(true);

					_progressDialog.show();

				} else {
					Intent i = new Intent(this, FreelancerProfileActivity.class);
					i.putExtra("userId", intParamValue);
					startActivity(i);
					this.finish();
				}

			} else if (param.equals("stream")) {
				// The whole Uri is passed on because _openStream reads its own segments and query
				// parameter.
				_openStream(data);
			}
		}
	}

	@SuppressLint("DefaultLocale")
	public void _openStream(Uri data) {

		SessionManager session = new SessionManager(this);

		Integer intParamValue = 0;

		List<String> params = data.getPathSegments();
		String param = params.get(1).toLowerCase();

		if (param.equals("view")) {

			try {
				// A missing or non-numeric id parameter makes Integer.valueOf throw, which sends
				// the user home like a bad path id.
				intParamValue = Integer.valueOf(data.getQueryParameter("id"));
			} catch (Exception e) {
				Intent setIntent = new Intent(this, HomeActivity.class);
				setIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				startActivity(setIntent);
				this.finish();
				return;
			}

			AnalyticsTracker.getInstance().trackPageView("android_app_home_stream_filter");

			Stream stream = new Stream(this, intParamValue);
			// The stream is loaded before the login check, so the load also runs when a login
			// screen is shown next.
			stream.load();

			if (session.isLoggedIn()) {
				if (stream.isClear()) {
					StreamManager streamManager = new StreamManager(this);
					streamManager.viewStream(intParamValue);

					_progressDialog = new ProgressDialog(this);
					_progressDialog.setMessage("Loading..");
					_progressDialog.setIndeterminate(true);
					_progressDialog.setCancelable(true);

					_progressDialog.show();

				} else {
					Intent i = new Intent(this, WorkStreamActivity.class);
					i.putExtra("streamId", intParamValue);
					startActivity(i);
					this.finish();
				}

			} else {
				// This activity is not finished here; it waits in onActivityResult, which reruns
				// this method once the user is logged in.
				Intent i = new Intent(this, LoginActivity.class);
				i.putExtra("actionOrigin", Boolean.TRUE);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(i, 11111);

			}

		} else if (param.equals("list")) {

			AnalyticsTracker.getInstance().trackPageView("android_app_home_stream_filter");

			if (session.isLoggedIn()) {
				Intent i = new Intent(this, StreamActivity.class);
				startActivity(i);
				this.finish();

			} else {
				Intent i = new Intent(this, LoginActivity.class);
				i.putExtra("actionOrigin", Boolean.TRUE);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(i, 22222);

			}
		}

	}

	/**
	 * Registers a completion and a failure name for each of the four kinds, eight in all;
	 * _removeObservers must list the same names.
	 */
	protected void _registerObservers() {
		ObservingService.getInstance().addObserver(UserNotifications.userViewCompleteNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userViewFailedNotification, this);

		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieDownloadCompleteNotification, this);
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieDownloadFailedNotification, this);
		ObservingService.getInstance().addObserver(JobNotifications.jobManagerJobNotification, this);
		ObservingService.getInstance().addObserver(JobNotifications.jobManagerJobFailNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamViewCompleteNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamViewFailedNotification, this);
	}

	protected void _removeObservers() {
		ObservingService.getInstance().removeObserver(UserNotifications.userViewCompleteNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userViewFailedNotification, this);

		ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieDownloadCompleteNotification, this);
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieDownloadFailedNotification, this);
		ObservingService.getInstance().removeObserver(JobNotifications.jobManagerJobNotification, this);
		ObservingService.getInstance().removeObserver(JobNotifications.jobManagerJobFailNotification, this);
		ObservingService.getInstance().removeObserver(StreamNotifications.streamViewCompleteNotification, this);
		ObservingService.getInstance().removeObserver(StreamNotifications.streamViewFailedNotification, this);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Every notification is cast to RequestNotification, so any other data object would throw
		// ClassCastException here.
		RequestNotification notification = (RequestNotification) data;
		String requestName = notification.getRequestName();

		if (requestName.equals(UserNotifications.userViewCompleteNotification)) {

			// The id is read from the notification's values under the key for its kind and handed
			// on as the extra the target screen is opened with.
			Integer userId = (Integer) notification.getValues().get("userId");

			Intent i = new Intent(this, FreelancerProfileActivity.class);
			i.putExtra("userId", userId);
			startActivity(i);

		} else if (notification.getRequestName().equals(HourlieNotifications.hourlieDownloadCompleteNotification)) {

			Integer hourlieId = (Integer) notification.getValues().get("hourlieId");

			Intent i = new Intent(this, HourlieGalleryActivity.class);
			i.putExtra("hourlieId", hourlieId);
			startActivity(i);

		} else if (notification.getRequestName().equals(JobNotifications.jobManagerJobNotification)) {

			Integer jobId = (Integer) notification.getValues().get("jobId");

			Intent i = new Intent(getApplicationContext(), JobActivity.class);
			i.putExtra("id", jobId);
			startActivity(i);

		} else if (notification.getRequestName().equals(StreamNotifications.streamViewCompleteNotification)) {

			Integer streamId = (Integer) notification.getValues().get("streamId");

			Intent i = new Intent(this, WorkStreamActivity.class);
			i.putExtra("streamId", streamId);
			startActivity(i);

		} else if (notification.getRequestName().equals(HourlieNotifications.hourlieDownloadFailedNotification)) {
		} else if (notification.getRequestName().equals(JobNotifications.jobManagerJobFailNotification)) {
		} else if (notification.getRequestName().equals(UserNotifications.userViewFailedNotification)) {
		} else if (notification.getRequestName().equals(StreamNotifications.streamViewFailedNotification)) {
		}

		// Reached for every notification: the failure branches do nothing of their own, so a
		// failed download only closes the dialog and this activity, with no screen opened.
		if ((_progressDialog != null) && _progressDialog.isShowing())
			_progressDialog.dismiss();

		this.finish();
	}
}

/*
 * Shows a swipeable pager of jobs, one page per job id from the launching intent, with a menu to
 * star, share and pause or publish the job on the current page. Fragments report a job's starred
 * and published state through the two invalidateOptionsMenuFor methods, which store it in the
 * _current fields that onPrepareOptionsMenu turns into icons and visibility. A pause goes through
 * JobManager, and its outcome comes back as notifications to update(). A successful pause triggers
 * a job fetch, and that fetch's notification refreshes the current page and shows a toast with the
 * job's state.
 */
package com.evbenor.ui;

import adapter.JobFragmentAdapter;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.widget.Toast;

import api.JobManager;
import api.RequestNotification;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import model.Job;
import model.User;

import notifications.JobNotifications;

import session.SessionManager;

import utilities.AnalyticsTracker;
import utilities.ObservingService;

public class JobActivity extends SherlockFragmentActivity implements
		OnPageChangeListener, Observer {

	private JobFragmentAdapter _adapter;
	private ViewPager _viewPager;
	/**
	 * Static, so the swipe hint shows once while the class stays loaded, not once per opened
	 * activity.
	 */
	private static Boolean _oneOffToast = true;
	private Boolean _currentActive;
	private Boolean _currentPublished;
	private Boolean _currentShow;

	private ArrayList<Integer> _jobList;
	private Integer _jobId;
	private Boolean _pops;
	private SessionManager _session;
	private boolean _hideProposal = false;
	private boolean _myjobs = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ActionBar bar = getSupportActionBar();
		bar.setTitle("Jobs");
		bar.setDisplayHomeAsUpEnabled(true);

		// Each extra is read with its Bundle default when absent: false for the booleans and 0 for
		// the id.
		_jobList = getIntent().getIntegerArrayListExtra("list");
		_jobId = getIntent().getExtras().getInt("id");
		_pops = getIntent().getExtras().getBoolean("pop");
		_hideProposal = getIntent().getExtras().getBoolean("hides");
		_currentActive = false;
		_currentPublished = false;
		_currentShow = false;
		_session = new SessionManager(this);
		_myjobs = getIntent().getExtras().getBoolean("mine");

		// Without a list the pager still works, holding the single requested job.
		if (_jobList == null) {
			_jobList = new ArrayList<Integer>();
			_jobList.add(_jobId);
		}

		this._registerObservers();

		_adapter = new JobFragmentAdapter(getSupportFragmentManager(), _jobList);

		_viewPager = new ViewPager(this);
		// The id comes from a constant string, so every creation of the activity uses the same
		// view id for the pager.
		_viewPager.setId("_viewPager".hashCode());
		_viewPager.setAdapter(_adapter);

		setContentView(_viewPager);

		// Opens on the page whose id matches the requested job, found by its index in the list.
		_viewPager.setCurrentItem(_jobList.indexOf(_jobId));
		_viewPager.setOnPageChangeListener(this);

		if (_oneOffToast) {
			_oneOffToast = false;
			Toast toast = Toast.makeText(
					this,
					"You can swipe the screen to navigate among Jobs",
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			toast.show();
		}

		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected void onDestroy() {

		_removeObservers();
		super.onDestroy();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	public void onBackPressed() {

		// When the activity was opened with "pop", HomeActivity is started and the activity
		// finishes before the normal back handling runs.
		if (_pops != null && _pops.equals(true)) {
			Intent setIntent = new Intent(this, HomeActivity.class);
			setIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			startActivity(setIntent);
			finish();
		}

		super.onBackPressed();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Fragments of neighbouring pages may also report, so the starred state is stored only when
	 * jobId matches the page on screen. The comparison also handles null on either side. The menu
	 * is then rebuilt through onPrepareOptionsMenu.
	 */
	public void invalidateOptionsMenuForStars(Integer jobId, Boolean active) {

		Integer jobid = _jobList.get(_viewPager.getCurrentItem());
		if (jobid == null ? jobId == null : jobid.equals(jobId)) {
			_currentActive = active;
			ActivityCompat
					.invalidateOptionsMenu((android.app.Activity) JobActivity.this);
		}
	}

	/**
	 * Same filter as for stars: active sets the play or pause icon and show decides whether the
	 * pause item appears at all.
	 */
	public void invalidateOptionsMenuForPublished(Integer jobId,
			Boolean active, Boolean show) {

		Integer jobid = _jobList.get(_viewPager.getCurrentItem());
		if (jobid == null ? jobId == null : jobid.equals(jobId)) {
			_currentPublished = active;
			_currentShow = show;
			ActivityCompat
					.invalidateOptionsMenu((android.app.Activity) JobActivity.this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.job_product_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem star = menu.findItem(R.id.star_job);
		// Both flags start false in onCreate, so before any fragment reports, the star shows
		// unstarred and the pause item shows play.
		if (_currentActive.equals(false))
			star.setIcon(getResources().getDrawable(R.drawable.unstared));
		else if (_currentActive.equals(true))
			star.setIcon(getResources().getDrawable(R.drawable.stared));

		MenuItem pause = menu.findItem(R.id.pause_job);
		if (_currentPublished.equals(false))
			pause.setIcon(getResources().getDrawable(R.drawable.play));
		else if (_currentPublished.equals(true))
			pause.setIcon(getResources().getDrawable(R.drawable.pause));

		// Pausing is offered only for the user's own jobs ("mine" extra), and then only once a
		// fragment has reported show as true.
		if (!_myjobs) {
			menu.findItem(R.id.pause_job).setVisible(false);
		} else {
			if (_currentShow)
				menu.findItem(R.id.pause_job).setVisible(true);
			else
				menu.findItem(R.id.pause_job).setVisible(false);
		}
		// The star is hidden on old platform versions.
		if (Build.VERSION.SDK_INT <= 11)
			star.setVisible(false);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Up navigation reuses the back logic, including the "pop" redirect, and returns at once.
		// The other items still pass through to the superclass.
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.star_job:
			_starJob();
			break;
		case R.id.share_job:
			_shareJob();
			break;
		case R.id.pause_job:
			_pauseJob();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	public boolean hides() {
		return _hideProposal;
	}

	@Override
	public void onPageSelected(int position) {

		// A newly selected page re-checks its job so the menu reflects that job rather than the
		// previous one.
		JobFragment f = ((JobFragment) _adapter.getItem(position));
		f.checkJobStarredByMe(f.getJobId());
		f.checkJobPublished(f.getJobId());

		AnalyticsTracker.getInstance().trackPageView(
				"android_app_job_product_page");
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	private void _starJob() {

		Integer jobid = _jobList.get(_viewPager.getCurrentItem());
		Job j = new Job(this, jobid);
		j.load();

		// The session's user id is a string, so the job owner's id is converted to a string before
		// the comparison.
		String userid = ((String) _session.getUserDetails().get("userId"));

		if (userid != null && userid.equals(j.getUserId().toString())) {
			Toast toast = Toast.makeText(this,
					"You can't star your own Job", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

		} else {

			// A logged-out user gets a toast and is sent to LoginActivity with "actionOrigin" set.
			// The star request is not sent.
			if (!_session.isLoggedIn()) {
				Toast toast = Toast.makeText(this,
						"You need to be logged in to star a Job",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("actionOrigin", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);

			} else {

				AnalyticsTracker.getInstance().trackEvent(
						"starred_job_action", "starred_job", "");

				new JobManager(this).starJob(jobid);
			}
		}
	}

	private void _shareJob() {

		Integer jobid = _jobList.get(_viewPager.getCurrentItem());
		Job job = new Job(this, jobid);
		job.load();

		// The message needs both the job and its owner, so nothing is shared unless both load
		// non-empty.
		if (!job.isClear()) {

			User user = new User(this, job.getUserId());
			user.load();

			if (!user.isClear()) {

				AnalyticsTracker.getInstance().trackEvent("share_job_action",
						"share_job", "Share Job Id: " + jobid);

				// The same text fills both the subject and the body, since some share targets use
				// only one of them.
				String text = "Check out " + user.getFirstName()
						+ "'s  #freelance Job @PeoplePerHour! "
						+ job.getJobUrl() + " " + job.getJobTitle();

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, text);
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(Intent.createChooser(shareIntent, "Share via"));
			}
		}
	}

	private void _pauseJob() {

		Integer jobid = _jobList.get(_viewPager.getCurrentItem());
		Job j = new Job(this, jobid);
		j.load();

		// The job is loaded before the login check, but only its id is passed on to pauseJob.
		if (!_session.isLoggedIn()) {
			Toast toast = Toast.makeText(this,
					"You need to be logged in to pause your Job",
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

		} else {

			new JobManager(this).pauseJob(jobid);
		}
	}

	/**
	 * Called from onCreate. These four notifications are exactly those removed in _removeObservers
	 * when the activity is destroyed.
	 */
	protected void _registerObservers() {

		ObservingService.getInstance().addObserver(
				JobNotifications.jobPausedCompleteNotification, this);
		ObservingService.getInstance().addObserver(
				JobNotifications.jobPausedFailNotification, this);

		ObservingService.getInstance().addObserver(
				JobNotifications.jobManagerJobNotification, this);
		ObservingService.getInstance().addObserver(
				JobNotifications.jobManagerJobFailNotification, this);
	}

	protected void _removeObservers() {

		ObservingService.getInstance().removeObserver(
				JobNotifications.jobManagerJobNotification, this);
		ObservingService.getInstance().removeObserver(
				JobNotifications.jobManagerJobFailNotification, this);

		ObservingService.getInstance().removeObserver(
				JobNotifications.jobPausedCompleteNotification, this);
		ObservingService.getInstance().removeObserver(
				JobNotifications.jobPausedFailNotification, this);
	}

	@Override
	public void update(Observable observable, Object data) {

		// Every notification handled here is expected to carry a RequestNotification, and the
		// branch is chosen by its request name.
		RequestNotification requestnotification = (RequestNotification) data;
		if (requestnotification.getRequestName().equals(
				JobNotifications.jobManagerJobNotification)) {

			// The refresh targets the page on screen when the notification arrives, not
			// necessarily the job the fetch was for. Published is 1 and any other value reads as
			// paused.
			Integer jobid = _jobList.get(_viewPager.getCurrentItem());
			JobFragment f = (JobFragment) _adapter.getItem(_jobList
					.indexOf(jobid));
			f.checkJobPublished(f.getJobId());

			Job j = new Job(this, jobid);
			j.load();
			if (!j.isClear()) {
				Toast toast = Toast.makeText(
						this,
						"This job is "
								+ ((j.getJobPublished() == 1) ? "published" : "paused"), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

		} else if (requestnotification.getRequestName().equals(
				JobNotifications.jobManagerJobFailNotification)) {

			// A failed job request is ignored.
		} else if (requestnotification.getRequestName().equals(
				JobNotifications.jobPausedCompleteNotification)) {

			// The paused job's id is read from the notification values and fetched again. The
			// reply comes back as jobManagerJobNotification and drives the refresh above.
			Integer jobid = (Integer) requestnotification.getValues().get(
					"jobId");
			new JobManager(this).getJob(jobid);

		} else if (requestnotification.getRequestName().equals(
				JobNotifications.jobPausedFailNotification)) {

			// The toast is the only reaction to a failed pause: menu state stays as it was.
			Toast toast = Toast.makeText(this,
					"We weren't able to pause your Job \n Please try again later...",
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

		}
	}
}

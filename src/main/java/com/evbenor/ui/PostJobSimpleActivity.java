/*
 * Collects a job's title, description, budget and pay unit, marks each field with a tick or cross,
 * and posts the job through JobManager once local checks pass. Outcomes come back as named
 * notifications through ObservingService, which update() dispatches. After a successful post the
 * optional image is uploaded with a progress dialog, a congratulation dialog then asks JobManager
 * to load the job, and the load result opens either the job screen or the posted-jobs list.
 * _jobId, _jobPostProgress and the two attachment fields are shared between these steps. Observers
 * are registered in onCreate and removed in onDestroy.
 */
package com.evbenor.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import api.JobManager;
import api.LocaleParser;
import api.RequestNotification;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import model.TemplateJob;

import notifications.AppNotifications;
import notifications.JobNotifications;

import session.SessionManager;

import utilities.AnalyticsTracker;
import utilities.NetworkManager;
import utilities.ObservingService;
import utilities.PictureUtilities;
import utilities.Utilities;

/**
 * One instance acts as the spinner listener, the notification observer and the click handler for
 * every button, so each callback branches on its source.
 */
public class PostJobSimpleActivity extends SherlockActivity implements AdapterView.OnItemSelectedListener, Observer, View.OnClickListener {

	/**
	 * The three request codes tell onActivityResult whether a camera capture, a gallery pick or a
	 * template choice is returning.
	 */
	private static final int REQUEST_CODE_CAPTURE_IMAGE = 103;
	private static final int RESULT_FROM_LOAD_IMAGE = 3;
	private static final int TEMPLATE_REQUEST_CODE = 470;
	/**
	 * onItemSelected skips this many selection callbacks before it treats one as a user change.
	 */
	private static final Integer _totalAdapters = 2;
	/**
	 * Both minimums are tested with "<" in the validators, so a title of exactly 10 characters is
	 * valid.
	 */
	private static final Integer _minTitleChars = 10;
	private static final Integer _minDescriptionChars = 20;

	/**
	 * One dialog slot is reused for posting, image upload and job loading, and update() dismisses
	 * whatever it holds for every notification except upload progress.
	 */
	private ProgressDialog _jobPostProgress;
	/**
	 * Set from the post-complete notification, then reused by getJob and passed to JobActivity.
	 */
	private Integer _jobId = null;
	private ArrayAdapter<CharSequence> _unitAdapter;
	private SessionManager _session = null;

	/**
	 * Limits the "fill the required fields" toast to the first failed attempt in this activity
	 * instance.
	 */
	private Boolean _oneOffToast = true;

	/**
	 * At most one attachment source is used: a gallery file path or a camera file URI, and both
	 * null means no attachment.
	 */
	private String _chosenImagePath = null;
	private Uri _imageURI;
	private Integer _titleChars = 0;
	/**
	 * Stays true once the title passes the minimum, so crosses only appear while typing after that
	 * point.
	 */
	private boolean _titleCharsPassed = false;
	/**
	 * Becomes true only when _validateUnit sees a null unit, and _tickBudget changes nothing until
	 * then.
	 */
	private boolean _unitPassed = false;
	private Integer _descriptionChars = 0;
	private boolean _descriptionCharsPassed = false;
	/**
	 * Null until the budget field is first edited; text that does not parse becomes 0.
	 */
	private Integer _selectedPrice = null;

	private String _selectedTitle;
	private String _selectedDescription;
	/**
	 * Sent with the post. The spinner stores its label, except "per hour", which becomes "hour",
	 * and the template path stores "" or "per hour".
	 */
	private String _selectedUnit = "fixed";

	/**
	 * Chooses the template price and the currency symbol, and is sent with the post.
	 */
	private String _currency;
	/**
	 * Counts the selection callbacks skipped so far, up to _totalAdapters.
	 */
	private int _initialAdapterLoad = 0;

	private Context _context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_job_simple);

		ActionBar bar = getSupportActionBar();
		bar.setTitle(getResources().getString(R.string.post_a_job));
		bar.setDisplayHomeAsUpEnabled(true);

		// The session has to exist before _setupView runs, because the currency symbol is read
		// from _currency.
		_session = new SessionManager(this);
		_currency = _session.getCurrency();

		this._context = this;

		// Observers go in before any button can start a request, so no result notification is
		// missed.
		_registerObservers();

		_setupView();
		_assignFonts();
		// Attaching the spinner listener here can trigger the first onItemSelected calls that
		// _initialAdapterLoad absorbs.
		_fillSpinners();

		AnalyticsTracker.getInstance().trackPageView("android_app_post_job");
	}

	@Override
	public void onBackPressed() {
		// Back always leads to HomeActivity and closes this screen, whatever came before it.
		Intent i = new Intent(this, HomeActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		startActivity(i);
		finish();
		super.onBackPressed();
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
			Intent i = new Intent(this, HomeActivity.class);
			// Up clears activities above HomeActivity, but this branch does not call finish
			// itself.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored, so a cancelled capture leaves the label as it was.
		if (resultCode == RESULT_OK) {
			if (requestCode == TEMPLATE_REQUEST_CODE) {
				// Assumes the template picker returned extras; the id arrives boxed and is checked
				// for null.
				Integer templateId = (Integer) data.getExtras().get("templateId");
				if (templateId != null) {

					TemplateJob templateJob = new TemplateJob(_context, templateId);
					templateJob.load();
					templateJob.print();

					// update title
					EditText titleEditText = (EditText) findViewById(R.id.titleEditText);
					// setText fires the text watchers, which refresh _titleChars, _selectedTitle,
					// _selectedDescription and _selectedPrice just as typing would.
					titleEditText.setText(templateJob.getTitle());

					// update description
					EditText descrptionEditText = (EditText) findViewById(R.id.descriptionEditText);
					descrptionEditText.setText(templateJob.getDescription());

					// update budget
					EditText budgetEditText = (EditText) findViewById(R.id.budgetEditText);

					// A currency other than GBP, USD or EUR leaves the budget text unchanged.
					if (_currency.equals("GBP")) {
						budgetEditText.setText(Utilities.fmt(templateJob.getGBP().floatValue()));
					}
					else if (_currency.equals("USD")) {
						budgetEditText.setText(Utilities.fmt(templateJob.getUSD().floatValue()));
					}
					else if (_currency.equals("EUR")) {
						budgetEditText.setText(Utilities.fmt(templateJob.getEUR().floatValue()));
					}

					// update unit spinner
					Spinner unitSpinner = (Spinner) findViewById(R.id.unitSpinner);

					// "fixed" selects position 0 and stores "", and any other unit selects
					// position 1 and stores "per hour". A later onItemSelected call can overwrite
					// either with the spinner label.
					if (templateJob.getUnit().equals("fixed")) {
						unitSpinner.setSelection(0);
						_selectedUnit = "";
					}
					else {
						unitSpinner.setSelection(1);
						_selectedUnit = "per hour";
					}
				}
			}
			else if (requestCode == RESULT_FROM_LOAD_IMAGE && data != null) {
				_assignChosenImage(data);
			}
			else if (requestCode == REQUEST_CODE_CAPTURE_IMAGE) {
				try {
					_assignChosenImage(_imageURI);
				} catch (FileNotFoundException e) {

				} catch (IOException e) {

				}
			}
		}

	}

	/**
	 * All six tick and cross markers start hidden and appear only after validation.
	 */
	protected void _setupView() {
		TextView currencySymbolTextView = (TextView) findViewById(R.id.currencyTextView);
		currencySymbolTextView.setText(Utilities.getCurrencySymbol(_currency));

		// tick & cross views

		TextView xTitleTextView = (TextView) findViewById(R.id.xTitleTextView);
		xTitleTextView.setVisibility(View.INVISIBLE);

		TextView xDetailsTextView = (TextView) findViewById(R.id.xDetailsTextView);
		xDetailsTextView.setVisibility(View.INVISIBLE);

		TextView xBudgetTextView = (TextView) findViewById(R.id.xBudgetTextView);
		xBudgetTextView.setVisibility(View.INVISIBLE);

		TextView tickTitleTextView = (TextView) findViewById(R.id.tickTitleTextView);
		tickTitleTextView.setVisibility(View.INVISIBLE);

		TextView tickDetailsTextView = (TextView) findViewById(R.id.tickDetailsTextView);
		tickDetailsTextView.setVisibility(View.INVISIBLE);

		TextView tickBudgetTextView = (TextView) findViewById(R.id.tickBudgetTextView);
		tickBudgetTextView.setVisibility(View.INVISIBLE);

		_addTextListeners();

		Button postJobButton = (Button) findViewById(R.id.postJobButton);
		postJobButton.setOnClickListener(this);

		Button jobAttachmentButton = (Button) findViewById(R.id.jobAttachmentButton);
		jobAttachmentButton.setOnClickListener(this);

		Button templateOpenButton = (Button) findViewById(R.id.templateOpenButton);
		templateOpenButton.setOnClickListener(this);
	}

	protected void _assignFonts() {
		// The typeface is loaded from assets on each call and applied to the three section
		// headings and the currency symbol.
		Typeface museo700 = Typeface.createFromAsset(getAssets(), "Museo700-Regular.otf");

		TextView postJobDetailsTextView = (TextView) findViewById(R.id.postJobDetailsTextView);
		postJobDetailsTextView.setTypeface(museo700);

		TextView postJobBudgetTextView = (TextView) findViewById(R.id.postJobBudgetTextView);
		postJobBudgetTextView.setTypeface(museo700);

		TextView postJobMoreTextView = (TextView) findViewById(R.id.postJobMoreTextView);
		postJobMoreTextView.setTypeface(museo700);

		TextView currencySymbolTextView = (TextView) findViewById(R.id.currencyTextView);
		currencySymbolTextView.setTypeface(museo700);
	}

	protected void _fillSpinners() {
		Spinner unitSpinner = (Spinner) findViewById(R.id.unitSpinner);

		// The adapter is kept in a field so _reloadSpinnerAdapters can recognise the unit spinner
		// by reference.
		_unitAdapter = ArrayAdapter.createFromResource(this, R.array.unit_spinner_array, R.layout.simple_row);
		_unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		unitSpinner.setAdapter(_unitAdapter);

		unitSpinner.setOnItemSelectedListener(this);
		ArrayList<String> locations = new ArrayList<String>();

		String city = new LocaleParser(this).getCity();

		String country = new LocaleParser(this).getCountry();

		locations.add("Remote");

		// The location entry is added only when both city and country are non-empty.
		if ((city != null && city.length() > 0) && (country != null && country.length() > 0)) {
			locations.add("Your location - " + city + ", " + country);
		}
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The first two callbacks, such as those from the initial layout, only raise the counter.
		// From the third call on, selections are treated as user changes.
		if (_initialAdapterLoad < _totalAdapters) {
			_initialAdapterLoad++;
		}
		else {
			_reloadSpinnerAdapters(parent);
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {

	}

	public void _reloadSpinnerAdapters(AdapterView<?> parent) {
		// Reads the label of the selected item, not its position.
		String selectedValue = parent.getSelectedItem().toString();

		// Reference equality on the adapter identifies the unit spinner.
		if (_unitAdapter == parent.getAdapter()) {
			// The "per hour" label is stored as "hour", and every other label is stored as shown.
			if (selectedValue.equals("per hour")) {
				selectedValue = "hour";
			}
			_selectedUnit = selectedValue;
			_validateUnit();
			_tickBudget();
		}
	}

	/**
	 * These eight names must match the list in _removeObservers so that no callback reaches a
	 * destroyed activity.
	 */
	protected void _registerObservers() {
		ObservingService.getInstance().addObserver(JobNotifications.jobPostedCompleteNotification, this);
		ObservingService.getInstance().addObserver(JobNotifications.jobPostedFailNotification, this);
		ObservingService.getInstance().addObserver(JobNotifications.jobPostedBadNotification, this);
		ObservingService.getInstance().addObserver(JobNotifications.jobManagerJobNotification, this);
		ObservingService.getInstance().addObserver(JobNotifications.jobManagerJobFailNotification, this);
		ObservingService.getInstance().addObserver(JobNotifications.jobImagePostedCompleteNotification, this);
		ObservingService.getInstance().addObserver(JobNotifications.jobImagePostedFailNotification, this);
		ObservingService.getInstance().addObserver(AppNotifications.uploadProgressNotification, this);
	}

	protected void _removeObservers() {
		ObservingService.getInstance().removeObserver(JobNotifications.jobPostedCompleteNotification, this);
		ObservingService.getInstance().removeObserver(JobNotifications.jobPostedFailNotification, this);
		ObservingService.getInstance().removeObserver(JobNotifications.jobPostedBadNotification, this);
		ObservingService.getInstance().removeObserver(JobNotifications.jobManagerJobNotification, this);
		ObservingService.getInstance().removeObserver(JobNotifications.jobManagerJobFailNotification, this);
		ObservingService.getInstance().removeObserver(JobNotifications.jobImagePostedCompleteNotification, this);
		ObservingService.getInstance().removeObserver(JobNotifications.jobImagePostedFailNotification, this);
		ObservingService.getInstance().removeObserver(AppNotifications.uploadProgressNotification, this);
	}

	public void update(Observable observable, Object data) {
		// Every notification on these channels is expected to carry a RequestNotification.
		RequestNotification req = (RequestNotification) data;

		// Progress ticks must not close the upload dialog they update, and every other
		// notification ends the current wait.
		if (!req.getRequestName().equals(AppNotifications.uploadProgressNotification)) {
			if (_jobPostProgress != null) {
				_jobPostProgress.dismiss();
			}
		}

		if (req.getRequestName().equals(JobNotifications.jobPostedCompleteNotification)) {
			// The new job id comes from the notification's value map and is needed for the image
			// upload and the later job load.
			_jobId = (Integer) req.getValues().get("jobId");

			Log.d("_jobId", "" + _jobId.toString());

			AnalyticsTracker.getInstance().trackPageView("android_app_job_posted");
			AnalyticsTracker.getInstance().trackEvent("post_job_action", "post_job", "Job ID: " + _jobId);

			// With no attachment the flow goes straight to the congratulation dialog. Otherwise
			// the upload starts and the dialog waits for the image result.
			if (_chosenImagePath == null && _imageURI == null) {
				_showPostComplete();
			}
			else {

				final JobManager manager = new JobManager(_context);

				// When both a path and a URI are set, the gallery path wins.
				if (_chosenImagePath != null) {
					manager.postImage(_jobId, _chosenImagePath);
				}
				else if (_imageURI != null) {
					manager.postImage(_jobId, _imageURI);
				}

				// A determinate 0–100 dialog, so progress notifications can move it. Cancel stops
				// the upload through the manager and continues as if the upload had finished.
				_jobPostProgress = new ProgressDialog(this);
				_jobPostProgress.setMessage("Uploading Image...");
				_jobPostProgress.setIndeterminate(false);
				_jobPostProgress.setCancelable(true);
				_jobPostProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				_jobPostProgress.setMax(100);
				_jobPostProgress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						manager.cancel(true);
						_showPostComplete();
					}
				});
				_jobPostProgress.show();
			}

		}
		else if (req.getRequestName().equals(JobNotifications.jobPostedFailNotification)) {

			// A failed post keeps the form filled, so the user can press Post again.
			Toast toast = Toast.makeText(this, "We weren't able to post your Job \n Please try again soon...", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		else if (req.getRequestName().equals(JobNotifications.jobPostedBadNotification)) {
			// For this outcome the message shown comes from the notification's "error" value.
			String errorMsg = (String) req.getValues().get("error");

			Toast toast = Toast.makeText(this, errorMsg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		else if (req.getRequestName().equals(JobNotifications.jobManagerJobNotification)) {
			
			// The job has loaded, so its screen opens with the stored id and this form closes.
			Intent i = new Intent(getApplicationContext(), JobActivity.class);
			i.putExtra("id", _jobId);
			i.putExtra("pop", true);
			startActivity(i);
			
			finish();
			
		}
		else if (req.getRequestName().equals(JobNotifications.jobManagerJobFailNotification)) {
			
			// If the job cannot be loaded, the user goes to the posted-jobs list instead, and this
			// form still closes.
			Intent i = new Intent(this, JobListActivity.class);
			i.putExtra("mode", "posted");
			i.putExtra("title", "My Jobs");
			i.putExtra("pop", true);

			startActivity(i);
			finish();
			
		}
		else if (req.getRequestName().equals(JobNotifications.jobImagePostedCompleteNotification)
				|| req.getRequestName().equals(JobNotifications.jobImagePostedFailNotification)) {

			// Success or failure of the image upload both lead to the congratulation dialog, which
			// runs on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {

					_showPostComplete();
				}
			});
		}
		else if (req.getRequestName().equals(AppNotifications.uploadProgressNotification)) {
			// The percentage is applied only to a showing, determinate dialog, so the
			// indeterminate "Posting" and "Loading" dialogs ignore it.
			final Integer progress = (Integer) req.getValues().get("progress");

			runOnUiThread(new Runnable() {
				public void run() {

					if (_jobPostProgress != null && _jobPostProgress.isShowing() && !_jobPostProgress.isIndeterminate()) {
						_jobPostProgress.setProgress(progress);
					}

				}
			});

		}
	}

	/**
	 * Pressing Ok requests the job, and the resulting load or load-fail notification decides where
	 * update() navigates. The loading dialog cannot be cancelled, so it stays until that
	 * notification dismisses it.
	 */
	protected void _showPostComplete() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Congratulations!");
		alert.setMessage("You have succesfully posted a Job!");
		alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				JobManager jobManager = new JobManager(_context);
				jobManager.getJob(_jobId);

				_jobPostProgress = new ProgressDialog(PostJobSimpleActivity.this);
				_jobPostProgress.setMessage("Loading Job...");
				_jobPostProgress.setIndeterminate(true);
				_jobPostProgress.setCancelable(false);
				_jobPostProgress.show();
			}
		});

		alert.show();
	}

	/**
	 * Every validator runs without short-circuiting, so each field's marks update even after an
	 * earlier one fails.
	 */
	protected void _clientSideValidationsAndPost() {
		boolean isValid = true;

		if (!_validateTitle()) {
			isValid = false;
		}

		if (!_validateDescription()) {
			isValid = false;
		}

		if (!_validateBudget()) {
			isValid = false;
		}

		if (!_validateUnit()) {
			isValid = false;
		}

		// The budget marks refresh on every attempt, whatever the outcome of validation.
		_tickBudget();

		if (isValid) {

			JobManager jobManager = new JobManager(this);
			// _selectedPrice is passed as is, so it is null if the budget field was never edited.
			jobManager.postJob(_selectedTitle, _selectedDescription, 0, _currency, _selectedPrice, _selectedUnit, false);

			_jobPostProgress = new ProgressDialog(this);
			_jobPostProgress.setMessage("Posting Job...");
			_jobPostProgress.setIndeterminate(true);
			_jobPostProgress.setCancelable(true);
			_jobPostProgress.show();
		}
		else if (_oneOffToast) {
			_oneOffToast = false;
			Toast toast = Toast.makeText(this, "Please make sure you have filled \nthe required fields", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}

	}

	protected boolean _validateTitle() {
		boolean valid = false;

		View titleFrame = findViewById(R.id.titleFrame);

		// _titleChars comes from the watcher: 9 characters gives the invalid frame and a cross, 10
		// gives a tick.
		if (_titleChars < _minTitleChars) {
			titleFrame.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));

			TextView xTitleTextView = (TextView) findViewById(R.id.xTitleTextView);
			xTitleTextView.setVisibility(View.VISIBLE);

			TextView tickTitleTextView = (TextView) findViewById(R.id.tickTitleTextView);
			tickTitleTextView.setVisibility(View.INVISIBLE);
		}
		else {
			titleFrame.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.post_job_frame_outline));

			TextView xTitleTextView = (TextView) findViewById(R.id.xTitleTextView);
			xTitleTextView.setVisibility(View.INVISIBLE);

			TextView tickTitleTextView = (TextView) findViewById(R.id.tickTitleTextView);
			tickTitleTextView.setVisibility(View.VISIBLE);

			valid = true;
		}

		return valid;
	}

	protected boolean _validateDescription() {
		boolean valid = false;

		View detailsFrame = findViewById(R.id.descriptionFrame);

		// Same rule with a minimum of 20: 19 characters fails and 20 passes.
		if (_descriptionChars < _minDescriptionChars) {
			detailsFrame.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));

			TextView xDetailsTextView = (TextView) findViewById(R.id.xDetailsTextView);
			xDetailsTextView.setVisibility(View.VISIBLE);

			TextView tickDetailsTextView = (TextView) findViewById(R.id.tickDetailsTextView);
			tickDetailsTextView.setVisibility(View.INVISIBLE);

		}
		else {
			detailsFrame.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.post_job_frame_outline));

			TextView xDetailsTextView = (TextView) findViewById(R.id.xDetailsTextView);
			xDetailsTextView.setVisibility(View.INVISIBLE);

			TextView tickDetailsTextView = (TextView) findViewById(R.id.tickDetailsTextView);
			tickDetailsTextView.setVisibility(View.VISIBLE);

			valid = true;
		}

		return valid;
	}

	protected boolean _validateBudget() {
		// Always returns true, so the budget never stops a post. Its marks come from _tickBudget.
		boolean valid = true;

		return valid;
	}

	protected void _tickBudget() {
		// Once enabled, a price above 0 shows the tick. A price of null or 0, including text that
		// did not parse, shows the cross.
		if (_unitPassed) {
			if (_selectedPrice != null && _selectedPrice > 0) {
				TextView xBudgetTextView = (TextView) findViewById(R.id.xBudgetTextView);
				xBudgetTextView.setVisibility(View.INVISIBLE);

				TextView tickBudgetTextView = (TextView) findViewById(R.id.tickBudgetTextView);
				tickBudgetTextView.setVisibility(View.VISIBLE);
			}
			else {
				TextView xBudgetTextView = (TextView) findViewById(R.id.xBudgetTextView);
				xBudgetTextView.setVisibility(View.VISIBLE);

				TextView tickBudgetTextView = (TextView) findViewById(R.id.tickBudgetTextView);
				tickBudgetTextView.setVisibility(View.INVISIBLE);
			}
		}

	}

	protected boolean _validateUnit() {
		boolean valid = true;

		View unitFrame;

		// Only a null unit fails. "" and "fixed" both count as valid. The failing branch also
		// enables _tickBudget.
		if (_selectedUnit == null) {

			unitFrame = findViewById(R.id.unitFrame);
			unitFrame.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));

			_unitPassed = true;
			valid = false;
		}
		else {

			unitFrame = findViewById(R.id.unitFrame);
			unitFrame.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.post_job_frame_outline));
		}

		return valid;
	}

	protected void _addTextListeners() {

		final EditText titleEditText = (EditText) findViewById(R.id.titleEditText);
		// The title field takes focus when the form opens.
		titleEditText.requestFocus();
		titleEditText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Comparing with the field's own Editable ensures the callback describes this
				// field's text.
				if (titleEditText.getEditableText() == s) {
					_titleChars = titleEditText.getText().length();
					_selectedTitle = titleEditText.getText().toString();

					// For example, the flag is set when typing reaches 11 characters. Deleting
					// back to 9 after that shows the cross.
					if (_titleChars > _minTitleChars && !_titleCharsPassed) {
						_titleCharsPassed = true;
					}

					if (_titleCharsPassed) {
						_validateTitle();
					}
				}
			}

			public void afterTextChanged(Editable s) {
			}

		});

		final EditText descriptionEditText = (EditText) findViewById(R.id.descriptionEditText);
		descriptionEditText.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if (descriptionEditText.getEditableText() == s) {
					_descriptionChars = descriptionEditText.getText().length();
					_selectedDescription = descriptionEditText.getText().toString();
				}

				// These checks sit outside the identity test, so they run on every callback and
				// use the last stored count.
				if (_descriptionChars > _minDescriptionChars && !_descriptionCharsPassed) {
					_descriptionCharsPassed = true;
				}

				if (_descriptionCharsPassed) {
					_validateDescription();
				}
			}

			public void afterTextChanged(Editable s) {
			}
		});

		final EditText budgetEditText = (EditText) findViewById(R.id.budgetEditText);

		budgetEditText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if (budgetEditText.getEditableText() == s) {
					try {
						// "", "12.5" or a number beyond int range all throw, and the price becomes
						// 0.
						_selectedPrice = Integer.valueOf(budgetEditText.getText().toString());
					} catch (Exception e) {
						_selectedPrice = 0;
					}

				}

				// _validateBudget changes no views, so this call has no visible effect.
				if (_selectedPrice != null) {
					_validateBudget();
				}

			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.postJobButton) {

			// The network is checked before the login, so an offline user never reaches the login
			// prompt.
			if (!NetworkManager.getInstance().isNetworkAvailable(this)) {
				Toast.makeText(this, "You are not connected to the Internet", Toast.LENGTH_SHORT).show();
			}
			else {

				if (!_session.isLoggedIn()) {

					Toast toast = Toast.makeText(this, "You need to be logged in to post a Job", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

					// The login screen opens on top, and this form stays underneath with its
					// entries.
					Intent i = new Intent(this, LoginActivity.class);
					i.putExtra("actionOrigin", true);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(i);
				}
				else {
					_clientSideValidationsAndPost();
				}
			}

		}
		else if (v.getId() == R.id.jobAttachmentButton) {
			_showImageDialog();
		}
		else if (v.getId() == R.id.templateOpenButton) {
			AnalyticsTracker.getInstance().trackPageView("android_app_template_opended_page");
			AnalyticsTracker.getInstance().trackEvent("android_app_template_opended_action", "android_app_template_opended_action", "");

			// The chosen template id comes back in onActivityResult under TEMPLATE_REQUEST_CODE.
			Intent i = new Intent(getApplicationContext(), PostJobSimpleTemplateActivity.class);
			startActivityForResult(i, TEMPLATE_REQUEST_CODE);
		}
	}

	private File getAlbumDir() {
		File dir = null;
		// Returns null when external storage is not mounted or the directory cannot be created.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = new File(Environment.getExternalStorageDirectory() + "/dcim" + "/JobBoard");
			if (dir != null) {
				// mkdirs returns false when the directory already exists, so exists() tells that
				// case apart from a real failure.
				if (!dir.mkdirs()) {
					if (!dir.exists()) {

						return null;
					}
				}
			}
		}
		return dir;
	}

	protected void _showImageDialog() {
		// The dialog offers capture, gallery selection, close and remove. Each action button
		// cancels the dialog itself.
		final Boolean sdpresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_image);
		dialog.setCancelable(true);
		dialog.setTitle("Capture or Select a photo");

		Button capture = (Button) dialog.findViewById(R.id.capture);

		// Capture is offered only when a camera, a capture handler and mounted storage are all
		// present. Otherwise the button is removed and the title changes.
		if (PictureUtilities.isCameraAvailable(getApplicationContext())
				&& PictureUtilities.isCaptureImageIntentAvailable(getApplicationContext()) && sdpresent) {
			dialog.setTitle("Capture or Select a photo");
			capture.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("SimpleDateFormat")
				public void onClick(View view) {
					try {
						Intent optionsIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The file name is "IMG_" followed by the yyyyMMdd_HHmmss timestamp and
						// "_.jpg", inside the album directory.
						final String filePath = getAlbumDir().getAbsolutePath() + File.separator + "IMG_"
								+ new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_" + "." + "jpg";
						File f = new File(filePath);
						// The URI is stored before launch because the capture result is read from
						// this field, not from the returned intent.
						_imageURI = Uri.fromFile(f);
						optionsIntent.putExtra(MediaStore.EXTRA_OUTPUT, _imageURI);
						startActivityForResult(optionsIntent, REQUEST_CODE_CAPTURE_IMAGE);
						dialog.cancel();
					} catch (ActivityNotFoundException e) {
						Toast toast = Toast.makeText(_context, "Your device doesn't support image capture", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			});
		}
		else {
			capture.setVisibility(View.GONE);
			dialog.setTitle("Select a photo");
		}

		Button select = (Button) dialog.findViewById(R.id.select);
		select.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The gallery result arrives under RESULT_FROM_LOAD_IMAGE and is resolved to a
				// file path.
				Intent optionsIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(optionsIntent, RESULT_FROM_LOAD_IMAGE);
				dialog.cancel();
			}
		});

		Button close = (Button) dialog.findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.cancel();
			}
		});

		Button remove = (Button) dialog.findViewById(R.id.remove);
		remove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.cancel();
				// The null cast selects the Intent overload, which clears both attachment fields
				// and restores the default label.
				_assignChosenImage((Intent) null);
			}
		});

		// Remove is offered only while an attachment is set.
		if (_chosenImagePath == null && _imageURI == null) {
			remove.setVisibility(View.GONE);
		}
		else {
			remove.setVisibility(View.VISIBLE);
		}

		dialog.show();
	}

	public void _assignChosenImage(Uri uri) throws FileNotFoundException, IOException {
		Button jobAttachmentButton = (Button) findViewById(R.id.jobAttachmentButton);
		String title = this.getResources().getString(R.string.add_an_attachment_added);
		// A null URI clears both attachment fields. A non-null URI only changes the label, because
		// _imageURI was already set before the capture started.
		if (uri == null) {
			// remove

			_imageURI = null;
			_chosenImagePath = null;
			title = this.getResources().getString(R.string.add_an_attachment);
			jobAttachmentButton.setText(title);

		}
		else {
			jobAttachmentButton.setText(title);
		}
	}

	public void _assignChosenImage(Intent data) {
		Button jobAttachmentButton = (Button) findViewById(R.id.jobAttachmentButton);
		String title = this.getResources().getString(R.string.add_an_attachment_added);
		// remove
		if (data == null) {
			_imageURI = null;
			_chosenImagePath = null;

			title = this.getResources().getString(R.string.add_an_attachment);

			jobAttachmentButton.setText(title);
		}
		else {

			Uri selectedImage = data.getData();

			// If the URI cannot be resolved to a path, the method returns early and the previous
			// attachment and label stay. A resolved path does not clear _imageURI, but the path is
			// still preferred at upload.
			String imagePath = Utilities.getRealPathFromURI(this, selectedImage);
			if (imagePath == null)
				return;
			_chosenImagePath = imagePath;

			jobAttachmentButton.setText(title);

		}
	}

}

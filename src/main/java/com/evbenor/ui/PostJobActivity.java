/*
 * Runs the screen for posting a job: a title, description, category and subcategory, budget and
 * unit, remote or local location, and an optional photo from the camera or gallery. Spinner and
 * text-watcher callbacks keep the _selected* fields and the tick/X marks current, and the post
 * button validates them all and hands them to JobManager. Results come back asynchronously through
 * update() from the shared ObservingService, so observers are registered in onCreate and removed
 * in onDestroy. A successful post leads through an optional image upload, an "Urgent" upgrade
 * offer (payment via PaymentWebViewActivity), a completion alert, and a job fetch that opens
 * JobActivity or, if the fetch fails, the posted-jobs list.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import api.JobCategoryManager;
import api.JobManager;
import api.LocaleParser;
import api.PaymentManager;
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
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import model.JobCategory;
import model.JobSubCategory;

import notifications.AppNotifications;
import notifications.JobNotifications;
import notifications.PaymentNotifications;

import session.SessionManager;

import utilities.AnalyticsTracker;
import utilities.ObservingService;
import utilities.PictureUtilities;
import utilities.Utilities;

public class PostJobActivity extends SherlockActivity implements AdapterView.OnItemSelectedListener, Observer
, View.OnClickListener {
	
	// ADAPTERS
	private ArrayAdapter<String> _categoryAdapter;
	/**
	 * _reloadSpinnerAdapters compares adapters by identity to tell which spinner fired, so each
	 * field must hold the exact adapter set on its spinner; _subCategoryAdapter is replaced
	 * whenever the category changes.
	 */
	private ArrayAdapter<String> _subCategoryAdapter;
	private ArrayAdapter<CharSequence> _unitAdapter;
	private ArrayAdapter<Integer> _budgetAdapter;
	private ArrayAdapter<String> _localeAdapter;
	
	// DICTIONARIES
	private HashMap<String,Integer> _nameToId;
	/**
	 * Both maps turn a spinner label back into an id. _nameToSubId gains entries each time
	 * subcategories load and none are removed, so a name shared by two categories resolves to the
	 * id stored last.
	 */
	private HashMap<String,Integer> _nameToSubId;
	
	// HELPERS
	private static final int RESULT_FROM_LOAD_IMAGE = 3;
	/**
	 * These request codes come back in onActivityResult, which also matches the literal 333 used
	 * for the payment web view.
	 */
	private static final int REQUEST_CODE_CAPTURE_IMAGE = 103;
	/**
	 * Number of onItemSelected calls ignored at startup, equal to the five spinners (unit, budget,
	 * location, category, subcategory) given this activity as listener when categories are already
	 * cached.
	 */
	private static final Integer _totalAdapters = 5;
	/**
	 * A title needs at least 10 characters and a description at least 20 for _validateTitle and
	 * _validateDescription to pass.
	 */
	private static final Integer _minTitleChars = 10;
	private static final Integer _minDescriptionChars = 20;
	/**
	 * File URI the camera writes to; set when a capture starts, cleared on a cancelled capture or
	 * by the remove button, and used for upload only when no gallery path is set.
	 */
	private Uri _imageURI;
	/**
	 * Null until the post-complete notification supplies the server's id, after which the image
	 * upload, urgent checkout, job fetch and JobActivity extra all use it.
	 */
	private Integer _jobId = null;
	private Context _context;
	private SessionManager _session = null;
	/**
	 * One field reused for the posting, image-upload and job-loading dialogs; update dismisses
	 * whichever is current on any notification except upload progress.
	 */
	private ProgressDialog _jobPostProgress;
	private ProgressDialog _paymentDialog;
	/**
	 * Limits the "fill the required fields" toast to the first failed post attempt on this
	 * activity instance.
	 */
	private Boolean _oneOffToast = true;
	private String  _chosenImagePath = null;
	private Integer _titleChars = 0;
	/**
	 * Latches once the title exceeds the minimum, so live validation marks appear only after the
	 * user has typed past the minimum once.
	 */
	private boolean _titleCharsPassed = false;
	/**
	 * _tickBudget changes the budget marks only after this is set, which happens only when
	 * _validateBudget or _validateUnit finds a null value.
	 */
	private boolean _unitPassed = false;
	private Integer _descriptionChars = 0;
	private boolean _descriptionCharsPassed = false;
	private String _currency;
	/**
	 * Holds a subcategory id, despite the name; postJob sends it as the job's category.
	 */
	private Integer _selectedCategoryId = null;
	private String _selectedTitle;
	private String _selectedDescription;
	/**
	 * Set directly in _fillSpinners, because the first selection event from the budget spinner is
	 * swallowed by the startup counter.
	 */
	private Integer _selectedPrice = null;
	/**
	 * Defaults to "fixed", and the location default to remote, for the same reason: their initial
	 * selections are never processed.
	 */
	private String _selectedUnit = "fixed";
	private Boolean _selectedRemote = true;
	private PaymentManager _paymentManager;
	/**
	 * Counts ignored selection events up to _totalAdapters; every later event is processed.
	 */
	private int _initialAdapterLoad = 0;
	/**
	 * Set when the user cancels the payment dialog, so checkout notifications that arrive
	 * afterwards are ignored instead of opening the web view.
	 */
	private boolean _paymentCancelled = false;
	/**
	 * Records which purchase button was pressed and is forwarded to PaymentWebViewActivity.
	 */
	private boolean _creditCardMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// _registerObservers must run before _fillCategorySpinners: with an empty category cache,
		// that call starts a download whose completion reaches this activity only through update.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_post_job);

		// action bar
		ActionBar bar = getSupportActionBar();
		bar.setTitle("Post a Job");
		bar.setDisplayHomeAsUpEnabled(true);

		// Dictionaries
		_nameToId = new HashMap<String,Integer>();
		_nameToSubId = new HashMap<String,Integer>();
		
		// session Manager
		_session = new SessionManager(this);
		// The session currency drives the symbol shown next to the budget and is sent with the
		// posted job.
		_currency = _session.getCurrency();
		
		// store context
		_context = this;

		// Register Observers
		_registerObservers();
		
		// some initial setup
		_setupView();
		
		// set those flippin' typefaces
		_assignFonts();
		
		// load the spinners
		_fillSpinners();
		_fillCategorySpinners();

		AnalyticsTracker.getInstance().trackPageView("android_app_post_job");
	}
	
	@Override 
	public void onBackPressed() {
		// Back opens HomeActivity and finishes this screen, so returning does not come back to a
		// half-filled form.
		Intent intent = new Intent(PostJobActivity.this, HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		PostJobActivity.this.startActivity(intent);
		PostJobActivity.this.finish();
		super.onBackPressed();
	}
	
	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onRestart() {
		super.onRestart();

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroy() {
		// unregister for necessary Observers
		_removeObservers();
		// Observers come off before destruction so the shared ObservingService stops calling
		// update on this activity.
		super.onDestroy();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// CLEAR_TOP removes activities above an existing HomeActivity in the task; this screen
			// is not finished explicitly.
			Intent intent = new Intent(PostJobActivity.this, HomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		
		// Any result other than RESULT_OK is dropped, apart from clearing the image URI of a
		// cancelled capture, so a cancelled payment web view shows no completion alert.
		if (resultCode == android.app.Activity.RESULT_OK) {
			
			// 333 is the request code passed to startActivityForResult for PaymentWebViewActivity
			// in update; a successful payment leads to the completion alert.
			if (requestCode == 333 ) {
				
				AnalyticsTracker.getInstance().trackEvent("job_urgent_action", "job_urgent", "Job ID: " + _jobId);
				_showPostComplete();
				
			} else if (requestCode == RESULT_FROM_LOAD_IMAGE && data != null) {

				// The gallery result carries the picked image's URI in the intent; the Intent
				// overload resolves it to a file path.
				_assignChosenImage(data);

			} else if (requestCode == REQUEST_CODE_CAPTURE_IMAGE ) {
				try {
					// For a capture, the photo is already at _imageURI, which was passed as
					// EXTRA_OUTPUT; read failures are dropped without feedback.
					_assignChosenImage(_imageURI);
				} catch (FileNotFoundException e) {  } catch (IOException e) { }
			}
		} else if (requestCode == REQUEST_CODE_CAPTURE_IMAGE) {
			_imageURI = null;
		}
	}

	protected void _setupView(){

		// The currency symbol is set once; every tick and X mark starts hidden and is shown only
		// by the validation methods.
		TextView currencyTextView = (TextView)PostJobActivity.this.findViewById(R.id.currencyTextView);
		currencyTextView.setText(Utilities.getCurrencySymbol(_currency));

		TextView xTitle = (TextView) PostJobActivity.this.findViewById(R.id.xTitleTextView);
		xTitle.setVisibility(View.INVISIBLE);
		TextView xDetails = (TextView) PostJobActivity.this.findViewById(R.id.xDetailsTextView);
		xDetails.setVisibility(View.INVISIBLE);
		TextView xBudget = (TextView) PostJobActivity.this.findViewById(R.id.xBudgetTextView);
		xBudget.setVisibility(View.INVISIBLE);
		TextView xCategories = (TextView) PostJobActivity.this.findViewById(R.id.xCategoriesTextView);
		xCategories.setVisibility(View.INVISIBLE);

		TextView tickTitle = (TextView) PostJobActivity.this.findViewById(R.id.tickTitleTextView);
		tickTitle.setVisibility(View.INVISIBLE);
		TextView tickDetails = (TextView) PostJobActivity.this.findViewById(R.id.tickDetailsTextView);
		tickDetails.setVisibility(View.INVISIBLE);
		TextView tickBudget = (TextView) PostJobActivity.this.findViewById(R.id.tickBudgetTextView);
		tickBudget.setVisibility(View.INVISIBLE);
		TextView tickCategories = (TextView) PostJobActivity.this.findViewById(R.id.tickCategoriesTextView);
		tickCategories.setVisibility(View.INVISIBLE);

		// The preview stays hidden until one of the _assignChosenImage overloads shows a chosen
		// image.
		View iv = findViewById(R.id.mediaImageView);
		iv.setVisibility(View.INVISIBLE);

		View mediaButton = findViewById(R.id.selectImageView);
		mediaButton.setOnClickListener(this);

		// add text listeners
		_addTextListeners();

		// onclick for the post button
		Button postJobButton = (Button)findViewById(R.id.postJobButton);
		postJobButton.setOnClickListener(this);
	}

	protected void _assignFonts() {

		//create the typeface from the asset and apply it
		Typeface font = Typeface.createFromAsset(getAssets(), "Museo700-Regular.otf");
		
		TextView titleTextView = (TextView)PostJobActivity.this.findViewById(R.id.postJobTitleTextView);
		titleTextView.setTypeface(font);

		TextView detailsTextView = (TextView)PostJobActivity.this.findViewById(R.id.postJobDetailsTextView);
		detailsTextView.setTypeface(font);

		TextView budgetTextView = (TextView)PostJobActivity.this.findViewById(R.id.postJobBudgetTextView);
		budgetTextView.setTypeface(font);

		TextView moreTextView = (TextView)PostJobActivity.this.findViewById(R.id.postJobMoreTextView);
		moreTextView.setTypeface(font);

		TextView attachmentsTextView = (TextView)PostJobActivity.this.findViewById(R.id.postJobAttachmentsTextView);
		attachmentsTextView.setTypeface(font);

		TextView categoriesTextView = (TextView)PostJobActivity.this.findViewById(R.id.postJobCategoryTextView);
		categoriesTextView.setTypeface(font);

		TextView locationTextView = (TextView)PostJobActivity.this.findViewById(R.id.postJobLocationTextView);
		locationTextView.setTypeface(font);

		TextView currencyTextView = (TextView)PostJobActivity.this.findViewById(R.id.currencyTextView);
		currencyTextView.setTypeface(font);

	}

	protected void _fillCategorySpinners() {
		// Categories are read from the local store first; a remote download is made only when that
		// store is null or empty.
		JobCategory jobCategory = new JobCategory(this);
		ArrayList<JobCategory> categories = jobCategory.getAll();

		if(categories == null || categories.size() == 0){
			// getCategories reports through jobCategoryDownloadCompleteNotification, whose handler
			// in update calls this method again to fill the spinners from the now-populated store.
			JobCategoryManager categoryManager = new JobCategoryManager(this);
			categoryManager.getCategories();
			//Notify observers when completed
		}else{

			ArrayList<String> names = new ArrayList<String>();
			Integer firstid = null;

			for(JobCategory c : categories) {
				// The "All" entry is left out of the spinner and the map; firstid is the first
				// remaining category, whose subcategories are loaded straight away.
				if(!c.getName().equals("All")){
					names.add(c.getName());
					_nameToId.put(c.getName(), (int) c.getId());
					if(firstid == null) {
						firstid = (int)c.getId();
					}
				}
			}

			Spinner categorySpinner = (Spinner)findViewById(R.id.categorySpinner);
			_categoryAdapter = new ArrayAdapter<String>(this, R.layout.simple_row, names);
			_categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			categorySpinner.setAdapter(_categoryAdapter);
			categorySpinner.setOnItemSelectedListener(this);

			// Loading subcategories here also sets _selectedCategoryId to the first subcategory,
			// so a default category is chosen without any selection event.
			_reloadSubCategories(firstid);
		}
	}

	protected void _fillSpinners() {

		Spinner spinner = (Spinner) findViewById(R.id.unitSpinner);
		// The unit labels come from a string array resource; _reloadSpinnerAdapters maps "per
		// hour" to "hour" and passes other labels on unchanged.
		_unitAdapter = ArrayAdapter.createFromResource(this, R.array.unit_spinner_array, R.layout.simple_row);
		_unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(_unitAdapter);
		spinner.setOnItemSelectedListener(this);

		List<Integer> prices = new ArrayList<Integer>();
		// The loop runs from 5 to 5000 and builds 227 prices: 5 through 100 in steps of 1 (96
		// values), 110 through 1000 in steps of 10 (91), then 1100 through 5000 in steps of 100
		// (40).
		for(int i=05;i<=5000;i++){
			if(i <= 100){ //0-100
				prices.add(i);
			}else{
				if(i%10 == 0 && i <= 1000){ //100-1k per 10
					prices.add(i);
				}else{
					if(i%100 == 0 && i <= 5000){ //1k-5k per 100
						prices.add(i);
					}
				}
			}
		}

		spinner = (Spinner) findViewById(R.id.budgetSpinner);
		_budgetAdapter = new ArrayAdapter<Integer>(this, R.layout.simple_row, prices);
		_budgetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(_budgetAdapter);
		spinner.setOnItemSelectedListener(this);
		// Index 45 in that list is 50, since the first 96 entries are 5 + index, so the budget
		// starts at 50.
		spinner.setSelection(45);
		_selectedPrice = prices.get(spinner.getSelectedItemPosition());
		
		// Acquire City & Country
		ArrayList<String> locales = new ArrayList<String>();
		String city = new LocaleParser(this).getCity();
		String country = new LocaleParser(this).getCountry();
		// "Remote" is always entry 0, matching the default _selectedRemote of true; the location
		// entry is added only when LocaleParser returns a non-empty city and country.
		locales.add("Remote");
		if(city != null && city.length() > 0 && country != null && country.length() > 0){
			locales.add("Your location - " + city + ", " + country);
		};
		
		spinner = (Spinner) findViewById(R.id.locationSpinner);
		_localeAdapter = new ArrayAdapter<String>(this, R.layout.simple_row, locales);
		_localeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(_localeAdapter);
		spinner.setOnItemSelectedListener(this);
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View arg1, int position, long arg3) {

		// Ignore the initial selection events fired while the adapters load
		if( _initialAdapterLoad < _totalAdapters){
			_initialAdapterLoad++;
		}else{
			_reloadSpinnerAdapters(adapter);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) { }

	public void _reloadSpinnerAdapters(AdapterView<?> adapter){

			// The selected item's string form is the key for every branch below; for the budget it
			// is the Integer's decimal text.
			String selection = adapter.getSelectedItem().toString();

			if(_categoryAdapter == adapter.getAdapter()) {

				// Changing the category rebuilds the subcategory spinner and resets
				// _selectedCategoryId to that category's first subcategory, or null if it has
				// none.
				_reloadSubCategories(_nameToId.get(selection));

			} else if(_subCategoryAdapter == adapter.getAdapter()) {

				_selectedCategoryId = _nameToSubId.get(selection);
				_validateCategoryId();

			} else if(_unitAdapter == adapter.getAdapter()) {

				// Only "per hour" is rewritten before being sent as the unit.
				if(selection.equals("per hour")) {
					selection = "hour";
				}
				_selectedUnit = selection;
				_validateUnit();
				_tickBudget();

			} else if(_budgetAdapter == adapter.getAdapter()) {

				// Parses the text back into the number shown, for example "250" to 250.
				_selectedPrice = Integer.valueOf(selection);
				_validateBudget();
				_tickBudget();

			} else if(_localeAdapter == adapter.getAdapter()) {

				// Any entry other than "Remote", that is, the "Your location" entry, marks the job
				// as local.
				_selectedRemote = selection.equals("Remote");

			}
	}

	protected void _reloadSubCategories(Integer categoryId) {

			// Subcategories for the given category come from the local store.
			ArrayList<JobSubCategory> subcategories = (new JobSubCategory(this)).getAll(categoryId);
			ArrayList<String> subnames = new ArrayList<String>();

			for (JobSubCategory s : subcategories) {
				subnames.add(s.getSubCategoryName());
				_nameToSubId.put(s.getSubCategoryName(), s.getSubCategoryId().intValue());
			}

			// An empty subcategory list leaves _selectedCategoryId null, which makes
			// _validateCategoryId fail until another category is picked.
			_selectedCategoryId = subcategories.isEmpty() ? null : subcategories.get(0).getSubCategoryId().intValue();

			Spinner subcategorySpinner = (Spinner)this.findViewById(R.id.subCategorySpinner);
			_subCategoryAdapter = new ArrayAdapter<String>(this,R.layout.simple_row, subnames);
			_subCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			subcategorySpinner.setAdapter(_subCategoryAdapter);
			subcategorySpinner.setOnItemSelectedListener(this);

	}

	protected void _registerObservers(){

		// Each registration here has a matching removal in _removeObservers; adding a notification
		// means adding it in both places.
		ObservingService.getInstance().addObserver(JobNotifications.jobCategoryDownloadCompleteNotification, this);
		ObservingService.getInstance().addObserver(JobNotifications.jobCategoryDownloadFailedNotification, this);
		ObservingService.getInstance().addObserver(JobNotifications.jobPostedCompleteNotification, this);
		ObservingService.getInstance().addObserver(JobNotifications.jobPostedFailNotification, this);
		ObservingService.getInstance().addObserver(JobNotifications.jobPostedBadNotification, this);
		ObservingService.getInstance().addObserver(JobNotifications.jobManagerJobNotification, this);
		ObservingService.getInstance().addObserver(JobNotifications.jobManagerJobFailNotification, this);
		ObservingService.getInstance().addObserver(JobNotifications.jobImagePostedCompleteNotification, this);
		ObservingService.getInstance().addObserver(JobNotifications.jobImagePostedFailNotification, this);
		
		ObservingService.getInstance().addObserver(PaymentNotifications.checkoutJobUrgentCompleteNotification, this);
		ObservingService.getInstance().addObserver(PaymentNotifications.checkoutJobUrgentFailedNotification, this);

		ObservingService.getInstance().addObserver(AppNotifications.uploadProgressNotification, this);
	}

	protected void _removeObservers(){

		ObservingService.getInstance().removeObserver(JobNotifications.jobCategoryDownloadCompleteNotification, this);
		ObservingService.getInstance().removeObserver(JobNotifications.jobCategoryDownloadFailedNotification, this);
		ObservingService.getInstance().removeObserver(JobNotifications.jobPostedCompleteNotification, this);
		ObservingService.getInstance().removeObserver(JobNotifications.jobPostedFailNotification, this);
		ObservingService.getInstance().removeObserver(JobNotifications.jobPostedBadNotification, this);
		ObservingService.getInstance().removeObserver(JobNotifications.jobManagerJobNotification, this);
		ObservingService.getInstance().removeObserver(JobNotifications.jobManagerJobFailNotification, this);
		ObservingService.getInstance().removeObserver(JobNotifications.jobImagePostedCompleteNotification, this);
		ObservingService.getInstance().removeObserver(JobNotifications.jobImagePostedFailNotification, this);
		
		ObservingService.getInstance().removeObserver(PaymentNotifications.checkoutJobUrgentCompleteNotification, this);
		ObservingService.getInstance().removeObserver(PaymentNotifications.checkoutJobUrgentFailedNotification, this);
		
		ObservingService.getInstance().removeObserver(AppNotifications.uploadProgressNotification, this);
	}

	@Override
	public void update(Observable observable, Object data) {

		// Every notification this activity registers for carries a RequestNotification, whose name
		// selects the branch below.
		RequestNotification requestnotification = (RequestNotification) data;

		// A finished category download refills the spinners; it does not touch the progress
		// dialog.
		if (requestnotification.getRequestName().equals(JobNotifications.jobCategoryDownloadCompleteNotification)) {

			_fillCategorySpinners();
			
		} else {

			// Any result other than upload progress ends whichever stage the current progress
			// dialog was showing.
			if(!requestnotification.getRequestName().equals(AppNotifications.uploadProgressNotification)  && _jobPostProgress != null)
			{
				_jobPostProgress.dismiss();
			}

			if (requestnotification.getRequestName().equals(JobNotifications.jobPostedCompleteNotification)) {

				// The returned job id is kept for the image upload, the urgent checkout and the
				// final job fetch.
				_jobId = (Integer) requestnotification.getValues().get("jobId");
				
				Log.d("_jobId", _jobId.toString());
				AnalyticsTracker.getInstance().trackEvent("post_job_action", "post_job", "Job ID: " + _jobId);
				
				/* GET AN IMAGE POSTED IF ONE WAS SELECTED
						IF NOT SHOW AN ALERT */

				if(_chosenImagePath != null || _imageURI != null) {

					// A gallery path wins over a camera URI when both are set; the upload reports
					// through the image-posted notifications and uploadProgressNotification.
					final JobManager manager = new JobManager(_context);

					if (_chosenImagePath != null) {
						manager.postImage(_jobId,_chosenImagePath);
						
					} else if(_imageURI != null) {
						manager.postImage(_jobId,_imageURI);
						
					}

					// A determinate 0–100 bar that the uploadProgressNotification branch fills;
					// this dialog replaces the "Posting Job" one just dismissed.
					_jobPostProgress = new ProgressDialog(this);
					_jobPostProgress.setMessage("Uploading Image...");
					_jobPostProgress.setIndeterminate(false);
					_jobPostProgress.setCancelable(true);
					_jobPostProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					_jobPostProgress.setMax(100);
					// Cancelling the upload still moves on to the urgent offer, because the job
					// itself is already posted.
					_jobPostProgress.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener(){    
					       public void onClick(DialogInterface dialog, int which){
					           dialog.dismiss();
					           manager.cancel(true);
					           _showJobPostedAlert();
					       }});
					_jobPostProgress.show();
					

				} else {

					_showJobPostedAlert();
				}


			} else if (requestnotification.getRequestName().equals(JobNotifications.jobPostedFailNotification)) {

				Toast toast = Toast.makeText(PostJobActivity.this, "We weren't able to post your Job \n" +
						" Please try again soon...", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

			} else if (requestnotification.getRequestName().equals(JobNotifications.jobPostedBadNotification)) {

				String error = (String) requestnotification.getValues().get("error");
				
				Toast toast = Toast.makeText(PostJobActivity.this, error, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

			} else if (requestnotification.getRequestName().equals(JobNotifications.jobManagerJobNotification)) {

				// Reached after _showPostComplete's job fetch succeeds; "pop" is passed to
				// JobActivity along with the job id.
				Intent i = new Intent(getApplicationContext(), JobActivity.class);
				i.putExtra("id", _jobId);
				i.putExtra("pop",true);
				startActivity(i);
				finish();

			} else if (requestnotification.getRequestName().equals(JobNotifications.jobManagerJobFailNotification)) {

				// If the job cannot be fetched, the user lands on their posted-jobs list instead.
				Intent intent = new Intent (PostJobActivity.this, JobListActivity.class);
				intent.putExtra("mode", "posted");
				intent.putExtra("title", "My Jobs");
				intent.putExtra("pop",true);
				startActivity(intent);
				finish();

			} else if (requestnotification.getRequestName().equals(JobNotifications.jobImagePostedCompleteNotification) ||
					requestnotification.getRequestName().equals(JobNotifications.jobImagePostedFailNotification)) {

				// Success and failure both continue to the urgent offer; the dialog is built on
				// the UI thread whichever thread posted the notification.
				PostJobActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						_showJobPostedAlert();
					}
				});
				
			} else if (!_paymentCancelled && requestnotification.getRequestName().equals(PaymentNotifications.checkoutJobUrgentCompleteNotification))
			{
				// The checkout reply supplies the URL where payment continues in the web view.
				String nextUrl = (String)requestnotification.getValues().get("nextUrl");
				
				// The "Contacting payment service" dialog from _makeUrgent ends here on both
				// checkout outcomes.
				_paymentDialog.cancel();
				
				Intent intent = new Intent(this, PaymentWebViewActivity.class);
				intent.putExtra("url", nextUrl);
				intent.putExtra("creditCardMode", _creditCardMode);
				// The result returns to onActivityResult under request code 333.
				startActivityForResult(intent, 333);
				
			} else if (!_paymentCancelled && requestnotification.getRequestName().equals(PaymentNotifications.checkoutJobUrgentFailedNotification))
			{
				// On a failed checkout the user is told, then taken to the normal completion
				// alert, since the post itself succeeded.
				_paymentDialog.cancel();
				
				Toast toast = Toast.makeText(PostJobActivity.this, "We're sorry but you can't make this Job urgent right now...", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				
				_showPostComplete();
			
			} else if (requestnotification.getRequestName().equals(AppNotifications.uploadProgressNotification)) 
			{
				// Progress is a percentage matching the dialog's maximum of 100, for example 40
				// for 40% uploaded.
				final Integer progress = (Integer)requestnotification.getValues().get("progress");
				
				PostJobActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						
						if(_jobPostProgress != null && _jobPostProgress.isShowing()) {
						
							// Updates apply only to the horizontal upload dialog; the
							// indeterminate posting and loading dialogs ignore them.
							if(!_jobPostProgress.isIndeterminate()) {
								_jobPostProgress.setProgress(progress);
							}
							
						}
					}
				});
			
			}
		}
	}

	public void _showJobPostedAlert() {

		// Every path that finishes posting, with or without an image, goes through the
		// urgent-upgrade offer before the completion alert.
		_showMakeUrgentDialog();
	}
	
	protected void _showPostComplete() {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		    
		alert.setTitle("Congratulations!");
		alert.setMessage("You have succesfully posted a Job!");
		alert.setNegativeButton("Ok",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							
							// getJob answers with jobManagerJobNotification or
							// jobManagerJobFailNotification, and update uses either one to leave
							// this screen.
							new JobManager(_context).getJob(_jobId);
							_jobPostProgress = new ProgressDialog(PostJobActivity.this);
							_jobPostProgress.setMessage("Loading Job...");
							_jobPostProgress.setIndeterminate(true);
							_jobPostProgress.setCancelable(false);
							// The loading dialog cannot be cancelled, so the user waits for one of
							// those two notifications.
							_jobPostProgress.show();
							
						}
				});

		alert.show();
	}
	
	protected void _showMakeUrgentDialog() {

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
		dialog.setContentView(R.layout.dialog_purchase);
		// Not cancellable, so the user must choose one of the two purchase buttons or close;
		// closing leads to the completion alert.
		dialog.setCancelable(false);

        final Button creditbutton = (Button) dialog.findViewById(R.id.buycreditcard);
        final Button buybutton = (Button) dialog.findViewById(R.id.buy);
        
        final TextView titleTextView = (TextView)dialog.findViewById(R.id.titleTxtView);
        titleTextView.setText("Upgrade your Job to \"Urgent\"");
        
        creditbutton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    // The card and standard buttons differ only in this flag, which reaches the web
			    // view through the checkout-complete handler.
			    _creditCardMode = true;
		    	dialog.cancel();
		    	_makeUrgent();
		    }
		});
        
        buybutton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	_creditCardMode = false;
		    	dialog.cancel();
		    	_makeUrgent();
		    }
		});

        Button closebutton = (Button) dialog.findViewById(R.id.close);
        closebutton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	dialog.cancel();
		    	_showPostComplete();
		    }
		});

        dialog.show();

	}
	
	protected void _makeUrgent() {
		
		// A fresh GUID is sent with each checkout attempt.
		String guid = UUID.randomUUID().toString();
		// Reset so a new attempt after an earlier cancel is not ignored.
		_paymentCancelled = false;
		
		_paymentDialog = new ProgressDialog(this);
		_paymentDialog.setMessage("Contacting payment service...");
		_paymentDialog.setCancelable(false);
		_paymentDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The flag makes update ignore late checkout results, and the user goes straight
				// to the completion alert.
				_paymentCancelled = true;
				dialog.cancel();
				_showPostComplete();
			}
		});
		_paymentDialog.show();
		
		_paymentManager = new PaymentManager(_context);
		// The result arrives as checkoutJobUrgentCompleteNotification or
		// checkoutJobUrgentFailedNotification.
		_paymentManager.checkOutJob(_jobId, guid);
	}

	protected void _clientSideValidationsAndPost() {

		// Every check runs, with none skipped after a failure, so all invalid fields get their X
		// mark in a single press.
		Boolean valid = true;

		// Validate Title
		if(!_validateTitle()) {
			valid =false;
		}

		// Validate Description
		if(!_validateDescription()) {
			valid =false;
		}

		// Validate Category
		if(!_validateCategoryId()) {
			valid =false;
		}

		// Validate Budget
		if(!_validateBudget()) {
			valid =false;
		}

		// Validate Unit
		if(!_validateUnit()) {
			valid =false;
		}

		// Update budget tick / X mark
		_tickBudget();

		// Post if Valid
		if(valid){

			// All values come from the shared _selected* fields; a title or description that was
			// never typed leaves its counter at 0, so validation fails before a null can reach
			// postJob.
			JobManager jobManager = new JobManager(this);
			jobManager.postJob(_selectedTitle,
					_selectedDescription, 
					_selectedCategoryId,
					_currency,
					_selectedPrice,
					_selectedUnit,
					_selectedRemote);
			
			_jobPostProgress = new ProgressDialog(this);
			_jobPostProgress.setMessage("Posting Job...");
			_jobPostProgress.setIndeterminate(true);
			// The posting dialog can be cancelled, but the request is not; the post notification
			// still arrives and is handled.
			_jobPostProgress.setCancelable(true);
			_jobPostProgress.show();

		}else {

			// After the first failed attempt the toast is suppressed, and only the marks signal
			// errors.
			if(_oneOffToast){
				_oneOffToast = false;
				Toast toast = Toast.makeText(PostJobActivity.this, "Please make sure you have filled \nthe required fields", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}

	protected boolean _validateTitle() {
		boolean valid = false;
		
		View v = findViewById(R.id.titleFrame);
		// A title of exactly 10 characters passes here, although the live watcher starts
		// validating only once the title exceeds 10.
		if(_titleChars < _minTitleChars){
			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
			TextView xView = (TextView) PostJobActivity.this.findViewById(R.id.xTitleTextView);
			xView.setVisibility(View.VISIBLE);
			TextView tickView = (TextView) PostJobActivity.this.findViewById(R.id.tickTitleTextView);
			tickView.setVisibility(View.INVISIBLE);
			
		}else{
			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline));
			TextView xView = (TextView) PostJobActivity.this.findViewById(R.id.xTitleTextView);
			xView.setVisibility(View.INVISIBLE);
			TextView tickView = (TextView) PostJobActivity.this.findViewById(R.id.tickTitleTextView);
			tickView.setVisibility(View.VISIBLE);
			valid = true;
		}
		
		return valid;
	}

	protected boolean _validateDescription() {
		
		boolean valid = false;
		View v = findViewById(R.id.descriptionFrame);

		// Same rule for the description: 20 characters pass, 19 fail.
		if(_descriptionChars < _minDescriptionChars){
			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
			TextView xView = (TextView) PostJobActivity.this.findViewById(R.id.xDetailsTextView);
			xView.setVisibility(View.VISIBLE);
			TextView tickView = (TextView) PostJobActivity.this.findViewById(R.id.tickDetailsTextView);
			tickView.setVisibility(View.INVISIBLE);
		}else{
			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline));
			TextView xView = (TextView) PostJobActivity.this.findViewById(R.id.xDetailsTextView);
			xView.setVisibility(View.INVISIBLE);
			TextView tickView = (TextView) PostJobActivity.this.findViewById(R.id.tickDetailsTextView);
			tickView.setVisibility(View.VISIBLE);
			valid = true;
		}
		
		return valid;
	}

	protected boolean _validateCategoryId() {
		
		boolean valid = false;
		
		// The category and subcategory frames are marked together, because only the subcategory id
		// is tracked.
		if(_selectedCategoryId == null){
			View v = findViewById(R.id.categoryFrame);
			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
			v = findViewById(R.id.subCategoryFrame);
			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
			
			TextView xView = (TextView) PostJobActivity.this.findViewById(R.id.xCategoriesTextView);
			xView.setVisibility(View.VISIBLE);
			TextView tickView = (TextView) PostJobActivity.this.findViewById(R.id.tickCategoriesTextView);
			tickView.setVisibility(View.INVISIBLE);
			
		}else{
			View v = findViewById(R.id.categoryFrame);
			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline));
			v = findViewById(R.id.subCategoryFrame);
			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline));
			
			TextView xView = (TextView) PostJobActivity.this.findViewById(R.id.xCategoriesTextView);
			xView.setVisibility(View.INVISIBLE);
			TextView tickView = (TextView) PostJobActivity.this.findViewById(R.id.tickCategoriesTextView);
			tickView.setVisibility(View.VISIBLE);
			valid = true;
		}
		
		return valid;
	}

	protected boolean _validateBudget() {
		
		boolean valid = true;
		
		// A null price fails; every value from the budget list passes, so after setup this only
		// reflects the list.
		if(_selectedPrice == null){
			
			View v = findViewById(R.id.budgetFrame);
			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
			// Budget and unit failures set the flag that enables the budget tick/X marks.
			_unitPassed = true;
			valid = false;
		}else{
			
			View v = findViewById(R.id.budgetFrame);
			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline));
		}
		
		return valid;
	}

	protected void _tickBudget()
	{
		// The budget mark combines price and unit: a tick if both are set, otherwise an X.
		if(_unitPassed){
			if(_selectedPrice != null && _selectedUnit != null){
				
				TextView xView = (TextView) PostJobActivity.this.findViewById(R.id.xBudgetTextView);
				xView.setVisibility(View.INVISIBLE);
				TextView tickView = (TextView) PostJobActivity.this.findViewById(R.id.tickBudgetTextView);
				tickView.setVisibility(View.VISIBLE);
				
			}else{
				
				TextView xView = (TextView) PostJobActivity.this.findViewById(R.id.xBudgetTextView);
				xView.setVisibility(View.VISIBLE);
				TextView tickView = (TextView) PostJobActivity.this.findViewById(R.id.tickBudgetTextView);
				tickView.setVisibility(View.INVISIBLE);
				
			}
		}
	}

	protected boolean _validateUnit() {
		
		boolean valid = true;
		
		if(_selectedUnit == null){
			
			View v = findViewById(R.id.unitFrame);
			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
			_unitPassed = true;
			valid = false;
			
		}else{
			
			View v = findViewById(R.id.unitFrame);
			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline));
		}
		
		return valid;
	}

	protected void _addTextListeners() {

		// title
		final EditText titleEdit = (EditText)PostJobActivity.this.findViewById(R.id.titleEditText);
		titleEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Responds only when s is this field's own text buffer; the counter and the text
				// are taken from the field itself.
				if(titleEdit.getEditableText() == s){

					_titleChars = titleEdit.getText().length();
					_selectedTitle = titleEdit.getText().toString();

					// Validation starts only once the length exceeds the minimum, for example at
					// the 11th character, and then runs on every change, even if the title shrinks
					// again.
					if(_titleChars > _minTitleChars && !_titleCharsPassed) {
						_titleCharsPassed = true;
					}

					if(_titleCharsPassed) {
						_validateTitle();
					}
				}
			}
		});

		// description
		final EditText descriptionEdit = (EditText)PostJobActivity.this.findViewById(R.id.descriptionEditText);
		descriptionEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Unlike the title watcher, the threshold checks below run even when the buffer
				// check fails, using the last stored count.
				if(descriptionEdit.getEditableText() == s){
					
					_descriptionChars = descriptionEdit.getText().length();
					_selectedDescription = descriptionEdit.getText().toString();
				
				}

				// The description latches at 21 characters and is validated on every change from
				// then on.
				if(_descriptionChars > _minDescriptionChars && !_descriptionCharsPassed) {
					_descriptionCharsPassed = true;
				}

				if(_descriptionCharsPassed) {
					_validateDescription();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {

		if(v.getId() == R.id.postJobButton) {

			// A logged-out user is sent to LoginActivity while this activity stays open, so the
			// form is still filled in on return.
			if(!_session.isLoggedIn()){

				Toast toast = Toast.makeText(PostJobActivity.this, "You need to be logged in to post a Job", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				Intent intent = new Intent(this, LoginActivity.class);
				// actionOrigin is passed to LoginActivity as true.
				intent.putExtra("actionOrigin",Boolean.valueOf(true));
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);

			}else{
				_clientSideValidationsAndPost();
			}
		} else if (v.getId() == R.id.selectImageView) {

			_showImageDialog();
		}
	}

	private File getAlbumDir() {
		File storageDir = null;

		// Returns null when external storage is not mounted or the folder neither could be created
		// nor already exists.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			storageDir = new File(Environment.getExternalStorageDirectory() +"/dcim" + "/PPH");

			if (storageDir != null) {
				// mkdirs returns false both on failure and when the folder already exists, so only
				// a failure that leaves no folder returns null.
				if (! storageDir.mkdirs()) {
					if (! storageDir.exists()){
						return null;
					}
				}
			}

		} else {
			return null;
		}

		return storageDir;
	}

	protected void _showImageDialog () {

		// Checked so the camera is offered only when there is mounted storage for getAlbumDir to
		// write the photo to.
		Boolean sdpresent = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_image);
		dialog.setCancelable(true);
		dialog.setTitle("Capture or Select a photo");

		Button capture = (Button) dialog.findViewById(R.id.capture);

		// The capture button appears only when the device has a camera, an app accepts the capture
		// intent, and storage is mounted; otherwise it is hidden and the title changes.
		if (PictureUtilities.isCameraAvailable(getApplicationContext())
				&& PictureUtilities.isCaptureImageIntentAvailable(getApplicationContext()) && sdpresent) {

			dialog.setTitle("Capture or Select a photo");
			capture.setOnClickListener(new View.OnClickListener() {
				@Override
				@SuppressLint("SimpleDateFormat")
				public void onClick(View v) {
					try {	
						Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

						String imageDirectory = getAlbumDir().getAbsolutePath();
						// The file name is "IMG_", the current local date and time as
						// yyyyMMdd_HHmmss, then "_.jpg", inside the PPH folder under dcim.
						String imageName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_" + ".jpg";
						String fullImagePath = imageDirectory + File.separator + imageName;
						// String to URI
						File path = new File(fullImagePath);
						_imageURI = Uri.fromFile(path);

						// EXTRA_OUTPUT makes the camera app write the full-size photo to
						// _imageURI, which onActivityResult then reads.
						i.putExtra(MediaStore.EXTRA_OUTPUT, _imageURI);

						startActivityForResult(i, REQUEST_CODE_CAPTURE_IMAGE);
						dialog.cancel(); //Dismiss once everything is OK.
					} catch (ActivityNotFoundException e) {
						Toast toast = Toast.makeText(_context, "Your device doesn't support image capture", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			});
		} else {

			// Without a usable camera, only gallery selection, close and remove remain.
			capture.setVisibility(View.GONE);
			dialog.setTitle("Select a photo");
		}

		Button photo = (Button) dialog.findViewById(R.id.select);
		photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Gallery picks come back under RESULT_FROM_LOAD_IMAGE with the image URI in the
				// intent data.
				Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

				startActivityForResult(i, RESULT_FROM_LOAD_IMAGE);
				dialog.cancel(); //Dismiss once everything is OK.
			}
		});

		Button closebutton = (Button) dialog.findViewById(R.id.close);
		closebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();					
			}
		});

		Button removebutton = (Button) dialog.findViewById(R.id.remove);
		removebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				// The cast selects the Intent overload, which clears _chosenImagePath. _imageURI
				// is cleared here as well.
				_imageURI = null;
				_assignChosenImage((Intent)null);
			}
		});

		// Remove is offered only when a gallery path is set.
		if(_chosenImagePath != null){
			removebutton.setVisibility(View.VISIBLE);
		}else{
			removebutton.setVisibility(View.GONE);
		}

		dialog.show();
	}

	public void _assignChosenImage(Uri uri) throws FileNotFoundException, IOException {
		ImageView imageView = (ImageView) findViewById(R.id.mediaImageView);

		// A null uri clears the camera image and hides the preview.
		if(uri == null) {

			_imageURI = null;
			imageView.setVisibility(View.INVISIBLE);

		} else {

			imageView.setVisibility(View.VISIBLE);
			// The bitmap is read through the content resolver from _imageURI, which
			// onActivityResult passes in as uri, and shrunk to an 82×82 thumbnail for the preview.
			Bitmap bitmap =	MediaStore.Images.Media.getBitmap(getContentResolver(), _imageURI);
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, 82, 82);
			imageView.setImageBitmap(bitmap);
		}
	}

	public void _assignChosenImage(Intent data) {

		ImageView imageView = (ImageView) findViewById(R.id.mediaImageView);

		if(data == null) {

			_chosenImagePath = null;
			imageView.setVisibility(View.INVISIBLE);

		} else {

			Uri selectedImage = data.getData();

			// If the URI cannot be resolved to a file path, the method returns and leaves the
			// previous selection and preview unchanged.
			String imagePath = Utilities.getRealPathFromURI(this, selectedImage);
			if (imagePath == null)
				return;
			_chosenImagePath = imagePath;

			imageView.setVisibility(View.VISIBLE);

			final BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes the whole file with default options and then crops it to an 82×82 centred
			// thumbnail; the path is what postImage later uploads.
			Bitmap bitmap = BitmapFactory.decodeFile(_chosenImagePath,options);
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, 82, 82);
			imageView.setImageBitmap(bitmap);
		}
	}
}

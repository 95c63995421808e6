/*
 * Collects a new Hourlie's text, price, delivery days, category, tags, location choice, image and
 * optional video, validates them on the device and posts them in stages. Text watchers and spinner
 * callbacks store the current values in the _selected* fields and mark each field through the
 * _validate* methods. Post sends the data through HourlieManager. Results return as named
 * notifications from ObservingService to update, which chains the image upload, an optional video
 * upload, a success alert, a reload of the new Hourlie and navigation. One ProgressDialog field is
 * reused for each stage, and the observers registered in onCreate are removed in onDestroy.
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
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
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
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import api.HourlieCategoryManager;
import api.HourlieManager;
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
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

import model.HourlieCategory;

import notifications.AppNotifications;
import notifications.HourlieNotifications;

import session.SessionManager;

import utilities.AnalyticsTracker;
import utilities.NetworkManager;
import utilities.ObservingService;
import utilities.PictureUtilities;
import utilities.Utilities;

/**
 * Acts as its own notification observer, spinner listener and click listener, so every callback
 * lands in this one instance and works on the same fields.
 */
public class PostHourlieActivity extends SherlockActivity implements Observer, AdapterView.OnItemSelectedListener, View.OnClickListener {
	
	// Activity request codes
	private static final Integer RESULT_FROM_LOAD_IMAGE	= 3;
	/**
	 * These request codes are passed to startActivityForResult and matched again in
	 * onActivityResult; they only need to differ from each other.
	 */
	private static final Integer REQUEST_CODE_CAPTURE_IMAGE = 103;
	private static final Integer ACTION_TAKE_VIDEO = 2;
    private static final Integer RESULT_LOAD_VIDEO = 4;
	
	// Validation checks
	private static final Integer _minTitleChars = 10;
	/**
	 * Title, description and requirements are measured in characters, while tags are measured in
	 * comma-separated tokens, so "a,b,c" counts as 3.
	 */
	private static final Integer _minDescriptionChars = 20;
	private static final Integer _minRequirementsChars = 20;
	private static final Integer _minTagTokens = 3;
	/**
	 * This is the number of spinners (price, delivery, location and category) whose first
	 * automatic selection callback onItemSelected discards.
	 */
	private static final Integer _totalAdapters = 4;
	
	// Adapters and context
	private ArrayAdapter<Integer> _priceAdapter;
	/**
	 * The adapters are kept so that onItemSelected can tell the spinners apart by comparing
	 * parent.getAdapter() against them by identity.
	 */
	private ArrayAdapter<Integer> _deliveryAdapter;
	private ArrayAdapter<String> _categoryAdapter;
	private ArrayAdapter<String> _localeAdapter;
	/**
	 * Maps each category name shown in the category spinner to its id. _fillCategorySpinners fills
	 * it, and it is read whenever a name is selected.
	 */
	private HashMap<String, Integer>_nameToId;
	/**
	 * Held so that anonymous listeners, where this would be the listener itself, can still reach
	 * the activity.
	 */
	private Context _context;
	/**
	 * The image, video and cancel handlers read this to attach media and to reload the Hourlie.
	 */
	private	Integer _hourlieId = null; // Will be assigned after successful upload
	/**
	 * One dialog serves every stage: posting, image upload, video upload and loading. Each stage
	 * replaces the instance, and update dismisses whichever instance is current when a stage
	 * notification arrives.
	 */
	private ProgressDialog _hourliePostProgress;
	private SessionManager _session = null;
	private String _currency = null;
	/**
	 * Cleared after the first failed validation, so the "fill the required fields" toast appears
	 * only once per activity instance.
	 */
	private Boolean _oneOffToast = true;
	
	// Form validation variables
	private Integer _titleChars = 0;
	/**
	 * Each *Passed flag turns true the first time its field reaches its threshold and is never
	 * reset. Until then the watcher does not validate, so no cross appears while the user is still
	 * typing for the first time.
	 */
	private boolean _titleCharsPassed = false;
	private Integer _descriptionChars = 0;
	private boolean _descriptionCharsPassed = false;
	private Integer _requirementsChars = 0;
	private boolean _requirementsCharsPassed = false;
	private Integer _tagTokens = 0;	
	private boolean _tagTokensPassed = false;
	/**
	 * These are the values _clientSideValidationsAndPost sends. Null means the field has not been
	 * filled or selected yet.
	 */
	private String _selectedTitle = null;
	private String _selectedDescription = null;
	private String _selectedRequirements = null;
	private Integer _selectedPrice = null;
	private Integer _selectedDelivery = null;
	private Integer _selectedCategory = null;
	private String _selectedTags = null;
	/**
	 * True while the location spinner shows "Remote", which is its entry 0.
	 */
	private Boolean _selectedRemote = true;
	/**
	 * Counts how many spinners have had their first callback discarded. _initialCallbackSeen
	 * records which spinner ids those were, so that each spinner is skipped once.
	 */
	private int initialAdapterLoad = 0;
	private HashMap<Integer, Boolean> _initialCallbackSeen = new HashMap<Integer, Boolean>();
	
	// Multimedia variables
	private String _chosenImagePath = null;
	private String _chosenVideoPath = null;
	private Uri _imageURI;
	private Uri _videoURI;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_post_hourlie);
		ActionBar bar = getSupportActionBar();
		bar.setTitle("Post an Hourlie");
		bar.setDisplayHomeAsUpEnabled(true);
		_nameToId = new HashMap<String, Integer>();
		_context = this;
		_session = new SessionManager(this);
		// The session currency is shown next to the price and is also sent with the post.
		_currency = _session.getCurrency();
		
		// Views and listeners are set up before the spinners. The spinners then seed their
		// defaults into the _selected* fields, and after that the observers for the posting and
		// category notifications are registered.
		_setupView();
		_setFonts();
		_fillSpinners();
		_fillCategorySpinners();
		_registerObservers();
		
		// Track page
		AnalyticsTracker.getInstance().trackPageView("android_app_post_hourlie");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The up button returns to HomeActivity with CLEAR_TOP, which finishes the activities
	    // above an existing HomeActivity in the task.
	    switch(item.getItemId()) {  
	        case android.R.id.home:
	            // app icon in action bar clicked; go home
		        Intent postHourlieIntent = new Intent(this, HomeActivity.class);
		        postHourlieIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(postHourlieIntent);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
    public void onBackPressed() {
	    // Back always opens HomeActivity and finishes this form, so any values typed so far are
	    // dropped.
	    Intent setIntent = new Intent(this, HomeActivity.class);
	    setIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
	    startActivity(setIntent);
		this.finish();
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
		// Unregistering before the superclass call stops the instance returned by
		// ObservingService.getInstance() from holding this activity and calling it after
		// destruction.
		_removeObservers();
		super.onDestroy();
	}

	protected void _setupView() {
		TextView currency = (TextView)findViewById(R.id.currencyText);
		// Shows the symbol for the session currency in parentheses next to the price heading.
		currency.setText("(" + Utilities.getCurrencySymbol(_currency) + ")");
		
		// All seven cross/tick pairs start hidden. A text validator reveals exactly one mark of
		// its pair once its field is checked.
		TextView xTitleView = (TextView)findViewById(R.id.xTitle);
		xTitleView.setVisibility(View.INVISIBLE);
		TextView tickTitleView = (TextView)findViewById(R.id.tickTitle);
		tickTitleView.setVisibility(View.INVISIBLE);
		TextView xPriceView = (TextView)findViewById(R.id.xPrice);
		xPriceView.setVisibility(View.INVISIBLE);
		TextView tickPriceView = (TextView)findViewById(R.id.tickPrice);
		tickPriceView.setVisibility(View.INVISIBLE);
		TextView xDeliveryView = (TextView)findViewById(R.id.xDelivery);
		xDeliveryView.setVisibility(View.INVISIBLE);
		TextView tickDeliveryView = (TextView)findViewById(R.id.tickDelivery);
		tickDeliveryView.setVisibility(View.INVISIBLE);
		TextView xDescriptionView = (TextView)findViewById(R.id.xDescription);
		xDescriptionView.setVisibility(View.INVISIBLE);
		TextView tickDescriptionView = (TextView)findViewById(R.id.tickDescription);
		tickDescriptionView.setVisibility(View.INVISIBLE);
		TextView xCategoryView = (TextView)findViewById(R.id.xCategory);
		xCategoryView.setVisibility(View.INVISIBLE);
		TextView tickCategoryView = (TextView)findViewById(R.id.tickCategory);
		tickCategoryView.setVisibility(View.INVISIBLE);  
		TextView xRequirementsView = (TextView)findViewById(R.id.xRequirements);
		xRequirementsView.setVisibility(View.INVISIBLE);
		TextView tickRequirementsView = (TextView)findViewById(R.id.tickRequirements);
		tickRequirementsView.setVisibility(View.INVISIBLE);
		TextView xTagView = (TextView)findViewById(R.id.xTag);
		xTagView.setVisibility(View.INVISIBLE);
		TextView tickTagView = (TextView)findViewById(R.id.tickTag);
		tickTagView.setVisibility(View.INVISIBLE);
		// The media placeholders stay hidden until an image or video thumbnail is assigned.
		findViewById(R.id.imagePlaceholder).setVisibility(View.INVISIBLE);
	    findViewById(R.id.videoPlaceholder).setVisibility(View.INVISIBLE);
		

		// Setup Listener
	    findViewById(R.id.addImageView).setOnClickListener(this);
	    findViewById(R.id.addVideoView).setOnClickListener(this);
		_addTextListeners();
		Button post = (Button)findViewById(R.id.postHourlieButton);
		post.setOnClickListener(this);
	}
	
	protected void _setFonts()
	{
		// Load fonts
		Typeface font = Typeface.createFromAsset(getAssets(), "Museo700-Regular.otf");
		
		// Setup fonts
        TextView currencyView = (TextView)findViewById(R.id.currencyText);
        currencyView.setTypeface(font);
        TextView postHourlieTitleView = (TextView)findViewById(R.id.postHourlieTitle);
        postHourlieTitleView.setTypeface(font);
        TextView priceTitleView = (TextView)findViewById(R.id.priceTitle);
        priceTitleView.setTypeface(font);
        TextView deliveryTitleView = (TextView)findViewById(R.id.deliveryTitle);
        deliveryTitleView.setTypeface(font);
        TextView mediaTitleView= (TextView)findViewById(R.id.mediaTitle);
        mediaTitleView.setTypeface(font);
        TextView descriptionTitleView = (TextView)findViewById(R.id.descriptionTitle);
        descriptionTitleView.setTypeface(font);
        TextView requirementsTitleView = (TextView)findViewById(R.id.requirementsTitle);
        requirementsTitleView.setTypeface(font);
        TextView categoryTitleView = (TextView)findViewById(R.id.categoryTitle);
        categoryTitleView.setTypeface(font);
        TextView tagTitleView = (TextView)findViewById(R.id.tagTitle);
        tagTitleView.setTypeface(font);
        TextView locationTitleView = (TextView)findViewById(R.id.locationTitle);
        locationTitleView.setTypeface(font);
	}
	
	/**
	 * Builds the price, delivery and location spinners. It seeds _selectedPrice and
	 * _selectedDelivery directly, because onItemSelected discards each spinner's first callback.
	 */
	protected void _fillSpinners() {
		List<Integer> prices = new ArrayList<Integer>();
		Integer i;
		// The price step grows with the amount: every whole value from 5 to 100, then every 10 up
		// to 1000, then every 100 up to 5000. That gives 96 + 90 + 40 = 226 entries; for example,
		// 137 is skipped and 140 is kept.
		for(i = 5; i <= 5000; i++)
		{
			if(i <= 100) {
				prices.add(i);
			} else if(i%10 == 0 && i <= 1000){ 
				prices.add(i);
			} else if(i%100 == 0 && i <= 5000) {
				prices.add(i);
			}
		}
		
		Spinner pricespinner = (Spinner)findViewById(R.id.priceSpinner);
		_priceAdapter = new ArrayAdapter<Integer>(this, R.layout.simple_row, prices);
		_priceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pricespinner.setAdapter(_priceAdapter);
		pricespinner.setOnItemSelectedListener(this);
		// Position 45 holds 5 + 45 = 50, because the first 96 positions are the consecutive values
		// 5 to 100. The default is read back from the list rather than from the spinner callback.
		pricespinner.setSelection(45);
		_selectedPrice = prices.get(pricespinner.getSelectedItemPosition());
		
		List<Integer> days = new ArrayList<Integer>();
		// Offers 1 to 5 days. With no setSelection the spinner stays at position 0, so the default
		// delivery is 1.
		for(i = 1; i <= 5; i++)
			days.add(i);
		Spinner deliverypinner = (Spinner)findViewById(R.id.deliverySpinner);
		_deliveryAdapter = new ArrayAdapter<Integer>(this, R.layout.simple_row, days);
		_deliveryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		deliverypinner.setAdapter(_deliveryAdapter);
		deliverypinner.setOnItemSelectedListener(this);
		_selectedDelivery = days.get(deliverypinner.getSelectedItemPosition());
		
		ArrayList<String> locales = new ArrayList<String>();
		String city = new LocaleParser(this).getCity();
		String country = new LocaleParser(this).getCountry();
		// "Remote" is always entry 0, which matches the initial _selectedRemote of true. The
		// location entry is added only when both city and country are non-empty.
		locales.add("Remote");
		if(city != null && city.length() > 0 && country != null && country.length() > 0) {
			locales.add("Your location - " + city + ", " + country);
		}
		// The location entries are strings, so onItemSelected decides whether the Hourlie is
		// remote by comparing the selected text with "Remote".
		Spinner locale = (Spinner)findViewById(R.id.locationSpinner);
		_localeAdapter = new ArrayAdapter<String>(this, R.layout.simple_row, locales);
		_localeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		locale.setAdapter(_localeAdapter);
		locale.setOnItemSelectedListener(this);
	}
	
	/**
	 * Fills the category spinner from HourlieCategory.getAll. When no categories come back, it
	 * asks HourlieCategoryManager to download them, and update calls this method again when the
	 * download-complete notification arrives.
	 */
	protected void _fillCategorySpinners() {
		ArrayList<HourlieCategory> categories = new HourlieCategory(this).getAll();
		
		if(categories == null || categories.size() == 0) {
			new HourlieCategoryManager(this).getCategories();
		}
		else {
			ArrayList<String> names = new ArrayList<String>();
			for(HourlieCategory c : categories) {
				// The "All" entry is left out of both the list and _nameToId, so it cannot be
				// selected for a post.
				if(!c.getName().equals("All")) {
					names.add(c.getName());
					_nameToId.put(c.getName(), (int)c.getId());
				}
			}
			Spinner category = (Spinner)findViewById(R.id.categorySpinner);
			_categoryAdapter = new ArrayAdapter<String>(this, R.layout.simple_row, names);
			_categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			category.setAdapter(_categoryAdapter);
			category.setOnItemSelectedListener(this);
			// Seeds the default category from the spinner's current position, because the first
			// selection callback is discarded. If the list is empty, _selectedCategory keeps its
			// earlier value, which is null on the first fill, and _validateCategory then fails.
			if(names.size() > 0)
				_selectedCategory = _nameToId.get(names.get(category.getSelectedItemPosition()));
		}
	}
	
	protected void _registerObservers() {
		// Subscribes to each of the twelve notifications that update handles. Each name added here
		// is removed in _removeObservers, so the two lists must stay paired.
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieCategoryDownloadCompleteNotification, this);
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieCategoryDownloadFailedNotification, this);
		ObservingService.getInstance().addObserver(HourlieNotifications.hourliePostedCompleteNotification, this);
		ObservingService.getInstance().addObserver(HourlieNotifications.hourliePostedFailedNotification, this);
		ObservingService.getInstance().addObserver(HourlieNotifications.hourliePostedBadNotification, this);
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieDownloadCompleteNotification, this);
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieDownloadFailedNotification, this);
		ObservingService.getInstance().addObserver(HourlieNotifications.hourliePostImageCompleteNotification, this);
		ObservingService.getInstance().addObserver(HourlieNotifications.hourliePostImageFailedNotification, this);
		ObservingService.getInstance().addObserver(HourlieNotifications.hourliePostVideoCompleteNotification, this);
		ObservingService.getInstance().addObserver(HourlieNotifications.hourliePostVideoFailedNotification, this);
		ObservingService.getInstance().addObserver(AppNotifications.uploadProgressNotification, this);
	}
	
	protected void _removeObservers() {
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieCategoryDownloadCompleteNotification, this);
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieCategoryDownloadFailedNotification, this);
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourliePostedCompleteNotification, this);
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourliePostedFailedNotification, this);
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourliePostedBadNotification, this);
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieDownloadCompleteNotification, this);
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieDownloadFailedNotification, this);
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourliePostImageCompleteNotification, this);
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourliePostImageFailedNotification, this);
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourliePostVideoCompleteNotification, this);
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourliePostVideoFailedNotification, this);
		ObservingService.getInstance().removeObserver(AppNotifications.uploadProgressNotification, this);
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Every notification delivered here is cast to RequestNotification, and its request name
		// selects the branch.
		final RequestNotification notification = (RequestNotification)data;
		
		// A finished category download only refills the spinner and leaves the progress dialog
		// alone.
		if (notification.getRequestName().equals(HourlieNotifications.hourlieCategoryDownloadCompleteNotification)) {
			_fillCategorySpinners();
		} else {
			// Any other notification, except upload progress, ends the current stage. The shared
			// dialog is therefore dismissed before the branch below can create the next one.
			if (!notification.getRequestName().equals(AppNotifications.uploadProgressNotification) && _hourliePostProgress != null)
				_hourliePostProgress.dismiss();
			if(notification.getRequestName().equals(HourlieNotifications.hourliePostedBadNotification)) {
				// A rejected post shows the server-side message taken from the notification's
				// "error" value.
				String error = (String)notification.getValues().get("error");
				Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			else if (notification.getRequestName().equals(HourlieNotifications.hourliePostedCompleteNotification)) {
				
				// The new id is kept for the media uploads and for the later reload. A gallery
				// path takes priority over a camera URI, and because posting requires an image,
				// one of the two uploads normally starts.
				_hourlieId = (Integer)(notification.getValues().get("hourlieId"));
				AnalyticsTracker.getInstance().trackEvent("post_action", "post_hourlie_data", "Hourlie ID: " + _hourlieId);
				final HourlieManager manager = new HourlieManager(_context);
				// Post image if available
				if(_chosenImagePath != null)
					// Post image from gallery
					manager.postImage(_hourlieId, _chosenImagePath);
				else if(_imageURI != null)
					manager.postImage(_hourlieId, _imageURI);
				
				// Show image upload dialog
				_hourliePostProgress = new ProgressDialog(this);
				_hourliePostProgress.setMessage("Uploading Image...");
				_hourliePostProgress.setIndeterminate(false);
				_hourliePostProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				_hourliePostProgress.setMax(100);
				_hourliePostProgress.setCancelable(false);
				// The Hourlie already exists at this point. Cancelling the upload therefore stops
				// the manager and goes straight to loading the posted Hourlie behind an
				// indeterminate dialog.
				_hourliePostProgress.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        dialog.dismiss();
				        manager.cancel(true);
				        // Navigate to hourlie details, as it was just posted
						new HourlieManager(_context).getHourlie(_hourlieId);
				        _hourliePostProgress = new ProgressDialog(PostHourlieActivity.this);
						_hourliePostProgress.setMessage("Loading Hourlie...");
						_hourliePostProgress.setIndeterminate(true);
						_hourliePostProgress.setCancelable(false);
						_hourliePostProgress.show();
				    }
				});
				_hourliePostProgress.show();
			}
			else if (notification.getRequestName().equals(HourlieNotifications.hourliePostedFailedNotification)) {
				Toast toast = Toast.makeText(this, "We weren't able to post your Hourlie \n Please try again soon...", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} 
			else if (notification.getRequestName().equals(HourlieNotifications.hourlieDownloadCompleteNotification)) {
				
				// Navigate to hourlie details, as it was just posted
				Intent i = new Intent(this, HourlieGalleryActivity.class);
				i.putExtra("hourlieId", _hourlieId);
				i.putExtra("pop", Boolean.TRUE);
				startActivity(i);
				this.finish();
			}
			else if (notification.getRequestName().equals(HourlieNotifications.hourlieDownloadFailedNotification)) {
				// If the new Hourlie cannot be downloaded, the user lands on the list of posted
				// Hourlies instead.
				Intent i = new Intent(this, PostedHourliesActivity.class);
				startActivity(i);
				this.finish();
			}
			else if (notification.getRequestName().equals(HourlieNotifications.hourliePostImageCompleteNotification) || notification.getRequestName().equals(HourlieNotifications.hourliePostImageFailedNotification)) {
				// Search if a video was selected by the user
				if(_videoURI == null) {
					this._showHourliePostedAlert();
				}
				else {
					final HourlieManager manager = new HourlieManager(_context);
					manager.postVideo(_hourlieId, _videoURI);
					// The video dialog is built inside runOnUiThread. Its Cancel works like the
					// image stage's: it stops the manager and jumps to loading the Hourlie.
					runOnUiThread(new Runnable(){
				        public void run() {
				        	_hourliePostProgress = new ProgressDialog(PostHourlieActivity.this);
							_hourliePostProgress.setMessage("Uploading Video...");
							_hourliePostProgress.setIndeterminate(false);
							_hourliePostProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							_hourliePostProgress.setMax(100);
							_hourliePostProgress.setCancelable(false);
							_hourliePostProgress.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
							    @Override
							    public void onClick(DialogInterface dialog, int which) {
							        dialog.dismiss();
							        manager.cancel(true);
							        // Navigate to hourlie details, as it was just posted
									new HourlieManager(_context).getHourlie(_hourlieId);
							        _hourliePostProgress = new ProgressDialog(PostHourlieActivity.this);
									_hourliePostProgress.setMessage("Loading Hourlie...");
									_hourliePostProgress.setIndeterminate(true);
									_hourliePostProgress.setCancelable(false);
									_hourliePostProgress.show();
							    }
							});
							_hourliePostProgress.show();
				        }
				    });
				}
			}
			else if (notification.getRequestName().equals(HourlieNotifications.hourliePostVideoCompleteNotification) || notification.getRequestName().equals(HourlieNotifications.hourliePostVideoFailedNotification)) {
				// The flow ends with the success alert whether the video upload succeeded or
				// failed.
				_showHourliePostedAlert();
			}
			else if (notification.getRequestName().equals(AppNotifications.uploadProgressNotification)) {
				// Progress moves only a showing horizontal dialog. The indeterminate posting and
				// loading dialogs ignore these values, and the update is applied on the UI thread.
				final Integer progress = (Integer)notification.getValues().get("progress");
				Log.d("progress", progress.toString());
				runOnUiThread(new Runnable(){
			        public void run() {
			        	if(_hourliePostProgress != null && _hourliePostProgress.isShowing() && !_hourliePostProgress.isIndeterminate())
			        		_hourliePostProgress.setProgress(progress);
			        }
			    });
				
			}
		}
	}
	
	// Shows the success alert on the UI thread
	public void _showHourliePostedAlert() {
		// The alert's Ok button starts the reload of the posted Hourlie behind an indeterminate
		// dialog. The download notification that follows in update then navigates away.
		runOnUiThread(new Runnable(){
	        public void run() {
	        	AlertDialog.Builder alert = new AlertDialog.Builder(_context);
			    alert.setTitle("Congratulations!");
			    alert.setMessage("You have succesfully posted an Hourlie!");
	
			    alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int whichButton) {
			    		// Navigate to hourlie details, as it was just posted
						new HourlieManager(_context).getHourlie(_hourlieId);
						_hourliePostProgress = new ProgressDialog(PostHourlieActivity.this);
						_hourliePostProgress.setMessage("Loading Hourlie...");
						_hourliePostProgress.setIndeterminate(true);
						_hourliePostProgress.setCancelable(false);
						_hourliePostProgress.show();
			    	}
			    });
			    alert.show();
	        }
	    });
	}
	
	protected boolean _isOnline() {
		// Delegates to NetworkManager. When this returns false, onClick refuses every button.
		return NetworkManager.getInstance().isNetworkAvailable(this);
	}
	
	/**
	 * Installs one watcher per text field. Each watcher stores its field's text and count, then
	 * validates only after the field has once passed its threshold.
	 */
	protected void _addTextListeners() {
		final EditText titleEdit = (EditText)findViewById(R.id.editTitle);
		titleEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The identity check makes sure the event belongs to this field's own buffer
				// before its count and value are stored.
				if (titleEdit.getEditableText() == s) { 
					_titleChars = titleEdit.getText().length();
					_selectedTitle = titleEdit.getText().toString();
					// The flag needs more than 10 characters, while _validateTitle accepts 10 or
					// more. Marks therefore first appear at 11 characters; after that, deleting
					// back to 10 still shows a tick and 9 shows a cross.
					if(_titleChars > _minTitleChars && !_titleCharsPassed) _titleCharsPassed = true;
					if(_titleCharsPassed)
						_validateTitle();
				}
				
			}
		});
		
		final EditText descriptionEdit = (EditText)findViewById(R.id.descriptionEdit);
		descriptionEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (descriptionEdit.getEditableText() == s) { 
					_descriptionChars = descriptionEdit.getText().length();
					_selectedDescription = descriptionEdit.getText().toString();
				}
				
				// This threshold check runs outside the identity check and uses the last stored
				// count. The flag needs 21 characters, and after that _validateDescription accepts
				// 20 or more.
				if(_descriptionChars > _minDescriptionChars && !_descriptionCharsPassed) _descriptionCharsPassed = true;
				if(_descriptionCharsPassed) 
					_validateDescription();
			}
		});
		
		final EditText requirementsEdit = (EditText)findViewById(R.id.requirementsEdit);
		requirementsEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (requirementsEdit.getEditableText() == s) { 
					_requirementsChars = requirementsEdit.getText().length();
					_selectedRequirements = requirementsEdit.getText().toString();
				}
				
				// Works the same way as the description: 21 characters set the flag, and from then
				// on 20 or more count as valid.
				if(_requirementsChars > _minRequirementsChars && !_requirementsCharsPassed) _requirementsCharsPassed = true;
				if(_requirementsCharsPassed)
					_validateRequirements();
			}
		});
		
		final EditText tagsEdit = (EditText)findViewById(R.id.editTags);
		tagsEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// StringTokenizer skips empty tokens, so "a,,b" counts 2. "a, b, c" counts 3, with
				// the spaces kept inside the tokens.
				String selection =  tagsEdit.getText().toString();
				StringTokenizer st = new StringTokenizer(selection, ",");
				
				if (tagsEdit.getEditableText() == s) { 
					_tagTokens = st.countTokens();
					_selectedTags = tagsEdit.getText().toString();
				}

				// Tags use >=, so exactly 3 tokens both set the flag and pass _validateTags.
				if(_tagTokens >= _minTagTokens && !_tagTokensPassed) _tagTokensPassed = true;
				if(_tagTokensPassed) 
					_validateTags();
			}
		});
	}
	
	/**
	 * Runs every validator without stopping at the first failure, so every invalid field is marked
	 * at once. It then requires an image before anything is posted.
	 */
	protected void _clientSideValidationsAndPost() {
		boolean validated = true;
		
		if(!_validateTitle()) validated = false; 
		if(!_validateDescription()) validated = false;
		if(!_validateRequirements()) validated = false;
		if(!_validatePrice()) validated = false;
		if(!_validateDelivery()) validated = false;
		if(!_validateCategory()) validated = false;
		if(!_validateTags()) validated = false;
		
		// Ensure an image is attached
		if(validated) {
			Log.d("_clientSideValidationsAndPost", "validation passed");
			
			// The image rule is checked only after the field rules pass. It shows its own alert
			// and returns without posting.
			if(_chosenImagePath == null && _imageURI == null) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Message");
				alert.setMessage("You need to include an image with your Hourlie");
	
				alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    }
				});
	
				alert.show();
				
				return;
			}
			
			// Divide up the tags
			StringTokenizer st = new StringTokenizer(_selectedTags, ",");
			StringBuilder result = new StringBuilder();
			while(st.hasMoreTokens()) {
				result.append(st.nextToken());
				result.append(",");
			}
			
			final HourlieManager manager = new HourlieManager(this);
			// The outcome arrives in update as one of the hourliePosted* notifications.
			manager.postHourlie(_selectedTitle,
								_selectedDescription,
								(result.length() > 0)?result.substring(0, result.length() - 1):"", // Tags without trailing ','
								_currency,
								_selectedCategory,
								_selectedDelivery,
								_selectedPrice,
								1,
								_selectedRequirements,
								_selectedRemote);
			
			// Show progress dialog
			_hourliePostProgress = new ProgressDialog(this);
			_hourliePostProgress.setMessage("Posting Hourlie...");
			_hourliePostProgress.setIndeterminate(true);
			_hourliePostProgress.setCancelable(false);
			_hourliePostProgress.setCancelable(false);
			_hourliePostProgress.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        manager.cancel(true);
			    }
			});
			_hourliePostProgress.show();
		}
		else {
			if(_oneOffToast) {
				_oneOffToast = false;
				Toast toast = Toast.makeText(this, "Please make sure you have filled \nthe required fields", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}
	
	/**
	 * Switches the tag frame between the invalid and normal outline and shows exactly one of the
	 * cross and the tick. The field is valid from _minTagTokens tokens upward.
	 */
	protected boolean _validateTags() {
		boolean valid = false;
		
		View frame = findViewById(R.id.TagFrame);
		
		if(_tagTokens < _minTagTokens) {
			frame.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
			
			TextView xView = (TextView)findViewById(R.id.xTag);
			xView.setVisibility(View.VISIBLE);
			TextView tickView = (TextView)findViewById(R.id.tickTag);
			tickView.setVisibility(View.INVISIBLE);
		} else {
			frame.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline));
			
			TextView xView = (TextView)findViewById(R.id.xTag);
			xView.setVisibility(View.INVISIBLE);
			TextView tickView = (TextView)findViewById(R.id.tickTag);
			tickView.setVisibility(View.VISIBLE);
			valid = true;
		}
		return valid;
	}
	
	/**
	 * Category, delivery and price only switch their frame outline; they have no cross or tick.
	 * Each one fails only while its value is null.
	 */
	protected boolean _validateCategory() {
		boolean valid = true;
		
		if(_selectedCategory == null){
			View frame = findViewById(R.id.CategoryFrame);
			frame.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
			valid = false;
		} else {
			View frame = findViewById(R.id.CategoryFrame);
			frame.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline));	
		}
		return valid;
	}
	
	/**
	 * Fails only while no delivery value is stored. _fillSpinners seeds one, so this normally
	 * passes.
	 */
	protected boolean _validateDelivery() {
		boolean valid = true;
		
		if(_selectedDelivery == null){
			View frame = findViewById(R.id.DeliveryFrame);
			frame.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
			valid = false;
		} else {
			View frame = findViewById(R.id.DeliveryFrame);
			frame.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline));	
		}
		return valid;
	}
	
	/**
	 * Fails only while no price is stored. _fillSpinners seeds 50, so this normally passes.
	 */
	protected boolean _validatePrice() {
		boolean valid = true;
		
		if(_selectedPrice == null){
			View frame = findViewById(R.id.PriceFrame);
			frame.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
			valid = false;
		} else {
			View frame = findViewById(R.id.PriceFrame);
			frame.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline));	
		}
		return valid;
	}
	
	/**
	 * Valid at 10 or more characters. For example, "Logo design" has 11 characters and shows the
	 * tick, while "Logo" has 4 and shows the cross.
	 */
	protected boolean _validateTitle() {
		boolean valid = false;
		
		View frame = findViewById(R.id.TitleFrame);
		
		if(_titleChars < _minTitleChars) {
			frame.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
			
			TextView xView = (TextView)findViewById(R.id.xTitle);
			xView.setVisibility(View.VISIBLE);
			TextView tickView = (TextView)findViewById(R.id.tickTitle);
			tickView.setVisibility(View.INVISIBLE);
		} else {
			frame.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline));
			
			TextView xView = (TextView)findViewById(R.id.xTitle);
			xView.setVisibility(View.INVISIBLE);
			TextView tickView = (TextView)findViewById(R.id.tickTitle);
			tickView.setVisibility(View.VISIBLE);
			valid = true;
		}
		return valid;
	}
	
	/**
	 * Valid at 20 or more characters. Anything shorter turns the frame invalid and shows the
	 * cross.
	 */
	protected boolean _validateDescription() {
		boolean valid = false;
		
		View frame = findViewById(R.id.DescriptionFrame);
		
		if(_descriptionChars < _minDescriptionChars) {
			frame.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
			
			TextView xView = (TextView)findViewById(R.id.xDescription);
			xView.setVisibility(View.VISIBLE);
			TextView tickView = (TextView)findViewById(R.id.tickDescription);
			tickView.setVisibility(View.INVISIBLE);
		} else {
			frame.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline));
			
			TextView xView = (TextView)findViewById(R.id.xDescription);
			xView.setVisibility(View.INVISIBLE);
			TextView tickView = (TextView)findViewById(R.id.tickDescription);
			tickView.setVisibility(View.VISIBLE);
			valid = true;
		}
		return valid;
	}
	
	/**
	 * Valid at 20 or more characters, and it marks the requirements frame in the same way as the
	 * description.
	 */
	protected boolean _validateRequirements() {
		boolean valid = false;
		
		View frame = findViewById(R.id.RequirementsFrame);
		
		if(_requirementsChars < _minRequirementsChars) {
			frame.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline_invalid));
			
			TextView xView = (TextView)findViewById(R.id.xRequirements);
			xView.setVisibility(View.VISIBLE);
			TextView tickView = (TextView)findViewById(R.id.tickRequirements);
			tickView.setVisibility(View.INVISIBLE);
		} else {
			frame.setBackgroundDrawable(getResources().getDrawable(R.drawable.post_job_frame_outline));
			
			TextView xView = (TextView)findViewById(R.id.xRequirements);
			xView.setVisibility(View.INVISIBLE);
			TextView tickView = (TextView)findViewById(R.id.tickRequirements);
			tickView.setVisibility(View.VISIBLE);
			valid = true;
		}
		return valid;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	{
		// The first selection callback of each of the four spinners is ignored; it is the
		// automatic one fired when that spinner receives its adapter. Price and delivery defaults
		// are therefore seeded directly in _fillSpinners, and the category in _fillCategorySpinners.
		if(initialAdapterLoad < _totalAdapters && !_initialCallbackSeen.containsKey(parent.getId())) {
			_initialCallbackSeen.put(parent.getId(), Boolean.TRUE);
			initialAdapterLoad++;
		}
		else {
			// All four spinners share this listener, so the spinner is identified by the identity
			// of its adapter.
			String selection = parent.getSelectedItem().toString();
			if(_priceAdapter == parent.getAdapter()) {
				// Price and delivery entries are Integers shown as text, so parsing toString()
				// gives the stored value back.
				_selectedPrice = Integer.valueOf(selection);
				_validatePrice();
			}
			else if (_deliveryAdapter == parent.getAdapter()) {
				_selectedDelivery = Integer.valueOf(selection);
				_validateDelivery();
			}
			else if (_localeAdapter == parent.getAdapter()) {
				// Any entry other than "Remote", which means the location entry, marks the Hourlie
				// as local.
				_selectedRemote = selection.equals("Remote");
			}
			else if (_categoryAdapter == parent.getAdapter()){
				// A name missing from _nameToId yields null, which then fails _validateCategory.
				_selectedCategory = _nameToId.get(selection);
				_validateCategory();
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) 
	{
	}

    @Override
    public void onClick(View v) {
    	// The connectivity check comes first, so without a network even choosing an image or video
    	// is refused.
    	if(!_isOnline()) {
			Toast toast = Toast.makeText(this, "You are not connected to the Internet", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
    	
		if (v.getId() == R.id.postHourlieButton) {
	    	// If the user is logged out, send him to the login screen.
			if(!_session.isLoggedIn()) {
				Toast toast = Toast.makeText(this, "You need to be logged in to post an Hourlie", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				// LoginActivity opens on top with the "actionOrigin" extra, and this form stays
				// open beneath it.
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("actionOrigin", Boolean.TRUE);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
			else
		    	_clientSideValidationsAndPost();
		} else if(v.getId() == R.id.addImageView) {
		    	_showImageDialog();
	    }  else if (v.getId() == R.id.addVideoView){
	    	_showVideoDlg();
	    }
    }
    
    // Directory for photos taken with the camera, or null if unavailable
    private File getAlbumDir() {
		 File storageDir = null;
		 // Only mounted external storage is used. mkdirs returns false both on failure and when
		 // the folder already exists, so the exists check tells the two cases apart.
		 if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
		  storageDir = new File(Environment.getExternalStorageDirectory()+"/dcim/PPH");
		  if (storageDir != null) {
		   if (! storageDir.mkdirs()) {
		    if (! storageDir.exists()){
		     return null;
		    }
		   }
		  }
		 } 
		 return storageDir;
		}
    private void _showVideoDlg() {
    	// Offers recording a video or picking one, and also removing it when a video is already
    	// chosen.
    	final Dialog dialog = new Dialog(this);
    	dialog.setContentView(R.layout.dialog_video);
    	dialog.setCancelable(true);
    	dialog.setTitle("Record or Select a Video");
    	Button captureBtn = (Button) dialog.findViewById(R.id.record);
    	captureBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
			public void onClick(View v) {
            	Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            	// Quality 0 requests the low-quality setting, and the duration limit is 40
            	// seconds. The result comes back under ACTION_TAKE_VIDEO.
            	takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            	takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 40);
        	    startActivityForResult(takeVideoIntent, ACTION_TAKE_VIDEO);
                dialog.cancel();

            }
        });
    	
    	Button selectVideoBtn = (Button) dialog.findViewById(R.id.selectVideo);
    	selectVideoBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
			public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("video/*");
                startActivityForResult(i, RESULT_LOAD_VIDEO);
                dialog.cancel();
            }
        });
    	
    	Button closeBtn = (Button) dialog.findViewById(R.id.close);
    	closeBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
			public void onClick(View v) {
                dialog.cancel();
            }
        });
    	
    	Button removeBtn = (Button) dialog.findViewById(R.id.remove);
    	removeBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
			public void onClick(View v) {
            	// Clears both video fields, so update goes straight to the success alert after the
            	// image stage.
            	_videoURI = null;
            	_chosenVideoPath = null;
            	ImageView imageView = (ImageView) findViewById(R.id.videoPlaceholder);
            	imageView.setVisibility(View.INVISIBLE);
                dialog.cancel();
            }
        });
    	
    	// Remove is shown only when a video URI is set. GONE also removes the button's space from
    	// the layout.
    	if (_videoURI!= null) 
			removeBtn.setVisibility(View.VISIBLE);
		else 
			removeBtn.setVisibility(View.GONE);

    	
    	dialog.show();
    }
    
	protected void _showImageDialog() {

        // Capture also requires mounted external storage, because the photo is written to the
        // album folder there.
        Boolean sdpresent = Environment.getExternalStorageState().equals(
        	    android.os.Environment.MEDIA_MOUNTED);
        
    	final Dialog dialog = new Dialog(this);
    	dialog.setContentView(R.layout.dialog_image);
    	dialog.setCancelable(true);
    	dialog.setTitle("Capture or Select a photo");
    	Button captureBtn = (Button) dialog.findViewById(R.id.capture);
    	if(PictureUtilities.isCameraAvailable(getApplicationContext())
                && PictureUtilities.isCaptureImageIntentAvailable(getApplicationContext()) && sdpresent){
    		dialog.setTitle("Capture or Select a photo");
        	captureBtn.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                @SuppressLint("SimpleDateFormat")
				public void onClick(View v) {
                    try {
                    	// The file URI is stored in _imageURI before the camera launches. The
                    	// camera writes the full image to that file, and onActivityResult reads it
                    	// back from the field. The file name is "IMG_" plus a yyyyMMdd_HHmmss
                    	// timestamp plus "_.jpg".
                    	Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
                    	
                    	String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    	String imageFileName = "IMG_" + timeStamp + "_";
                    	String imageFilePath = getAlbumDir().getAbsolutePath() + File.separator + imageFileName + ".jpg";
                    	File imageFile = new File(imageFilePath);
            			_imageURI = Uri.fromFile(imageFile);
                    	
            			i.putExtra(MediaStore.EXTRA_OUTPUT, _imageURI);
            			startActivityForResult(i, REQUEST_CODE_CAPTURE_IMAGE);
                        dialog.cancel();
                    } catch(ActivityNotFoundException e) {
						Toast toast = Toast.makeText(_context, "Your device doesn't support image capture", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
                    }
                    
                }
            });
    	} else {
    		// Without a camera, a capture intent or storage, only selecting is offered and the
    		// title changes to match.
    		captureBtn.setVisibility(View.GONE);
    		dialog.setTitle("Select a photo");
    	}
    	
    	Button selectPhotoBtn = (Button) dialog.findViewById(R.id.select);
    	selectPhotoBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
			public void onClick(View v) {
                // ACTION_PICK on the external images URI returns a content URI, which
                // _assignChosenImage then resolves to a file path.
                Intent i = new Intent(
                        Intent.ACTION_PICK,
                           android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                startActivityForResult(i, RESULT_FROM_LOAD_IMAGE);
                dialog.cancel();
            }
        });
    	
    	Button closeBtn = (Button) dialog.findViewById(R.id.close);
    	closeBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
			public void onClick(View v) {
                dialog.cancel();
            }
        });
    	
    	
    	Button removeBtn = (Button) dialog.findViewById(R.id.remove);
    	removeBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
			public void onClick(View v) {
                dialog.cancel();
	        	// Passing a null Intent clears both the gallery path and the camera URI, and hides
	        	// the thumbnail.
	        	_assignChosenImage((Intent) null);

            }
            
        });
    	
		// Remove appears only for gallery picks, because a captured image sets _imageURI but not
		// _chosenImagePath.
		if (_chosenImagePath != null) 
			removeBtn.setVisibility(View.VISIBLE);
		else 
			removeBtn.setVisibility(View.GONE);
    	
    	dialog.show();
    }
    
	/**
	 * Given null, it hides the placeholder and clears _imageURI. Otherwise it shows an 82x82
	 * thumbnail scaled from _imageURI, and a null bitmap raises IOException so that
	 * onActivityResult can drop the capture.
	 */
	public void _assignChosenImage(Uri uri) throws FileNotFoundException, IOException {
		
		ImageView imageView = (ImageView) findViewById(R.id.imagePlaceholder);
    	if(uri == null){
    		_imageURI = null;
    		imageView.setVisibility(View.INVISIBLE);
    	}
    	else {
    		
    		imageView.setVisibility(View.VISIBLE);
    		Bitmap thumbBitmap = PictureUtilities.scalePicture(this, _imageURI, 82, 82);
    		if (thumbBitmap == null)
    			throw new IOException("Image could not be decoded");
            Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(thumbBitmap, 82, 82);
            imageView.setImageBitmap(ThumbImage);
    	}
	}
	/**
	 * Given null, it clears both image fields. Otherwise it resolves a gallery result to a file
	 * path through the MediaStore DATA column and shows that file's thumbnail. If no path can be
	 * read, it returns and keeps the earlier choice.
	 */
	public void _assignChosenImage(Intent data) {

    	ImageView imageView = (ImageView) findViewById(R.id.imagePlaceholder);
    	if(data == null){
    		_chosenImagePath = null;
    		_imageURI = null;
    		imageView.setVisibility(View.INVISIBLE);
    	}
    	else {
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
    
            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            String imagePath = null;
            if (cursor != null) {
                try {

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // moveToFirst is false on an empty result, and getColumnIndex returns -1 for a
                    // missing column; either case leaves imagePath null.
                    if (cursor.moveToFirst() && columnIndex >= 0)
                        imagePath = cursor.getString(columnIndex);
                } finally {
                    cursor.close();
                }
            }
            if (imagePath == null)
                return;
            _chosenImagePath = imagePath;
    		
    		imageView.setVisibility(View.VISIBLE);
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		Bitmap thumbBitmap = BitmapFactory.decodeFile(
                    _chosenImagePath, options);
            // extractThumbnail scales to cover 82x82 and crops the center. For example, a 400x300
            // photo becomes about 109x82 and is trimmed at both sides.
            Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(thumbBitmap, 82, 82);
            
            imageView.setImageBitmap(ThumbImage);
    	}
	}
    
	@SuppressLint("InlinedApi")
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not RESULT_OK are ignored, so earlier choices stay as they were.
		if (resultCode == RESULT_OK ) {
	    	if (requestCode == RESULT_FROM_LOAD_IMAGE && data != null) {
	    		_assignChosenImage(data);
	    	} else if(requestCode == REQUEST_CODE_CAPTURE_IMAGE) {
	    		try {
					// Either exception clears the camera URI. The placeholder is hidden only when
					// no gallery image remains, so an earlier gallery thumbnail stays visible.
					_assignChosenImage(_imageURI);
				} catch (FileNotFoundException e) {
					_imageURI = null;
					if(_chosenImagePath == null) findViewById(R.id.imagePlaceholder).setVisibility(View.INVISIBLE);
				} catch (IOException e) {
					_imageURI = null;
					if(_chosenImagePath == null) findViewById(R.id.imagePlaceholder).setVisibility(View.INVISIBLE);
				}
	    	} 
	    	else if((requestCode == ACTION_TAKE_VIDEO || requestCode == RESULT_LOAD_VIDEO) && data != null) {
	    		// Recorded and picked videos are handled alike. The URI is kept for upload, and
	    		// the file path is looked up only to draw a thumbnail.
	    		_videoURI = data.getData();
	    		String[] filePathColumn = { MediaStore.Images.Media.DATA };
	            Cursor cursor = getContentResolver().query(_videoURI, filePathColumn, null, null, null);
	            _chosenVideoPath = null;
	            if (cursor != null) {
	                try {

	                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	                    if (cursor.moveToFirst() && columnIndex >= 0)
	                        _chosenVideoPath = cursor.getString(columnIndex);
	                } finally {
	                    cursor.close();
	                }
	            }
	           
	            // getFrameAtTime takes microseconds, so 0 asks for the first frame, and
	            // OPTION_CLOSEST needs API 9 or later. A null or unreadable path throws, which is
	            // caught. Either way the placeholder is shown, keeping whatever image it held if
	            // no frame was read.
	            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	            Bitmap thumbnailBitmap = null;
	            try {
	            	retriever.setDataSource(_chosenVideoPath);
	            	if(Build.VERSION.SDK_INT >= 9)
	            		thumbnailBitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
	            }
	            catch(IllegalArgumentException e) {}
	            catch(RuntimeException e) {}
	            
	            ImageView imageView = (ImageView) findViewById(R.id.videoPlaceholder);
	            if(thumbnailBitmap != null)
	            	imageView.setImageBitmap(thumbnailBitmap);
	            imageView.setVisibility(View.VISIBLE);
	    	} 
    	}
    }
}

/*
 * Shows a single hourlie whose id arrives in the launching intent, filling the screen from locally
 * stored models and asking managers to refresh data from the server. Server replies arrive as
 * notifications on ObservingService and are routed by request name in update, which redraws or
 * navigates. Observers are registered in onCreate and removed in onDestroy or when loading fails;
 * user observers are a separate one-shot set used only while the seller is being fetched. Buying
 * runs through a chain of steps: checkout request, payment web view, congratulations dialog,
 * stream request, then WorkStreamActivity. _dialog and _streamId carry state between those steps.
 */
package com.evbenor.ui;

import adapter.HourlieGalleryPagerAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import api.HourlieManager;
import api.PaymentManager;
import api.RequestNotification;
import api.StreamManager;
import api.UserApiManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.applidium.shutterbug.FetchableImageView;
import com.viewpagerindicator.CirclePageIndicator;

import component.HourlieQuoteView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import model.Hourlie;
import model.HourlieAttachment;
import model.HourlieFavourite;
import model.Stream;
import model.User;
import model.UserPortfolioItem;

import notifications.HourlieNotifications;
import notifications.PaymentNotifications;
import notifications.StreamNotifications;
import notifications.UserNotifications;

import session.SessionManager;

import utilities.AnalyticsTracker;
import utilities.NetworkManager;
import utilities.ObservingService;
import utilities.Utilities;

/**
 * Acts as its own observer for manager notifications, its own click listener for the user, reviews
 * and buy views, and its own image-fetch listener for every carousel frame.
 */
public class HourlieGalleryActivity extends SherlockActivity implements Observer, View.OnClickListener, FetchableImageView.FetchableImageViewListener { 
	
	private SessionManager _session;
	private Context _context;
	/**
	 * Whether the current user has starred this hourlie; onPrepareOptionsMenu reads it to pick the
	 * star icon, so it must be non-null before the menu is prepared.
	 */
	private Boolean _starred;
	private Integer _hourlieId;
	/**
	 * Owner of the hourlie; stays 0 until _setUser reads the member id, and update compares
	 * incoming user ids against it.
	 */
	private Integer _userId = 0;
	private LayoutInflater _inflater;
	/**
	 * Maps each carousel image URL to the frame showing it, so the fetch callbacks can find that
	 * frame's progress bar. A repeated URL keeps only the last frame put under it.
	 */
	private HashMap<String, View> _urlToView;
	private ViewPager _pager;
	private HourlieGalleryPagerAdapter _adapter;
	private ScrollView _scrollView;
	/**
	 * Shared by two flows: the checkout progress from _showBuyHourlieActivity and the
	 * stream-loading progress from onActivityResult. Whichever was created last is what update
	 * cancels or dismisses.
	 */
	private ProgressDialog _dialog;
	private PaymentManager _paymentManager;
	/**
	 * Set from the "pop" extra; when true, back navigation starts HomeActivity first.
	 */
	private Boolean _pops;
	private Boolean _noBuy;
	private Boolean _noUser;
	/**
	 * Stream created by a successful purchase, taken from the payment result and later used to
	 * load and open that stream.
	 */
	private Integer _streamId;
	private String _currency;
	private Boolean _viaSearch;
	/**
	 * Set by the Cancel button of the checkout dialog; while true, checkout complete and failed
	 * notifications are ignored. Each new purchase attempt resets it.
	 */
	private boolean _paymentCancelled = false;
	
    /**
     * Reads the hourlie id and the boolean flags from the intent extras. A missing boolean extra
     * reads as false through Bundle's default. It then checks the star state, registers observers,
     * asks for fresh review data and fills the views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        _starred = false;
        this.setContentView(R.layout.activity_hourlie_gallery);
        System.gc();
        
        ActionBar bar = this.getSupportActionBar();
        bar.setTitle("Hourlie");
        bar.setDisplayHomeAsUpEnabled(true);
        
        _urlToView = new HashMap<String, View>();
        _context = this;
        _hourlieId = this.getIntent().getExtras().getInt("hourlieId");
		_inflater = LayoutInflater.from(_context);
		_scrollView = (ScrollView) findViewById(R.id.scrollView);
		_session = new SessionManager(this);
		_currency = _session.getCurrency();
		
		// Each flag is assigned false and then overwritten by the extra, so a missing key still
		// leaves false.
		_pops = this.getIntent().getExtras().getBoolean("pop");
		_noBuy = false;
		_noBuy = this.getIntent().getExtras().getBoolean("noBuy");
		
		_noUser = false;
		_noUser = this.getIntent().getExtras().getBoolean("noUser");
        
        _viaSearch = false;
        _viaSearch = this.getIntent().getExtras().getBoolean("viaSearch");
        Log.d("via", (_viaSearch ? "search" : "listing"));
		
        // any failure while loading the hourlie closes the screen
        try {
            _checkHourlieStarredByMe(_hourlieId);
            // Observers are registered before the review request so that its completion
            // notification can reach update.
            _registerObservers();
            new HourlieManager(this).retrieveReviewCountAndRating(_hourlieId);
            _assignData();
        }
        catch (Exception ex) {
    		_removeObservers();
            finish();
        }

        this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
    
    /**
     * Always records the product page, then one of two more page views: the search variant when
     * opened with "viaSearch", otherwise the list variant.
     */
    @Override
    protected void onResume() {
    	AnalyticsTracker.getInstance().trackPageView("android_app_hourlie_product_page");
    	if(_viaSearch.equals(true)) {
    		AnalyticsTracker.getInstance().trackPageView("android_app_hourlie_product_search_page");
    	}
    	else{
    		AnalyticsTracker.getInstance().trackPageView("android_app_hourlie_product_list_page");
    	}
    	super.onResume();
    }
    
    /**
     * When opened with "pop", a new HomeActivity is started before this screen closes. The normal
     * back handling and the left-push animation still run afterwards.
     */
    @Override
	public void onBackPressed() {
    	if(_pops != null && _pops.equals(true)) {
        	Intent setIntent = new Intent(this, HomeActivity.class);
    		setIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
    		startActivity(setIntent); 
    		finish();
    	}
    	super.onBackPressed();
    	this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
    
    /**
     * Removes both observer sets, so neither keeps a reference to a destroyed activity. The user
     * set may already have been removed by update.
     */
    @Override
    public void onDestroy () {
    	_removeUserObservers();
    	_removeObservers();
    	super.onDestroy();
    }
    
    /**
     * Receives the result of PaymentWebViewActivity. It goes further only for RESULT_OK with a
     * "success" extra that is true and a "streamId" extra, e.g. success=true and streamId=42
     * stores 42 and shows the congratulations dialog. The dialog's button asks StreamManager for
     * that stream and shows a progress dialog; update closes it when the stream reply arrives.
     */
    public void onActivityResult (int requestCode, int resultCode, Intent data) { 
    	if (resultCode == Activity.RESULT_OK && data.hasExtra("success")) {
    		boolean cont = data.getBooleanExtra("success", false);
    		if (cont && data.hasExtra("streamId")) {
    			_streamId = data.getExtras().getInt("streamId");
    			
    			AnalyticsTracker.getInstance().trackEvent("purchase_hourlie", "purchase_hourlie", "Hourlie ID: " + _hourlieId);
    			AnalyticsTracker.getInstance().trackPageView("android_app_hourlie_purchase_page" + (_viaSearch ? "_s" : "_l"));
    			
    			final Dialog dialog = new Dialog(_context);
    			dialog.setContentView(R.layout.dialog_paypal_confirm);
    			dialog.setTitle("Congratulations!");
    			
    			Button dialogButton = (Button) dialog.findViewById(R.id.button1);
    			dialogButton.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					dialog.dismiss();
    					StreamManager manager = new StreamManager(_context);
    					manager.viewStream(_streamId); 
    			    	_dialog = new ProgressDialog(_context);
    			    	_dialog.setMessage("Loading Stream...");
    			    	_dialog.setIndeterminate(true);
    			    	_dialog.setCancelable(true);
    			    	_dialog.show();
    				}
    			});
    			
    			dialog.show();
    		}
    	}
    }
    
    /**
     * Reflects the "noBuy" extra; when true, _assignData hides the whole buy section.
     */
    public Boolean cannotBuy() {
    	return _noBuy;
    }
    
    /**
     * Reflects the "noUser" extra; when true, _setUser hides the seller block and adds no
     * portfolio items.
     */
    public Boolean hidesUser() {
    	return _noUser;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getSupportMenuInflater().inflate(R.menu.hourlie_menu, menu);
    	return true;
    }

    /**
     * Picks the star icon from _starred, and hides the star entirely on API level 11 and below
     * whatever its state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem star =menu.findItem(R.id.star_hourlie);
		if(_starred.equals(false)) {

			star.setIcon(getResources().getDrawable(R.drawable.unstared));
		}
		else if(_starred.equals(true)) {
			star.setIcon(getResources().getDrawable(R.drawable.stared));
		}

		if(android.os.Build.VERSION.SDK_INT <=11) {
			star.setVisible(false);
			}
		return true;
    }
    
    /**
     * Home returns right away after running the back logic. Star and share fall through to the
     * superclass result once their action is done.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) { 
	        case android.R.id.home:
	            this.onBackPressed();
	            
	            return true;
	        case R.id.star_hourlie:
	        	this._starHourlie();
	        	break;
	        case R.id.share_hourlie:
	        	this._shareHourlie();
	        	break;
        }

        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Checks three cases in order. If the session user owns the hourlie, starring is refused. If
     * no one is logged in, the login screen opens with "actionOrigin". Otherwise a star request is
     * sent, and its result comes back as hourlieStarredCompleteNotification.
     */
    private void _starHourlie() {
		Hourlie h = new Hourlie(this, _hourlieId);
		h.load();
		
    	String userid = (String)_session.getUserDetails().get("userId");
    	
    	// The session stores the user id as a string, so the owner's member id is turned into a
    	// string for the comparison.
    	if (userid != null && userid.equals(h.getMemberId().toString())) {
    		Toast toast = Toast.makeText(this, "You can't star your own Hourlie", Toast.LENGTH_LONG);
    		toast.setGravity(Gravity.CENTER, 0, 0);
    		toast.show();
    	}
    	else if (!_session.isLoggedIn()) {
    		Toast toast = Toast.makeText(this, "You need to be logged in to star an Hourlie", Toast.LENGTH_LONG);
    		toast.setGravity(Gravity.CENTER, 0, 0);
    		toast.show();
    		
    		Intent intent = new Intent(this, LoginActivity.class);
    		intent.putExtra("actionOrigin", true);
    		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    		startActivity(intent);
    	}
    	else {
			AnalyticsTracker.getInstance().trackEvent("starred_action", "star_hourlie", "");
    		new HourlieManager(this).starHourlie(_hourlieId);
    	}
    }
    
    /**
     * Acts only when id matches this screen's hourlie, and resets _starred to false first. With no
     * stored favourite it asks the server, whose reply returns as
     * hourlieIsStarredCompleteNotification. With a stored favourite it sets starred from isActive
     * == 1, but only for a logged-in session. Any exception leaves the current value and the menu
     * untouched.
     */
    private void _checkHourlieStarredByMe(Integer id) {
    	try {
	        if (id.equals(_hourlieId)) {
	        	_starred = false;
	        	HourlieFavourite f = new HourlieFavourite(this, _hourlieId);
	        	f.load();
	        	
	        	if (f.isClear()) {
	        		new HourlieManager(this).getHourlieStarred(_hourlieId);
	        	}
	        	else {
	        		SessionManager session = new SessionManager(this);

	    			if (session.isLoggedIn()) {
	    				_starred = f.getIsActive() == 1 ? true : false;
	    			}
	        	}
	        	
	        	// Forces onPrepareOptionsMenu to run again so the icon follows the new _starred
	        	// value.
	        	ActivityCompat.invalidateOptionsMenu(this);
	        }
    	}
    	catch (Exception ex) {
    		
    	}
    }
    
    /**
     * Shares only when both the hourlie and its owner are already in the local store. The same
     * text, made of the owner's first name, the hourlie link and its title, goes into both subject
     * and body of a plain-text send chooser.
     */
    private void _shareHourlie() {
    	Hourlie hourlie = new Hourlie(this, _hourlieId);
    	hourlie.load();
    	if (!hourlie.isClear()) {
    		User user = new User(this, hourlie.getMemberId());
    		user.load();
    		if (!user.isClear()) {
    			AnalyticsTracker.getInstance().trackEvent("share_hourlie_action", "share_hourlie", "");
    			
    			String hourlieurl = "http://www.servicehub.example/hourlie/link/" + _hourlieId;
    			String text = "Check out " + user.getFirstName() +  "'s  hourlie @ServiceHub! " + hourlieurl + " " + hourlie.getTitle();
    			 
    			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
    			shareIntent.setType("text/plain");
    			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,text);
    			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
    			startActivity(Intent.createChooser(shareIntent, "Share via"));
    		}
    	}
    }
    
    /**
     * Gives both vertical separators the title view's height. getHeight returns 0 before the first
     * layout pass, so this has to run after layout, as it does from _setDetailsLayoutTask's
     * onPostExecute.
     */
    private void _adjustDetailsLayoutHeight() {
    	View v = findViewById(R.id.hourlieTitleTextView);
    	  
        int height = v.getHeight();
        
        v = findViewById(R.id.verticalSeparatorOne);
        ViewGroup.LayoutParams params = v.getLayoutParams();
        
        params.height = height;
        v.setLayoutParams(params);

        v = findViewById(R.id.verticalSeparatorTwo);
        params = v.getLayoutParams();
        
        params.height = height;
        v.setLayoutParams(params);
    }
    
    /**
     * Fills the detail views from the stored hourlie. The order of the helper calls matters:
     * _createCarouselPager must create _adapter before _setUser adds portfolio frames to it.
     * _setUser also runs after the rating text is set, so its seller-rating fallback can replace
     * that text.
     */
    private void _assignData() {
    	_currency = _session.getCurrency();
    	Typeface contentfont = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
    	Typeface boldfont = Typeface.createFromAsset(getAssets(), "OpenSans-Bold.ttf");
    	
    	Hourlie hourlie = new Hourlie(_context, _hourlieId);
    	hourlie.load();
    	
        // The price is rounded to whole units after the currency symbol, e.g. 24.6 becomes the
        // symbol followed by 25. The same string feeds both the title and the buy button.
        String price = Utilities.getCurrencySymbol(_currency) + Math.round(hourlie.getPriceForCurrency(_currency));
    	
    	TextView title = (TextView)findViewById(R.id.hourlieTitleTextView);
    	title.setTypeface(boldfont);
    	title.setText("I can " + hourlie.getTitle() + " for " + price);
    	
    	TextView descriptionheader = (TextView)findViewById(R.id.hourlieDescriptionHeaderTextView);
    	descriptionheader.setTypeface(boldfont);
    	
    	TextView description = (TextView)findViewById(R.id.hourlieDescriptionView);
    	description.setTypeface(contentfont);
    	description.setText(hourlie.getDescription());
    	
    	TextView requireheader = (TextView)findViewById(R.id.hourlieRequirementsHeaderTextView);
    	requireheader.setTypeface(boldfont);

    	TextView require = (TextView)findViewById(R.id.hourlieRequirementsTextView);
    	require.setTypeface(contentfont);
    	require.setText(hourlie.getRequirements());
    	
    	ImageView featured = (ImageView) findViewById(R.id.ribbonImageView);
    	// Only a featured value of exactly 1 shows the ribbon; any other value hides it.
    	if(hourlie.getFeatured() == 1) {
			featured.setVisibility(View.VISIBLE);
    	}else{
    		featured.setVisibility(View.GONE);
    	}
    	
    	TextView t = (TextView)findViewById(R.id.ratingTextView);
    	t.setTypeface(contentfont);
    	
    	t = (TextView)findViewById(R.id.ratingValueTextView);
    	t.setTypeface(boldfont);
    	
    	Float rating = hourlie.getHourlieRating();
    	// A null or zero rating shows "-". Otherwise the fraction is shown as a whole percent,
    	// e.g. 0.874 × 100 = 87.4, which rounds to 87%.
    	if(rating == null || rating.equals(0f)) {
    	t.setText("-");
    	}else {
    	t.setText(String.valueOf(Math.round(hourlie.getHourlieRating()*100))+"%");
    	}
    	
    	t = (TextView)findViewById(R.id.deliveryTextView);
    	t.setTypeface(contentfont);
    	
    	t = (TextView)findViewById(R.id.deliveryValueTextView);
    	t.setTypeface(boldfont);
    	t.setText(hourlie.getDeliveryDays().toString());
    	
    	t = (TextView)findViewById(R.id.salesTextView);
    	t.setTypeface(contentfont);
    	
    	t = (TextView)findViewById(R.id.salesValueTextView);
    	t.setTypeface(boldfont);
    	// Zero sales shows "-" rather than "0".
    	t.setText(hourlie.getSales() > 0 ? hourlie.getSales().toString() : "-");

    	_setReviewsAndRating();
    	
    	_createCarouselPager();
    	
    	_setUser();
    	
    	View reviewparent = findViewById(R.id.hourlieReviewsParent);
    	Integer count = hourlie.getHourlieReviewCount();
    	
    	// The click listener is attached before the visibility check, so the reviews row still
    	// responds if _setReviewsAndRating later makes it visible.
    	reviewparent.setOnClickListener(this);
		if (count <= 0) {
			reviewparent.setVisibility(View.GONE);
		}
		
		if (_noBuy != null && _noBuy.equals(true)) {
			findViewById(R.id.buyHourlieParent).setVisibility(View.GONE);
		}
		else {
	        Button purchase = (Button) findViewById(R.id.buyHourlieButton);
	        purchase.setText("Buy Now (" + price + ")");
	        purchase.setOnClickListener(this);
		}
		
		findViewById(R.id.tapUserLayout).setOnClickListener(this);
    }
    
    /**
     * Needs the stored hourlie to know its owner. If the owner is not stored yet, it hides the
     * seller block, registers the user observers and requests the user; update then calls this
     * method again once that user arrives. When the owner is stored, it adds up to three portfolio
     * images to the carousel and fills name, title, photo and flag.
     */
    @SuppressLint("DefaultLocale")
	protected void _setUser() {
    	Hourlie h = new Hourlie(this, _hourlieId);
    	h.load();
    	
    	_userId = h.getMemberId();
        User u = new User(this, _userId);
        u.load();
		
        Typeface museo = Typeface.createFromAsset(this.getAssets(), "Museo700-Regular.otf");
        Typeface open = Typeface.createFromAsset(this.getAssets(), "OpenSans-Regular.ttf");
        
        View v = findViewById(R.id.userLayout);
        
        TextView tv = (TextView)findViewById(R.id.nameTextView);
    	TextView occupation = (TextView)findViewById(R.id.occupationTxtView);
    	
    	FetchableImageView face = (FetchableImageView) findViewById(R.id.userImageView);
		ImageView flag = (ImageView) findViewById(R.id.flagImageView);
		
		if(_noUser) {
            v.setVisibility(View.GONE);
		}else{
			
		tv.setTypeface(museo);
		occupation.setTypeface(open);
			
	    	if (u.isClear()) {
	    		v.setVisibility(View.GONE);
	            _registerUserObservers();
	    		UserApiManager manager = new UserApiManager(this);
	    		manager.getUser(_userId);
	    	} else {
	    		
	    		_addPortfolioItemsToCarousel(_userId);
	    		
	    		v.setVisibility(View.VISIBLE);
    			// The name is shown as first name plus last initial, so "Jane Smith" becomes "Jane
    			// S.". An empty last name shows the first name alone.
    			tv.setText(u.getFirstName() + (u.getLastName().length() == 0 ? "" : " " + u.getLastName().substring(0, 1) + "."));
    			occupation.setText(u.getTitle());
    		
    			face.setImage(u.getPhoto());
    			
    			flag.setVisibility(View.VISIBLE);
    			
    			try
    			{
    				// Flag images are assets named by lowercase country code, e.g. "GB" opens
    				// flags/gb.png. A missing asset throws IOException, and the flag is then left
    				// invisible but still takes up its space.
    				InputStream in = getResources().getAssets().open("flags/" + u.getCountryCode().toLowerCase() + ".png");
    				try {
    					Bitmap bitmap = BitmapFactory.decodeStream(in);
    					flag.setImageBitmap(bitmap);
    				}
    				finally {
    					in.close();
    				}
    			}
    			catch (IOException ex)
    			{
    				flag.setVisibility(View.INVISIBLE);
    			}
    	
    			Float userrating = u.getRating();
    			Float rating = h.getHourlieRating();

    			tv = (TextView)findViewById(R.id.ratingValueTextView);
    			TextView t = (TextView)findViewById(R.id.ratingTextView);
    		
    				// When the hourlie has no rating but the seller does, the rating row switches
    				// to the seller's rating, e.g. 0.92 shows as "Seller's Rating" 92%. If both
    				// are absent, the "-" set by _assignData stays.
    				if ((rating == null || rating.equals(0f)) &&  userrating > 0f)
    				{
    					t.setText("Seller's Rating");
    					tv.setText(String.valueOf(Math.round(userrating*100))+"%");
    				}
	    	}
		}
    	
    }
    
    /**
     * Rewrites the review label from the stored count and may reveal the reviews row; it never
     * hides it again. update calls it again when fresher review data arrives. A count that is null
     * or zero, or an unloaded hourlie, leaves "-".
     */
    private void _setReviewsAndRating() {
    	Hourlie hourlie = new Hourlie(this, _hourlieId);
    	hourlie.load();
    	
    	Typeface contentfont = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
    	
    	TextView reviewcountcount = (TextView)findViewById(R.id.hourlieReviewsTextView);
    	reviewcountcount.setTypeface(contentfont);
    	
    	reviewcountcount.setText("-");
    	if (!hourlie.isClear()) {
	    	Integer count = hourlie.getHourlieReviewCount();
	    	if (count != null && !count.equals(0)) {
	    		View reviewparent = findViewById(R.id.hourlieReviewsParent);
	    		reviewparent.setVisibility(View.VISIBLE);
	    		
	    		reviewcountcount.setText("Hourlie's Reviews (" + count.toString() + ")");
	    	}
	    	else {
	    		reviewcountcount.setText("-");
	    	}
	    	
    	}
    }
    
    /**
     * Builds the carousel from the hourlie's attachments in stored order, one frame per image,
     * quote, video or embedded attachment. If the hourlie itself is not stored, the activity
     * finishes instead.
     */
    private void _createCarouselPager() {
    	_pager = (ViewPager)findViewById(R.id.carouselPager);
    	_adapter = new HourlieGalleryPagerAdapter();
    	_pager.setAdapter(_adapter);
    	
    	Hourlie h = new Hourlie(_context, _hourlieId);
    	h.load();
    	
    	if (!h.isClear()) {
        	_pager.setOnTouchListener(new View.OnTouchListener() { 
    			@Override 
    			public boolean onTouch(View v, MotionEvent event) { 
    				// During a horizontal drag the enclosing ScrollView is told not to take over
    				// the touch stream, so swipes reach the pager. Returning false lets the pager
    				// still handle the event itself.
    				if(event.getAction() == MotionEvent.ACTION_MOVE && _scrollView != null) { 
    					_scrollView.requestDisallowInterceptTouchEvent(true); 
    				} 
    				return false; 
    			} 
    		}); 

	    	int count = 0;
	    	
	    	ArrayList<Integer> attachmentids = new HourlieAttachment(this).getIdsForParent(h.getId());
	    	for (Integer id : attachmentids) {
	    		count++;
	    		// count goes up before the check, so the first five attachment ids are handled and
	    		// the sixth stops the loop. Ids that fail to load or have an unknown type still
	    		// use up one of the five places.
	    		if (count > 5) {
	    			break;
	    		}
	    	
		    	HourlieAttachment a = new HourlieAttachment(this, id, h.getId());
		    	a.load();
		    	
		    	if (!a.isClear()) {
		    		String type = a.getType();
			    	if (type.equals(HourlieAttachment.ATTACHMENT_TYPE_IMAGE)) {
			    		FrameLayout l = (FrameLayout) _inflater.inflate(R.layout.frame_fetchable_image, null);

			    		FetchableImageView f = (FetchableImageView) l.findViewById(R.id.imageView);
				    	f.setListener(this);
				    	_urlToView.put(a.getURL(), l);
				    	f.setImage(a.getURL());
				    	
			    		_adapter.addView(l);
			    	}
			    	else if (type.equals(HourlieAttachment.ATTACHMENT_TYPE_QUOTE)) {
			    		FrameLayout l = (FrameLayout) _inflater.inflate(R.layout.frame_quoteview, null);
			    	
			    		HourlieQuoteView q = (HourlieQuoteView)l.findViewById(R.id.quoteView);
			    		q.setText(a.getText());
			    		
			    		_adapter.addView(l);
			    	}
			    	else if (type.equals(HourlieAttachment.ATTACHMENT_TYPE_VIDEO) || (type.equals(HourlieAttachment.ATTACHMENT_TYPE_EMBEDDED)))	{	    		
			    		FrameLayout l = null;
			    		
			    		if(type.equals(HourlieAttachment.ATTACHMENT_TYPE_VIDEO)) {
			    			l = (FrameLayout) _inflater.inflate(R.layout.frame_video_fetchable_image, null);
				    	}
				    	else if (type.equals(HourlieAttachment.ATTACHMENT_TYPE_EMBEDDED)) {
				    		l = (FrameLayout) _inflater.inflate(R.layout.frame_embedded_attachment, null);
			    			TextView t = (TextView)l.findViewById(R.id.serviceTextView);
			    			t.setText(a.getService());
			    			t.setTypeface(Typeface.createFromAsset(this.getAssets(), "Museo700-Regular.otf"));
				    	}
			    		
			    		FetchableImageView f = (FetchableImageView) l.findViewById(R.id.imageView);
					    f.setListener(this);
					    _urlToView.put(a.getMobile(), l);
					    f.setImage(a.getMobile());
					    _adapter.addView(l);
					    
					    View i = null; 
					    
					    if(type.equals(HourlieAttachment.ATTACHMENT_TYPE_VIDEO)) {
			    			i = l.findViewById(R.id.playImageView);
				    	}
				    	else {
				    		i = l.findViewById(R.id.serviceTextView);
				    	}
					    
					    i.setOnClickListener(new View.OnClickListener() {
				            public void onClick(View v) {
						    	if (!NetworkManager.getInstance().isNetworkAvailable(_context)) {
						    		Toast.makeText(_context, "You are not connected to the Internet", Toast.LENGTH_SHORT).show();
						    	}
						    	else {
					    			// Video plays the hourlie's own video URL, reloaded at click
					    			// time. Embedded content opens the attachment's URL. Either
					    			// one goes to whatever app handles ACTION_VIEW, and any
					    			// failure to load or start ends in a toast.
					    			if(type.equals(HourlieAttachment.ATTACHMENT_TYPE_VIDEO)) {
						    			AnalyticsTracker.getInstance().trackPageView("android_app_video_loaded");
						    			Intent intent;
						    			
						    			Hourlie hourlie = new Hourlie(_context, _hourlieId);
						    			try{
						    			hourlie.load();
						    			}catch (Exception ex) {
								    		Toast toast = Toast.makeText(_context, "This video is not available right now, \n" +
								    				"please try again later ", Toast.LENGTH_LONG);
								    		toast.setGravity(Gravity.CENTER, 0, 0);
								    		toast.show();
								    		return;
						    			}
					    		        String videourl = hourlie.getVideoURL();
					    		   
				    		            if(videourl != null) {
				    		            	try{
				    		            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videourl));
				    		            startActivity(intent);
				    		            }catch (Exception ex) {
								    		Toast toast = Toast.makeText(_context, "This video is not available right now, \n" +
								    				"please try again later ", Toast.LENGTH_LONG);
								    		toast.setGravity(Gravity.CENTER, 0, 0);
								    		toast.show();
				    		            }
				    		            }else{
								    		Toast toast = Toast.makeText(_context, "This video is not available right now, \n" +
								    				"please try again later ", Toast.LENGTH_LONG);
								    		toast.setGravity(Gravity.CENTER, 0, 0);
								    		toast.show();
				    		            }
						    		}
						    		else {
						    			AnalyticsTracker.getInstance().trackPageView("android_app_embedded_loaded");
						    			Intent intent;
							    		try {
							    			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(a.getURL()));
			    		            		startActivity(intent);
							    		}catch (Exception ex) {
								    		Toast toast = Toast.makeText(_context, "This content is not available right now, \n" +
								    				"please try again later ", Toast.LENGTH_LONG);
								    		toast.setGravity(Gravity.CENTER, 0, 0);
								    		toast.show();
										}
						    		}

						    	}
				            }
				        });			
			    	}
		    	}
	    	}
	    	// Runs after every frame is added so the pager and the circle indicator pick up the
	    	// final page count and start at the first page.
	    	_adapter.notifyDataSetChanged();
	    	
	    	_pager.setCurrentItem(0);
	    	
		    CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.circlePageIndicator);
		    indicator.setViewPager(_pager);
		    indicator.setCurrentItem(0);
    	}
    	else {
    		this.finish();
    	}
    }

    /**
     * Adds the owner's portfolio thumbnails after the attachments. The first three items are
     * looked at, and non-image items among them use up a place without adding a frame. An empty
     * list leaves the adapter unchanged.
     */
    private void _addPortfolioItemsToCarousel(Integer userid) {
    	List<UserPortfolioItem> items = new UserPortfolioItem(_context).getAll(userid);
		if (items.size() > 0) {
			int count = 0;
	    	
	    	for (int i = 0; i < items.size(); i++) {
	    		count++;
	    		if (count > 3) {
	    			break;
	    		}
	    		
	    		UserPortfolioItem item = items.get(i);
	    		if (item.getIsImage() != 0) {
		    		FrameLayout l = (FrameLayout) _inflater.inflate(R.layout.frame_fetchable_image, null);

		    		FetchableImageView f = (FetchableImageView) l.findViewById(R.id.imageView);
			    	f.setListener(this);
			    	_urlToView.put(item.getThumbUrl(), l);
			    	f.setImage(item.getThumbUrl());
			    	
		    		_adapter.addView(l);
	    		}
			}
			
	    	_adapter.notifyDataSetChanged();
		}
    }
    
    protected boolean _isOnline() {
    	return NetworkManager.getInstance().isNetworkAvailable(_context);
    }
    
    /**
     * One-shot pair for the seller fetch. update removes them once the matching user arrives, and
     * onDestroy removes them in case it never did.
     */
    protected void _registerUserObservers() {
    	ObservingService.getInstance().addObserver(UserNotifications.userViewCompleteNotification, this);
    	ObservingService.getInstance().addObserver(UserNotifications.userViewFailedNotification, this);
    }
    
    protected void _removeUserObservers() {
    	ObservingService.getInstance().removeObserver(UserNotifications.userViewCompleteNotification, this);
    	ObservingService.getInstance().removeObserver(UserNotifications.userViewFailedNotification, this);
    }
    
    /**
     * Covers every notification update handles apart from the user pair. Registration happens in
     * onCreate, before any request is made.
     */
    protected void _registerObservers() {
        ObservingService.getInstance().addObserver(HourlieNotifications.hourlieStarredCompleteNotification, this);
        ObservingService.getInstance().addObserver(HourlieNotifications.hourlieStarredFailedNotification, this);
        ObservingService.getInstance().addObserver(HourlieNotifications.hourlieIsStarredCompleteNotification, this);
        ObservingService.getInstance().addObserver(HourlieNotifications.hourlieReviewsAndRatingCompleteNotification, this);
        ObservingService.getInstance().addObserver(PaymentNotifications.checkoutHourlieCompleteNotification, this);
        ObservingService.getInstance().addObserver(PaymentNotifications.checkoutHourlieFailedNotification, this);
        ObservingService.getInstance().addObserver(StreamNotifications.streamViewCompleteNotification, this);
        ObservingService.getInstance().addObserver(StreamNotifications.streamViewFailedNotification, this);
    }
    
    protected void _removeObservers() {
        ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieStarredCompleteNotification, this);
        ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieStarredFailedNotification, this);
        ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieIsStarredCompleteNotification, this);
        ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieReviewsAndRatingCompleteNotification, this);
        ObservingService.getInstance().removeObserver(PaymentNotifications.checkoutHourlieCompleteNotification, this);
        ObservingService.getInstance().removeObserver(PaymentNotifications.checkoutHourlieFailedNotification, this);
        ObservingService.getInstance().removeObserver(StreamNotifications.streamViewCompleteNotification, this);
        ObservingService.getInstance().removeObserver(StreamNotifications.streamViewFailedNotification, this);
    }
    
	/**
	 * Routes each notification by its request name. The starred, reviews and checkout-complete
	 * branches act only when the reply's hourlie id matches this screen.
	 */
	@Override
	public void update(Observable observable, Object data) {
		RequestNotification requestnotification = (RequestNotification)data;
	    	
		if (requestnotification.getRequestName().equals(UserNotifications.userViewCompleteNotification)) {
			Integer userid = (Integer)requestnotification.getValues().get("userId");
			// A reply for a different user is ignored and the observers stay registered, waiting
			// for the owner.
			if (userid != null && userid.equals(_userId)) {
				_removeUserObservers();
				_setUser();
			}
    	}
		else if (requestnotification.getRequestName().equals(HourlieNotifications.hourlieStarredCompleteNotification)) {
			Integer hourlieid = (Integer)requestnotification.getValues().get("hourlieId");
			if (hourlieid.equals(_hourlieId)) {
				HourlieFavourite f = new HourlieFavourite(this, _hourlieId);
	        	f.load();
	    		// Star state is reread from the local favourite, which the starring request is
	    		// relied on to have updated. An isActive of 1 means starred.
	    		_starred = f.getIsActive() == 1 ? true : false;
	    		ActivityCompat.invalidateOptionsMenu(this);
			}
    	}
		else if (requestnotification.getRequestName().equals(HourlieNotifications.hourlieIsStarredCompleteNotification)) {
			Integer hourlieid = (Integer)requestnotification.getValues().get("hourlieId");
			HourlieFavourite f = new HourlieFavourite(this, _hourlieId);
			f.load();
			// With no favourite stored the hourlie isn't starred by me, as already shown, and
			// checking again would ask the server without end.
			if (!f.isClear()) {
				_checkHourlieStarredByMe(hourlieid);
			}
    	}
		else if (requestnotification.getRequestName().equals(HourlieNotifications.hourlieReviewsAndRatingCompleteNotification)) {
			Integer hourlieid = (Integer)requestnotification.getValues().get("hourlieId");
			if (hourlieid.equals(_hourlieId)) {
				_setReviewsAndRating();
			}
    	}
		else if (!_paymentCancelled && requestnotification.getRequestName().equals(PaymentNotifications.checkoutHourlieCompleteNotification)) {
			Integer hourlieid = (Integer)requestnotification.getValues().get("hourlieId");
			if (hourlieid.equals(_hourlieId)) {
				String nextUrl = (String)requestnotification.getValues().get("nextUrl");
				if(_dialog != null) {
					_dialog.cancel();
				}
				
				Intent intent = new Intent(this, PaymentWebViewActivity.class);
				intent.putExtra("url", nextUrl);
				startActivityForResult(intent, 1);
			}
		}
		else if (!_paymentCancelled && requestnotification.getRequestName().equals(PaymentNotifications.checkoutHourlieFailedNotification)) {
			if(_dialog != null) {
				_dialog.cancel();
			}
    		Toast toast = Toast.makeText(this, "We're sorry but you can't buy this Hourlie right now\n" +
    				"Please try again later...", Toast.LENGTH_LONG);
    		toast.setGravity(Gravity.CENTER, 0, 0);
    		toast.show();
		}
		else if (requestnotification.getRequestName().equals(StreamNotifications.streamViewCompleteNotification)) {
   		 if(_dialog != null) {
		        _dialog.dismiss();
		    }
   		// The stream is only opened if it is now in the local store; this screen then finishes, so
   		// back from the stream does not return to it.
   		Stream s = new Stream(this, _streamId);
   		s.load();
   		if (!s.isClear()) {
   	        Intent intent = new Intent(this, WorkStreamActivity.class);
   	        intent.putExtra("streamId", _streamId);
		        startActivity(intent);
		        
		        this.finish();
   		}
		}
		else if (requestnotification.getRequestName().equals(StreamNotifications.streamViewFailedNotification)) {
			_dialog.dismiss();
	    	Toast toast = Toast.makeText(this, "You can now view the progress of your Hourlie in you streams...", Toast.LENGTH_LONG);
	    	toast.setGravity(Gravity.CENTER, 0, 0);
	    	toast.show();
		}
	}
	
	/**
	 * Hides the spinner of the frame that registered this URL; the fetched bitmap itself is shown
	 * by the image view.
	 */
	@Override
	public void onImageFetched(Bitmap bitmap, String url) {
		_urlToView.get(url).findViewById(R.id.frameProgressBar).setVisibility(View.INVISIBLE);
	}

	/**
	 * On a failed fetch the spinner is hidden and a default placeholder image is shown in its
	 * place.
	 */
	@Override
	public void onImageFailure(String url) {
		View v = _urlToView.get(url);
		View p = v.findViewById(R.id.frameProgressBar);
		FetchableImageView f = (FetchableImageView) v.findViewById(R.id.imageView);
		p.setVisibility(View.INVISIBLE);
		f.setImageDrawable(getResources().getDrawable(R.drawable.pphdefaultimage));
	}
	
	/**
	 * Handles three views. The user area opens the profile when the owner is stored. The reviews
	 * row opens ReviewsActivity when there is at least one review and the owner is stored. The buy
	 * button starts a purchase.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tapUserLayout) {
    		User u = new User(this, _userId);
    		u.load();
    		if (!u.isClear()) {
	    		Intent i = new Intent(this, FreelancerProfileActivity.class);
	            i.putExtra("userId", _userId);
	            startActivity(i);
    		}
		}
		else if (v.getId() == R.id.hourlieReviewsParent) {
			Hourlie hourlie = new Hourlie(this, _hourlieId);
			hourlie.load();
			if (!hourlie.isClear()) {
		    	Integer count = hourlie.getHourlieReviewCount();
		    	if (count > 0) {
		    		User u = new User(this, _userId);
		    		u.load();
		    		if (!u.isClear()) {
			    		Intent i = new Intent(this, ReviewsActivity.class);
			            i.putExtra("hourlieId", _hourlieId);
			            startActivity(i);
		    		}
		    	}
			}
		}
		else if (v.getId() == R.id.buyHourlieButton) {
			// The purchase checks are tried in order: no network shows a toast; a logged-out
			// session goes to login with "actionOrigin"; a buyer who owns the hourlie is refused;
			// any other case starts checkout.
			if (!_isOnline()) {
	    		Toast toast = Toast.makeText(this, "You are not connected to the Internet", Toast.LENGTH_LONG);
	    		toast.setGravity(Gravity.CENTER, 0, 0);
	    		toast.show();
			}
			else if (_session.isLoggedIn()) {
				Integer id = Integer.parseInt((String)_session.getUserDetails().get("userId"));
				Hourlie hourlie = new Hourlie(this, _hourlieId);

				hourlie.load();

				if(id != null && id.equals(hourlie.getMemberId())) {
					Toast toast = Toast.makeText(this, "You can't buy your own Hourlie", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				else {
				
				_showBuyHourlieActivity();
				}
			}
			else {
				Toast.makeText(this, "You have to be logged in to buy an Hourlie.", Toast.LENGTH_LONG).show();
	    		Intent intent = new Intent(this, LoginActivity.class);
	            intent.putExtra("actionOrigin", true);
	            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

	            startActivity(intent);
			}
		}
	}
	
	/**
	 * Shows a progress dialog that only its Cancel button can close, then sends the checkout
	 * request with a fixed provider string. The reply arrives as a checkout complete or failed
	 * notification, unless Cancel has set _paymentCancelled first.
	 */
	protected void _showBuyHourlieActivity() {
    	_paymentCancelled = false;
        _dialog = new ProgressDialog(_context);
    	_dialog.setMessage("Contacting payment service...");
    	_dialog.setCancelable(false);
    	_dialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() { 
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						_paymentCancelled = true;
					} 
				}); 
    	_dialog.show();
		
		_paymentManager = new PaymentManager(_context);
		_paymentManager.checkOutHourlie(_hourlieId, "adyen");
		
		AnalyticsTracker.getInstance().trackPageView("android_app_select_buy_hourlie" + (_viaSearch ? "_s" : "_l"));
	}
	
	/**
	 * Does no work in the background; the task only exists so that _adjustDetailsLayoutHeight runs
	 * on the UI thread in onPostExecute, after the task completes.
	 */
	protected class _setDetailsLayoutTask extends AsyncTask<Void, Void, Void>
	{
		public _setDetailsLayoutTask()
		{
			super();
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			_adjustDetailsLayoutHeight();
		}
	}
}

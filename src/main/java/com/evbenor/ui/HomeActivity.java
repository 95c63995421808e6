/*
 * Drives the marketplace home screen: a grid of hourlies and a list of hourlie categories in buyer
 * mode, or a list of job categories in seller mode, with a sliding side menu for navigation.
 * onCreate builds the views, then _requestData either reuses local data or starts server requests
 * and registers this activity as an observer on ObservingService. Results come back through
 * update, which fills the list and grid and counts finished requests until the mode's data is
 * marked complete. Static fields keep the mode, the completion flags and the first home list
 * across restarts of this activity, which restarts itself whenever the mode changes.
 */
package com.evbenor.ui;

import adapter.HourlieCategoryAdapter;
import adapter.HourlieListAdapter;
import adapter.JobCategoryAdapter;
import adapter.SlidingMenuAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import api.CloudMessagingManager;
import api.HourlieCategoryManager;
import api.HourlieManager;
import api.JobCategoryManager;
import api.LocaleManager;
import api.LocaleParser;
import api.MetaApiManager;
import api.RequestNotification;
import api.StreamManager;
import api.UserApiManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import config.Constants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import model.Hourlie;
import model.HourlieCategory;
import model.JobCategory;
import model.Stream;
import model.User;

import notifications.HourlieNotifications;
import notifications.JobNotifications;
import notifications.LocaleNotifications;
import notifications.UserNotifications;

import service.SessionService;

import session.SessionManager;

import utilities.AnalyticsTracker;
import utilities.AppRater;
import utilities.NetworkManager;
import utilities.ObservingService;

/**
 * Acts as the observer for request notifications and as the click listener for the sliding menu
 * list.
 */
public class HomeActivity extends SherlockListActivity implements Observer, AdapterView.OnItemClickListener{

	/**
	 * The two home modes: job categories (seller) or hourlie categories (buyer). The choice
	 * decides which requests are made, which menu is inflated and which view is shown.
	 */
	public enum SelectedServices{
		SELECTED_JOB_CATEGORIES,
		SELECTED_HOURLIE_CATEGORIES
	}
	
	public static final String EXTRA_MESSAGE = "message";
	/**
	 * Static cache of the first home hourlie list received, so a new instance can reuse it instead
	 * of reading local data again.
	 */
	private static ArrayList<Integer> _savedHourlieList;
	/**
	 * Static flags, one per mode, set in update once all of that mode's requests have reported;
	 * while set, _requestData fills the views from local data and makes no category or home-list
	 * requests.
	 */
	private static boolean _hourliesRequestsCompleted = false;
	private static boolean _jobsRequestsCompleted = false;
	/**
	 * Static so the mode survives the restart that onItemClick performs after a mode change;
	 * _assignSelectedServices overwrites it from preferences in each onCreate.
	 */
	private static SelectedServices _selectedServices = SelectedServices.SELECTED_HOURLIE_CATEGORIES;
	/**
	 * Makes the stored-user wipe in onCreate run only once per process, not once per activity
	 * instance.
	 */
	private static boolean _clearedMembers = false;
	
	private SlidingMenu _menu;
	private GridView _hourlieGridView;
	/**
	 * Ids of the hourlies shown in the grid; _populateGallery fills it only while it is null.
	 */
	private ArrayList<Integer> _hourlieList;
	private HourlieListAdapter _hourlieListAdapter;
	private ListView _listView;
	private HourlieCategoryAdapter _hourliesadapter = null;
	private JobCategoryAdapter _jobadapter = null;
	private Context _context = this;
	/**
	 * Counts category and home-list results (success or failure) for this instance; update
	 * compares it with 2 in hourlie mode and 1 in job mode.
	 */
	private Integer _completedRequests = 0;
	private ProgressBar _progressBar;
	/**
	 * Attached to the active Facebook session in onStart and removed in onStop; its call method
	 * does nothing.
	 */
	private Session.StatusCallback _statusCallback = new SessionStatusCallback();
	private SessionManager _session;
	private String _userEmail;
	private String _userPass;
	private String _account;
	private SlidingMenuAdapter _slidingAdapter;
	
	long time;
	long afterweek;
	long time1;
	PrefManager pref ;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_home);
    	
    	AnalyticsTracker.getInstance().startSession(this);
		AnalyticsTracker.getInstance().trackPageView("android_app_home_hourlies");
        
		 pref = new PrefManager(getApplicationContext());
		
    	try{
    		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
    	}catch(Exception error_){}
    	
    	// Must run before the sliding menu, title and requests below, since they all read
    	// _selectedServices.
    	_assignSelectedServices();	
    	_setupSlidingMenu();
    	_session = new SessionManager(getApplicationContext());
    	HashMap<String, String> user = _session.getUserDetails();
    	_userEmail = user.get("email");
    	_userPass = user.get("password");
    	_account = user.get("account");
    	
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	
    	ActionBar bar = getSupportActionBar();
        if(_selectedServices == SelectedServices.SELECTED_HOURLIE_CATEGORIES){
        	bar.setTitle("Hourlies");
        }else if(_selectedServices == SelectedServices.SELECTED_JOB_CATEGORIES){
        	bar.setTitle("Jobs");
        }
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
    	// The grid adapter has to exist before _requestData, because that path registers the
    	// adapter's observers and may fill the grid at once.
    	_setupGallery();
    	
    	 Log.e("value",pref.getcountervalue());
    	 time = System.currentTimeMillis();
     	
     	showDialogMessage_("hello");
    	
    	// Looked up before _requestData, which sets its visibility.
    	_progressBar = (ProgressBar) findViewById(R.id.progressBar1);
    	
    	if(!_clearedMembers){
    		// Clears every stored user record once per process, so user data is fetched fresh.
    		User clearedUser = new User(this, 0);
	    	clearedUser.removeAll();
	    	_clearedMembers = true;
    	}

    	// Runs even when offline, so locally stored categories and hourlies can still be shown;
    	// only the network steps below depend on being online.
    	_requestData();
    	
    	if(!isOnline()){
			Toast.makeText(this, "You are not connected to the Internet", Toast.LENGTH_SHORT).show();
			_progressBar.setVisibility(ProgressBar.INVISIBLE);
		}else{

			// The online branch sets up the Facebook session, restoring it from savedInstanceState
			// when possible, creating a new one otherwise, and opening it for read only when a
			// cached token was loaded.
			_session.createFirstConnection("true");	
	    	Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
	        Session session = Session.getActiveSession();
	        
	        
	        if (session == null) {
	            if (savedInstanceState != null) {
	                session = Session.restoreSession(this, null, _statusCallback, savedInstanceState);
	            }
	            if (session == null) {
	                session = new Session(this);
	            }
	            Session.setActiveSession(session);
	            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
	                session.openForRead(new Session.OpenRequest(this).setCallback(_statusCallback));
	            }
	        }
	        
	        // Schedules the periodic session service, then starts the build-date, locale and
	        // user-profile requests.
	        _startSessionService();
	        
	        new MetaApiManager(this).testBuildDateExpiry();
	        new LocaleManager(this).retrieveLocaleInformation();
	        
	        try{
	        	// A missing or non-numeric stored userId makes parseInt throw
	        	// NumberFormatException, so the profile request is skipped for guests.
	        	Integer userid = Integer.parseInt(user.get("userId"));
	        	if(userid != null){
	        		new UserApiManager(this).getUser(userid);
	        	} 
	        }catch(NumberFormatException exception){
	        	//Do Nothing
	        }
	        
	        //Sliding Menu Bounce Control
			SharedPreferences preferences = _context.getSharedPreferences("user_type_preferences", Constants.USER_PREFERENCES_MODE);
			// The bounce hint plays only while user_bounce is 0: it animates the menu after 2.5
			// seconds, and storing 1 stops it from playing on later launches.
			Integer bounce = preferences.getInt("user_bounce", 0);
	        if(bounce == 0){
	        	Handler handler = new Handler();
	        	handler.postDelayed(new Runnable() {
	        		public void run() {
	        			_menu.scrollWithBounceInterpolator();
	        		}
	        	}, 2500);

				SharedPreferences.Editor editor = preferences.edit();			
				editor.putInt("user_bounce", 1);
				editor.commit();
	        }
	        
	        // Passing null lets a stored login be replayed: Facebook accounts use their token,
	        // other accounts the saved email and password.
	        _processGuestInfo(null);		
			
			new CloudMessagingManager(this).initialisePlayServices();
		}
    }
   
    
    
    @SuppressLint("NewApi")
	public void showDialogMessage_(String message) {
        final Dialog dialog = new Dialog(this);
         Log.e("dialog","dialog");
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.home_dialogue);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        // Colour 0 is fully transparent, so only the dialog's own layout is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        ImageView click =(ImageView) dialog.findViewById(R.id.clickhere);
        ImageView ok = (ImageView) dialog.findViewById(R.id.ok);
        
        click.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.marketplace.example"));
                startActivity(in);
            }
        });
		
        ok.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
        
        
        
        dialog.show();
    }

    
	@Override
	public void onDestroy() {
		
		this._removeUserObservers();
		this._removeObservers();
		super.onDestroy();
	}
	
	
	/**
	 * Creates the grid adapter and wires grid taps to the hourlie gallery screen; the grid is
	 * filled later by _reloadDataOnViews.
	 */
	private void _setupGallery(){
	
		_hourlieListAdapter = new HourlieListAdapter(this);
		_hourlieGridView = (GridView) findViewById(R.id.gridView);
		
		_hourlieGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	        public void onItemClick(AdapterView<?> parent, View view,
	                int position, long id) {
	        	
	    		// Uses the position as an index into _hourlieList, which holds the ids currently
	    		// shown by the adapter.
	    		startHourlieActivity(_hourlieList.get(position));
	        }
	    });
		
		_hourlieGridView.setAdapter(_hourlieListAdapter);
	}
	
	/**
	 * Builds the left sliding menu attached to the whole window and routes its list clicks to
	 * onItemClick.
	 */
	private void _setupSlidingMenu(){
		View v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sliding_menu, null, true);
        _listView = (ListView)v.findViewById(R.id.slidingMenuListView);
        
        _menu = new SlidingMenu(this);
        _menu.setMode(SlidingMenu.LEFT);
        _menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Leaves 15 percent of the screen width visible behind the open menu; on a 1080-pixel-wide
        // screen that is 162 pixels.
        _menu.setBehindOffset((int) (metrics.widthPixels * 0.15f));
        _menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        _menu.setFadeDegree(0.5f);
        _menu.setMenu(v);
        
        _slidingAdapter = new SlidingMenuAdapter(_context);
        // Lets the menu adapter pick its items for the current mode and login state.
        _slidingAdapter.setSelectedServices();
        
        _listView.setAdapter(_slidingAdapter);
        _listView.setOnItemClickListener(this);
	}
	
	/**
	 * Reads the stored user type into _selectedServices: user_seller gives job mode, while
	 * user_buyer, any other value or a missing one gives hourlie mode. A missing value is null, so
	 * equalsIgnoreCase throws and the catch applies the default.
	 */
	private void _assignSelectedServices(){
		SharedPreferences preferences = _context.getSharedPreferences("user_type_preferences", Constants.USER_PREFERENCES_MODE);
		
		String usertype = preferences.getString("user_type", null);
		try{
			if(usertype.equalsIgnoreCase("user_buyer")){
				_selectedServices = SelectedServices.SELECTED_HOURLIE_CATEGORIES;
			}else if(usertype.equalsIgnoreCase("user_seller")){
				_selectedServices = SelectedServices.SELECTED_JOB_CATEGORIES;
			}else{
				_selectedServices = SelectedServices.SELECTED_HOURLIE_CATEGORIES;
			}
		}catch(Exception exception){
			_selectedServices = SelectedServices.SELECTED_HOURLIE_CATEGORIES; //Default
		}
	}

	/**
	 * Reverse of _assignSelectedServices, so the mode picked in the menu is restored after the
	 * activity restarts.
	 */
	private void _writeSelectedServices(){
		SharedPreferences preferences = _context.getSharedPreferences("user_type_preferences", Constants.USER_PREFERENCES_MODE);
		
		SharedPreferences.Editor editor = preferences.edit();
		if(_selectedServices == SelectedServices.SELECTED_HOURLIE_CATEGORIES){
			editor.putString("user_type", "user_buyer");
		}else if(_selectedServices == SelectedServices.SELECTED_JOB_CATEGORIES){
			editor.putString("user_type", "user_seller");
		}
		editor.commit();
	}
	
    @Override
    public void onStart() {
    	// If attaching the callback throws, the completion flags are cleared and data is requested
    	// again, which forces fresh server requests for the current mode.
    	try{
	    	if(isOnline()){
		        Session.getActiveSession().addCallback(_statusCallback);
	    	}
    	}catch(Exception e){
    		_hourliesRequestsCompleted = false;
    		_jobsRequestsCompleted = false;
    		_requestData();
    	}
    	
        super.onStart();

    }

    @Override
    public void onStop() {
    	// Mirrors onStart: detaches the callback, and on any exception clears the completion flags
    	// and requests data again.
    	try{
	    	if(isOnline()){
	    		Session.getActiveSession().removeCallback(_statusCallback);
	    	}
    	}catch(Exception e){
    		_hourliesRequestsCompleted = false;
    		_jobsRequestsCompleted = false;
    		_requestData();
    	}
    	
        super.onStop();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with code 3271 are not forwarded to the Facebook session; every other result is.
        if(3271 != resultCode){
        	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        // Stores the Facebook session so onCreate can restore it from savedInstanceState.
        Session.saveSession(session, outState);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	// Each mode has its own action bar menu; both offer search, handled in
    	// onOptionsItemSelected.
    	if(_selectedServices == SelectedServices.SELECTED_HOURLIE_CATEGORIES){
    		getSupportMenuInflater().inflate(R.menu.main_menu_hourlies, menu);
    	}else if(_selectedServices == SelectedServices.SELECTED_JOB_CATEGORIES){
    		getSupportMenuInflater().inflate(R.menu.main_menu_jobs, menu);
    	}
		
        return super.onCreateOptionsMenu(menu);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Only the home and search items are handled here; any other item goes to the superclass.
    	boolean handled = true;
    	
        switch (item.getItemId())
        {
        case android.R.id.home:
            // The up arrow toggles the sliding menu rather than going back.
            _menu.toggle(true);
            _progressBar.setVisibility(ProgressBar.INVISIBLE);
            break;
        case R.id.search:
        	if(_selectedServices == SelectedServices.SELECTED_HOURLIE_CATEGORIES){
				Intent intent = new Intent(this, HourlieSearchStartActivity.class);
				startActivity(intent);
    		}else if(_selectedServices == SelectedServices.SELECTED_JOB_CATEGORIES){
				Intent intent = new Intent(this, JobSearchStartActivity.class);
				startActivity(intent);
    		}
        	break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
       
        return handled;
    }
    
    @Override
    public void onBackPressed() {	
		// The first back press opens the menu; a press while the menu is open leaves the screen.
		if(_menu.isMenuShowing() == false){
			_menu.showMenu(true);
		}else{
			 super.onBackPressed();
		       finish();	
		}
    }
	
	private void startHourlieActivity(Integer id){	
		Intent intent = new Intent(this, HourlieGalleryActivity.class);
		intent.putExtra("hourlieId", id);
		// Brings an existing gallery activity to the front instead of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	@Override
    protected void onResume() {
	
    	if(_selectedServices == SelectedServices.SELECTED_HOURLIE_CATEGORIES){
			AnalyticsTracker.getInstance().trackPageView("android_app_home_buyer");
    	}else if(_selectedServices == SelectedServices.SELECTED_JOB_CATEGORIES){
    		AnalyticsTracker.getInstance().trackPageView("android_app_home_seller");
    	}
    	
		ListView listView = getListView();
		
		// In job mode the grid is hidden and the category list shown; in hourlie mode the list is
		// hidden, and the grid is made visible by _reloadDataOnViews once data arrives.
		if(_selectedServices == SelectedServices.SELECTED_JOB_CATEGORIES){
			_hourlieGridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}else{
			listView.setVisibility(View.GONE);
			
		}
		
	
		super.onResume();
    }
	
	@Override
    protected void onPause() {
		super.onPause();
    }    
	
	public boolean isOnline() {
		return NetworkManager.getInstance().isNetworkAvailable(this);
}    
	
	/**
	 * Schedules SessionService at once and then every 15 minutes, waking the device. Calling this
	 * again with the same PendingIntent replaces the earlier alarm instead of adding a second one.
	 */
	protected void _startSessionService(){
		Calendar cal = Calendar.getInstance();
		Intent intent = new Intent(this, SessionService.class);
		PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), (15 * 60 * 1000), pintent); //15 * 60 * 1000 -> 15 Min
	}
	
	/**
	 * Fills _hourlieList only while it is null, first from the static cache if it holds at least
	 * 20 ids, else from local storage, asking for 20; then redraws the grid. Example: a cache of
	 * 12 ids is too small, so local storage is read.
	 */
	protected void _populateGallery(){
		if(_hourlieList == null){ //Only load once
	        if(_savedHourlieList != null && _savedHourlieList.size() >= 20){
	        	_hourlieList = _savedHourlieList;
	        }else{
	        		Hourlie hourlie = new Hourlie(this, 0);
	        		_hourlieList =  hourlie.getHourlies(20);
	        }
		}
		_reloadDataOnViews();
	}
	
	/**
	 * Replays a stored login only when id is null, the session is logged in and an account type is
	 * stored; with a non-null id nothing happens. For Facebook it logs in with the open token,
	 * opens a session that is not yet closed, or opens the active session and allows login UI.
	 */
	protected void _processGuestInfo(Integer id){
		if(id == null && _session.isLoggedIn() && _account != null){
			if(_account.equals("facebook")){
				Session session = Session.getActiveSession();
				if (session.isOpened()) {
					new UserApiManager(this).loginWithToken("facebook", session.getAccessToken());
				} else if (!session.isClosed()) {
					session.openForRead(new Session.OpenRequest(this).setCallback(_facebookLoginCallback()));
				} else {
					Session.openActiveSession(this, true, _facebookLoginCallback());
				}
			}else if(_account.equals("pph")){
				new UserApiManager(_context).login(_userEmail, _userPass);
			}
		}
	}
	
	/**
	 * One-shot callback: it removes itself once the session is opened or closed, and sends the
	 * token login only when the session is opened.
	 */
	private Session.StatusCallback _facebookLoginCallback(){
		return new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened() || session.isClosed()) {
					session.removeCallback(this);
					if (session.isOpened()) {
						new UserApiManager(HomeActivity.this).loginWithToken("facebook", session.getAccessToken());
					}
				}
			}
		};
	}
	
	/**
	 * Posted with runOnUiThread so it works whichever thread calls it; it hides the progress bar,
	 * hands the current ids to the adapter and shows the grid.
	 */
	protected void _reloadDataOnViews(){
		//Do work on UI Thread
		runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        _progressBar.setVisibility(ProgressBar.INVISIBLE);
	        	//Hourlie Gallery View
	        _hourlieListAdapter.setList(_hourlieList);
			_hourlieGridView.setVisibility(View.VISIBLE); 
 			_hourlieGridView.setAdapter(_hourlieListAdapter);
 			
			        
	        }
	    });
		
	}
	
	/**
	 * User observers are registered on every call. If the current mode's data is already complete,
	 * the views are filled from local data with no new requests; otherwise the request observers
	 * are added before the requests start, so no result is missed.
	 */
	protected void _requestData(){
		_registerUserObservers(); //Register User Observers
		
		new UserApiManager(this).getUserStatus(false);
			

		if((_hourliesRequestsCompleted && _selectedServices == SelectedServices.SELECTED_HOURLIE_CATEGORIES) || 
				(_jobsRequestsCompleted && _selectedServices == SelectedServices.SELECTED_JOB_CATEGORIES)){ //If request has completed, we don't need to do anything
			_populateListView();
			_populateGallery();
			
			_progressBar.setVisibility(ProgressBar.INVISIBLE);
		}else{
			_progressBar.setVisibility(ProgressBar.VISIBLE);
			_registerObservers(); //Add observers for request event
			
			//Do Request According to Selected Services
	        if(_selectedServices == SelectedServices.SELECTED_HOURLIE_CATEGORIES){
	        	// Hourlie mode makes two tracked requests (categories and home list), which is why
	        	// update waits for 2 results; job mode makes one.
	        	new HourlieCategoryManager(this).getCategories(); //Get Categories
		        new HourlieManager(this).getHomeHourlies(); //Get List of Default Hourlies from Server
	        }else if(_selectedServices == SelectedServices.SELECTED_JOB_CATEGORIES){
	        	new JobCategoryManager(this).getCategories(); //Get Categories
	        }
		}
	}
	
	/**
	 * Builds each category adapter once, from all locally stored categories; later calls leave an
	 * existing adapter as it is. Only the job branch hides the progress bar, since in hourlie mode
	 * the gallery does that.
	 */
	protected void _populateListView(){
		runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	
	    		ListView listView = getListView();
    		
	    		if(_selectedServices == SelectedServices.SELECTED_HOURLIE_CATEGORIES){
		    		HourlieCategory hourliecategory = new HourlieCategory(_context);
		    		
		    		if(_hourliesadapter == null){
		    			_hourliesadapter = new HourlieCategoryAdapter(listView.getContext(), hourliecategory.getAll());
		    			listView.setAdapter(_hourliesadapter);
		    			_hourliesadapter.notifyDataSetChanged();
		    		}
				}else if(_selectedServices == SelectedServices.SELECTED_JOB_CATEGORIES){
		    		JobCategory jobcategory = new JobCategory(_context);
		    		
		    		if(_jobadapter == null){
		    			_jobadapter = new JobCategoryAdapter(listView.getContext(), jobcategory.getAll());
		    			listView.setAdapter(_jobadapter);
		    			_jobadapter.notifyDataSetChanged();
		    			
		    		}
		    		_progressBar.setVisibility(ProgressBar.INVISIBLE);
				}
	        }
	    });
	}
	
	/**
	 * Subscribes to cloud messaging 5 seconds after a login completes.
	 */
	private void _subscribeGcm(){
		final Activity activity = this; 
		new Handler().postDelayed(new Runnable(){
            public void run() {
            	new CloudMessagingManager(activity).subscribe();
            }
        }, 5000);
	}
	
	/**
	 * Observers for user, locale, hourlie-download and job notifications stay registered until
	 * onDestroy; any exception from the grid adapter's own registration is ignored.
	 */
	protected void _registerUserObservers(){
		try{ 
			_hourlieListAdapter.registerObservers();
		}catch(Exception e){
			//No observers attached, do nothing
		}
		
		ObservingService.getInstance().addObserver(UserNotifications.userIsGuestCompleteNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userIsGuestFailedNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userLoginCompleteNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userLoginFailedNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userLoginBadNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userViewCompleteNotification, this);
		ObservingService.getInstance().addObserver(LocaleNotifications.localeCompleteNotification, this);
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieDownloadCompleteNotification, this);
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieDownloadFailedNotification, this);
		ObservingService.getInstance().addObserver(JobNotifications.jobManagerJobNotification, this);
		ObservingService.getInstance().addObserver(JobNotifications.jobManagerJobFailNotification, this);
	}
	
	/**
	 * Observers for the tracked category and home-list requests of both modes; update removes them
	 * once the current mode's count is reached.
	 */
	protected void _registerObservers(){
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieCategoryDownloadCompleteNotification, this);
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieCategoryDownloadFailedNotification, this);
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieHomeListCompleteNotification, this);
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieHomeListFailedNotification, this);
		
		ObservingService.getInstance().addObserver(JobNotifications.jobCategoryDownloadCompleteNotification, this);
		ObservingService.getInstance().addObserver(JobNotifications.jobCategoryDownloadFailedNotification, this);
	}
	
	/**
	 * Removing an observer that was never added is expected here, since onDestroy calls this
	 * whether or not the requests finished.
	 */
	protected void _removeObservers(){
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieCategoryDownloadCompleteNotification, this);
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieCategoryDownloadFailedNotification, this);
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieHomeListCompleteNotification, this);
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieHomeListFailedNotification, this);
		
		ObservingService.getInstance().removeObserver(JobNotifications.jobCategoryDownloadCompleteNotification, this);
		ObservingService.getInstance().removeObserver(JobNotifications.jobCategoryDownloadFailedNotification, this);
		
			
	}
	
	protected void _removeUserObservers(){
		try{
			_hourlieListAdapter.removeObservers();
		}catch(Exception e){
			//Nothing was attached to begin with
		}
		
		ObservingService.getInstance().removeObserver(UserNotifications.userIsGuestCompleteNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userIsGuestFailedNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userLoginBadNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userLoginCompleteNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userLoginFailedNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userViewCompleteNotification, this);
		ObservingService.getInstance().removeObserver(LocaleNotifications.localeCompleteNotification, this);
		
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieDownloadCompleteNotification, this);
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieDownloadFailedNotification, this);
		ObservingService.getInstance().removeObserver(JobNotifications.jobManagerJobNotification, this);
		ObservingService.getInstance().removeObserver(JobNotifications.jobManagerJobFailNotification, this);
		
	}
	
	/**
	 * Dispatches on the notification name; data must be a RequestNotification. After the branch,
	 * request results are counted against the mode's target; for example in hourlie mode the
	 * category result makes 1 and the home-list result makes 2, which sets the hourlie flag and
	 * drops the request observers.
	 */
	@Override
	public void update(Observable observable, Object data) {
		// Target count: 2 in hourlie mode (categories and home list), 1 in job mode (categories
		// only).
		Integer trackedupdates = (_selectedServices == SelectedServices.SELECTED_HOURLIE_CATEGORIES) ? 2 : 1;
		RequestNotification requestnotification = (RequestNotification)data;
		
		if(requestnotification.getRequestName().equals(HourlieNotifications.hourlieCategoryDownloadCompleteNotification) ||
				requestnotification.getRequestName().equals(JobNotifications.jobCategoryDownloadCompleteNotification)){		
			_populateListView();
			_completedRequests += 1;
		}else if(requestnotification.getRequestName().equals(HourlieNotifications.hourlieCategoryDownloadFailedNotification) ||
				requestnotification.getRequestName().equals(JobNotifications.jobCategoryDownloadFailedNotification)){
			String errorType = (String) requestnotification.getValues().get("error");
			// A failed category download still fills the list from local storage when the error is
			// offline, and counts as a finished request either way.
			if(errorType.equals("offline")){ //Offline, try to load local items
				_populateListView();
			}
			_completedRequests += 1;
		}else if(requestnotification.getRequestName().equals(HourlieNotifications.hourlieHomeListCompleteNotification)){
			//Cache Data List
			ArrayList<Integer> list = (ArrayList<Integer>)requestnotification.getValues().get("hourlieList");
			// Setting _hourlieList before _populateGallery makes that method skip its local reload
			// and show this server list; only the first list is kept in the static cache.
			_hourlieList = list;
			if(_savedHourlieList == null){
				_savedHourlieList = list;
			}
			
			_populateGallery();
		
			_completedRequests += 1;
		}else if(requestnotification.getRequestName().equals(HourlieNotifications.hourlieHomeListFailedNotification)){
			String errorType = (String) requestnotification.getValues().get("error");
			// When offline, the grid is filled from the cache or local storage instead.
			if(errorType.equals("offline")){ //Offline, try to load local items
				_populateGallery();
			}
			_completedRequests += 1;
		}else if(requestnotification.getRequestName().equals(UserNotifications.userIsGuestCompleteNotification) || requestnotification.getRequestName().equals(UserNotifications.userIsGuestFailedNotification)){
			String errorType = (String) requestnotification.getValues().get("error");
			// Any guest result that is not an offline error hands its guestId to
			// _processGuestInfo.
			if(errorType == null || !errorType.equals("offline")){
					Integer id = (Integer)requestnotification.getValues().get("guestId");
					_processGuestInfo(id);
			}
		}else if(requestnotification.getRequestName().equals(UserNotifications.userLoginCompleteNotification)){
			new StreamManager(this).getNewCount();
			_subscribeGcm();
			// A Facebook login stores a fixed string in place of a password; other logins keep the
			// saved password. Both store the new user id and the locale currency.
			Integer id = (Integer)requestnotification.getValues().get("id"); //userid
			_userEmail = _session.getUserDetails().get("email");
			_userPass = _session.getUserDetails().get("password");
			
			Boolean token = (Boolean)requestnotification.getValues().get("token");
			if(token != null && token.equals(true)){ //is Facebook Token
				_session.createUserIdSession(id.toString());
				_session.createLoginSession(_userEmail, "Marketplace", new LocaleParser(_context).getCurrency(), "facebook");
				
			}else{
				_session.createUserIdSession(id.toString());
				_session.createLoginSession(_userEmail, _userPass, new LocaleParser(_context).getCurrency(), "pph");
		
			}
			
		}else if(requestnotification.getRequestName().equals(UserNotifications.userLoginFailedNotification)){
			Toast toast = Toast.makeText(this._context, "We weren't able to log you in. Please try again later...", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			// A failed login signs the user out locally and also closes any Facebook session,
			// clearing its token.
			_session.logoutUser();
			
			Session session = Session.getActiveSession();
			if(session != null){
				session.closeAndClearTokenInformation();
			}
		}else if(requestnotification.getRequestName().equals(UserNotifications.userLoginBadNotification)){	
			// Clears the stored stream and logs out before showing the error text from the
			// notification.
			_logoutCleanup();
			
			String error = (String) requestnotification.getValues().get("error");
			Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}else if(requestnotification.getRequestName().equals(UserNotifications.userViewCompleteNotification)){
			if(_session.isLoggedIn()){
				Integer id = (Integer)requestnotification.getValues().get("userId"); 
				Integer userid = Integer.parseInt(_session.getUserDetails().get("userId"));
				// Ignores profile results for any user other than the one logged in.
				if(!id.equals(userid)){ 
					return; 
				}
				
				User u = new User(this, id);
				u.load();
				// Only a user record that isn't clear updates the stored login with its currency
				// and redraws the category list.
				if(!u.isClear()){ //If Users status has changed, add to session
					_session.createLoginSession(_userEmail, _userPass, u.getCurrency(), _session.getUserDetails().get("account"));
					try{
						_hourliesadapter.notifyDataSetChanged();
					}catch(Exception e){
						//Adapter may not exist, ignore
					}
				}
			}
		}else if(requestnotification.getRequestName().equals(LocaleNotifications.localeCompleteNotification) && !_session.isLoggedIn()){
			//If we get an update and we aren't logged in, try to set currency to region;
			String localecurrency = new LocaleParser(_context).getCurrency();
			// Guests get the currency of their region, and the grid is redrawn to show it.
			_session.setCurrency(localecurrency);
			_hourlieListAdapter.notifyDataSetChanged();
		}

		if(_completedRequests >= trackedupdates){
			if(_selectedServices == SelectedServices.SELECTED_HOURLIE_CATEGORIES){
				_hourliesRequestsCompleted = true;
			}else{
				_jobsRequestsCompleted = true;
			}
			
			this._removeObservers();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(parent.getId() == R.id.slidingMenuListView){
			if(_session.isLoggedIn()){
				if(position == 0){ //User Control
					Intent intent = new Intent(this, UserControlActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}else if(position == 1){ //User Stream
					Intent intent = new Intent(this, StreamActivity.class);
					intent.putExtra("viaHome", Boolean.TRUE);
					startActivity(intent);
				}else if(position == 2){ //User Notifications
					Intent intent = new Intent(this, UserNotificationActivity.class);
					intent.putExtra("viaHome", Boolean.TRUE);
					startActivity(intent);
				}else if(position == 4){ //Browse Hourlies
					// Changing mode sets the static mode, resets the count, updates and persists
					// the menu state, then starts a fresh HomeActivity; finish() below closes this
					// one.
					_selectedServices = SelectedServices.SELECTED_HOURLIE_CATEGORIES;
					_completedRequests = 0;
					_slidingAdapter.setSelectedServices();
					_slidingAdapter.notifyDataSetChanged();
					_writeSelectedServices();
					Intent intent = new Intent(this, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}else if(position == 5){ //Search Hourlies
					Intent intent = new Intent(this, HourlieSearchStartActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}else if(position == 6){ //Post Job
					Intent intent = new Intent(this, PostJobSimpleActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}else if(position == 8){ //Browse Jobs
					_selectedServices = SelectedServices.SELECTED_JOB_CATEGORIES;
					_completedRequests = 0;
					_slidingAdapter.setSelectedServices();
					_slidingAdapter.notifyDataSetChanged();
					_writeSelectedServices();
					Intent intent = new Intent(this, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}else if(position == 9){ //Search Jobs					
					Intent intent = new Intent(this, JobSearchStartActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}else if(position == 10){ //Post Hourlie
					Intent intent = new Intent(this, PostHourlieActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}else if(position == 12){ //How It Works
					Intent intent = new Intent(this, HowItWorksActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}else if(position == 13){
					AppRater.showRateDialog(this);
					return;
				}else{
					return;
				}
				
				if(_menu.isMenuShowing()){
					_menu.toggle(true);
				}
			}else{
				if(position == 0){ //Login
					Intent intent = new Intent(this, LoginActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}else if(position == 2){ //Browse Hourlies
					_selectedServices = SelectedServices.SELECTED_HOURLIE_CATEGORIES;
					_completedRequests = 0;
					_slidingAdapter.setSelectedServices();
					_slidingAdapter.notifyDataSetChanged();
					_writeSelectedServices();
					Intent intent = new Intent(this, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}else if(position == 3){ //Search Hourlies
					Intent intent = new Intent(this, HourlieSearchStartActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}else if(position == 4){ //Post Job
					Intent intent = new Intent(this, PostJobSimpleActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}else if(position == 6){ //Browse Jobs
					_selectedServices = SelectedServices.SELECTED_JOB_CATEGORIES;
					_completedRequests = 0;
					_slidingAdapter.setSelectedServices();
					_slidingAdapter.notifyDataSetChanged();
					_writeSelectedServices();
					Intent intent = new Intent(this, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}else if(position == 7){ //Search Jobs					
					Intent intent = new Intent(this, JobSearchStartActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}else if(position == 8){ //Post Hourlie
					Intent intent = new Intent(this, PostHourlieActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}else if(position == 10){ //How It Works
					Intent intent = new Intent(this, HowItWorksActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}else if(position == 11){
					AppRater.showRateDialog(this);
					return;
				}else{
					return;
				}
				
				if(_menu.isMenuShowing()){
					_menu.toggle(true);
				}
			}
			
			// Runs only after a branch that launched another screen, so this screen is not left
			// under it.
			this.finish();
		}else if (parent.getId() == R.id.gridView && _selectedServices == SelectedServices.SELECTED_HOURLIE_CATEGORIES){
			startHourlieActivity(_hourlieList.get(position));
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try{
			if(_selectedServices == SelectedServices.SELECTED_HOURLIE_CATEGORIES){
				Intent i = new Intent(getApplicationContext(),
						HourlieListActivity.class);
				i.putExtra("mode", "category");
				i.putExtra("categoryId", _hourliesadapter.getId(position));
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
			}else if(_selectedServices == SelectedServices.SELECTED_JOB_CATEGORIES){
				JobCategory j = (JobCategory) new JobCategory(_context).getAll().get(position);
				 Intent i = new Intent(this, JobListActivity.class);
				 i.putExtra("mode", "category");
				 i.putExtra("categoryId",String.valueOf(j.getId()));
				 startActivity(i);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes all stored stream records, then ends the stored login session.
	 */
	protected void _logoutCleanup(){
		Stream s = new Stream(getApplicationContext(), 0);
		s.removeAll();
		_session.logoutUser();
	}
	
	/**
	 * Empty status callback, kept so there is an object to add in onStart and remove in onStop.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        	//Do nothing
        }
	}
}

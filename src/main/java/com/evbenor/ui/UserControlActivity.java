/*
 * Shows the signed-in user's account screen (name, email, photo, currency and links to other
 * screens) and handles logout, currency changes, photo upload and silent re-login. Requests go out
 * through UserApiManager, StreamManager and UserNotificationManager. Their results return
 * asynchronously via ObservingService into update, which dispatches on the request name. Each
 * onResume asks for the user's status, and the reply either logs the user back in, sends them to
 * the login screen, or refreshes counts and profile data. Profile values are cached in static
 * fields shared by all instances, and a Facebook session is kept alongside the local
 * SessionManager session.
 */
package com.evbenor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import api.CloudMessagingManager;
import api.LocaleParser;
import api.RequestNotification;
import api.StreamManager;
import api.UserApiManager;
import api.UserNotificationManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.applidium.shutterbug.FetchableImageView;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;

import environment.EnvironmentManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import model.Stream;
import model.User;

import notifications.StreamNotifications;
import notifications.UserNotifications;
import notifications.UserNotificationsNotifications;

import session.SessionManager;

import utilities.AnalyticsTracker;
import utilities.ObservingService;
import utilities.PictureUtilities;
import utilities.Utilities;

/**
 * Acts as its own click listener for the profile image and as the observer registered with
 * ObservingService, so both onClick and update land on this instance.
 */
public class UserControlActivity extends SherlockActivity implements View.OnClickListener, Observer {

	private TextView _txtUser;
	private TextView _txtEmail;
	/**
	 * Set to this activity in setup and handed to listeners and API managers that need a Context.
	 */
	private Context _context;
	/**
	 * Created in setup; every login, logout and currency write in this screen goes through it.
	 */
	private SessionManager _session;
	/**
	 * These four are static, so the last loaded profile outlives this activity being finished and
	 * recreated in the same process; setup shows them before any server reply, and _logoutCleanup
	 * nulls them.
	 */
	private static String _firstName = null;
	private static String _lastName = null;
	private static String _photo = null;
	private static String _currency = null;
	/**
	 * Code picked in the currency dialog (EUR, USD or GBP), read again when the currency request
	 * completes so it can be stored in the session; _logoutCleanup does not reset it.
	 */
	private static String _currencyValue = null;
	/**
	 * Credentials read from the session in setup and reused for password re-login and whenever the
	 * login session is rewritten.
	 */
	private String _userEmail;
	private String _userPass;
	/**
	 * Parsed from the session's userId string; user view replies are compared against it so only
	 * this user's profile is applied.
	 */
	private Integer _userId;
	private ProgressDialog _logoutDialog;
	private TextView _streamBtn;
	private TextView _notificationBtn;
	private TextView _editBtn;
	private TextView _currencyBtn;
	private FetchableImageView _image;
	/**
	 * Set by _logoutCleanup(false) so the next guest status reply is skipped instead of causing
	 * re-login or redirection; update clears it after that reply.
	 */
	private boolean _loggedOutAction;
	/**
	 * Path of the last gallery pick; when non-null the image dialog shows its remove button.
	 */
	private String _chosenImagePath;
	/**
	 * File URI the camera is told to write to; set before the capture intent starts and read again
	 * when its result returns.
	 */
	private Uri _imageURI;
	/**
	 * Account type from the session, such as "facebook" or "pph", or null; it picks which email is
	 * shown and how re-login is done.
	 */
	private String _account = "";
	
	/**
	 * Request codes for startActivityForResult; they differ so onActivityResult can tell a gallery
	 * pick from a camera capture.
	 */
	private static final int RESULT_LOAD_IMAGE = 3;
	private static final int REQUEST_CODE_CAPTURE_IMAGE = 103;
	
	/**
	 * Any exception thrown during setup, including a missing or non-numeric userId, ends in a
	 * local and Facebook logout and the activity finishing, so the screen is closed rather than
	 * left half set up.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_control);
		
		try {
			_setupActivity(savedInstanceState);
		}
		catch (Exception e) {
			_session.logoutUser();
		    Session session = Session.getActiveSession();
		    if (session != null) {
		        session.closeAndClearTokenInformation();
		    }
			finish();
		}
	}
	
	/**
	 * Wires views and click listeners, reads the stored session, registers observers, attaches or
	 * restores the Facebook session, and finally fills the name, currency and photo from the
	 * static cache once the views they write into have been found.
	 */
	private void _setupActivity(Bundle savedInstanceState) {
		// GA event
		AnalyticsTracker.getInstance().trackPageView("android_app_user_profile");
		
		// Show the Up button in the action bar.
		ActionBar bar = getSupportActionBar();
		bar.setTitle("My Account");
		bar.setDisplayHomeAsUpEnabled(true);

		_txtUser = (TextView) findViewById(R.id.txtUser);
		_txtEmail = (TextView) findViewById(R.id.txtEmail);
		_image = (FetchableImageView) findViewById(R.id.imageView1);
		_context = this;
		_loggedOutAction = false;
		
		TextView build = (TextView) findViewById(R.id.textView4);
		// The build label is visible only in the staging environment; INVISIBLE keeps its space in
		// the layout.
		if (EnvironmentManager.getInstance().getEnvironment() == EnvironmentManager.Environment.STAGING) {
			build.setVisibility(View.VISIBLE);
		}
		else {
			build.setVisibility(View.INVISIBLE);
		}
		
		_image.setOnClickListener(this);

		// init session
		_session = new SessionManager(getApplicationContext());
		
		// validate login
		_session.checkLogin();
		
		// get values from session
		HashMap<String, String> user = _session.getUserDetails();
		_userEmail = user.get("email");
		_userPass = user.get("password");
		String currency = user.get("currency");
		// A missing or non-numeric userId makes parseInt throw NumberFormatException here, which
		// onCreate catches.
		_userId = Integer.parseInt(user.get("userId"));
		_account = user.get("account");
		
		String fbEmail = _session.getFbEmail();

		_txtUser.setText("-");

		// Facebook accounts show the email the session keeps for Facebook; any other or null
		// account shows the stored login email.
		if (_account != null) {
			if (_account.equals("facebook")) {
				_txtEmail.setText(fbEmail);
			}
			else {
				_txtEmail.setText(_userEmail);
			}
		}
		else {
			_txtEmail.setText(_userEmail);
		}
		
		// detect if recently created account and show alert for user
		Bundle bundle = getIntent().getExtras();
		// An extra create_account equal to "success" means the account was just made, so a one-off
		// confirmation alert is shown; its Close button only dismisses it.
		if (bundle != null) {
			String createAccount = bundle.getString("create_account");
			if (createAccount.equals("success")) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Congratulations!");
				alert.setMessage("You have succefully created your account. You can now check your email and verify your account.");
				alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
					}
				});
				alert.show();
			}
		}

		// assign logout button action
		Button btnClose = (Button) findViewById(R.id.buttonClose);
		// Logs out locally and from Facebook first, then clears the tray, unsubscribes from push
		// and calls the server logout; the non-cancellable dialog stays up until a logout complete
		// or failed reply reaches update. The button is hidden just below, so logout is normally
		// reached through the signout menu item.
		btnClose.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				_session.logoutUser();
			    Session session = Session.getActiveSession();
			    if (session != null) {
			        session.closeAndClearTokenInformation();
			    }
		    	_clearNotificationBar();
		    	_unSubscribeGcm();
		    	new UserApiManager(_context).logout();
		    	_logoutDialog = new ProgressDialog(_context);				 
		    	_logoutDialog.setMessage("Logging out...");
		    	_logoutDialog.setIndeterminate(true);
		    	_logoutDialog.setCancelable(false);
		    	_logoutDialog.show();
			}
		});
		btnClose.setVisibility(View.INVISIBLE);

		// assign posted hourlies button action
		TextView postedHourlies = (TextView) findViewById(R.id.postedHourliesBtn);
		postedHourlies.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				Intent i = new Intent(UserControlActivity.this, PostedHourliesActivity.class);
				startActivity(i);
			}
		});

		// assign starred jobs button action
		TextView starredJobsBtn = (TextView) findViewById(R.id.textViewStarredJobs);
		starredJobsBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				Intent i = new Intent(UserControlActivity.this, JobListActivity.class);
				// Starred and My Jobs open the same JobListActivity, told apart only by the mode
				// and title extras; starred hourlies do the same with HourlieGridActivity.
				i.putExtra("mode", "starred");
				i.putExtra("title", "Starred");
				startActivity(i);
			}
		});

		// assign my jobs button action
		TextView postedJobsBtn = (TextView) findViewById(R.id.textViewMyJobs);
		postedJobsBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				Intent i = new Intent(UserControlActivity.this, JobListActivity.class);
				i.putExtra("mode", "posted");
				i.putExtra("title", "My Jobs");
				startActivity(i);
			}
		});

		// assign notifications button action
		_notificationBtn = (TextView) findViewById(R.id.notificationBtn);
		_notificationBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				Intent i = new Intent(UserControlActivity.this, UserNotificationActivity.class);
				startActivity(i);
			}
		});

		// assign favourites starred hourlies action
		TextView favouritesBtn = (TextView) findViewById(R.id.favouritesBtn);
		favouritesBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				Intent i = new Intent(UserControlActivity.this, HourlieGridActivity.class);
				i.putExtra("title", "Starred Hourlies");
				i.putExtra("mode", "starred");
				startActivity(i);
			}
		});

		// assign stream button action
		_streamBtn = (TextView) findViewById(R.id.streamBtn);
		_streamBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				Intent i = new Intent(UserControlActivity.this, StreamActivity.class);
				startActivity(i);
			}
		});
		
		// assign edit button action
		_editBtn = (TextView) findViewById(R.id.editProfileBtn);
		_editBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				Intent i = new Intent(UserControlActivity.this, EditProfileActivity.class);
				startActivity(i);
			}
		});
		
		// assign currency button action
		_currencyBtn = (TextView) findViewById(R.id.currencyBtn);
		_currencyBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				AlertDialog.Builder b = new AlertDialog.Builder(UserControlActivity.this);
				b.setTitle("Select Currency");
				// Item positions map to codes in the switch below: 0 is euro and EUR, 1 is dollar
				// and USD, 2 is pound and GBP.
				String[] types = {"\u20ac", "$", "\u00a3"};

				b.setItems(types, new DialogInterface.OnClickListener() 
				{
				    @Override
				    public void onClick(DialogInterface dialog, int which) 
				    {
				    	dialog.dismiss();
				        // Example: picking item 1 sets the label to "Currency: $" and
				        // _currencyValue to "USD", then setCurrency(_userId, "USD") is sent; the
				        // session is updated only when the complete reply arrives in update.
				        switch(which)
				        {
					        case 0:
					            _currencyBtn.setText("Currency: \u20ac");
					            _currencyValue = "EUR";
					            break;
					        case 1:
					        	_currencyBtn.setText("Currency: $");
					        	_currencyValue = "USD";
					            break;
					        case 2:
					        	_currencyBtn.setText("Currency: \u00a3");
					        	_currencyValue = "GBP";
					            break;
				        }
				        
				        new UserApiManager(_context).setCurrency(_userId, _currencyValue);
				    }

				});

				b.show();
			}
		});
		
		// Registered before any request is started here or in onResume, so their replies reach
		// update.
		_registerObservers();
		
		// CAPTURE FACEBOOK SIGNIN INFO
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
	    // Only when no Facebook session is active: restore one saved by onSaveInstanceState, else
	    // create a new one, make it active, and if a cached token was loaded, open it for reading
	    // with the status callback.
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

	    // safe assign if cached already
	    if ((_firstName != null) && (_lastName != null)) {
			_txtUser.setText(_firstName + " " + _lastName);
	    }
	    
	    // safe assign if cached already
	    if (_currency != null) {
			String currencySymbol = Utilities.getCurrencySymbol(_currency);
			_currencyBtn.setText("Currency: " + currencySymbol);	    		
	    }
	    
	    // safe assign if cached already
	    if (_photo != null) {
	    	_image.setImage(_photo);
	    }
	}
	
	// show the image dialog when the profile image is tapped
	public void onClick(View v) {
	    // Only the profile image is routed here; every other clickable view has its own listener.
	    switch (v.getId()) {
	    	case R.id.imageView1:
	    		_showImageDialog();
	    		break;
	    }
	}
		
	/**
	 * Toasts whether the Facebook session is open, once for each state change delivered to the
	 * status callback.
	 */
	private void updateView() {
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			Toast toast = Toast.makeText(getApplicationContext(), "Logged In ", Toast.LENGTH_LONG);
			toast.show();
		} else {
			Toast toast = Toast.makeText(getApplicationContext(), "Logged Out ", Toast.LENGTH_LONG);
			toast.show();
		}

	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // The callback is attached while the screen is visible and removed again in onStop, so
	    // state toasts appear only between these two calls.
	    Session.getActiveSession().addCallback(_statusCallback);
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    Session.getActiveSession().removeCallback(_statusCallback);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
        _removeObservers();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    Session session = Session.getActiveSession();
	    Session.saveSession(session, outState);
	}
	
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			updateView();
		}
		
	}

	/**
	 * One shared instance, so the add and remove in onStart and onStop refer to the same callback
	 * object.
	 */
	private Session.StatusCallback _statusCallback = new SessionStatusCallback();

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Gallery results carry the picked URI in data and are uploaded by file path; camera
	    // results are read from _imageURI set before the capture began, so data is not checked
	    // there. An exception while building the camera preview skips the upload, since postImage
	    // follows it in the same try.
	    if (resultCode == RESULT_OK) {
	        if (requestCode == RESULT_LOAD_IMAGE && data != null) {
	        	_assignChosenImage(data);
	        	new UserApiManager(_context).postImage(_userId, _chosenImagePath);
	    	} else if (requestCode == REQUEST_CODE_CAPTURE_IMAGE ) {
	    		try {
	    			_assignChosenImage(_imageURI);
	    			new UserApiManager(_context).postImage(_userId, _imageURI);
	    		}
	    		catch (FileNotFoundException fe) {}
	    		catch (IOException ioe) {}
	    	}
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_my_account_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home and back both return to HomeActivity with CLEAR_TOP, reusing an existing
			// instance in the back stack, and close this screen.
			Intent intent = new Intent(this, HomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		case R.id.signout:
			// Same steps as the logout button, but here the server logout is sent before the local
			// and Facebook sessions are cleared.
			_clearNotificationBar();
	    	_unSubscribeGcm();
	    	new UserApiManager(this).logout();
			_session.logoutUser();
		    Session session = Session.getActiveSession();
		    if (session != null) {
		        session.closeAndClearTokenInformation();
		    }
	    	_logoutDialog = new ProgressDialog(_context);				 
	    	_logoutDialog.setMessage("Logging out...");
	    	_logoutDialog.setIndeterminate(true);
	    	_logoutDialog.setCancelable(false);
	    	_logoutDialog.show();
	    	return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Starts the status check whose guest complete or failed reply drives _processGuestInfo
		// through update, so counts and profile are refreshed on every resume.
		new UserApiManager(this).getUserStatus(false);
	}
	
	@Override
    public void onBackPressed() {
		Intent setIntent = new Intent(UserControlActivity.this, HomeActivity.class);
		setIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(setIntent);
		finish();
    }
	
	// clear push notification tray
	private void _clearNotificationBar() {
    	NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	// GcmIntentService tags each push with its message, so all of them are cancelled.
    	nm.cancelAll();
	}
	
	/**
	 * Unsubscribes from push, then removes the stored registration id and app version from the
	 * preferences file named after HomeActivity, so no old registration stays stored after logout.
	 */
	private void _unSubscribeGcm() {
		new CloudMessagingManager(this).unsubscribe();
	    SharedPreferences prefs = this.getSharedPreferences(HomeActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.remove("registration_id");
	    editor.remove("appVersion");
	    // commit writes synchronously, before the logout steps that follow continue.
	    editor.commit();
	}
	
	/**
	 * A null id means the server sees a guest. If the local session still says logged in, the user
	 * is logged back in: "facebook" reopens the Facebook session and sends its token, "pph"
	 * resends the stored email and password, and any other account value does nothing. A null
	 * account, or no local login, opens the login screen and closes this one. A non-null id with a
	 * live session refreshes the notification count, stream count and profile; without one nothing
	 * happens.
	 */
	protected void _processGuestInfo(Integer id) {
		if (id == null) {
			// check if the user was logged in
			if (_session.isLoggedIn()) {
				// user was logged in, log them back in again
				if (_account != null) {
					if (_account.equals("facebook")) {
					    Session session = Session.getActiveSession();
					    // A session that is neither opened nor closed can be opened directly;
					    // otherwise a new active session is opened with login UI allowed.
					    if (!session.isOpened() && !session.isClosed()) {
					            session.openForRead(new Session.OpenRequest(this).setCallback(_statusCallback));
					    } else {
					            Session.openActiveSession(this, true, _statusCallback);
					    }
						// The token is read straight after the open call; the server's answer
						// returns through the login notifications handled in update.
						new UserApiManager(this).loginWithToken("facebook", Session.getActiveSession().getAccessToken());
					}
					else if (_account.equals("pph")) {
						new UserApiManager(_context).login(_userEmail, _userPass);
					}
				}
				else {
					Intent i = new Intent(getApplicationContext(), LoginActivity.class);
					startActivity(i);
					finish();
				}
			}
			else {
				Intent i = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(i);
				finish();
			}
		}
		else {
			if (_session.isLoggedIn()) {	
		    	// get new user notification count
				new UserNotificationManager(this).getNew();
				
		    	// get new stream count
				new StreamManager(this).getNewCount();
				
				// refresh any user info in case it changed
				new UserApiManager(this).getUser(_userId);
			}
		}
	}
	
	/**
	 * The Handler is created on the calling thread, so the subscription runs there after 5000 ms.
	 */
	private void _subscribeGcm() {
		final Activity activity = this;
		
		// Delay the GCM subscription by five seconds
		final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new CloudMessagingManager(activity).subscribe();
            }
        }, 5000);
	}
	
	// register observers to allow us to listen for specific API calls
	protected void _registerObservers() {
		// Fifteen request names: complete and failed pairs for guest status, logout, user view,
		// currency, login and image post, plus login bad and the two count replies;
		// _removeObservers must list exactly the same names.
		ObservingService.getInstance().addObserver(UserNotifications.userIsGuestCompleteNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userIsGuestFailedNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamNewCountCompleteNotification, this);
		ObservingService.getInstance().addObserver(UserNotificationsNotifications.userNewNotificationsCompleteNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userLogoutCompleteNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userLogoutFailedNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userViewCompleteNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userViewFailedNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userCurrencyCompleteNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userCurrencyFailedNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userLoginCompleteNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userLoginFailedNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userLoginBadNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userPostImageCompleteNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userPostImageFailedNotification, this);
	}
	
	// don't forget to unregister all observers we registered
	protected void _removeObservers() {
		// Mirrors _registerObservers name for name and is called from onDestroy.
		ObservingService.getInstance().removeObserver(UserNotifications.userIsGuestCompleteNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userIsGuestFailedNotification, this);
		ObservingService.getInstance().removeObserver(StreamNotifications.streamNewCountCompleteNotification, this);
		ObservingService.getInstance().removeObserver(UserNotificationsNotifications.userNewNotificationsCompleteNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userLogoutCompleteNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userLogoutFailedNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userViewCompleteNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userViewFailedNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userCurrencyCompleteNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userCurrencyFailedNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userLoginCompleteNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userLoginFailedNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userLoginBadNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userPostImageCompleteNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userPostImageFailedNotification, this);
	}

	// everytime a notification is posted by ObservingService, this method is called
	public void update(Observable observable, Object data) {
		
		// Every notification delivered here is cast to RequestNotification; the branch is chosen
		// by its request name and values are read from its map.
		RequestNotification requestnotification = (RequestNotification) data;
		
		if (requestnotification.getRequestName().equals (UserNotifications.userIsGuestCompleteNotification) || 
			requestnotification.getRequestName().equals (UserNotifications.userIsGuestFailedNotification)) {
			// get data from notification
			String error = (String) requestnotification.getValues().get("error");
			// An "offline" error leaves everything as it is, including _loggedOutAction; any other
			// or no error processes the guest id, unless a logout just happened, in which case
			// that one reply is skipped.
			if (error == null || !error.equals("offline")) {
				// not logged in or user id invalid, reset
				if (!_loggedOutAction) {
					Integer userid = (Integer) requestnotification.getValues().get("guestId");
					_processGuestInfo(userid);
				}
	    		_loggedOutAction = false;
			}
			
		}
	    else if (requestnotification.getRequestName().equals (StreamNotifications.streamNewCountCompleteNotification)) {
	    	// get data from notification
	    	Integer newcount = (Integer) requestnotification.getValues().get("newCount");
	    	// Counts above zero go into the label, e.g. newCount 3 gives "My Inbox (3)"; zero
	    	// leaves the previous text.
	    	if (newcount > 0) {
	               _streamBtn.setText("My Inbox (" + newcount + ")");
	    	}
	    }
	    else if (requestnotification.getRequestName().equals (UserNotificationsNotifications.userNewNotificationsCompleteNotification)) {
	    	// get data from notification
	    	Integer newcount = (Integer) requestnotification.getValues().get("newCount");
	    	if (newcount > 0) {
	               _notificationBtn.setText("Notifications (" + newcount + ")");
	    	}
	    }
		else if (requestnotification.getRequestName().equals (UserNotifications.userLogoutCompleteNotification) || 
				requestnotification.getRequestName().equals (UserNotifications.userLogoutFailedNotification)) {
			
			// Cleanup runs for failed logouts as well, so the local and Facebook sessions are
			// cleared either way; it also finishes this activity before the dialog is dismissed.
			_logoutCleanup(false);
			
			// close loading dialog
			if (_logoutDialog != null) {
				// The dialog exists only if a logout was started from this screen.
				if (_logoutDialog.isShowing()) {
				    _logoutDialog.dismiss();
				}
			}
		}
		else if (requestnotification.getRequestName().equals (UserNotifications.userViewCompleteNotification)) {
			// get data from notification
	    	Integer id = (Integer) requestnotification.getValues().get("userId");
			
			// Integer.equals compares values, so replies for other users are ignored.
			if (id.equals(_userId)) {
				User u = new User(this, id);
				u.load();
				// A loaded user that is not clear refreshes the static cache, the labels and the
				// photo, and rewrites the login session with the new currency and an empty account
				// string.
				if (!u.isClear()) {
					// user exists
					_firstName = u.getFirstName();
					_lastName = u.getLastName();
		    		_photo = u.getPhoto();
		    		_currency = u.getCurrency();
		            _txtUser.setText(_firstName + " " + _lastName);
					String currencySymbol = Utilities.getCurrencySymbol(_currency);
					_currencyBtn.setText("Currency: " + currencySymbol);
					_session.createLoginSession(_userEmail, _userPass, _currency, "");
				
					_image.setImage(_photo);
				}
			}
		}
		else if (requestnotification.getRequestName().equals (UserNotifications.userViewFailedNotification)) {
			
		}
		else if (requestnotification.getRequestName().equals (UserNotifications.userCurrencyCompleteNotification)) {
			// tracking
			AnalyticsTracker.getInstance().trackEvent("currency_change_action", "currency_change", "");
			
			// Stores the code picked in the dialog, which is still held in _currencyValue.
			_session.createLoginSession(_userEmail, _userPass, _currencyValue, "");
			
		}
		else if (requestnotification.getRequestName().equals (UserNotifications.userCurrencyFailedNotification)) {
			
		}
		else if (requestnotification.getRequestName().equals (UserNotifications.userLoginCompleteNotification)){
			// After a successful re-login, the stream count is refreshed, the push subscription is
			// scheduled and the session is rewritten.
			new StreamManager(this).getNewCount();
			
			_subscribeGcm();
			
			// get data from notification
			Integer id = (Integer) requestnotification.getValues().get("id");
			Boolean token = (Boolean) requestnotification.getValues().get("token");
			
			// if came from facebook signup
			if (token != null && token == true) {
				// create user id session
				_session.createUserIdSession(id.toString());
				
				// create login session
				_session.createLoginSession(_userEmail, "PeoplePerHour", new LocaleParser(_context).getCurrency(), "facebook");
			}
			else {
				// create user id session
				_session.createUserIdSession(id.toString());
				
				// create login session
				_session.createLoginSession(_userEmail, _userPass, new LocaleParser(_context).getCurrency(), "pph");

			}
			
			
		}
		else if (requestnotification.getRequestName().equals (UserNotifications.userLoginFailedNotification)) {
			// display error to user
			Toast toast = Toast.makeText(this, "We weren't able to log you in. Please try again later...", Toast.LENGTH_LONG);
	    	toast.setGravity(Gravity.CENTER, 0, 0);
	        toast.show();
	        
			// Clears the local and Facebook sessions but stays on this screen, unlike the login
			// bad branch.
			_session.logoutUser();
		    Session session = Session.getActiveSession();
		    if (session != null) {
		        session.closeAndClearTokenInformation();
		    }
		}
		else if (requestnotification.getRequestName().equals (UserNotifications.userLoginBadNotification)) {
			// Bad credentials send the user to the login screen and close this one; the server's
			// error text is then toasted.
			_logoutCleanup(true);
			
			// get data from notification
	    	String error = (String) requestnotification.getValues().get("error");
	    	Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
	    	toast.setGravity(Gravity.CENTER, 0, 0);
	        toast.show();
		}
		else if (requestnotification.getRequestName().equals (UserNotifications.userPostImageCompleteNotification)) {
			// Refetches the user so the user view reply brings the new photo and updates the
			// cache.
			Integer id = (Integer) requestnotification.getValues().get("userId");
			// update user profile
			new UserApiManager(this).getUser(id);
			
			AnalyticsTracker.getInstance().trackEvent("user_image_action", "user_image", "User ID:" + id);
		}
		else if (requestnotification.getRequestName().equals (UserNotifications.userPostImageFailedNotification)) {
			// A failed upload replaces the preview with the empty-image drawable.
			FetchableImageView v = (FetchableImageView) findViewById(R.id.imageView1);
    		v.setImageResource(R.drawable.image_for_empty_url);
		}
		
	}
	
	/**
	 * Resets the static profile cache, deletes stored stream data, and logs out locally and from
	 * Facebook. stay true opens the login screen; false sets _loggedOutAction so the next guest
	 * reply is skipped, and opens the home screen with FLAG_ACTIVITY_PREVIOUS_IS_TOP. Either way
	 * this activity finishes.
	 */
	protected void _logoutCleanup(boolean stay) {
		// reset user information
		_firstName = null;
		_lastName = null;
		_photo = null;
		_currency = null;

		// remove stream session
		Stream s = new Stream(getApplicationContext(), 0);
		s.removeAll();
	
		// logout session
		_session.logoutUser();
	    Session session = Session.getActiveSession();
	    if (session != null) {
	        session.closeAndClearTokenInformation();
	    }
	    
	    
	    if (stay) {
			// go to login screen
			Intent i = new Intent(getApplicationContext(), LoginActivity.class);
			startActivity(i);
	    }
	    else {
			_loggedOutAction = true;
			// refresh home screen
			Intent setIntent = new Intent(getApplicationContext(), HomeActivity.class);
			setIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			startActivity(setIntent);
	    }
	    
		finish();
	}
	
	/**
	 * Returns the album folder under dcim on external storage, or null if storage is not mounted
	 * or the folder could not be created and does not already exist. mkdirs also returns false for
	 * an existing folder, hence the exists check.
	 */
	private File getAlbumDir() {
	    File storageDir = null;
	    
	    String state = Environment.getExternalStorageState();
	    
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	
	    	storageDir = new File(Environment.getExternalStorageDirectory()  + "/dcim/PPH");
	        if (storageDir != null) {
	  		    if (! storageDir.mkdirs()) {
			        if (! storageDir.exists()){
			            storageDir = null;
			        }
			    }
			}
		}
	    
		return storageDir;
	}
	
	// Display dialog, to give user choice to either take a photo (launches camera) 
	// or select a photo (launches android media browser)
	protected void _showImageDialog() {

		// Capture is offered only when a camera and a capture intent are available and external
		// storage is mounted, because the photo is written there; otherwise only selection is
		// offered.
		String state = Environment.getExternalStorageState();
		Boolean sdpresent = state.equals(Environment.MEDIA_MOUNTED);

		 
		final Dialog dialog = new Dialog(UserControlActivity.this);
		dialog.setContentView(R.layout.dialog_image);
		dialog.setCancelable(true);	
        
		// assign dialog title
		dialog.setTitle("Capture or Select a photo");
		    
		Button capture = (Button) dialog.findViewById(R.id.capture);
		if (!PictureUtilities.isCameraAvailable(this.getApplicationContext()) || !PictureUtilities.isCaptureImageIntentAvailable(this.getApplicationContext()) || !sdpresent){
			capture.setVisibility(View.GONE);
			dialog.setTitle("Select a photo");
		}
		else{
			dialog.setTitle("Capture or Select a photo");
			
			// capture action
			capture.setOnClickListener(new View.OnClickListener() {

				@SuppressLint("SimpleDateFormat")
				public void onClick(View v) {
				
			    	
			    	try {
				        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				        
				        // The file name is IMG_ plus a yyyyMMdd_HHmmss timestamp and an
				        // underscore, placed in the album folder; its URI is kept in _imageURI for
				        // onActivityResult.
				        String albumF = getAlbumDir().getAbsolutePath();
				        Date date = new Date();
				        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd_HHmmss");
				        String timestamp = f.format(date);
				        String photopath = albumF + File.separator + "IMG_" + timestamp + "_" + ".jpg";
				        
				        File photo = new File(photopath);
				        _imageURI = Uri.fromFile(photo);
				        i.putExtra(MediaStore.EXTRA_OUTPUT, _imageURI);
				        
				        startActivityForResult(i, REQUEST_CODE_CAPTURE_IMAGE);
				        
						// The dialog closes only after the launch succeeds; on
						// ActivityNotFoundException it stays open and a toast is shown.
						dialog.cancel();
			    	}
			    	catch (ActivityNotFoundException e) {
			    		
			    		Toast toast = Toast.makeText(_context, "Your device doesn't support image capture", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
			    	}
				}
	
		    });
		}
		    
		// select action
		Button photo = (Button) dialog.findViewById(R.id.select);
		photo.setOnClickListener(new View.OnClickListener() {
	
			public void onClick(View v) {
				    	
			    // Gallery pick from external media; its result comes back under RESULT_LOAD_IMAGE.
			    Intent i = new Intent(Intent.ACTION_PICK,
			    		MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			    startActivityForResult(i, RESULT_LOAD_IMAGE);
			    
				dialog.cancel();
	
			}
	
		});
		
		// close action
		Button button = (Button) dialog.findViewById(R.id.close);
		button.setOnClickListener(new View.OnClickListener() {
	
			public void onClick(View v) {
			    	
				// close dialog
				dialog.cancel();
			}
	
		});
		
		// remove image action
		Button removebutton = (Button) dialog.findViewById(R.id.remove);
		removebutton.setOnClickListener(new View.OnClickListener() {
	
			public void onClick(View v) {
			    	
				// close dialog
				dialog.cancel();
				
				// Clears the chosen path and hides the image in this view only; nothing is sent to
				// the server.
				_assignChosenImage((Intent) null);
			}
	
		});
		
		if (_chosenImagePath != null) {
			// display this button if currently image is assigned, otherwise user
			// doesn't have an image and there is nothing to remove
			removebutton.setVisibility(View.VISIBLE);
		}
		else {
			// hide remove button if not necessary
			removebutton.setVisibility(View.GONE);
		}
		    
		// show dialog on screen
		dialog.show();
		
	}
		
	/**
	 * On null, clears _imageURI and hides the view; otherwise loads the bitmap through the content
	 * resolver and reduces it to an 82x82 thumbnail. Errors opening the image are thrown to the
	 * caller.
	 */
	public void _assignChosenImage(Uri uri) throws FileNotFoundException, IOException{
		
		FetchableImageView imageView = (FetchableImageView) findViewById(R.id.imageView1);

		if (uri == null) {
			_imageURI = null;
			imageView.setVisibility(View.INVISIBLE);
		}
		else{
			imageView.setVisibility(View.VISIBLE);
			
			Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), _imageURI);
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, 82, 82);
			imageView.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * On null, clears the chosen path and hides the view. Otherwise the URI is turned into a file
	 * path; if that fails, the method returns and leaves the previous path and view untouched. The
	 * file is decoded at full size and reduced to a centred 82x82 thumbnail.
	 */
	public void _assignChosenImage(Intent data) {
		
		FetchableImageView imageView = (FetchableImageView) findViewById(R.id.imageView1);

		if (data == null) {
			_chosenImagePath = null;
			imageView.setVisibility(View.INVISIBLE);
		}
		else{
			Uri selectedImage = data.getData();
	
	        String imagePath = Utilities.getRealPathFromURI(this, selectedImage);
	        if (imagePath == null)
	            return;
	        // assign path to global
	        _chosenImagePath = imagePath;
			
			imageView.setVisibility(View.VISIBLE);
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap bitmap = BitmapFactory.decodeFile(_chosenImagePath, options);
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, 82, 82);
			imageView.setImageBitmap(bitmap);
		}
	}
	
}

/*
 * Collects a name, email, password and currency choice, checks them locally, then sends an account
 * creation, a creation with a token, or a connect request through UserApiManager. Results come
 * back later as ObservingService notifications handled in update, which turns a finished creation
 * into a login, stores the session through SessionManager and moves to the next screen. Observers
 * are added in onCreate and removed in onDestroy, and one progress dialog field is shown before
 * each request and cancelled at the end of update. The intent extras "status" and "errorCode"
 * decide which fields show and which request the button sends.
 */
package com.evbenor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import api.CloudMessagingManager;
import api.LocaleParser;
import api.RequestNotification;
import api.UserApiManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;

import java.util.Observable;
import java.util.Observer;

import notifications.UserNotifications;

import session.SessionManager;

import utilities.AnalyticsTracker;
import utilities.NetworkManager;
import utilities.ObservingService;
import utilities.Utilities;

public class CreateAccountActivity extends SherlockActivity implements Observer
{
	private SessionManager _session;
	private EditText _firstName;
	private EditText _lastName;
	private EditText _password;
	private EditText _email;
	private TextView _tc;
	private Spinner _currencySpinner;
	private Context _context;
	/**
	 * When false, both the back action and a finished login start a new screen (HomeActivity or
	 * UserControlActivity); when true, the activity only finishes and returns to whoever opened
	 * it.
	 */
	private Boolean _actionOrigin = false;
	/**
	 * Null when the intent carries no "status" extra, in which case the button always sends a
	 * plain createUser.
	 */
	private String _connectionStatus;
	private String _token;
	private String _errorCode;
	/**
	 * Holds only the most recent dialog, because each request replaces it; update and onDestroy
	 * cancel whatever is held here.
	 */
	private ProgressDialog _progressDialog;
	/**
	 * Set only by the connect dialog; when non-null, update stores it in the login session instead
	 * of the main password field.
	 */
	private String _connectedPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account);
		
		_context = this;
		
		AnalyticsTracker.getInstance().trackPageView("android_app_user_created");
		
        ActionBar ab = getSupportActionBar();
        ab.setTitle("Create an Account");
        ab.setDisplayHomeAsUpEnabled(true);
		    
		_session = new SessionManager(getApplicationContext());
		
    	// Kept before any request can be sent and paired with the removal in onDestroy, so the
    	// activity listens for its whole lifetime.
    	_registerUserObservers();
    	
    	if (this.getIntent().hasExtra("actionOrigin"))
    	{
    		// getBoolean returns a primitive that defaults to false when the key holds no boolean.
    		_actionOrigin = this.getIntent().getExtras().getBoolean("actionOrigin");
    		if (_actionOrigin == null) { _actionOrigin = false; }
    	}
    	else
    	{
    		_actionOrigin = false;
    	}
		
		_firstName = (EditText)findViewById(R.id.firstName);
		_lastName = (EditText)findViewById(R.id.lastName);
		_password = (EditText)findViewById(R.id.password);
		_email = (EditText)findViewById(R.id.email);
		_currencySpinner = (Spinner)findViewById(R.id.currencySpinner);
		
		_connectionStatus = this.getIntent().getStringExtra("status");
		if (_connectionStatus != null) {
			String fname = this.getIntent().getStringExtra("fname");
			String lname = this.getIntent().getStringExtra("lname");
			String useremail = this.getIntent().getStringExtra("usermail");
			_token = this.getIntent().getStringExtra("token");
			_errorCode = this.getIntent().getStringExtra("errorCode");
			// A "failed" status with errorCode "not-connected" hides the password and prefills the
			// fields, since the account will be created from the token; "registered" prefills and
			// locks the fields so only the password is typed.
			if (_connectionStatus.equals("failed")) {
				if (_errorCode.equals("not-connected")) {
					_password.setVisibility(View.GONE);
					_firstName.setText(fname);
					_lastName.setText(lname);
					_email.setText(useremail);					
				} else if(_errorCode.equals("registered")) {
					_firstName.setText(fname);
					_firstName.setEnabled(false);
					_lastName.setText(lname);
					_lastName.setEnabled(false);
					_email.setText(useremail);
					_email.setEnabled(false);					
				}
			}
		}
		
		// The checks run in order and the first failure shows a toast and stops: network, first
		// name of at least 2 trimmed characters, last name of at least 3, password of at least 5
		// (skipped for "not-connected", where it is hidden), then email format. Example: " A "
		// trims to "A", length 1, so it is too short.
		Button btnShow = (Button) findViewById(R.id.button);
        btnShow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (!NetworkManager.getInstance().isNetworkAvailable(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), "You are not connected to the Internet", Toast.LENGTH_SHORT).show();
                } else if (_firstName.getText().toString().trim().length() <= 1) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Your first name is too short", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (_lastName.getText().toString().trim().length() < 3) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Your last name is too short", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (((_errorCode == null) || !_errorCode.equals("not-connected")) && (_password.getText().toString().trim().length() < 5)) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Your password is too short", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (!isEmailValid(_email.getText().toString())) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Your email address fromat is not valid", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (_connectionStatus != null) {
                    if (_connectionStatus.equals("failed")) {
                        if (_errorCode.equals("not-connected")) {
                            // The dialog is shown before the request so that update, which cancels
                            // it when a notification arrives, finds it in place.
                            _progressDialog = new ProgressDialog(CreateAccountActivity.this);
                            _progressDialog.setMessage("Please wait..");
                            _progressDialog.setIndeterminate(true);
                            _progressDialog.setCancelable(true);
                            _progressDialog.show();
                            new UserApiManager(_context).createUserWithToken(_firstName.getText().toString(), _lastName.getText().toString(), _email.getText().toString().trim(), _token);
                        } else if (_errorCode.equals("registered")) {
                            _progressDialog = new ProgressDialog(CreateAccountActivity.this);
                            _progressDialog.setMessage("Please wait..");
                            _progressDialog.setIndeterminate(true);
                            _progressDialog.setCancelable(true);
                            _progressDialog.show();
                            new UserApiManager(_context).connectUser(_email.getText().toString().trim(), _password.getText().toString(), _token);
                        }
                    } else {
                        _progressDialog = new ProgressDialog(CreateAccountActivity.this);
                        _progressDialog.setMessage("Please wait..");
                        _progressDialog.setIndeterminate(true);
                        _progressDialog.setCancelable(true);
                        _progressDialog.show();
                        new UserApiManager(_context).createUser(_firstName.getText().toString(), _lastName.getText().toString(), _email.getText().toString(), _password.getText().toString());
                    }
                } else {
                    _progressDialog = new ProgressDialog(CreateAccountActivity.this);
                    _progressDialog.setMessage("Please wait..");
                    _progressDialog.setIndeterminate(true);
                    _progressDialog.setCancelable(true);
                    _progressDialog.show();
                    new UserApiManager(_context).createUser(_firstName.getText().toString(), _lastName.getText().toString(), _email.getText().toString(), _password.getText().toString());
                }
			}
		     });
        
        _tc = (TextView)findViewById(R.id.textView3);
        // Lets the terms text scroll; a tap opens TermsAndConditions, and REORDER_TO_FRONT brings
        // an existing instance forward instead of stacking a second one.
        _tc.setMovementMethod(new ScrollingMovementMethod());
        
        _tc.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(CreateAccountActivity.this, TermsAndConditions.class);
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
			}
		});
        
        // The spinner lists the symbols Utilities returns for GBP, USD and EUR, in that order.
        String[] values = new String[] { Utilities.getCurrencySymbol("GBP"), Utilities.getCurrencySymbol("USD"), Utilities.getCurrencySymbol("EUR") };
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    _currencySpinner.setAdapter(adapter);
	    
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	/**
	 * matches() needs the whole string to fit the pattern, and the text is not trimmed here, so a
	 * trailing space fails even though the requests send the trimmed email.
	 */
	boolean isEmailValid(CharSequence email) {
		   return Patterns.EMAIL_ADDRESS.matcher(email).matches();
		}

	
	public void onDestroy()
	{
		// Observers go first so no notification reaches an activity being destroyed, and a dialog
		// still showing is cancelled before its window goes away.
		_removeUserObservers();
		if(_progressDialog != null && _progressDialog.isShowing()){
			_progressDialog.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		//check for action origin
		
		if(_actionOrigin == null || _actionOrigin.equals(false))
		{
			// With no caller to return to, HomeActivity is started with CLEAR_TOP and this
			// activity finishes; super.onBackPressed still runs afterwards in both cases, followed
			// by the reverse slide animation.
			Intent setIntent = new Intent(this,HomeActivity.class);
			setIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(setIntent);
			
			this.finish();
		}
		
		super.onBackPressed();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch(item.getItemId())
		{
			// The up arrow goes through onBackPressed, so both exits take the same route.
			case android.R.id.home:
				onBackPressed();
			break;
			
			default:
				handled = super.onOptionsItemSelected(item); 
		}
		
		return handled;
	}
	
	/**
	 * Shown when creation reports "registered": it asks for the existing password, keeps it in
	 * _connectedPassword, and sends connectUser with the trimmed email and the token. Empty input
	 * shows a toast and returns with the dialog still open.
	 */
	protected void _showConnectAccountDlg() {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_connect_account);
		dialog.setCancelable(true);
		dialog.setTitle("Enter your Gigbridge password");
		final EditText passwordEdit = (EditText) dialog.findViewById(R.id.editText1);
		
		Button button = (Button) dialog.findViewById(R.id.button1);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String password = passwordEdit.getText().toString();
				
				if(passwordEdit.getText().toString().equals("")) {
					Toast toast = Toast.makeText(getApplicationContext(), "Please enter your password", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return;
				} else {
					_connectedPassword = password;
				}
				new UserApiManager(_context).connectUser(_email.getText().toString().trim(), _connectedPassword, _token);
				
				_progressDialog = new ProgressDialog(CreateAccountActivity.this);
				_progressDialog.setMessage("Please wait..");
				_progressDialog.setIndeterminate(true);
				_progressDialog.setCancelable(true);
				_progressDialog.show();
				
				dialog.dismiss();
			}
		});
		
		Button buttonCancel = (Button) dialog.findViewById(R.id.button2);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();

	}
	
	/**
	 * Asks NetworkManager about connectivity using this activity as the context.
	 */
	protected boolean _isOnline() {
		return NetworkManager.getInstance().isNetworkAvailable(this);
	}
	
	/**
	 * Called after a login completes; the delayed Runnable holds the activity and runs 5000 ms
	 * later even if the activity has finished by then. new Handler() binds to the looper of the
	 * calling thread.
	 */
	private void _subscribeGcm(){
		final Activity activity = this;
		// subscribe once, after a short delay
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				new CloudMessagingManager(activity).subscribe();
			}
		}, 5000L);
		
	}
	/**************************************
	* Manage Notifications               *
	**************************************/    
	    protected void _registerUserObservers() {
	    	// The same five notification names are removed in _removeUserObservers, so a name
	    	// added here must also be added there.
	    	ObservingService.getInstance().addObserver(UserNotifications.userCreateCompleteNotification, this);
	    	ObservingService.getInstance().addObserver(UserNotifications.userCreateFailedNotification, this);
	    	ObservingService.getInstance().addObserver(UserNotifications.userCreateBadNotification, this);
	    	ObservingService.getInstance().addObserver(UserNotifications.userLoginCompleteNotification, this);
	    	ObservingService.getInstance().addObserver(UserNotifications.userLoginFailedNotification, this);
	    }
	
	    protected void _removeUserObservers() {
	    	ObservingService.getInstance().removeObserver(UserNotifications.userCreateCompleteNotification, this);
	    	ObservingService.getInstance().removeObserver(UserNotifications.userCreateFailedNotification, this);
	    	ObservingService.getInstance().removeObserver(UserNotifications.userCreateBadNotification, this);
	    	ObservingService.getInstance().removeObserver(UserNotifications.userLoginCompleteNotification, this);
	    	ObservingService.getInstance().removeObserver(UserNotifications.userLoginFailedNotification, this);
	    }    
	    
	    /**
	     * Each notification carries a RequestNotification whose name picks the branch: finished
	     * creation starts a login, finished login stores the session and leaves, failed login
	     * clears the app and Facebook sessions, "bad" creation either opens the connect dialog or
	     * shows the server's error text, and failed creation shows a toast.
	     */
	    public void update(Observable observable, Object data) {
	    	RequestNotification requestnotification = (RequestNotification)data;
	    	 
	    	if(requestnotification.getRequestName().equals(UserNotifications.userCreateCompleteNotification)) {
	    		//login now 
	    		AnalyticsTracker.getInstance().trackEvent("create_user_action", "create_user", "");
	    		// A true "token" value means the account was made from the token, so the login
	    		// goes through loginWithToken with "facebook"; otherwise the untrimmed email and
	    		// password fields are used.
	    		Boolean token = (Boolean)requestnotification.getValues().get("token");
	    		if(token != null && token.equals(true)) {
	    			new UserApiManager(this).loginWithToken("facebook", _token);
	    		} else {
	    			new UserApiManager(this).login(_email.getText().toString(), _password.getText().toString());
	    		}
	    	
	    	} else if(requestnotification.getRequestName().equals(UserNotifications.userCreateFailedNotification)) {
	    		Toast toast = Toast.makeText(this, "There was a problem while creating your account. Please try again later...", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
	    		
	    	} else if(requestnotification.getRequestName().equals(UserNotifications.userLoginCompleteNotification)) {
	    		_subscribeGcm();
	    		// The user id arrives as an Integer and is stored in the session as its decimal
	    		// string.
	    		Integer id = (Integer)requestnotification.getValues().get("id");
	    		_session.createUserIdSession(id.toString());
				// The session keeps the trimmed email, the raw password text (the one typed in the
				// connect dialog when there is one), the currency from
				// LocaleParser and the login type: "facebook" after a login with the token, else "pph".
				Boolean token = (Boolean)requestnotification.getValues().get("token");
				_session.createLoginSession(_email.getText().toString().trim(), _connectedPassword != null ? _connectedPassword : _password.getText().toString(), new LocaleParser(_context).getCurrency(), token != null && token ? "facebook" : "pph");
				_session.createFbEmailSession(_email.getText().toString().trim());
	    		AnalyticsTracker.getInstance().trackEvent("login_action", "login_user", "User ID: "+id);
	    		
	    		// A false origin opens UserControlActivity with the extra create_account=success
	    		// and no animation; the activity finishes in either case.
	    		if(_actionOrigin == null || _actionOrigin.equals(false)) {
	    			Intent i = new Intent(CreateAccountActivity.this, UserControlActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					i.putExtra("create_account", "success");					
					startActivity(i);
	    		}
	    		
	    		this.finish();	    		
	    		
	    	} else if(requestnotification.getRequestName().equals(UserNotifications.userLoginFailedNotification)) {
	    		
	    		Toast toast = Toast.makeText(this, "We weren't able to log you in. Please try again later...", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				
	    		//destroy session
	    		_session.logoutUser();
	    		// Closing the active Facebook session and clearing its token means the next
	    		// attempt does not reuse the token that just failed.
	    		Session session = Session.getActiveSession();
				if (session != null) {
					session.closeAndClearTokenInformation();
				}
				
	    	} else if(requestnotification.getRequestName().equals(UserNotifications.userCreateBadNotification)) {
	    		// "registered" means the email already has an account, so the connect dialog asks
	    		// for its password; any other value is shown to the user as it stands.
	    		String error = (String)requestnotification.getValues().get("error");
	    		if(error.equals("registered")) {
        			_showConnectAccountDlg();
        		} else {
        			Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
        		}
	    	}
	    	
	    	// Runs after every branch, including a finished creation, so the spinner goes away
	    	// while the follow-up login is still pending.
	    	if(_progressDialog != null && _progressDialog.isShowing()){
				_progressDialog.cancel();
			}
	    }
	
	}

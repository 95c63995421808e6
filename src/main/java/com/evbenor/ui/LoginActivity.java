/*
 * Shows a username and password login screen, rejects blank fields, and starts a login request
 * through UserApiManager while a spinner is shown. The outcome arrives later through update(),
 * because the activity registers with ObservingService for three login notifications in onCreate
 * and unregisters in onDestroy. On success it stores the user id and credentials in
 * SessionManager, schedules a cloud messaging subscription five seconds later, and either opens
 * UserControlActivity or just finishes, depending on the actionOrigin extra. The _iamvisible flag
 * gates update(), so notifications are ignored while the Facebook or account-creation screen has
 * been opened from here.
 */
package com.evbenor.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import utilities.ObservingService;

public class LoginActivity extends SherlockActivity implements Observer {
	
	private Context _context;
	/**
	 * Cleared when handing off to FacebookLoginActivity or CreateAccountActivity and set again in
	 * onResume; update() does nothing while it is false.
	 */
	private boolean _iamvisible;
	private ProgressDialog _progressDialog;
	/**
	 * True when the caller passed actionOrigin=true; then Back and a successful login return to
	 * the caller instead of moving on. The value is forwarded to the Facebook and create-account
	 * screens.
	 */
	private Boolean _actionOrigin = false;
	/**
	 * Captured on each login tap so update() can save them in the login session once the success
	 * notification arrives.
	 */
	private String _username;
	private String _password;
	private SessionManager _session;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_login);
		AnalyticsTracker.getInstance().trackPageView("android_app_login_page");
		
		//setup action bar
		final ActionBar ab=this.getSupportActionBar();
		ab.setTitle("Login");
		ab.setDisplayHomeAsUpEnabled(true);
		
		// A missing extra defaults to false, so the screen acts as a standalone entry and
		// navigates onward itself.
		if(this.getIntent().hasExtra("actionOrigin")){
			_actionOrigin=getIntent().getExtras().getBoolean("actionOrigin");
			if(_actionOrigin==null){_actionOrigin=false;}
		}else{
			_actionOrigin=false;
		}
		
		_iamvisible=true;
		// Registering here pairs with the removal in onDestroy, so the activity stays subscribed
		// for its whole lifetime, not only while resumed.
		this._registerUserObservers();
		
		
		_context=this;
		_session = new SessionManager(getApplicationContext());
		
		final EditText txtUsername=(EditText)this.findViewById(R.id.email);
		final EditText txtPassword=(EditText)this.findViewById(R.id.password);
		
		Button btnLogin=(Button)this.findViewById(R.id.loginBtn);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				_username=txtUsername.getText().toString();
				_password=txtPassword.getText().toString();
				
				// Both checks trim, so a field of only spaces counts as blank; only the first
				// blank field is reported.
				if(_username.trim().length()==0){
					Toast rToast=Toast.makeText(_context, "Your username cannot be blank", Toast.LENGTH_LONG);
					rToast.setGravity(Gravity.CENTER,0,0);
					rToast.show();
				}else if(_password.trim().length()==0){
					Toast rToast=Toast.makeText(_context, "Your password cannot be blank", Toast.LENGTH_LONG);
					rToast.setGravity(Gravity.CENTER,0,0);
					rToast.show();
				}else{
					// The dialog is cancelable, so the user can dismiss it while the request still
					// runs and its result still reaches update().
					_progressDialog = new ProgressDialog(LoginActivity.this);
			        _progressDialog.setCancelable(true);
			        _progressDialog.setMessage("Please wait...");
			        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			        _progressDialog.setProgress(0);
			        _progressDialog.show();
			        
					UserApiManager uam=new UserApiManager(_context);
					// Nothing comes back from this call; the screen reacts only when one of the
					// registered login notifications reaches update().
					uam.login(txtUsername.getText().toString(), txtPassword.getText().toString());
				}
			}
		});
		
		Button fbBtn=(Button)this.findViewById(R.id.fbBtn);
		fbBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cleared before leaving so login notifications delivered while the Facebook
				// screen is on top are not acted on here; onResume sets it back.
				_iamvisible=false;
				Intent i=new Intent(LoginActivity.this,FacebookLoginActivity.class);
				i.putExtra("actionOrigin", _actionOrigin);
				// REORDER_TO_FRONT brings an existing FacebookLoginActivity forward instead of
				// stacking a second one.
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
			}
		});
		
		TextView createAccount=(TextView)this.findViewById(R.id.createAccountTxt);
		createAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_iamvisible=false;
				Intent i=new Intent(LoginActivity.this,CreateAccountActivity.class);
				i.putExtra("actionOrigin", _actionOrigin);
				startActivity(i);
			}
		});
		
		overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up always goes to HomeActivity; CLEAR_TOP removes activities above an existing
                // HomeActivity, and this one finishes.
                Intent intent = new Intent(this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
	public void onBackPressed(){
		// Back mirrors the Up button only when the screen was not opened with actionOrigin;
		// otherwise it pops back to the caller.
		if(_actionOrigin==null || _actionOrigin.equals(false)){
			Intent setIntent = new Intent(this, HomeActivity.class);
			setIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(setIntent);
			finish();	
		}else{
			super.onBackPressed();
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to the active Facebook Session so its login flow can complete.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

	@Override
	public void onResume(){
		_iamvisible=true;
		super.onResume();
	}
	
	@Override
	public void onDestroy(){
		_removeUserObservers();
		super.onDestroy();
	}
	
	/**
	 * Runs CloudMessagingManager.subscribe five seconds later on a Handler created on the calling
	 * thread; the runnable keeps a reference to this activity even after finish().
	 */
	private void _subscribeGcm(){
		
		final Activity activity=this;
		final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
        	  CloudMessagingManager cmm=new CloudMessagingManager(activity);
      		  cmm.subscribe();
          }
        }, 5000);
	}

	protected void _registerUserObservers() {
		ObservingService.getInstance().addObserver(UserNotifications.userLoginCompleteNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userLoginFailedNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userLoginBadNotification, this);
	}
	
	protected void _removeUserObservers() {
		ObservingService.getInstance().removeObserver(UserNotifications.userLoginCompleteNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userLoginFailedNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userLoginBadNotification, this);
	}

	@Override
	public void update(Observable observable, Object data) {
		// When not visible the notification is dropped entirely, and the progress dialog is left
		// as it is.
		if(_iamvisible){
			RequestNotification updateNotification=(RequestNotification)data;
			
			if(updateNotification.getRequestName().equals(UserNotifications.userLoginCompleteNotification)){
				_subscribeGcm();
				
				// The value under id is cast to Integer, so the notification's values map must
				// hold an Integer there.
				Integer id = (Integer)updateNotification.getValues().get("id");
				
				// Create a new session for the user
				_session.createUserIdSession(id.toString());
	            
				//create a login session for the user
				LocaleParser lp = new LocaleParser(_context);
				// Stores the typed credentials together with the currency from LocaleParser and
				// the literal pph.
				_session.createLoginSession(_username, _password, lp.getCurrency(),"pph");
				
				// Only a standalone login moves on to UserControlActivity; with actionOrigin set,
				// the finish below returns the user to the screen that asked for login.
				if(_actionOrigin==null || _actionOrigin.equals(false)){
					Intent i=new Intent(LoginActivity.this, UserControlActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(i);
				}
				
				// send a tracking event
				AnalyticsTracker gat=AnalyticsTracker.getInstance();
				gat.trackEvent("login_action", "login_user", "User ID: "+id);
				
				finish();
			}else if(updateNotification.getRequestName().equals(UserNotifications.userLoginFailedNotification)){
				
				// A failed request clears the stored app session and any Facebook session token.
				_session.logoutUser();
				Session aSession = Session.getActiveSession();
				if(aSession!=null){
					aSession.closeAndClearTokenInformation();
				}
				// Posted through runOnUiThread so the toast is made on the main thread whatever
				// thread delivered the notification.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast rToast=Toast.makeText(_context, "We weren't able to log you in. Please try again later...", Toast.LENGTH_LONG);
						rToast.setGravity(Gravity.CENTER,0,0);
						rToast.show();	
					}
				});
			}else if(updateNotification.getRequestName().equals(UserNotifications.userLoginBadNotification)){
				// The text under error is shown as given; unlike the failed branch, the stored
				// session is kept.
				String errorMessage = (String)updateNotification.getValues().get("error");
				Toast rToast=Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
				rToast.setGravity(Gravity.CENTER,0,0);
				rToast.show();
			}
			
			// Dismisses the spinner after every handled notification; the empty catch also absorbs
			// the case where no dialog was ever created because no login tap happened.
			try{
				_progressDialog.dismiss();
			}catch(Exception e){
				
			}
			
		}
	}
}

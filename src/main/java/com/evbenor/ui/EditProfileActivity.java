/*
 * Shows the signed-in user's profile in four editable fields, checks them locally, and sends the
 * edit through UserApiManager. The outcome arrives later as one of three ObservingService
 * notifications handled in update. onCreate registers the activity as an observer before the form
 * can be submitted, and onDestroy removes it again and dismisses any open progress dialog. A valid
 * submit shows an indeterminate progress dialog, and update cancels it whichever notification
 * arrives. The user id used for loading, submitting and reloading is read from the session's
 * stored details each time.
 */
package com.evbenor.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import api.RequestNotification;
import api.UserApiManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import model.User;

import notifications.UserNotifications;

import session.SessionManager;

import utilities.AnalyticsTracker;
import utilities.NetworkManager;
import utilities.ObservingService;

public class EditProfileActivity extends SherlockActivity implements Observer {
	
	/**
	 * Holds the activity itself, so the anonymous click listener can hand it to UserApiManager.
	 */
	private Context _context;
	private SessionManager _session;
	private Typeface _font;
	
	private EditText _firstName;
	private EditText _lastName;
	private EditText _jobTitle;
	private EditText _about;
	private Button _button;
	
	/**
	 * Created anew on every valid submit and null until the first one, which is why onDestroy and
	 * update check for null before cancelling.
	 */
	private ProgressDialog _progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_edit_profile);
		
		this._context = this;
		
		AnalyticsTracker.getInstance().trackPageView("android_app_user_edited");
		
		ActionBar ab = getSupportActionBar();
		ab.setTitle("Edit profile");
		ab.setDisplayHomeAsUpEnabled(true);
        
        // Session Manager
  		this._session = new SessionManager(this.getApplicationContext());
  		 
        // Registering before any request can be sent means a reply to an edit cannot arrive
        // unobserved.
        this._registerObservers();
        
        this._font = Typeface.createFromAsset(this._context.getAssets(), "OpenSans-Regular.ttf");
        
        this._firstName = (EditText) this.findViewById(R.id.editProfileName);
        this._lastName = (EditText) this.findViewById(R.id.editProfileSurname);
        this._jobTitle = (EditText) this.findViewById(R.id.editProfileTitle);
        this._about = (EditText) this.findViewById(R.id.editProfileAbout);
        this._button = (Button) this.findViewById(R.id.editProfileButton);
        
        this._firstName.requestFocus();
        
        // Must run after the findViewById calls because it writes into the fields; it may finish
        // the activity when no stored user is found.
        this._assignUser();
        this._setupFonts();
        
        // Submit button click listener
        this._button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
								
				// Check for network connection
				if (!NetworkManager.getInstance().isNetworkAvailable(getApplicationContext()))
				{
					Toast.makeText(getApplicationContext(), "You are not connected to the Internet", Toast.LENGTH_SHORT).show();
					return;
				}
								
				// Check first name is at least 2 chars
				else if (_firstName.getText().toString().trim().length() <= 1)
				{
					// Lengths are measured after trimming, so an input of " A " becomes "A" of
					// length 1 and is rejected here.
					Toast t = Toast.makeText(getApplicationContext(), "Your first name is too short", Toast.LENGTH_LONG);
			        t.setGravity(Gravity.CENTER, 0, 0);
			        t.show();
			        return;
				}
				
				// Check last name is not empty
				else if (_lastName.getText().toString().trim().length() < 1)
				{
					Toast t = Toast.makeText(getApplicationContext(), "Your last name is too short", Toast.LENGTH_LONG);
			        t.setGravity(Gravity.CENTER, 0, 0);
			        t.show();
			        return;
				}
					
				// Check job title is not empty
				else if (_jobTitle.getText().toString().trim().length() < 1)
				{
					Toast t = Toast.makeText(getApplicationContext(), "Your job title is too short", Toast.LENGTH_LONG);
			        t.setGravity(Gravity.CENTER, 0, 0);
			        t.show();
			        return;
				}
						
				// Check description is not empty
				else if (_about.getText().toString().trim().length() < 1)
				{
					Toast t = Toast.makeText(getApplicationContext(), "Your About text must be at least 20 characters", Toast.LENGTH_LONG);
			        t.setGravity(Gravity.CENTER, 0, 0);
			        t.show();
			        return;
				}
				
				// Built on the activity rather than the application context because a dialog needs
				// an activity window; cancelable so the user can dismiss it while the request
				// runs.
				_progressDialog = new ProgressDialog(EditProfileActivity.this);
		        _progressDialog.setMessage("Please wait..");
		        _progressDialog.setIndeterminate(true);
		        _progressDialog.setCancelable(true);
			
    			_progressDialog.show();
				
    			// get user id
    			HashMap<String, String> user = _session.getUserDetails();
    			// Integer.parseInt throws NumberFormatException if the stored id is absent (null)
    			// or not numeric.
    			int userid = Integer.parseInt(user.get("userId"));
    			    			
    			UserApiManager manager = new UserApiManager(_context);
    			// Sends the untrimmed field text; the result is reported only through update, not
    			// returned here.
    			manager.editUser(userid, _firstName.getText().toString(), _lastName.getText().toString(), _jobTitle.getText().toString(), _about.getText().toString());				
			}
		});
					
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	@Override
	public void onDestroy() {
		// Observers are removed first, so a late notification cannot reach the destroyed activity.
		this._removeObservers();
		if (_progressDialog != null && _progressDialog.isShowing())
			_progressDialog.cancel();
		super.onDestroy();
	}
		
	@Override
	protected void onResume() { 
	    super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Set after super so the slide-out animation replaces the default transition.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // The up arrow enabled in onCreate behaves exactly like the back button, including its
	        // animation.
	        case android.R.id.home:
	        	this.onBackPressed();
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Loads the user for the session's id and copies first name, last name, title and about into
	 * the fields; when the loaded user reports isClear the screen closes, since there is nothing
	 * to edit.
	 */
	public void _assignUser() {
				
		HashMap<String, String> user = this._session.getUserDetails();
		int userid = Integer.parseInt(user.get("userId"));
		
		User u = new User(this, userid);
		u.load();
		
		if (!u.isClear()) {
			this._firstName.setText(u.getFirstName());
			this._lastName.setText(u.getLastName());
			this._jobTitle.setText(u.getTitle());
			this._about.setText(u.getAbout());
		} else {
			finish();
		}
	}
	
	/**
	 * Applies the typeface loaded in onCreate, so _font must already be set.
	 */
	public void _setupFonts() {
		this._firstName.setTypeface(this._font);
		this._lastName.setTypeface(this._font);
		this._jobTitle.setTypeface(this._font);
		this._about.setTypeface(this._font);
	}
	
	/**
	 * Each add here must be matched by a remove in _removeObservers, or the shared service keeps a
	 * reference to this activity.
	 */
	protected void _registerObservers() {
		ObservingService.getInstance().addObserver(UserNotifications.userEditCompleteNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userEditFailedNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userEditBadNotification, this);
	}
	
	protected void _removeObservers() {
		ObservingService.getInstance().removeObserver(UserNotifications.userEditCompleteNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userEditFailedNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userEditBadNotification, this);
	}

	@Override
	public void update(Observable observable, Object data) {
		if (_progressDialog != null && _progressDialog.isShowing())
			_progressDialog.cancel();
		
		RequestNotification n = (RequestNotification)data;
		if (n.getRequestName().equals(UserNotifications.userEditCompleteNotification)) {
			Toast t = Toast.makeText(this, "Your profile has been updated", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
	        t.show();
	        
	        // Reload the user
	        HashMap<String, String> user = this._session.getUserDetails();
			int userid = Integer.parseInt(user.get("userId"));
			// Fetches a fresh copy of the user after a successful edit; its result is not awaited
			// before leaving the screen.
			new UserApiManager(this._context).getUser(userid);
			
			// Track user action
	        AnalyticsTracker.getInstance().trackEvent("edit_user_action", "user_change", "");
	        
	        // Leaves with the same animation as the back button.
	        this.onBackPressed();
			
		}
		else if (n.getRequestName().equals(UserNotifications.userEditFailedNotification)) {
			Toast t = Toast.makeText(this, "There was a problem while editing your profile. Please try again later...", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
	        t.show();
		}
		else if (n.getRequestName().equals(UserNotifications.userEditBadNotification)) {
			Toast t = Toast.makeText(this, "Please make sure you have filled all fields and \"About\" is at least 20 characters...", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
	        t.show();
		}
	}
}

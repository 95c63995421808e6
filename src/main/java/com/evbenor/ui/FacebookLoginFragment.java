/*
 * Runs the Facebook login. The SDK LoginButton opens a session with email permission, then a /me
 * Graph request fetches the user, and its access token goes to UserApiManager.loginWithToken. The
 * server's answer returns through ObservingService as one of three login notifications handled in
 * update. Success stores ids in SessionManager, schedules the push subscription and closes the
 * host. Failure clears both sessions, and a bad result forwards the Facebook details to account
 * creation. UiLifecycleHelper must receive each lifecycle callback for the SDK session to follow
 * the fragment, and the host must call setActivity before onCreate runs, since _activity is used
 * there.
 */
package com.evbenor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import api.CloudMessagingManager;
import api.LocaleParser;
import api.RequestNotification;
import api.UserApiManager;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import notifications.UserNotifications;

import session.SessionManager;

import utilities.ObservingService;

public class FacebookLoginFragment extends Fragment implements Observer {
    
	private UiLifecycleHelper _helper;
	private Activity _activity;
	private SessionManager _session;
	private View _view;
	/**
	 * Saved when the /me request succeeds; later forwarded to account creation.
	 */
	private String _token;
	/**
	 * These three are filled by buildUserInfoDisplay and stay empty until the /me reply arrives.
	 */
	private String _email = "";
	private String _fname = "";
	private String _lname = "";
	/**
	 * When true, a finished login only closes the host instead of opening the next screen.
	 */
	private Boolean _actionOrigin = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.activity_login_fb, container, false);
	    _view = view;
	    
	    LoginButton authButton = (LoginButton) view.findViewById(R.id.authButton);
	    authButton.setFragment(this);
	    // Only email read permission is requested; the email is needed for the stored login and
	    // account creation.
	    authButton.setReadPermissions(Arrays.asList("email"));
	    
	    return view;
	}
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    this._registerUserObservers();
	    
	    this._session = new SessionManager(this._activity);
	    
	    // The helper forwards SDK session changes to callback, which routes them to
	    // onSessionStateChange.
	    _helper = new UiLifecycleHelper(_activity, callback);
	    _helper.onCreate(savedInstanceState);
	}
	 
	/**
	 * Called from both the SDK callback and onResume, so an open session sends the /me request,
	 * and then a login, each time either path fires.
	 */
	private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
	    // Reads _view, so onCreateView must have run first.
	    final TextView textView = (TextView) _view.findViewById(R.id.userInfoTextView);
	    final UserApiManager manager = new UserApiManager(this._activity);
	    
	    // When session is successfully opened, show the user info and log in with the token
	    if (state.isOpened()) {
	        textView.setVisibility(View.VISIBLE);

	        // make request to the /me API
	        Request.newMeRequest(session, new Request.GraphUserCallback() {
	            
	        	// callback after Graph API response with user object
                  @Override
                  public void onCompleted(GraphUser user, Response response) {
                  // With a null user, for example after a failed Graph request, the text is left
                  // unchanged and no login is sent.
                  if (user != null) {
                  
                	  // Display the parsed user info
                	  textView.setText(buildUserInfoDisplay(user));
                	  
                	  _token = session.getAccessToken();
                	  
                	  // Posted to the UI thread so loginWithToken is always started from the main
                	  // thread.
                	  _activity.runOnUiThread(new Runnable() {
          	        	 
    		        	@Override
    		        	public void run() {
    		        		manager.loginWithToken("facebook", _token);
    		        	}
                	  });
                    }
                }
             }).executeAsync();
	        
	    } else if (state.isClosed()) {
	        textView.setVisibility(View.INVISIBLE);
	    }
	}
	 
	@Override
	public void onResume() {
	    super.onResume();
	    
	    // For scenarios where the main activity is launched and user session is not null, the session state change notification may not be triggered. Trigger it if it's open/closed.
        Session session = Session.getActiveSession();
        // Only open or closed states are replayed; a session that is still opening is left to the
        // SDK callback.
        if (session != null && (session.isOpened() || session.isClosed()) ) {
            onSessionStateChange(session, session.getState(), null);
        }

	    _helper.onResume();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // The helper must see the result of the login dialog for the session to open.
	    _helper.onActivityResult(requestCode, resultCode, data);
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onPause() {
	    _helper.onPause();
	    super.onPause();
	}
	 
	@Override
	public void onDestroy() {
	    // Observers are removed before the helper shuts down the session tracking.
	    _removeUserObservers();
	    _helper.onDestroy();
	    super.onDestroy();
	}
	 
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    _helper.onSaveInstanceState(outState);
	    super.onSaveInstanceState(outState);
	}
	 
	/**
	 * A field initializer, so it already exists when onCreate hands it to the helper.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        onSessionStateChange(session, state, exception);
	    }
	};
	
	public void setActionOrigin(Boolean origin) {
		this._actionOrigin = origin;
	}
	
	public void setActivity(Activity activity) {
		this._activity = activity;
	}
	
	/**
	 * Returns "Email: " plus the address and two newlines, and, as a side effect, stores the first
	 * name, last name and email that update later puts into the session and account-creation
	 * extras.
	 */
	private String buildUserInfoDisplay(GraphUser user) {
	    String userInfo = "";
	    
	    String text = String.format("Email: %s\n\n", user.getProperty("email"));
	    userInfo += text;

	    this._fname = user.getFirstName();
	    this._lname = user.getLastName();
	    
	    this._email = (String) user.getProperty("email");
	    
	    return userInfo;
	}
	
	/**
	 * Waits 5000 ms before subscribing; new Handler() binds to the calling thread, so that thread
	 * must have a Looper.
	 */
	private void _subscribeGcm() {
        Handler handler = new Handler(); 
	    handler.postDelayed(new Runnable() { 
	         public void run() { 
	        	 CloudMessagingManager messagingManager = new CloudMessagingManager(_activity);
	 	    	 messagingManager.subscribe();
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
		RequestNotification n = (RequestNotification)data;
		
		final FragmentActivity f = (FragmentActivity) FacebookLoginFragment.this._activity;
		
		if (n.getRequestName().equals(UserNotifications.userLoginCompleteNotification)) {
			this._subscribeGcm();
			
			// The id is expected to be an Integer; any other type makes the cast throw
			// ClassCastException.
			Integer id = (Integer)n.getValues().get("id");
			this._session.createUserIdSession(id.toString());
			this._session.createLoginSession(this._email, "ExampleMarketplace", new LocaleParser(this._activity).getCurrency(), "facebook");
			this._session.createFbEmailSession(this._email);
			
		    // A null or false origin opens UserControlActivity; true only closes the host,
		    // returning to the screen that started the login.
		    if (this._actionOrigin == null || this._actionOrigin.equals(false)) {
		    	Intent i = new Intent(this._activity, UserControlActivity.class);

		        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        startActivity(i);
			}
		    
		    f.getSupportFragmentManager().popBackStack();
		    f.finish();
			    
		} else if (n.getRequestName().equals(UserNotifications.userLoginFailedNotification)) {
				    
		    // Clears the stored login and the Facebook token, so the next attempt begins with a
		    // fresh Facebook login.
		    this._session.logoutUser();
			
		    Session session = Session.getActiveSession();
			if (session != null) {
				session.closeAndClearTokenInformation();
			}
					
			// Toast, navigation and finish all touch the UI, so they are posted to the UI thread.
			this._activity.runOnUiThread(new Runnable() {
			 	 
				@Override
			 	public void run() {
				Toast t = Toast.makeText(FacebookLoginFragment.this._activity, "We weren't able to log you in. Please try again later...", Toast.LENGTH_LONG);
			        t.setGravity(Gravity.CENTER, 0, 0);
			        t.show();
					   
				    if (FacebookLoginFragment.this._actionOrigin == null || FacebookLoginFragment.this._actionOrigin.equals(false)) {
				    	Intent i = new Intent(FacebookLoginFragment.this._activity, LoginActivity.class);
				    	startActivity(i);
					}
					   
				    f.getSupportFragmentManager().popBackStack();
					f.finish();
				}
			});	
		} else if (n.getRequestName().equals(UserNotifications.userLoginBadNotification)) {
			// "not-connected" and "registered" open CreateAccountActivity with the same extras,
			// and errorCode tells them apart; any other value only closes the host.
			String error = (String)n.getValues().get("error");
			
			if (error.equals("not-connected")) {
				
				Intent i = new Intent(getActivity().getApplicationContext(), CreateAccountActivity.class);
		        i.putExtra("status", "failed");
		        i.putExtra("fname", this._fname);
		        i.putExtra("lname", this._lname);
		        i.putExtra("usermail", this._email);
		        i.putExtra("token", this._token);
		        i.putExtra("errorCode", error);
		        
		        startActivity(i);
				
	        } else if (error.equals("registered")) {
	        	
	        	Intent i = new Intent(getActivity().getApplicationContext(), CreateAccountActivity.class);
		        i.putExtra("status", "failed");
		        i.putExtra("fname", this._fname);
		        i.putExtra("lname", this._lname);
		        i.putExtra("usermail", this._email);
		        i.putExtra("token", this._token);
		        i.putExtra("errorCode", error);
		        
		        startActivity(i);
	        	
	        }
			
			// Closing runs for every bad result, including unrecognised error codes.
			f.getSupportFragmentManager().popBackStack();
			f.finish();
			
		}
	}
}

/*
 * Shows one freelancer's profile, loaded as a User for the "userId" extra, and lets a logged-in
 * viewer send that user a contact message. onCreate reads the extras and subscribes the activity
 * to ObservingService notification names. It then fills the views in _setUser and asks
 * UserApiManager whether the user is online; each result comes back through update. Contacting
 * runs as a chain: showContactDlg's send button calls UserApiManager.contact, the completion
 * notification stores the returned stream id and shows _showContactSentAlert, and its Ok button
 * asks StreamManager to view that stream. The stream-view completion opens WorkStreamActivity and
 * finishes this activity. The _progress dialog is shared across these steps and dismissed at the
 * end of every update.
 */
package com.evbenor.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import api.RequestNotification;
import api.StreamManager;
import api.UserApiManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.applidium.shutterbug.FetchableImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import model.Stream;
import model.User;
import model.UserPortfolioItem;

import notifications.HourlieNotifications;
import notifications.StreamNotifications;
import notifications.UserNotifications;

import session.SessionManager;

import utilities.AnalyticsTracker;
import utilities.NetworkManager;
import utilities.ObservingService;

public class FreelancerActivity extends SherlockActivity implements Observer {

	/**
	 * Activity reference kept so the anonymous listeners can build managers, users, dialogs and
	 * intents from it.
	 */
	private Context _context;
	/**
	 * Progress dialog for the pending contact or stream request. A new one replaces it at each
	 * request, and update dismisses it; it stays null until the first request is made.
	 */
	private ProgressDialog _progress;
	private SessionManager _session;
	/**
	 * Id of the profile shown, read from the "userId" extra. It is used to load the user, to check
	 * online status, to send the contact and to open the portfolio.
	 */
	private Integer _userId;
	/**
	 * Stream id returned by a completed contact. It stays null until update receives
	 * userContactCompleteNotification, and both the alert's Ok step and the stream-view result
	 * read it.
	 */
	private Integer _streamId;
	/**
	 * Value of the "pop" extra; when true, back navigation starts HomeActivity.
	 */
	private Boolean _pops;
	/**
	 * True only when the activity was launched with an "actionOrigin" extra set to true.
	 */
	private Boolean _actionOrigin = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_freelancer);
		// Show the Up button in the action bar.
		ActionBar bar = getSupportActionBar();
		bar.setTitle("Profile");
        bar.setDisplayHomeAsUpEnabled(true);
        
        // Is this launching from contact button?
    	if (getIntent().hasExtra("actionOrigin")) {
    		_actionOrigin = getIntent().getExtras().getBoolean("actionOrigin");
    		if (_actionOrigin == null) {
    			_actionOrigin = false;
    		}
    	} else {
    		_actionOrigin = false;
    	}
    	
    	View contactview = findViewById(R.id.contactLayout);
    	// A launch with actionOrigin true hides the whole contact area, so no contact can be
    	// started from that screen.
    	if (_actionOrigin.equals(true)) {
    		contactview.setVisibility(View.GONE);
    	}
		_context = this;
		_session = new SessionManager(this);
		// getExtras() must be non-null here. A missing "userId" key reads as 0 and a missing "pop"
		// key as false.
		_userId = getIntent().getExtras().getInt("userId");
		_pops = getIntent().getExtras().getBoolean("pop");
		
		// Hide contact button if current user.
		if (_session.isLoggedIn()) {
			SessionManager n = new SessionManager(this);
	        // The session stores the user id as a string, so it is parsed before being compared
	        // with _userId; viewers of their own profile get no contact area.
	        Integer me = Integer.parseInt((String) n.getUserDetails().get("userId"));
	        if (me != null && me.equals(_userId)) {
        		contactview.setVisibility(View.GONE);
	        }
		}

		// Observers are registered before _setUser and the online check so that any notification
		// those requests post reaches update.
		_registerObservers();
		
		_setUser();
		
		Button contact = (Button)findViewById(R.id.btnContact);
		contact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// fetch user
            	User user = new User(_context, _userId);
        		user.load();
        		showContactDlg(user.getFirstName());
            }
        });
		
		  // Check if user is online
		UserApiManager manager = new UserApiManager(_context);
		// The answer arrives as userOnlineCompleteNotification, and update shows the status label
		// only when it names this user as online.
		manager.isUserOnline(_userId);

		AnalyticsTracker.getInstance().trackPageView("android_app_freelancer_details");
		// Slides in from the right; onBackPressed plays the matching left animations.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected void onResume() {
	 	super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		// With "pop" true, HomeActivity is started and this activity finished. The normal back
		// handling and the left slide animation then still run.
		if (_pops != null && _pops.equals(true)) {
			Intent setIntent = new Intent(this,HomeActivity.class);
		    setIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		    startActivity(setIntent);
		    finish();
		}
		super.onBackPressed();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

    }
	
	@Override
	public void onDestroy() {
		// Unsubscribes the same names registered in onCreate, so update is no longer called for
		// this destroyed activity.
		_removeObservers();
		super.onDestroy();
	}
	
	/**
	 * Loads the user for _userId and fills the profile views with its data, fonts, flag, level
	 * badge and portfolio link. If the loaded user is clear, nothing is filled and the layout
	 * keeps its defaults.
	 */
	@SuppressLint("DefaultLocale")
	public void _setUser() {
		User user = new User(this, _userId);
		user.load();
		if (!user.isClear()) {
			TextView name = (TextView)findViewById(R.id.nameTxtView);
			Typeface titleFont = Typeface.createFromAsset(getAssets(), "Museo700-Regular.otf");
			name.setTypeface(titleFont);
			// Shows the first name plus last initial, e.g. "Ann" and "Smith" give "Ann S.". An
			// empty last name shows the first name alone.
			name.setText(user.getFirstName() + (user.getLastName().length() == 0 ? "" : " " + user.getLastName().substring(0, 1)+ "."));
			
	        
			TextView occupation = (TextView)findViewById(R.id.occupationTxtView);
			Typeface occupationFont = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
			occupation.setText(user.getTitle());
			occupation.setTypeface(occupationFont);
			
			TextView aboutTitle = (TextView)findViewById(R.id.aboutTitleTextView);
			Typeface aboutTitleFont = Typeface.createFromAsset(getAssets(), "OpenSans-Bold.ttf");
			aboutTitle.setTypeface(aboutTitleFont);
			
			TextView about = (TextView)findViewById(R.id.aboutTextView);
			Typeface aboutFont = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
			about.setText(user.getAbout());
			about.setTypeface(aboutFont);
			
			
			TextView portfolio = (TextView)findViewById(R.id.portfolioTextView);
			portfolio.setTypeface(aboutTitleFont);
			
			FetchableImageView userPhoto = (FetchableImageView) findViewById(R.id.userPhoto);
			userPhoto.setImage(user.getPhoto());

			TextView city = (TextView)findViewById(R.id.cityTxtView);
			city.setText(user.getCity() + ", " + user.getCountryCode());

			TextView levelName = (TextView)findViewById(R.id.levelNameTxtView);
			levelName.setText(user.getLevel());		
			
			
			TextView rating = (TextView)findViewById(R.id.ratingTxtView);
			TextView percent = (TextView)findViewById(R.id.textView6);
			
			// A zero rating shows "-" and hides the percent sign. Otherwise the rating is scaled
			// by 100 and rounded, so 0.87 shows as "87" followed by "%".
			if (user.getRating() == 0) {
				
				rating.setText("-");				
				percent.setVisibility(View.INVISIBLE);
			} else {
				rating.setText("" + Math.round(user.getRating()*100));		
				percent.setText("%");
			}
			
			try {
				
				// The country code is lowercased to form the asset path, so "GB" opens
				// "flags/gb.png". If that asset cannot be opened, the IOException skips the level
				// badge and the status-label hiding below.
				InputStream is = this.getResources().getAssets()
						.open("flags/" + user.getCountryCode().toLowerCase() + ".png");

				ImageView flag = (ImageView)findViewById(R.id.flagImgView);
				flag.setImageBitmap(BitmapFactory.decodeStream(is));
				is.close();
				
				InputStream imgLevel = null;
				
				// Maps the five known level names to badge assets, e.g. "Hero" to
				// user_level_10.png. Any other name falls back to the same badge as "Pro".
				String level = user.getLevel();
				if (level.equals("Rookie")) {
					imgLevel = this.getResources().getAssets()
							.open("userlevel/user_level_2.png");					
				} else if (level.equals("Rising Star")) {
					imgLevel = this.getResources().getAssets()
							.open("userlevel/user_level_4.png");
				} else if (level.equals("Pro")) {
					imgLevel = this.getResources().getAssets()
							.open("userlevel/user_level_7.png");
				} else if (level.equals("Hero")) {
					imgLevel = this.getResources().getAssets()
							.open("userlevel/user_level_10.png");
				} else if (level.equals("Super Hero")) {
					imgLevel = this.getResources().getAssets()
							.open("userlevel/user_level_12.png");
				} else {
					imgLevel = this.getResources().getAssets()
							.open("userlevel/user_level_7.png");
				}
				
				ImageView userLevel = (ImageView)findViewById(R.id.userLevelImg);
				userLevel.setImageBitmap(BitmapFactory.decodeStream(imgLevel));
				imgLevel.close();
				
				TextView onlinestatus = (TextView)findViewById(R.id.statusTextView);
				// The label starts hidden here, so it appears only when update gets an online
				// result for this user.
				onlinestatus.setVisibility(View.INVISIBLE);
				
			} catch (IOException e) {
				// do nothing
			}
			// Loads every portfolio item for this user. The portfolio row is shown and opens
			// UserPortfolioActivity only when at least one exists, and is removed from the layout
			// otherwise.
			final UserPortfolioItem item = new UserPortfolioItem(this);
			final ArrayList<UserPortfolioItem> items = item.getAll(_userId);
			View portfolioview = findViewById(R.id.portfolioLayout);
			if (items.size() > 0) {
				portfolioview.setVisibility(View.VISIBLE);
				portfolioview.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent i = new Intent(_context, UserPortfolioActivity.class);
						i.putExtra("userId",_userId);
						startActivity(i);
					}
				});
				
			} else {
				portfolioview.setVisibility(View.GONE);
			}
		}
	}
	
	
	
	/**
	 * Adds notifications monitoring list. Custom broadcaster's name and observer.
	 */
	protected void _registerObservers() {
		// Eight names are registered. update has branches for six of them; the two hourlie-list
		// results only reach the progress dismissal at its end.
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieListCompleteNotification, this);
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieListFailedNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userContactCompleteNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userContactBadNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userContactFailedNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamViewCompleteNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamViewFailedNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userOnlineCompleteNotification, this);
	}

	/**
	 * Remove notifications from monitoring list
	 */
	protected void _removeObservers() {
		// Must list the same names as _registerObservers; any name left out here keeps this
		// activity subscribed after onDestroy.
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieListCompleteNotification, this);
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieListFailedNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userContactCompleteNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userContactBadNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userContactFailedNotification, this);
		ObservingService.getInstance().removeObserver(StreamNotifications.streamViewCompleteNotification, this);
		ObservingService.getInstance().removeObserver(StreamNotifications.streamViewFailedNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userOnlineCompleteNotification, this);
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Every registered notification arrives here with a RequestNotification as data, and its
		// request name selects the branch.
		RequestNotification requestnotification = (RequestNotification)data;

		if (requestnotification.getRequestName().equals(UserNotifications.userContactCompleteNotification)) {
			// The stream id is kept for the alert's Ok step and for the later stream-view result.
			_streamId = (Integer) requestnotification.getValues().get("streamId");

			AnalyticsTracker.getInstance().trackEvent("contact_action", "contact_user", "Stream Id: " + _streamId);
			
			_showContactSentAlert();
			
		} else if (requestnotification.getRequestName().equals(UserNotifications.userContactBadNotification)) {
			
			// The error text from the notification values is shown unchanged in a centered toast.
			String error = (String) requestnotification.getValues().get("error");
	        Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
	        toast.setGravity(Gravity.CENTER, 0, 0);
	        toast.show();
		
	    } else if (requestnotification.getRequestName().equals(UserNotifications.userContactFailedNotification)) {
	    	
	    	Toast toast = Toast.makeText(this, "We weren't able to send your message \n Please try again soon...", Toast.LENGTH_LONG);
	        toast.setGravity(Gravity.CENTER, 0, 0);
	        toast.show();
	        
	    } else if (requestnotification.getRequestName().equals(StreamNotifications.streamViewCompleteNotification)) {
			
			// The stream is loaded for the stored id. Only a non-clear stream opens
			// WorkStreamActivity with that id and finishes this activity.
			Stream s = new Stream(this, _streamId);
			s.load();
			if (!s.isClear()) {
				Intent intent = new Intent(this, WorkStreamActivity.class);
				intent.putExtra("streamId", _streamId);
				startActivity(intent);
				finish();
			}
			
		} else if (requestnotification.getRequestName().equals(StreamNotifications.streamViewFailedNotification)) {
			// On a failed stream view the viewer stays on this profile and sees only a toast.
			Toast toast = Toast.makeText(this, "You can now view the progress of your Proposal in you streams...", Toast.LENGTH_LONG);
	        toast.setGravity(Gravity.CENTER, 0, 0);
	        toast.show();
		} else if (requestnotification.getRequestName().equals(UserNotifications.userOnlineCompleteNotification)) {
			Integer userid = (Integer) requestnotification.getValues().get("userId");
			Integer online = (Integer) requestnotification.getValues().get("online");

			// Results for any other user id are ignored. The label appears only when "online"
			// equals 1.
			if (userid.equals(_userId) && online == 1) {
				TextView onlinestatus = (TextView)findViewById(R.id.statusTextView);
				onlinestatus.setVisibility(View.VISIBLE);
			}
		
		}
		
		try {
            // Reached after every branch. Before any request has shown a dialog, _progress is
            // null, and the empty catch absorbs the resulting exception.
            _progress.dismiss();
        } catch (Exception e) {}
		
	}
	
	/**
	 * Confirms a successful contact. Its Ok button requests the stream view for _streamId and
	 * shows a non-cancellable progress dialog until update handles the stream-view result.
	 */
	public void _showContactSentAlert() {
    	AnalyticsTracker.getInstance().trackPageView("android_app_contact_view");
    	try {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        alert.setTitle("Congratulations!");
	        alert.setMessage("You have succefully sent your message!");
	
	        alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            StreamManager jobsManager = new StreamManager(_context);
				jobsManager.viewStream(_streamId);
				            
	            _progress = new ProgressDialog(FreelancerActivity.this);
				_progress.setMessage("Loading Stream...");
				_progress.setIndeterminate(true);
				_progress.setCancelable(false);
				_progress.show();
	        }
	        });
	        alert.show();
    	} catch (WindowManager.BadTokenException e) {
    		
    		// If the alert cannot be shown because the window token is invalid, the same stream
    		// request and progress dialog run at once, without waiting for Ok.
    		StreamManager jobsManager = new StreamManager(_context);
			jobsManager.viewStream(_streamId);
			            
            _progress = new ProgressDialog(FreelancerActivity.this);
			_progress.setMessage("Loading Stream...");
			_progress.setIndeterminate(true);
			_progress.setCancelable(false);
			_progress.show();
    	}
    }
	
	/**
	 * Shows a dialog to contact this worker
	 * @param name first name of the worker shown in the dialog
	 */
	private void showContactDlg(String name) {
		// A viewer who is not logged in gets a toast naming the freelancer and is sent to
		// LoginActivity instead of the dialog.
		if (!_session.isLoggedIn()) {
    		
    		Toast toast = Toast.makeText(_context, "You need to be logged in to contact " + name, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            
			Intent intent = new Intent(this, LoginActivity.class);
			// LoginActivity receives actionOrigin set to TRUE, with the open animation suppressed.
			intent.putExtra("actionOrigin", Boolean.TRUE);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
    	} else {
            // Logged-in viewers get a cancellable dialog whose send button validates the two
            // fields before contacting.
            final Dialog dialog = new Dialog(FreelancerActivity.this);
            dialog.setContentView(R.layout.dialog_contact);
            dialog.setCancelable(true);
    		dialog.setTitle("Contact " + name);
    		
    		Button button = (Button)dialog.findViewById(R.id.btnSend);
    		button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	/**
                	 * DETECT IF NETWORK AVAILABLE
                	 */
                	if (!NetworkManager.getInstance().isNetworkAvailable(getApplicationContext())){
                		// Without a network, only a short toast appears; the dialog stays open and
                		// nothing is sent.
                		Toast.makeText(getApplicationContext(), "You are not connected to the Internet", Toast.LENGTH_SHORT).show();
                	} else {
	                    
	    				EditText kind = (EditText) dialog.findViewById(R.id.editTextKind);
	    		    	EditText description = (EditText) dialog.findViewById(R.id.editTextDescr);
	    		    			    		    	
	    		    	// The keyboard is hidden from whichever field has focus, but only while
	    		    	// the activity is not finishing.
	    		    	if(!isFinishing()) {	    		    			    		    		
	    		    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    	                if (kind.hasFocus()) imm.hideSoftInputFromWindow(kind.getWindowToken(), 0);
	    	                else if (description.hasFocus()) imm.hideSoftInputFromWindow(description.getWindowToken(), 0);
	    		    	}
	    		    	
	    		    	String title = kind.getText().toString();
	    				String text = description.getText().toString();				
	    				// Checks run in this order on trimmed text: title present, message
	    				// present, title at least 10 characters, message at least 20. For example,
	    				// "Logo work" has 9 characters and is rejected with the project message
	    				// even if the message is long enough.
	    				if (title.trim().equals("")) {							
	    					showToast("Please provide a title");
	    				} else if (text.trim().equals("")) {					
	    					showToast("Please add a message");
	    				} else if (title.trim().length() < 10) {					
	    					showToast("The text for project must be at least 10 characters.");
	    				} else if (text.trim().length() < 20) {					
	    					showToast("The text for details must be at least 20 characters.");
	    				} else {
	    					// The contact request is sent, the form dialog closes, and a progress
	    					// dialog waits for one of the three contact notifications in update.
	    					UserApiManager manager = new UserApiManager(_context);
	    					manager.contact(_userId, title, text);
	    					
	    					dialog.dismiss();
	    					// Unlike the stream-loading dialog, this one can be cancelled by the
	    					// viewer.
	    					_progress = new ProgressDialog(FreelancerActivity.this);
			    			_progress.setMessage("Contacting...");
			    			_progress.setIndeterminate(true);
			    			_progress.setCancelable(true);
			    			_progress.show();
	    	            }
	    			}
                }
            });
    		
    		Button buttonCancel = (Button)dialog.findViewById(R.id.btnCancel);
    		buttonCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// Cancel only closes the dialog; nothing is sent and no progress dialog
                	// appears.
                	dialog.dismiss();
                }
            });
            dialog.show();
    	}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean result = false;
        switch(item.getItemId()) 
        {
        // The action bar Up button goes through onBackPressed, so it follows the same "pop"
        // handling and animation as the back key.
        case android.R.id.home:
              onBackPressed();
              result = true;
              break;
        default:
              result = super.onOptionsItemSelected(item);          
              break;
        }
        return result;
    } 
    
    /**
     * Shows a long toast built from the custom toast_layout at the top center of the screen. The
     * contact dialog uses it for its validation messages.
     */
    protected void showToast(String title) {

		// prepare the Toast
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);

		// inflate the custom toast layout
		LayoutInflater infl = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View toastView = infl.inflate(R.layout.toast_layout, null);
		toast.setView(toastView);

		// set the title text
		TextView textTitle = (TextView) toastView.findViewById(R.id.title);
		textTitle.setText(title);
		toast.show();
	}
	
}

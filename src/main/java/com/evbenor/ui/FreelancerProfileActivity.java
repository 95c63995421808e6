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

/**
 * Profile screen for one user, opened with the "userId" extra. It listens on ObservingService for
 * contact, stream-view and online-status results. The notification names are registered in
 * onCreate and removed in onDestroy, and update() tells them apart by request name.
 */
public class FreelancerProfileActivity extends SherlockActivity implements Observer{
	private Integer _userId;
	private Integer _streamId;
	private SessionManager _session;
	private Context _context;
	private ProgressDialog _progress;
	private Boolean _pops;
	private Boolean _actionOrigin = false;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_freelancer_profile);
		ActionBar actionbar = this.getSupportActionBar();
		actionbar.setTitle("Profile");
		actionbar.setDisplayHomeAsUpEnabled(true);
		
		// When started with actionOrigin true, the contact panel is hidden. A missing extra counts
		// as false.
		if (getIntent().hasExtra("actionOrigin")) {
			this._actionOrigin = getIntent().getExtras().getBoolean("actionOrigin");
			if (this._actionOrigin == null)
				this._actionOrigin = false;
		}else this._actionOrigin = false;
		
		View contactview = findViewById(R.id.contactParentLayout);
		if (this._actionOrigin.equals(true)){
			contactview.setVisibility(View.GONE);
		}
		
		this._context = this;
		
		// Get globals
		this._session = new SessionManager(this);
		// Bundle.getInt yields 0 when "userId" is absent. The screen then loads user 0.
		this._userId = getIntent().getExtras().getInt("userId");
		// Bundle.getBoolean yields false when "pop" is absent, so _pops is set on every path
		// through here.
		this._pops = getIntent().getExtras().getBoolean("pop");
		
		//don't show contact button if you are this user
		if (this._session.isLoggedIn()){
			//Create a new SessionManager
			SessionManager session = new SessionManager(this);
			//User Id from session
			Integer userId = Integer.parseInt((String) session.getUserDetails().get("userId"));
			// The contact panel is also hidden when the logged-in user is viewing their own
			// profile. equals compares the Integer values, not the references.
			if (userId != null){
				if (userId.equals(this._userId)){
					contactview.setVisibility(View.GONE);
				}
			}
		}
		
		//Register observers
		this._registerObservers();
		//Set user data
		this._setUser();
		
		
		
		Button contactBtn = (Button)findViewById(R.id.btnContact);
		contactBtn.setOnClickListener(new View.OnClickListener() {
			 @Override
	            public void onClick(View v) {
				 //Get user
		    	 User u = new User(_context, _userId);
		    	 // The user is loaded again at click time only to get the first name for the
		    	 // dialog title.
		    	 u.load();
				 //Show contact dlg
				 showContactDlg(u.getFirstName());
			 }
		});
		
		//Online manager
		UserApiManager onlineManager = new UserApiManager(this._context);
		// The answer arrives later as userOnlineCompleteNotification. update() shows the status
		// label only for this _userId.
		onlineManager.isUserOnline(this._userId);
		
		//Track
		AnalyticsTracker.getInstance().trackPageView("android_app_freelancer_details");
		
		//Transition
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void onBackPressed() {
		// Opened with pop true, back starts HomeActivity and finishes this screen.
		// super.onBackPressed still runs afterwards on every path.
		if (this._pops != null){
			if (this._pops.equals(true)){
				Intent setIntent = new Intent(this, HomeActivity.class);
				setIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				startActivity(setIntent);
				finish();
			}
		}
	   super.onBackPressed();
	   overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Undoes _registerObservers. Both methods must list the same eight notification names, or a
	 * removed name stays registered.
	 */
	@Override 
	public void onDestroy(){
		// Remove observers
		this._removeObservers();
		// Call super method
		super.onDestroy();
	}
	
	/**
	 * The lint suppression covers toLowerCase() on the country code, which uses the default
	 * locale.
	 */
	@SuppressLint("DefaultLocale")
	public void _setUser(){
		
		//Create user
		User u = new User(this, this._userId);
		//Load user
		u.load();
		// When the load leaves the user clear, nothing is filled in and the layout keeps its
		// defaults.
		if (!u.isClear()){
			//Set user photo
			FetchableImageView imgView = (FetchableImageView)findViewById(R.id.userPhoto);
			imgView.setImage(u.getPhoto());
			
			//Name
			TextView nameTextView = (TextView) findViewById(R.id.freelancerNameTextView);
			//Name font
			Typeface bebasTypeface = Typeface.createFromAsset(this.getAssets(), "Museo700-Regular.otf");
			nameTextView.setTypeface(bebasTypeface);
			//Text: first name and last initial
		    nameTextView.setText(u.getFirstName() + (u.getLastName().length() == 0 ? "" : " " + u.getLastName().substring(0, 1 ) + "."));
		    
		    //Occupation
		    TextView titleTextView = (TextView) findViewById(R.id.freelancerTitleTextView);
			Typeface occupationTypeface = Typeface.createFromAsset(this.getAssets(), "OpenSans-Regular.ttf");
			//Text
			titleTextView.setText(u.getTitle());
			//Occupation font
			titleTextView.setTypeface(occupationTypeface);
			
			//Location
		    TextView locationTextView = (TextView) findViewById(R.id.freelancerLocationTextView);
			Typeface locationTypeface = Typeface.createFromAsset(this.getAssets(), "OpenSans-Regular.ttf");
			//Text
			locationTextView.setText(u.getCity() + ", " + u.getCountryCode());
			//Location font
			locationTextView.setTypeface(locationTypeface);
			try {
                //get input stream
                InputStream ims = getResources().getAssets().open("flags/" + u.getCountryCode().toLowerCase() + ".png");
                ImageView flag = (ImageView)findViewById(R.id.freelancerLocationImageView);
                flag.setImageBitmap(BitmapFactory.decodeStream(ims));
                ims.close();
               
            }
            catch(IOException ex) {
            		//Do nothing, will just not show the flag then
            }
			
			//About label
			TextView aboutTextView = (TextView) findViewById(R.id.freelancerAboutTextView);
			Typeface aboutTypeface = Typeface.createFromAsset(this.getAssets(), "OpenSans-Semibold.ttf");
			//About font
			aboutTextView.setTypeface(aboutTypeface);
			
			//About value
			TextView aboutValueTextView = (TextView) findViewById(R.id.freelancerAboutValueTextView);
			Typeface aboutValueTypeface = Typeface.createFromAsset(this.getAssets(), "OpenSans-Regular.ttf");
			//Text
			aboutValueTextView.setText(u.getAbout());
			//About value font
			aboutValueTextView.setTypeface(aboutValueTypeface);
			
			//Get portfolio textview
			TextView portfolioTextView = (TextView) findViewById(R.id.freelancerPortfolioTextView);
			Typeface portfolioTypeface = Typeface.createFromAsset(this.getAssets(), "OpenSans-Regular.ttf");
			//Portfolio font
			portfolioTextView.setTypeface(portfolioTypeface);
			
			// These two flags decide which rows of the details block are removed below.
			boolean noportfolio = false;
			boolean noreviews = false;
			UserPortfolioItem upi = new UserPortfolioItem(this);
			//Get all portfolio items
		    ArrayList<UserPortfolioItem> portfolioItems = upi.getAll(this._userId);
			//Text
			if (portfolioItems.size() > 0){
				portfolioTextView.setText("Portfolio (" + portfolioItems.size() + ")");
				//Show on click
			    portfolioTextView.setOnClickListener(new View.OnClickListener() {
					 @Override
			            public void onClick(View v) {
						 //Go to user portfolio
						 Intent intent = new Intent(_context, UserPortfolioActivity.class);
						 intent.putExtra("userId", _userId);
						 FreelancerProfileActivity.this.startActivity(intent);
					 }
				});
			}else{
				noportfolio = true;
				portfolioTextView.setText("Portfolio (0)");
				ImageView piv = (ImageView)findViewById(R.id.imageViewPortfolio);
				piv.setVisibility(View.INVISIBLE);
			}
			
			//Get reviews textview
			TextView reviewsTextView = (TextView) findViewById(R.id.freelancerReviewsTextView);
			Typeface reviewsTypeface = Typeface.createFromAsset(this.getAssets(), "OpenSans-Regular.ttf");
			//Reviews font
			reviewsTextView.setTypeface(reviewsTypeface);
					
			//Reviews
			if (u.getReviewCount() > 0){
				reviewsTextView.setText("Reviews (" + u.getReviewCount() + ")");
				//Click
				reviewsTextView.setOnClickListener(new View.OnClickListener() {
					 @Override
			            public void onClick(View v) {
						 //Go to user reviews
						 Intent intent = new Intent(_context, ReviewsActivity.class);
						 intent.putExtra("userId", _userId);
						 // forUsers marks the reviews as being about a user.
						 intent.putExtra("forUsers", Boolean.TRUE);
						 FreelancerProfileActivity.this.startActivity(intent);
					 }
				});
			}else{
				noreviews = true;
				ImageView riv = (ImageView)findViewById(R.id.ImageViewReviews);
				riv.setVisibility(View.INVISIBLE);
				//Text
				reviewsTextView.setText("Reviews (0)");
			}
			
			//Remove What didn't fit the criteria
			if (noportfolio && noreviews){
				View parentView = findViewById(R.id.freelancerDetailsLayout);
				parentView.setVisibility(View.GONE);
			}else if (noportfolio){
				View seperatorView = findViewById(R.id.portfolioSeparator);
				seperatorView.setVisibility(View.GONE);
				View portfolioView = findViewById(R.id.freelancerPortfolioLayout);
				portfolioView.setVisibility(View.GONE);
			}else if (noreviews){
				View seperatorView = findViewById(R.id.portfolioSeparator);
				seperatorView.setVisibility(View.GONE);
				View reviewsView = findViewById(R.id.freelancerReviewsLayout);
				reviewsView.setVisibility(View.GONE);
			}
			
			//Rate TextView
			TextView ratingTextView = (TextView) findViewById(R.id.freelancerRatingTextView);		    
			//Rate font
			ratingTextView.setTypeface(aboutValueTypeface);
			//Rating value
			TextView ratingValueTextView = (TextView) findViewById(R.id.freelancerRatingValueTextView);
			//Rate value font
			Typeface ratingValueTypeface = Typeface.createFromAsset(this.getAssets(), "OpenSans-Bold.ttf");
			//Rating value
			ratingValueTextView.setTypeface(ratingValueTypeface);
			// A rating of 0 shows "-". Otherwise the rating is shown as a percentage, e.g. 0.874 *
			// 100 = 87.4, which rounds to "87%".
			if (u.getRating() == 0){
				ratingValueTextView.setText("-");
			}else{
				ratingValueTextView.setText(Math.round(u.getRating() * 100) + "%");
			}
			
			//Level TextView
			TextView levelTextView = (TextView) findViewById(R.id.freelancerLevelTextView);		    
			//Level font
			levelTextView.setTypeface(aboutValueTypeface);
			
			//Level
			int lvl = u.getCERT();
			//Text view
			TextView noCertTextView = (TextView) findViewById(R.id.textViewNoCert);
			//Image view
			FetchableImageView levelImageView = (FetchableImageView) findViewById(R.id.freelancerLevelImageView);
			//Check level
			if (lvl > 0){
				//Hide no cert
				noCertTextView.setVisibility(View.INVISIBLE);
				//Show badge
				levelImageView.setVisibility(View.VISIBLE);
				//Set badge
				levelImageView.setImage(u.getCERTBadge());
			}else{
				//Show no cert
				noCertTextView.setVisibility(View.VISIBLE);
				//Hide badge
				levelImageView.setVisibility(View.INVISIBLE);
			}
		}
	}
	

	/**
	 * Register observers
	 */
	protected void _registerObservers() {
		// Observer - hourlie list complete
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieListCompleteNotification, this);
		// Observer - hourlie list failed
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieListFailedNotification, this);
		// Observer - user contact complete
		ObservingService.getInstance().addObserver(UserNotifications.userContactCompleteNotification, this);
		// Observer - user contact bad
		ObservingService.getInstance().addObserver(UserNotifications.userContactBadNotification, this);
		// Observer - user contact failed
		ObservingService.getInstance().addObserver(UserNotifications.userContactFailedNotification, this);
		//Stream view complete
		ObservingService.getInstance().addObserver(StreamNotifications.streamViewCompleteNotification, this);
		//Stream view failed
		ObservingService.getInstance().addObserver(StreamNotifications.streamViewFailedNotification, this);
		//Online complete
		ObservingService.getInstance().addObserver(UserNotifications.userOnlineCompleteNotification, this);
	}

	/**
	 * Remove observers
	 */
	protected void _removeObservers() {
		// Observer - hourlie list complete
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieListCompleteNotification, this);
		// Observer - hourlie list failed
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieListFailedNotification, this);
		// Observer - user contact complete
		ObservingService.getInstance().removeObserver(UserNotifications.userContactCompleteNotification, this);
		// Observer - user contact bad
		ObservingService.getInstance().removeObserver(UserNotifications.userContactBadNotification, this);
		// Observer - user contact failed
		ObservingService.getInstance().removeObserver(UserNotifications.userContactFailedNotification, this);
		//Stream view complete
		ObservingService.getInstance().removeObserver(StreamNotifications.streamViewCompleteNotification, this);
		//Stream view failed
		ObservingService.getInstance().removeObserver(StreamNotifications.streamViewFailedNotification, this);
		//Online complete
		ObservingService.getInstance().removeObserver(UserNotifications.userOnlineCompleteNotification, this);
	}
	
	
	/**
	 * Handles request notifications
	 */
	@Override
	public void update(Observable observable, Object data) {
		// Every registered notification carries a RequestNotification. Branches are picked by
		// request name.
		RequestNotification genericnotification = (RequestNotification) data;
		// User contact complete
		if (genericnotification.getRequestName().equals(UserNotifications.userContactCompleteNotification)) {
			
			//Get the stream Id
			this._streamId = (Integer)genericnotification.getValues().get("streamId");
			
			//Track event
			AnalyticsTracker.getInstance().trackEvent("contact_action", "contact_user", "Stream Id: "+ _streamId);
			
			//Show contact alert
			this._showContactSentAlert();
			
		}else if(genericnotification.getRequestName().equals(UserNotifications.userContactBadNotification)){
			//Get error message
			String errorMsg = (String)genericnotification.getValues().get("error");
			
			//Send messagee
			Toast alert = Toast.makeText(this, errorMsg, Toast.LENGTH_LONG);
			alert.setGravity(Gravity.CENTER, 0, 0);
			alert.show();
		}else if(genericnotification.getRequestName().equals(UserNotifications.userContactFailedNotification)){	
			//Send messagee
			Toast alert = Toast.makeText(this, "We weren't able to send your message \n Please try again soon...", Toast.LENGTH_LONG);
			alert.setGravity(Gravity.CENTER, 0, 0);
			alert.show();
		}else if(genericnotification.getRequestName().equals(StreamNotifications.streamViewCompleteNotification)){
			//Load stream
			Stream s = new Stream(this, this._streamId);
			s.load();
			
			//Check to make sure stream is valid
			if(!s.isClear()){	
				//Show stream
		        Intent intent = new Intent(this, WorkStreamActivity.class);	
		        intent.putExtra("streamId",this._streamId);	
		        this.startActivity(intent);
		        this.finish();
			}
		} else if(genericnotification.getRequestName().equals(StreamNotifications.streamViewFailedNotification)){
			//Send messagee
			Toast alert = Toast.makeText(this, "You can now view the progress of your Proposal in you streams...", Toast.LENGTH_LONG);
			alert.setGravity(Gravity.CENTER, 0, 0);
			alert.show();
			
		}else if(genericnotification.getRequestName().equals(UserNotifications.userOnlineCompleteNotification)){
			Integer userid = (Integer)genericnotification.getValues().get("userId");
			Integer online = (Integer)genericnotification.getValues().get("online");
			// Results for other users are ignored. Only an online value of exactly 1 reveals the
			// status label; other values leave it as laid out.
			if (userid.equals(this._userId)){
				if (online == 1){
					//Get our TextView
					TextView freelancerStatus = (TextView) findViewById(R.id.freelancerStatusTextView);
					//Set as visible
					freelancerStatus.setVisibility(View.VISIBLE);
				}
			}
		}
		// Dismiss progress, if present
		try { this._progress.dismiss(); } catch (Exception ex) { }
	}

	
	
	/**
	 * Show a dialog with contact confirmation
	 */
	public void _showContactSentAlert(){
		//Track
		AnalyticsTracker.getInstance().trackPageView("android_app_contact_view");
		//Alert activity
		try {
			//Create an alert builderr
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Congratulations!");
			alert.setMessage("You have succefully sent your message!");
			
			//Negative button
			alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			  // Pressing Ok requests the new stream and blocks the screen until update() receives
			  // the stream-view result.
			  @Override
			  public void onClick(DialogInterface dialog, int whichButton) {
				//VIew the new stream
				new StreamManager(_context).viewStream(_streamId);
				//Create progress
				_progress = new ProgressDialog(FreelancerProfileActivity.this);
				// Set message
				_progress.setMessage("Loading Stream...");
				_progress.setIndeterminate(true);
				// Not cancelable, so the user waits for the stream-view result that dismisses it.
				_progress.setCancelable(false);
				// Show dialog
				_progress.show();
			  }
			});
	
			//Show alert
			alert.show();
		}catch(WindowManager.BadTokenException b){
			//VIew the new stream
			new StreamManager(_context).viewStream(_streamId);
			//Create progress
			_progress = new ProgressDialog(FreelancerProfileActivity.this);
			// Set message
			_progress.setMessage("Loading Stream...");
			_progress.setIndeterminate(true);
			_progress.setCancelable(false);
			// Show dialog
			_progress.show();		
		}
	}
	
	/**
	 * Opens the contact form, or sends a logged-out user to LoginActivity with actionOrigin true.
	 */
	private void showContactDlg(String name) {
		//if not logged in, redirect to login view
		if(!this._session.isLoggedIn()){
			//Show error
			Toast alert = Toast.makeText(this._context, "You need to be logged in to contact "+ name, Toast.LENGTH_LONG);
	        alert.setGravity(Gravity.CENTER, 0, 0);
	        alert.show();
			//View intent
			Intent i = new Intent(this, LoginActivity.class);
			i.putExtra("actionOrigin", Boolean.TRUE);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    startActivity(i);
		}else{
			//Get our alert
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_contact);
			dialog.setCancelable(true);
			dialog.setTitle("Contact " + name);
	 
			//Get our button and the view
			Button buttonSend = (Button) dialog.findViewById(R.id.btnSend);
			buttonSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//Make sure we are connected
					if (!NetworkManager.getInstance().isNetworkAvailable(getApplicationContext())) {
						//Notify
						Toast.makeText(getApplicationContext(), "You are not connected to the Internet", Toast.LENGTH_SHORT).show();	
					}else{
						//Get title edit text
						EditText titleEditText = (EditText) dialog.findViewById(R.id.editTextKind);
						//Get details
						EditText descrEditText = (EditText) dialog.findViewById(R.id.editTextDescr);
						
						// The keyboard is only hidden while the activity is not finishing. Only
						// the field that has focus is used for the window token.
						if(!isFinishing()){
							//Hide the soft keyboard
						    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						    if(titleEditText.hasFocus())
						        imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);
						    else if (descrEditText.hasFocus()) {
						        imm.hideSoftInputFromWindow(descrEditText.getWindowToken(), 0);
						    }
						}
						
						//Get the message details
						String propTitle = titleEditText.getText().toString();
						String propDescription = descrEditText.getText().toString(); 
						
						
						//Check strings
						if (propTitle.trim().equals("")){
					        // tell the user there are some things missing
					        CharSequence text = "Please provide a title";
					        showToast(text.toString());
					    }else if (propDescription.trim().equals("")){
					        // tell the user there are some things missing
					        CharSequence text = "Please add a message";
					        showToast(text.toString());
					    }else if (propTitle.trim().length() < 10){
					        // tell the user the title is too short
					        showToast("The text for project must be at least 10 characters.");
					    }else if (propDescription.trim().length() < 20){
					        // tell the user the message is too short
					        showToast("The text for details must be at least 20 characters.");
					    }else{				
							//Send contact message
							UserApiManager usman = new UserApiManager(_context);
							// The send runs in the background. Its outcome comes back as a
							// userContact notification handled in update().
							usman.contact(_userId, propTitle, propDescription);
							
							//Close our dialog
							dialog.dismiss();
										
							//Create progress
							_progress = new ProgressDialog(FreelancerProfileActivity.this);
							// Set message
							_progress.setMessage("Contacting...");
							_progress.setIndeterminate(true);
							// Cancelable, unlike the stream-loading dialog. update() dismisses it
							// when the contact result arrives.
							_progress.setCancelable(true);
							// Show dialog
							_progress.show();	
						}
					}
				}
			});
			// if button is clicked, close the custom dialog
			Button buttonCancel = (Button) dialog.findViewById(R.id.btnCancel);
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			//Show the dialog
			dialog.show();
		}
	}
	
	//Actionbar
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The action bar up button behaves exactly like back, including the pop redirect
				// to HomeActivity.
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	//Show toast
	protected void showToast(String title) {
	    // Toast built from the toast_layout view, shown near the top of the screen with the given
	    // text in its title view.
	    Toast toast = new Toast(getApplicationContext());
	    toast.setDuration(Toast.LENGTH_LONG);
	    toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
	    LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    // Inflate the custom toast layout
	    View v = inflater.inflate(R.layout.toast_layout, null);
	    toast.setView(v);
	    TextView textTitle = (TextView) v.findViewById(R.id.title);
	    textTitle.setText(title);

	    toast.show();
	}
}

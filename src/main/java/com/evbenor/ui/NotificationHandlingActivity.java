/*
 * Routes a tapped push notification: it reads entity extras from its launch intent, opens the
 * matching screen and finishes. An entityUrl extra takes priority and is opened as a VIEW intent;
 * otherwise entityType and entityId select a hourlie, job, user or stream. For the first three it
 * loads the model and, when isClear() is false, opens the screen directly; otherwise it requests
 * the entity behind a cancelable spinner and waits in update() for the matching ObservingService
 * notification. Streams first go through a user status request, after which _openStream repeats
 * that load-or-request step. Unknown types, a missing id and any failure end at HomeActivity.
 */
package com.evbenor.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import api.HourlieManager;
import api.JobManager;
import api.RequestNotification;
import api.StreamManager;
import api.UserApiManager;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.Observable;
import java.util.Observer;

import model.Hourlie;
import model.Job;
import model.Stream;
import model.User;

import notifications.HourlieNotifications;
import notifications.JobNotifications;
import notifications.StreamNotifications;
import notifications.UserNotifications;

import session.SessionManager;

import utilities.AnalyticsTracker;
import utilities.ObservingService;

public class NotificationHandlingActivity extends SherlockActivity implements Observer{

	/**
	 * Created only on the request paths; update() checks it for null before dismissing.
	 */
	private ProgressDialog _progressDialog;
	private Context _context;
	/**
	 * Both _me and _context hold this activity so anonymous listeners and runnables can refer to
	 * it.
	 */
	private SherlockActivity _me;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_notification_handling);
		_me=this;
		_context=this;
		
		AnalyticsTracker gat=AnalyticsTracker.getInstance();
		// Counts every tap, before any routing decision.
		gat.trackEvent("push_tap_action", "push_tap", "");
		
		String entityUrl = this.getIntent().getStringExtra("entityUrl");
		if(entityUrl!=null){
			// A URL that cannot be started is swallowed; the activity finishes either way.
			try{
				Intent tIntent=new Intent(Intent.ACTION_VIEW,Uri.parse(entityUrl));
				startActivity(tIntent);	
			}catch(Exception e){
				
			}
			
			finish();
		}else{
			// Observers are registered only on this path, and before _externalIntents so the
			// response to the request it starts has a listener. onDestroy still calls
			// _removeObservers on both paths.
			_registerObservers();
			this._externalIntents();
		}
	}

	@Override
	public void onDestroy(){
		_removeObservers();
		super.onDestroy();
	}
	
	@SuppressLint("DefaultLocale")
	protected void _externalIntents(){
		String entityType=this.getIntent().getStringExtra("entityType");
		// getIntExtra returns 0 when entityId is missing, and 0 is treated as no id, so both cases
		// fall through to HomeActivity.
		Integer id=this.getIntent().getIntExtra("entityId", 0);
		
		if(entityType!=null && id!=null && id!=0){
			if(entityType.equals("hourlie")){
				AnalyticsTracker gat=AnalyticsTracker.getInstance();
				gat.trackPageView("android_app_home_hourlie_push");
				
				Hourlie h=new Hourlie(NotificationHandlingActivity.this,id);
				h.load();
				
				// When isClear() is false the model is used as loaded and the gallery opens at
				// once, with pop=true passed to the target screen.
				if(!h.isClear()){
					Intent i = new Intent(NotificationHandlingActivity.this,HourlieGalleryActivity.class);
					i.putExtra("hourlieId", id);
					i.putExtra("pop",true);
					startActivity(i);
					
					finish();
				}else{
					HourlieManager hm=new HourlieManager(NotificationHandlingActivity.this);
					// The answer comes back to update() as hourlieDownloadComplete, which opens
					// the gallery, or hourlieDownloadFailed, which goes home.
					hm.getHourlie(id);
					
					_progressDialog = new ProgressDialog(NotificationHandlingActivity.this);
					_progressDialog.setMessage("Loading..");
					_progressDialog.setIndeterminate(true);
					_progressDialog.setCancelable(true);
					_progressDialog.show();
					// Cancelling the spinner abandons the wait and goes to HomeActivity; every
					// home redirect in this class uses PREVIOUS_IS_TOP.
					_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							Intent setIntent = new Intent(_me, HomeActivity.class);
							setIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
							startActivity(setIntent);
							finish();
						}
						
					});
				}
			}else if(entityType.equals("job")){
				
				AnalyticsTracker gat=AnalyticsTracker.getInstance();
				gat.trackPageView("android_app_home_job_push");
				
				Job j=new Job(NotificationHandlingActivity.this,id);
				j.load();
				
				if(!j.isClear()){
					// JobActivity receives the id under the key id, unlike the other targets which
					// use an entity-specific key.
					Intent intent = new Intent(getApplicationContext(), JobActivity.class);
					intent.putExtra("pop", true);
					intent.putExtra("id",id);
				    startActivity(intent);
				    
				    finish();
				}else{
					JobManager jm=new JobManager(NotificationHandlingActivity.this);
					jm.getJob(id);
					
					_progressDialog = new ProgressDialog(NotificationHandlingActivity.this);
					_progressDialog.setMessage("Loading..");
					_progressDialog.setIndeterminate(true);
					_progressDialog.setCancelable(true);
					_progressDialog.show();
					_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							Intent setIntent = new Intent(_me, HomeActivity.class);
							setIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
							startActivity(setIntent);
							finish();
						}
						
					});
				}
			}else if(entityType.equals("user")){
				
				AnalyticsTracker gat=AnalyticsTracker.getInstance();
				gat.trackPageView("android_app_home_user_push");
				
				User u=new User(NotificationHandlingActivity.this,id);
				u.load();
				
				if(!u.isClear()){
					Intent i = new Intent(NotificationHandlingActivity.this,FreelancerProfileActivity.class);
					// Only the user route adds CLEAR_TOP when opening the target directly.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("userId", id);
					i.putExtra("pop",true);
					startActivity(i);	
					
					finish();
				}else{
					UserApiManager uam=new UserApiManager(NotificationHandlingActivity.this);
					uam.getUser(id);
					
					_progressDialog = new ProgressDialog(NotificationHandlingActivity.this);
					_progressDialog.setMessage("Loading..");
					_progressDialog.setIndeterminate(true);
					_progressDialog.setCancelable(true);
					_progressDialog.show();
					_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							Intent setIntent = new Intent(_me, HomeActivity.class);
							setIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
							startActivity(setIntent);
							finish();
						}
						
					});
				}
			}else if(entityType.equals("stream")){
				
				// The stream route shows the spinner first and asks for the user status rather
				// than the stream; entityId is not used until _openStream.
				_progressDialog = new ProgressDialog(NotificationHandlingActivity.this);
				_progressDialog.setMessage("Loading..");
				_progressDialog.setIndeterminate(true);
				_progressDialog.setCancelable(true);
				_progressDialog.show();
				_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						Intent setIntent = new Intent(_me, HomeActivity.class);
						setIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
						startActivity(setIntent);
						finish();
					}
					
				});
				
				UserApiManager uam=new UserApiManager(NotificationHandlingActivity.this);
				// The result arrives as userIsGuestSecondayComplete, which calls _openStream, or
				// userIsGuestSecondayFailed, which opens LoginActivity.
				uam.getUserStatus(true);
			}else{
				// Any entityType other than the four handled names goes straight home.
				Intent setIntent = new Intent(_me, HomeActivity.class);
				setIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				startActivity(setIntent);
				finish();
			}
		}else{
			Intent setIntent = new Intent(_me, HomeActivity.class);
			setIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			startActivity(setIntent);
			finish();
		}
	}
	
	@SuppressLint("DefaultLocale")
	public void _openStream(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				// Session Manager
				SessionManager ses = new SessionManager(_context);
				
				Integer id=getIntent().getIntExtra("entityId", 0);
		        
		    	AnalyticsTracker gat=AnalyticsTracker.getInstance();
				gat.trackPageView("android_app_home_stream_push");
		    		
				Stream s=new Stream(_context,id);
				s.load();
				
		        if(ses.isLoggedIn()){
		        	
		        	if(!s.isClear()){
		        		Intent i = new Intent(_context,WorkStreamActivity.class);
			    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    		i.putExtra("pop",true);
			    		
			    		i.putExtra("streamId", id);
			    		
			    		startActivity(i);	
			    		
			    		// This finish stands in for the one update() skips on the status-complete
			    		// branch.
			    		finish();
		        	}else{
		        		StreamManager sm=new StreamManager(_context);
			            // The result is handled in update() by streamViewComplete, which opens
			            // WorkStreamActivity, or streamViewFailed, which goes home.
			            sm.viewStream(id);
			            
			            _progressDialog = new ProgressDialog(NotificationHandlingActivity.this);
						_progressDialog.setMessage("Loading..");
						_progressDialog.setIndeterminate(true);
						_progressDialog.setCancelable(true);
						_progressDialog.show();
						_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface dialog) {
								Intent setIntent = new Intent(_me, HomeActivity.class);
								setIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
								startActivity(setIntent);
								finish();
							}
							
						});
		        	}
		        }
			}
        });
		
	}

	
	/**
	 * Five complete/failed pairs, one per kind of request this activity can start;
	 * _removeObservers must list the same ten names.
	 */
	protected void _registerObservers() {
		ObservingService.getInstance().addObserver(UserNotifications.userViewCompleteNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userViewFailedNotification, this);
		
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieDownloadCompleteNotification, this);
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieDownloadFailedNotification, this);
		
		ObservingService.getInstance().addObserver(JobNotifications.jobManagerJobNotification, this);
		ObservingService.getInstance().addObserver(JobNotifications.jobManagerJobFailNotification, this);
		
		ObservingService.getInstance().addObserver(StreamNotifications.streamViewCompleteNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamViewFailedNotification, this);
		
		ObservingService.getInstance().addObserver(UserNotifications.userIsGuestSecondayCompleteNotification, this);
		ObservingService.getInstance().addObserver(UserNotifications.userIsGuestSecondayFailedNotification, this);
	}
	
	protected void _removeObservers() {
		ObservingService.getInstance().removeObserver(UserNotifications.userViewCompleteNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userViewFailedNotification, this);
		
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieDownloadCompleteNotification, this);
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieDownloadFailedNotification, this);
		
		ObservingService.getInstance().removeObserver(JobNotifications.jobManagerJobNotification, this);
		ObservingService.getInstance().removeObserver(JobNotifications.jobManagerJobFailNotification, this);
		
		ObservingService.getInstance().removeObserver(StreamNotifications.streamViewCompleteNotification, this);
		ObservingService.getInstance().removeObserver(StreamNotifications.streamViewFailedNotification, this);
		
		ObservingService.getInstance().removeObserver(UserNotifications.userIsGuestSecondayCompleteNotification, this);
		ObservingService.getInstance().removeObserver(UserNotifications.userIsGuestSecondayFailedNotification, this);
	}

	@Override
	public void update(Observable observable, Object data) {
		
		RequestNotification updateNotification=(RequestNotification)data;
		String requestName=updateNotification.getRequestName();
		// Every notification first closes any open spinner so it does not stay over the next
		// screen.
		if(_progressDialog!=null){
			if(_progressDialog.isShowing()){
				_progressDialog.dismiss();
			}
		}
		
		if(requestName.equals(UserNotifications.userViewCompleteNotification)){
			try{
				String entityType=this.getIntent().getStringExtra("entityType");
				// Navigates only when this activity was opened for a user and the returned userId
				// equals entityId: 42 and 42 opens the profile, 42 and 7 just finishes. Any
				// exception, such as a null entityType, is swallowed and the activity still
				// finishes.
				if(entityType.equals("user")){
					Integer userId=(Integer)updateNotification.getValues().get("userId");
					Integer entityId=this.getIntent().getIntExtra("entityId", 0);
					
					if(userId.equals(entityId)){
						Intent i = new Intent(NotificationHandlingActivity.this,FreelancerProfileActivity.class);
						i.putExtra("userId", userId);
						i.putExtra("pop",true);
						startActivity(i);
					}
				}
			}catch(Exception e){
				
			}
			
		}else if(updateNotification.getRequestName().equals(HourlieNotifications.hourlieDownloadCompleteNotification)){
			// Success branches take the id from the notification values rather than from the
			// launch intent.
			Integer id=(Integer)updateNotification.getValues().get("hourlieId");
			
			Intent i = new Intent(NotificationHandlingActivity.this,HourlieGalleryActivity.class);
			i.putExtra("hourlieId", id);
			i.putExtra("pop",true);
			startActivity(i);	
		}else if(updateNotification.getRequestName().equals(JobNotifications.jobManagerJobNotification)){
			Integer id=(Integer)updateNotification.getValues().get("jobId");
			
			Intent intent = new Intent(getApplicationContext(), JobActivity.class);
			intent.putExtra("pop",true);
			intent.putExtra("id",id);
		    startActivity(intent);
		}else if(updateNotification.getRequestName().equals(StreamNotifications.streamViewCompleteNotification)){
			Integer id=(Integer)updateNotification.getValues().get("streamId");
			
			Intent i = new Intent(NotificationHandlingActivity.this,WorkStreamActivity.class);
			i.putExtra("pop",true);
			i.putExtra("streamId", id);
			startActivity(i);	
		}else if(updateNotification.getRequestName().equals(HourlieNotifications.hourlieDownloadFailedNotification) ||
				updateNotification.getRequestName().equals(JobNotifications.jobManagerJobFailNotification) ||
				updateNotification.getRequestName().equals(UserNotifications.userViewFailedNotification) ||
				updateNotification.getRequestName().equals(StreamNotifications.streamViewFailedNotification)){
			// All four failure notifications go to HomeActivity and then reach the finish below.
			Intent setIntent = new Intent(_me, HomeActivity.class);
			setIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			startActivity(setIntent);
		}else if(updateNotification.getRequestName().equals(UserNotifications.userIsGuestSecondayCompleteNotification)){
			_openStream();
			// Returns early so finish is left to _openStream, which calls it only when opening the
			// stream directly.
			return;
		}else if(updateNotification.getRequestName().equals(UserNotifications.userIsGuestSecondayFailedNotification)){
			// A failed status check opens LoginActivity with three raw flag values added to the
			// intent.
			Intent i = new Intent(NotificationHandlingActivity.this, LoginActivity.class);
			i.addFlags(0x04000000);
			i.addFlags(0x10000000);
			i.addFlags(0x00010000);
			startActivity(i);
		}
		
		// Every branch except the status-complete one ends here, including notifications that
		// match no known name.
		finish();
	}
}

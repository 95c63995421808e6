/*
 * Lists the user's notifications. onCreate registers for the two result notifications, starts a
 * fetch through UserNotificationManager and attaches a UserNotificationAdapter to the list. update
 * reloads the adapter when the fetch completes and hides the footer on any result. Tapping a
 * notification that has an entity type hands its type and id to NotificationHandlingActivity. The
 * observers are removed in onDestroy.
 */
package com.evbenor.ui;

import adapter.UserNotificationAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import api.RequestNotification;
import api.UserNotificationManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import model.UserNotification;

import notifications.UserNotificationsNotifications;

import session.SessionManager;

import utilities.AnalyticsTracker;
import utilities.NetworkManager;
import utilities.ObservingService;

public class UserNotificationActivity extends SherlockActivity
		implements AbsListView.OnScrollListener,Observer, AdapterView.OnItemClickListener {
		private UserNotificationAdapter _adapter = null;
		private ListView listView;
		private View footerView;
		private SessionManager session;
		/**
		 * True when the activity was started with a viaHome extra set, in which case back opens
		 * HomeActivity; it stays null when the device is offline at creation.
		 */
		private Boolean _viaHome;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_notification_list);
			
			AnalyticsTracker.getInstance().trackPageView("android_app_notification_page");
			
			ActionBar ab = this.getSupportActionBar();
			ab.setTitle("Notifications");
	        ab.setDisplayHomeAsUpEnabled(true);
			
			// Session Manager
	        session = new SessionManager(getApplicationContext());
	        // Get user details from session
			HashMap<String, String> user = session.getUserDetails();
			user.get("cookieId");
			// Observers are registered before the request starts, so the result cannot arrive with
			// no one listening.
			_registerObservers();
			new UserNotificationManager(this).getNotifications();
			
			// Enable notifications listing for this UI-Activity.
			listView = (ListView) findViewById(R.id.listView);
			
			// Check if a view_footer already exists.
			if (listView.getFooterViewsCount() == 0) {
						
						// Lazy way of loading the view_footer view.
						footerView = LayoutInflater.from(listView.getContext()).inflate(R.layout.list_view_footer, null, false);
						// The footer is added before setAdapter, which older Android versions
						// require for footer views.
						listView.addFooterView(footerView);
					}
			// Prepare the adapter and attach it to the list
			_adapter = new UserNotificationAdapter(this);
			
			listView.setAdapter(_adapter);
			
			listView.setOnScrollListener(this);
			listView.setOnItemClickListener(this);
			
			// Offline, only the toast is shown; the fetch has already been requested, and the
			// viaHome extra is not read.
			if (!isOnline()) {
				Toast toast = Toast.makeText(this, "You are not connected to the Internet", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();	
			} else {
				// Session Manager
		        session = new SessionManager(getApplicationContext());
		        session.checkLogin();
		        _viaHome = false;
		        if (getIntent().getExtras() != null)
		        	_viaHome = getIntent().getExtras().getBoolean("viaHome");
	        
				user.get("userId");
				
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}

	
		}
		
		public void onDestroy() {
			_removeObservers();
			super.onDestroy();
		}
		
		/**
		 * Is device online?
		 *
		 */
		public boolean isOnline() 
		{
		    return NetworkManager.getInstance().isNetworkAvailable(this);

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					
		}

		/**
		 * Scroll state 2 is a fling and marks the adapter as scrolling; idle clears it, and touch
		 * scrolling leaves it unchanged.
		 */
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (_adapter != null) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					_adapter.setScrolling(false);
				}
				else if(2 == scrollState) {
					_adapter.setScrolling(true);
				}	
			}
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
			
			}
			
		}
	
		@Override
		protected void onResume() {
			super.onResume();
		}
		
		@Override
		public void onBackPressed() {
	        // When opened via home, HomeActivity is started and this one finishes, yet the normal
	        // back handling and the push_left transition still run afterwards.
	        if (_viaHome != null && _viaHome.equals(true)) {
	        	Intent setIntent = new Intent(this, HomeActivity.class);
				setIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				startActivity(setIntent);
				finish();
	        }
			super.onBackPressed();
			
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}

		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index,
				long id) {
				// The click index is used directly as the adapter index. An empty entity type does
				// nothing; otherwise CLEAR_TOP and NO_HISTORY keep the handler activity out of the
				// back stack.
				UserNotification not = (UserNotification)_adapter.getItem(index);
				
				if (!not.getEntityType().equals("")) {
					// Let NotificationHandlingActivity route by entity type
					Intent i = new Intent().setClass(this, NotificationHandlingActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					i.putExtra("entityType", not.getEntityType());
					i.putExtra("entityId", not.getEntityId());
					startActivity(i);
				}
		
		}
		
		protected void _registerObservers() {
			ObservingService.getInstance().addObserver(UserNotificationsNotifications.userNotificationsCompleteNotification, this);
			ObservingService.getInstance().addObserver(UserNotificationsNotifications.userNotificationsFailedNotification, this);
		}
		
		protected void _removeObservers() {
			ObservingService.getInstance().removeObserver(UserNotificationsNotifications.userNotificationsCompleteNotification, this);
			ObservingService.getInstance().removeObserver(UserNotificationsNotifications.userNotificationsFailedNotification, this);
			
		}


		@Override
		public void update(Observable observable, Object data) {
			RequestNotification notification = (RequestNotification)data;
			// Only completion reloads the data, but the footer is hidden for failure as well.
			if (notification.getRequestName().equals(UserNotificationsNotifications.userNotificationsCompleteNotification)) {
				
				_adapter.reload();
				_adapter.notifyDataSetChanged();
			}				
			// Hide the footer.
			footerView.setVisibility(View.INVISIBLE);
		}
}

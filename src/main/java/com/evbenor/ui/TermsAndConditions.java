/*
 * Shows the terms layout and records a page view. Both the up button and the back key start
 * LoginActivity with FLAG_ACTIVITY_CLEAR_TOP, so if a login screen is already in the task, the
 * activities above it are dropped, and then this activity finishes.
 */
package com.evbenor.ui;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import utilities.AnalyticsTracker;

public class TermsAndConditions extends SherlockActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tc);
		
		AnalyticsTracker.getInstance().trackPageView("android_app_terms_and_conditions");

		ActionBar ab = this.getSupportActionBar();
		ab.setTitle("Terms and Conditions");
        ab.setDisplayHomeAsUpEnabled(true);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 // The up button reuses the back handling, so both lead to the same place.
		 switch (item.getItemId()) {
	        case android.R.id.home:
	        	onBackPressed();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
		 }
	}
	
	public void onBackPressed() { 
	      Intent loginActivityIntent = new Intent(this,LoginActivity.class);
			loginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginActivityIntent);
			finish();
	    }
}

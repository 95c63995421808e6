package com.evbenor.ui;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import utilities.AnalyticsTracker;

/**
 * Static page explaining the marketplace, opened from the Home menu.
 */
public class HowItWorksActivity extends SherlockActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_how_it_works);

		AnalyticsTracker.getInstance().trackPageView("android_app_how_it_works");

		ActionBar ab = this.getSupportActionBar();
		ab.setTitle("How it works");
		ab.setDisplayHomeAsUpEnabled(true);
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

	/**
	 * HomeActivity finishes after its menu opens this screen, so back opens it again.
	 */
	@Override
	public void onBackPressed() {
		Intent setIntent = new Intent(this, HomeActivity.class);
		setIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		startActivity(setIntent);
		finish();
	}
}

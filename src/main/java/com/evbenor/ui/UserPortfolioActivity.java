/*
 * Shows a grid of one user's portfolio items, for the userId passed in the launching intent's
 * extras. The action bar title combines the first name, last initial and item count, and falls
 * back to "Portfolio" if building it throws. The adapter receives the screen width in pixels.
 * Tapping an item opens its URL with an ACTION_VIEW intent, but only while a network is available.
 */
package com.evbenor.ui;

import adapter.UserPortfolioAdapter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import model.User;
import model.UserPortfolioItem;

import utilities.AnalyticsTracker;
import utilities.NetworkManager;

public class UserPortfolioActivity extends SherlockActivity 
	implements  AdapterView.OnItemClickListener {

	private Integer _userId;
	private UserPortfolioAdapter _adapter;
	private GridView _gridView;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_portfolio);
        
        // The launching intent must carry extras; the id is read from them without a null check.
        _userId = (Integer) this.getIntent().getExtras().get("userId");
        User user = new User(this, _userId);
        user.load();
        
        ActionBar ab = this.getSupportActionBar();
        try
        {
        	// For 3 items the title ends in "'s Portfolio (3)". An empty last name makes substring
        	// throw, and the catch then sets the plain title.
        	ab.setTitle(user.getFirstName() + " " + user.getLastName().substring(0,1) + "'s Portfolio (" + new UserPortfolioItem(this).getAll(_userId).size() + ")");
        }
        catch (Exception e)
        {
        	ab.setTitle("Portfolio");
        }
        
        ab.setDisplayHomeAsUpEnabled(true);
        
        Display display = getWindowManager().getDefaultDisplay(); 
        DisplayMetrics outMetrics = new DisplayMetrics (); 
        display.getMetrics(outMetrics);
        
        _adapter = new UserPortfolioAdapter(this, _userId);
        _adapter.setWidth(outMetrics.widthPixels);
        _gridView = (GridView) findViewById(R.id.gridViewPortfolioItems);
        _gridView.setOnItemClickListener(this);
        _gridView.setAdapter(_adapter);
        
        AnalyticsTracker.getInstance().trackPageView("android_app_attachment_page");
	}
	public void onBackPressed() {

		super.onBackPressed();
		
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
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (!NetworkManager.getInstance().isNetworkAvailable(this)) {
			Toast.makeText(this, "You are not connected to the Internet", Toast.LENGTH_SHORT).show();
		} else {
			// Open the portfolio item's URL in an external viewer
			UserPortfolioItem item = (UserPortfolioItem)_adapter.getItem(position);
				String url = item.getItemUrl();
				// An item without a URL does nothing. If no installed app can open the URL, a
				// toast is shown instead of a crash.
				if (url != null) {
				
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, "Unable to open this item", Toast.LENGTH_SHORT).show();
				}
				}
		}
	}
	
	

}

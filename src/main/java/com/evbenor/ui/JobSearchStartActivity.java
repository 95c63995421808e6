/*
 * Starts keyword job searches from a text box or from a list of saved searches held by
 * JobSearchStartAdapter. Every search path, whether the button, the keyboard search action or a
 * tap on a saved entry, records the keyword with the adapter, logs an analytics event and opens
 * JobListActivity in "keyword" mode. An empty keyword becomes "logo". onCreate also stores
 * "user_seller" as the user type in shared preferences.
 */
package com.evbenor.ui;

import adapter.JobSearchStartAdapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import config.Constants;

import utilities.AnalyticsTracker;
import utilities.NetworkManager;

public class JobSearchStartActivity extends SherlockActivity implements AdapterView.OnItemClickListener {

	private JobSearchStartAdapter _adapter;
	/**
	 * Set in onCreate and read whenever a typed search runs.
	 */
	private EditText _keyword = null;
		
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_search_start);

    	ActionBar ab = getSupportActionBar();
    	ab.setTitle("Search Jobs");
		
    	ab.setDisplayHomeAsUpEnabled(true);
        
    	_keyword = (EditText) findViewById(R.id.keywordTxt);
    	_keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled; returning false for other actions
                // leaves them to the default handling.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                  	
                	performSearch();
                    handled = true;
                    
                }
                return handled;
            }
        });    	

    	_adapter = new JobSearchStartAdapter(this);
    	
    	ListView listView = (ListView) findViewById(R.id.list);
    	listView.setAdapter(_adapter);
    	listView.setOnItemClickListener(this);
    	
    	Button search = (Button) findViewById(R.id.searchBtn);
    	search.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			
				// Mirrors performSearch, but does not scroll the saved-search list back to its
				// top.
				String searchkeyword = _keyword.getText().toString();
				
				// A blank box falls back to the keyword "logo" instead of blocking the search.
				if(searchkeyword.equals("")) searchkeyword = "logo";
				
		        AnalyticsTracker.getInstance().trackEvent("job_search_action", "job_search_label", "keyword:" + searchkeyword);

				// The keyword is recorded with the adapter before JobListActivity is opened.
				_adapter.addSavedSearch(searchkeyword);
				
				Intent i = new Intent(getApplicationContext(), JobListActivity.class);
				i.putExtra("mode", "keyword");
				i.putExtra("term", searchkeyword);
				// Reorders an existing JobListActivity to the front instead of creating a new one;
				// that activity rebuilds itself from these extras.
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
								
			}    		
    		
    	});
    	
    	
	
		//Set a value for if this is a buyer or proposal seller app usage.
		SharedPreferences prefs = getSharedPreferences("user_type_preferences", Constants.USER_PREFERENCES_MODE);
		SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
		prefsPrivateEditor.putString("user_type", "user_seller");	
		// commit writes the preference synchronously before onCreate goes on; it runs on every
		// creation, overwriting any earlier value.
		prefsPrivateEditor.commit();
		
    	
    }
    
    @Override
	protected void onResume() {    	
    	
        // The page view is logged on each return to this screen, not only on first creation.
        AnalyticsTracker.getInstance().trackPageView("android_app_job_search_page");
		
	    super.onResume();
	    
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
								
    	switch(item.getItemId()) {
	    	case android.R.id.home:
	    		Intent intent = new Intent(this, HomeActivity.class);
	    		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    		startActivity(intent);
				return true;    			
	
			default:		
				return super.onOptionsItemSelected(item);
    		
    	} 						
    	
    }
	
	@Override
	public void onBackPressed() {
	
		// Back is replaced by starting HomeActivity and finishing this screen.
		Intent setIntent = new Intent(this, HomeActivity.class);
		setIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		startActivity(setIntent);
		finish();

	}
	
	/**
	 * Builds a toast from the toast_layout view with the given text in its title view, shown at
	 * the top centre for the long duration.
	 */
	protected void showToast(String title) {
		
		Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        
        LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toastView = inflater.inflate(R.layout.toast_layout, null);
        toast.setView(toastView);
                
        TextView textTitle = (TextView) toastView.findViewById(R.id.title);
        textTitle.setText(title);

        toast.show();
    	    	
    }
    
    public void performSearch() {
    	
    	ListView lv = (ListView) findViewById(R.id.list);
        // Scrolls the saved-search list back to its first row before the search starts.
        lv.setSelectionAfterHeaderView();
    	
    	String searchkeyword = _keyword.getText().toString();		
    	
    	if(searchkeyword.equals("")) searchkeyword = "logo";
    	
    	_adapter.addSavedSearch(searchkeyword);
    	
        AnalyticsTracker.getInstance().trackEvent("job_search_action", "job_search_label", "keyword:" + searchkeyword);

		Intent i = new Intent(getApplicationContext(), JobListActivity.class);
		i.putExtra("mode", "keyword");
		i.putExtra("term", searchkeyword);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);    	
		startActivity(i);
		
    }
    
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

		// Of the search paths, only the saved-search tap checks the connection first.
		if(!isOnline()) {

			Toast toast =Toast.makeText(this, "You are not connected to the Internet", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER,0, 0);
			toast.show();
			
	    	return;
	    	
		}
    	    	
    	// The tapped row's keyword; null or empty also becomes "logo", and the entry is recorded
    	// again just as a typed search is.
    	String searchkeyword = _adapter.getItem(position);
    	
    	if(searchkeyword == null || searchkeyword.equals("")) searchkeyword = "logo";
    	
    	_adapter.addSavedSearch(searchkeyword);

		Intent i = new Intent(getApplicationContext(), JobListActivity.class);
		i.putExtra("mode", "keyword");
		i.putExtra("term", searchkeyword);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);    	
		startActivity(i);
		
        // Unlike the typed paths, this event carries an empty label and is logged after the list
        // activity is started.
        AnalyticsTracker.getInstance().trackEvent("job_search_action", "job_search_label", "");

    }
    
	public boolean isOnline() {
		
		return NetworkManager.getInstance().isNetworkAvailable(this);
		
	}
    
}

/*
 * Lets the user start a job search either by keyword or by picking one of three fixed filters,
 * then opens JobListActivity with extras that describe it. A typed search uses mode "keyword",
 * while a filter row uses mode "sort" and also sends any typed keyword. Both paths check the
 * network first, and Back returns to HomeActivity.
 */
package com.evbenor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import utilities.AnalyticsTracker;
import utilities.NetworkManager;

public class JobSearchActivity extends SherlockActivity implements AdapterView.OnItemClickListener, TextView.OnEditorActionListener, View.OnClickListener {

	private EditText _keywordEditText;
	private Integer _position;
	
	/**
	 * Must not exceed the length of any of the three parallel arrays below, since _setAdapter and
	 * _performSearch index them together by row position.
	 */
	private static final int _filtercount = 3;
	private static final String[] _filters = {"All", "Urgent", "With no proposals"};
	/**
	 * Filter values sent on in the "filter" extra; entry i pairs with the label _filters[i] and
	 * the icon _iconflags[i].
	 */
	private static final String[] _requestfilters = {"all", "urgent", "openforproposal"};
	/**
	 * Mode names internal to this screen; _performSearch maps index 0 to the "keyword" extra and
	 * index 1 to "sort".
	 */
	private static final String[] _modes = {"keyword", "sort"};
	private static final int[] _iconflags = {R.drawable.search_all, R.drawable.search_urgent, R.drawable.search_no_proposals};
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_search);

        AnalyticsTracker.getInstance().trackPageView("android_app_job_search_page");

    	ActionBar ab = getSupportActionBar();
    	ab.setTitle("Search for a Job");
    	
    	ab.setDisplayHomeAsUpEnabled(true);
    	    	
		_keywordEditText = (EditText) findViewById(R.id.keywordTxt);
		_keywordEditText.setHint("search and send custom proposals");
		_keywordEditText.setOnEditorActionListener(this);
		
		Button searchBtn = (Button) findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(this);
		
		_setAdapter();
		
		// Row position of the last tapped filter, read by _performSearch in sort mode.
		_position = 0;
		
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
	
		// Back is replaced: HomeActivity is started and this screen finished, rather than
		// returning to whatever opened it.
		Intent setIntent = new Intent(this, HomeActivity.class);
		setIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		startActivity(setIntent);
		finish();

	}
	
	public boolean isOnline() {
		
		return NetworkManager.getInstance().isNetworkAvailable(this);
		
	}
	
	protected void _setAdapter() {
				
		List<HashMap<String, String>> fillMapsList = new ArrayList<HashMap<String, String>>();

		for(int i = 0; i < _filtercount; i++){
			
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("txt", _filters[i]);
			// The drawable id is stored as text; SimpleAdapter parses such a string and uses it as
			// the image resource of the ImageView bound to "flag".
			hm.put("flag", Integer.toString(_iconflags[i]) );
			fillMapsList.add(hm);
			
		}

		String[] from = { "flag", "txt" }; 
		int[] to = { R.id.flag, R.id.txt };
 
		SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), fillMapsList, R.layout.search_listview_row_layout, from, to);
 
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Stored before the search runs so the sort branch reads the filter for this row.
		_position = position;
		_performSearch(_modes[1]);
		
	}

	public boolean onEditorAction(TextView v, int actionID, KeyEvent event) {
	
		if(actionID == EditorInfo.IME_ACTION_SEARCH) {

			_performSearch(_modes[0]);

			return true;
			
		}

		// Other editor actions return false so the default handling still runs.
		return false;
		
	}

	public void onClick(View v) {

		_performSearch(_modes[0]);
		
	}
		
	protected void _performSearch(String mode) {
		
		if(!isOnline()) {

			Toast toast =Toast.makeText(this, "You are not connected to the Internet", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER,0, 0);
			toast.show();
			
	    	return;
	    	
		}

		String searchKeyword = _keywordEditText.getText().toString();
				
		// An empty keyword blocks only keyword searches; a filter search may run without one.
		if(searchKeyword.equals("") && mode.equals(_modes[0])) {

        	Toast toast = Toast.makeText(this, "Please enter a Keyword to search for...", Toast.LENGTH_LONG);
    		toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER,0, 0);
    		toast.show();
    		
			return;
			
		}
		
		AnalyticsTracker.getInstance().trackEvent("job_search_action", "job_search_label", "");
		    	
		Intent i = new Intent(JobSearchActivity.this, JobListActivity.class);
		
		if(mode.equals(_modes[0])) {

			i.putExtra("mode", "keyword");
			i.putExtra("term", searchKeyword);
			
		} else if(mode.equals(_modes[1])) {

			i.putExtra("mode", "sort");
			i.putExtra("filter", _requestfilters[_position]);
			i.putExtra("title", _filters[_position]);
			// The term is added only when typed, so JobListActivity reads null and requests by
			// filter alone; for example row 1 with no text sends filter "urgent" and title
			// "Urgent".
			if(!searchKeyword.equals("")) i.putExtra("term", searchKeyword);
			
		}

		startActivity(i);
		
	}
		
}

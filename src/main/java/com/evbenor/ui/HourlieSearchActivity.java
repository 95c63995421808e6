/*
 * Shows a search screen for hourlies: a keyword box and a fixed four-row category list, each
 * leading to HourlieListActivity. The keyboard's search action and the search button run the same
 * steps: an empty keyword becomes "logo", the event is logged, and the list opens in "keyword"
 * mode. Tapping a category first checks the network, then opens the list in "sort" mode with a
 * filter slug and the row label as its title, adding the keyword only if one was typed. Up and
 * Back both return to HomeActivity. _keyword is set in onCreate and read by every later handler,
 * so those handlers rely on onCreate having run.
 */
package com.evbenor.ui;

import android.content.Context;
import android.content.Intent;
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

public class HourlieSearchActivity extends SherlockActivity implements AdapterView.OnItemClickListener {

	/**
	 * Row labels, matched by index with _flags and with the filter slugs chosen by position in
	 * onItemClick, so all three must keep the same order and length.
	 */
	private static final String[] _categories = { "Top Picks", "Most Popular", "Latest", "With Video" };
	private int[] _flags = { R.drawable.search_ourpicks, R.drawable.starred_icon, R.drawable.search_latest, R.drawable.search_videosfirst };
	private EditText _keyword = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search);

		AnalyticsTracker.getInstance().trackPageView("android_app_search_page");
		
		//Setupt the action bar
		ActionBar bar = getSupportActionBar();
		bar.setTitle("Search for Hourlies");
		bar.setDisplayHomeAsUpEnabled(true);
 
		_keyword = (EditText)findViewById(R.id.keywordTxt);
		// Only the keyboard's search action is consumed; returning false for any other action
		// leaves it to the default handling.
		_keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch();
					handled = true;
				}
				
				return handled;
			}
		});
		
		List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();

		// The bound 4 equals the length of both arrays; a larger bound would throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < 4; i++) {
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("txt", _categories[i]);
			// SimpleAdapter binds a numeric String to an ImageView by treating it as a drawable
			// resource id, so the id is stored as text.
			hm.put("flag", Integer.toString(_flags[i]));
			aList.add(hm);
		}

		// from and to pair up by index: "flag" fills R.id.flag and "txt" fills R.id.txt.
		String[] from = { "flag", "txt" };
		int[] to = { R.id.flag, R.id.txt };

		SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.search_listview_row_layout, from, to);
		ListView listView = (ListView)findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
 
		Button search = (Button)findViewById(R.id.searchBtn); 
		search.setOnClickListener( new View.OnClickListener() {

			public void onClick(View v) {
				String searchkeyword = _keyword.getText().toString();	
				// An empty box still searches, using "logo" as the term; text made only of spaces
				// is not empty and is sent as typed.
				if (searchkeyword.equals("")) { searchkeyword = "logo"; }
				
				// analytics tracking
				AnalyticsTracker.getInstance().trackEvent(
					"search_action",
					"search_filter",
					"keyword:" + searchkeyword
				);
				
				Intent i = new Intent(getApplicationContext(), HourlieListActivity.class);
				i.putExtra("mode", "keyword");
				i.putExtra("term", searchkeyword);
				// REORDER_TO_FRONT brings an existing list activity forward instead of stacking
				// another copy.
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				
				startActivity(i);
			}
		});
	}
	
	/**
	 * Same steps as the search button's click handler; called from the keyboard's search action.
	 */
	public void performSearch() {
		String searchkeyword = _keyword.getText().toString();	
		if (searchkeyword.equals("")) { searchkeyword = "logo"; }
		
		// analytics tracking
		AnalyticsTracker.getInstance().trackEvent(
			"search_action",
			"search_filter",
			"keyword:" + searchkeyword
		);
		
		Intent i = new Intent(getApplicationContext(), HourlieListActivity.class);
		i.putExtra("mode", "keyword");
		i.putExtra("term", searchkeyword);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		startActivity(i);
	}


	// Move to the list of Hourlies screen
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (!isOnline()) {
			Toast toast = Toast.makeText(HourlieSearchActivity.this, "You are not connected to the Internet", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();	
		} else {
			String searchkeyword = _keyword.getText().toString();
			// Position picks the slug, e.g. tapping the third row (position 2) sends filter
			// "latest" with title "Latest"; any other position would leave the filter empty.
			String filter = "";
						
			if (position == 0) {
				filter = "top-picks";
			} else if (position == 1) {
				filter = "most-popular";
			} else if (position == 2) {
				filter = "latest";
			} else if (position == 3) {
				filter = "with-videos";
			}
			
			Intent i = new Intent(getApplicationContext(), HourlieListActivity.class);
			i.putExtra("mode", "sort");
			// Unlike the keyword path there is no "logo" default here: an empty box sends no
			// "term" extra at all.
			if (searchkeyword.length() > 0)	{ i.putExtra("term", searchkeyword); }
			i.putExtra("title", _categories[position]);
			i.putExtra("filter", filter);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
			startActivity(i);
			
			// analytics tracking
			AnalyticsTracker.getInstance().trackEvent(
				"search_action",
				"search_filter",
				""
			);
		}
	}


	/**
	 * Asks the shared NetworkManager instance, passing this activity as the context.
	 */
	public boolean isOnline() {
		return NetworkManager.getInstance().isNetworkAvailable(this);
	}

	
	/**
	 * Inflates R.layout.toast_layout, puts the title into its R.id.title view and shows it near
	 * the top centre for the long duration.
	 */
	protected void showToast(String title) {  
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
		
		View v = ((LayoutInflater)(getApplicationContext()).getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toast_layout, null);
		toast.setView(v);
		TextView textTitle = (TextView) v.findViewById(R.id.title);
		textTitle.setText(title);
		toast.show();
	}
	
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean retValue = false;
    	
        switch (item.getItemId()) {
            // The home icon, enabled as Up in onCreate, reopens HomeActivity; every other item
            // goes to the superclass.
            case android.R.id.home:
                Intent intent = new Intent(this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);

                retValue = true;
                break;

            default:
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }
    
    
    @Override
    public void onBackPressed() {
    	Intent setIntent = new Intent(HourlieSearchActivity.this, HomeActivity.class);
		// Unlike Up, Back also finishes this activity after starting HomeActivity, so this screen
		// is not kept behind it.
		setIntent.addFlags(16777216);
		startActivity(setIntent);
		finish(); // finish current activity    	
    }
}

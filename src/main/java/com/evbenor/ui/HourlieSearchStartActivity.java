/*
 * Shows a keyword box, a search button and a list backed by SearchStartAdapter, and turns each
 * search into a launch of HourlieListActivity in keyword mode. The search key, the button and a
 * list tap each do the same steps. Each replaces an empty term with "logo" and passes the term to
 * the adapter's addSavedSearch. Each logs an analytics event and starts the list screen with
 * REORDER_TO_FRONT, so an existing instance is brought forward instead of stacked again. Creating
 * the screen also stores the user type as buyer in shared preferences, and both Back and Up lead
 * to HomeActivity.
 */
package com.evbenor.ui;

import adapter.SearchStartAdapter;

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

public class HourlieSearchStartActivity extends SherlockActivity implements AdapterView.OnItemClickListener {

	private EditText _keyword = null;
	private SearchStartAdapter _adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Search Hourlies");
		actionBar.setDisplayHomeAsUpEnabled(true);

		_keyword = (EditText) this.findViewById(R.id.keywordTxt);
		// Returns true only for IME_ACTION_SEARCH, so the keyboard's search key runs performSearch
		// while any other editor action keeps its default handling.
		_keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch();
					handled = true;
				}
				return handled;
			}
		});

		// One adapter serves both the list rows and the saved-search calls, so a term saved here
		// is what getItem later returns on a tap.
		_adapter = new SearchStartAdapter(this);
		ListView listView = (ListView) this.findViewById(R.id.list);
		listView.setAdapter(_adapter);
		listView.setOnItemClickListener(this);

		Button search = (Button) findViewById(R.id.searchBtn);
		search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the exact empty string falls back to "logo"; a field holding only spaces is
				// passed on as it stands.
				String searchkeyword = _keyword.getText().toString();
				if (searchkeyword.equals(""))
					searchkeyword = "logo";
				AnalyticsTracker.getInstance().trackEvent("search_action", "search_filter", "keyword:" + searchkeyword);
				_adapter.addSavedSearch(searchkeyword);

				Intent i = new Intent(getApplicationContext(), HourlieListActivity.class);
				i.putExtra("mode", "keyword");
				i.putExtra("term", searchkeyword);
				// If HourlieListActivity is already in the task it is moved to the front with the
				// new term rather than created a second time.
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
			}
		});

		// Written on every create, so any earlier value under user_type is overwritten with the
		// buyer value; commit writes synchronously.
		SharedPreferences preferences = getSharedPreferences("user_type_preferences", Constants.USER_PREFERENCES_MODE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("user_type", "user_buyer");
		editor.commit();

	}

	@Override
	protected void onResume() {
		AnalyticsTracker.getInstance().trackPageView("android_app_search_page");
		super.onResume();
	}

	/**
	 * Scrolls the list back to its first item, then runs the same term fallback, save, analytics
	 * event and launch as the search button.
	 */
	public void performSearch() {
		ListView listView = (ListView) this.findViewById(R.id.list);
		listView.setSelectionAfterHeaderView();

		String searchkeyword = _keyword.getText().toString();
		if (searchkeyword.equals(""))
			searchkeyword = "logo";

		_adapter.addSavedSearch(searchkeyword);

		AnalyticsTracker.getInstance().trackEvent("search_action", "search_filter", "keyword:" + searchkeyword);

		Intent i = new Intent(getApplicationContext(), HourlieListActivity.class);
		i.putExtra("mode", "keyword");
		i.putExtra("term", searchkeyword);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Only list taps check connectivity; when offline a long centred toast is shown and
		// nothing is saved or launched.
		if (!isOnline()) {
			Toast toast = Toast.makeText(this, "You are not connected to the Internet", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			String searchkeyword = _adapter.getItem(position);
			// A null or empty list item falls back to "logo", as a blank keyword does.
			if ((searchkeyword == null) || searchkeyword.equals(""))
				searchkeyword = "logo";

			_adapter.addSavedSearch(searchkeyword);

			Intent i = new Intent(getApplicationContext(), HourlieListActivity.class);
			i.putExtra("mode", "keyword");
			i.putExtra("term", searchkeyword);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);

			// This event carries an empty label, unlike the keyword searches, and is sent after
			// the list screen is started.
			AnalyticsTracker.getInstance().trackEvent("search_action", "search_filter", "");
		}
	}

	public boolean isOnline() {
		return NetworkManager.getInstance().isNetworkAvailable(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up opens HomeActivity, reordered to the front, and leaves this screen in place.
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

		// Back opens HomeActivity and finishes this screen, so it is not left on the stack behind
		// home.
		Intent setIntent = new Intent(this, HomeActivity.class);
		setIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		startActivity(setIntent);
		this.finish();

	}

	/**
	 * Builds a long toast at the top centre from R.layout.toast_layout with the given text in its
	 * title view.
	 */
	protected void showToast(String title) {

		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);

		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View toastView = inflater.inflate(R.layout.toast_layout, null);
		toast.setView(toastView);

		TextView textTitle = (TextView) toastView.findViewById(R.id.title);
		textTitle.setText(title);

		toast.show();
	}

}

/*
 * Shows a grid of hourlie ids. The "mode" extra of the launching intent picks which list is shown:
 * category, keyword, sort or starred, and any other value loads the first page of all listings.
 * onCreate checks the connection, wires the grid, starts the first request through an
 * HourlieManager and registers with ObservingService. Results arrive in update as id lists, which
 * are appended to _hourlieIds and pushed into the adapter the mode chose. getNextHourlies
 * continues paging with a new manager built from the previous one's next URL. Starred mode always
 * uses _favouriteAdapter and every other mode uses _adapter, and the same mode test makes that
 * choice in each method.
 */
package com.evbenor.ui;

import adapter.HourlieFavouriteAdapter;
import adapter.HourlieGridAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import animation.Quickening;

import api.HourlieManager;
import api.RequestNotification;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import config.Constants;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import model.HourlieCategory;

import notifications.HourlieNotifications;

import utilities.AnalyticsTracker;
import utilities.NetworkManager;
import utilities.ObservingService;

public class HourlieGridActivity extends SherlockActivity implements Observer {

	private HourlieManager _manager;
	private GridView _gridView;
	private HourlieGridAdapter _adapter;
	private HourlieFavouriteAdapter _favouriteAdapter;
	/**
	 * Holds the ids from every page received, in arrival order. Grid position n opens element n,
	 * and the click handler relies on that.
	 */
	private ArrayList<Integer> _hourlieIds;
	/**
	 * Stays false until the first response has been handled, whether it completed or failed. It
	 * decides which animation update runs.
	 */
	private Boolean _initialLoad = false;
    private Integer _categoryId;
    private String _mode;
    private Menu _menu;
   
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_hourlie_grid);
				
		AnalyticsTracker.getInstance().trackPageView("android_app_search_results");
		
		// When offline, nothing in the else branch runs: no adapter, no request and no observers,
		// and _hourlieIds stays null.
		if (!isOnline()) {
			Toast toast = Toast.makeText(this, "You are not connected to the Internet", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		} else {
			_hourlieIds = new ArrayList<Integer>();
			
			View loadingView = findViewById(R.id.loadingLayout);
	    	// Hidden for the first request. getNextHourlies fades it in only for later pages.
	    	loadingView.setVisibility(View.GONE);
	    	
	    	_gridView = (GridView)findViewById(R.id.grid_view);
	    	
	    	_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	    	    	startHourlieActivity(_hourlieIds.get(position));
	    	    }
	    	});
			
			// Sets _mode, which update, getNextHourlies and _setTitle all read.
			_makeRequestForMode();
	    	_registerObservers();
			
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);			
		}
	}
	
	protected void _makeRequestForMode() {
		_mode = getIntent().getStringExtra("mode");
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		_manager = new HourlieManager(this);
		try {
			String title;
			// A missing mode extra makes this call throw. That case falls to the catch, which sets
			// _mode to empty and loads the first page of all listings.
			if (_mode.equals("category")) {
				_adapter = new HourlieGridAdapter(this);
				_gridView.setAdapter(_adapter);
				
		
				_categoryId = (Integer)getIntent().getExtras().get("categoryId");
				HourlieCategory c = new HourlieCategory(this, _categoryId);
				c.load();
				// Title example: a category named "Design" with count 42 gives "Hourlies - Design
				// (42)". _setTitle has no category branch, so this title stays.
				if (c.getId() == Constants.ALL_HOURLIES_CATEGORY_ID) {
					_manager.retrieveHourlieListFirst();
				} else {
					_manager.retrieveHourlieListForCategoryId(_categoryId);
				}
				title = "Hourlies - " + c.getName() + " (" + c.getCount() + ")";						
				
				actionBar.setTitle(title);
			} else if (_mode.equals("keyword")) {
	            _adapter = new HourlieGridAdapter(this);
	            _gridView.setAdapter(_adapter);				
				
				String term = getIntent().getStringExtra("term");							
				_manager.retrieveHourlieListWithSearchTerm(term);
				title = "Hourlies - " + term;

				actionBar.setTitle(title);
			} else if (_mode.equals("sort")) {
	            _adapter = new HourlieGridAdapter(this);
	            _gridView.setAdapter(_adapter);				

				String filter = getIntent().getStringExtra("filter");
				String filterTitle = getIntent().getStringExtra("title");
				String term = getIntent().getStringExtra("term");
				// Without a term only the filter is applied, and the title shows the filter's
				// display title alone.
				if (term == null) {
					_manager.retrieveHourlieListWithSearchFilter(filter);
					title = "Hourlies - " + filterTitle;	

					actionBar.setTitle(title);
				} else {
					_manager.retrieveHourlieListWithSearchFilterAndTerm(filter, term);
					title = "Hourlies - " + term + " - " + filterTitle;	

					actionBar.setTitle(title);
				}
				
			} else if (_mode.equals("starred")) {
	            _favouriteAdapter = new HourlieFavouriteAdapter(this);
	            _gridView.setAdapter(_favouriteAdapter);
				
				String filterTitle = getIntent().getStringExtra("title");
				_manager.retrieveHourlieListWithMyFavourites();
				title = "Hourlies - " + filterTitle;	
				
				actionBar.setTitle(title);				
			} else {
				_adapter = new HourlieGridAdapter(this);
				_gridView.setAdapter(_adapter);
				_manager.retrieveHourlieListFirst();
			}    				
		} catch (Exception e) {
			if (_mode == null) {
				_mode = "";
			}
			if (_adapter == null && _favouriteAdapter == null) {
				_adapter = new HourlieGridAdapter(this);
				_gridView.setAdapter(_adapter);
			}
			_manager.retrieveHourlieListFirst();
		}
	}
	
	private void startHourlieActivity(Integer hourlieId) {
		Intent intent = new Intent(this, HourlieGalleryActivity.class);
		intent.putExtra("hourlieId", hourlieId);
		startActivity(intent);
	}

	public boolean isOnline() {
	    return NetworkManager.getInstance().isNetworkAvailable(this);
	}
	
    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        getSupportMenuInflater().inflate(R.menu.hourlie_grid_menu, menu);
        // Kept so that getNextHourlies and update can reach the progress item. Both of them
        // dereference it.
        _menu = menu;        
        return true;
    }	
	
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean result;

        switch(item.getItemId()) {
        case android.R.id.home:
        	onBackPressed();
        	result = true;
        	break;
        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }	
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super so the left-slide transition applies to the finish that
		// super.onBackPressed started.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	public void onDestroy() {
		
		_removeObservers();
		
		super.onDestroy();		    		
	}
		
	/**
	 * Marks the active adapter as downloading, then either ends paging or asks for the next page.
	 * A null next URL, or the literal string "null", means there are no more pages: the progress
	 * view is cleared and the loading layout fades out. Otherwise a new HourlieManager is given
	 * the URL, so _manager is always the one whose next URL the following call reads.
	 */
	public void getNextHourlies() {
		if (_mode.equals("starred")) {
			_favouriteAdapter.setDownloading(true);
		} else {
			_adapter.setDownloading(true);
		}
		String nextUrl = _manager.getNextUrl();
 		MenuItem mi = _menu.findItem(R.id.hourlie_progress);
		if (nextUrl == null || nextUrl.equals("null")) {
			mi.setActionView(null);
			new Quickening(this).fadeOut(R.id.loadingLayout);	
		} else {			
			mi.setActionView(new ProgressBar(this));
			new Quickening(this).fadeIn(R.id.loadingLayout);			
			
			_manager = new HourlieManager(this);
			_manager.setNextUrl(nextUrl);	
			_manager.retrieveHourlieListNext();			 
        	AnalyticsTracker.getInstance().trackPageView("android_app_search_results");           				
		}				
	}
	
	protected void _registerObservers() {
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieListCompleteNotification, this);
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieListFailedNotification, this);			
	}
	
	protected void _removeObservers() {
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieListCompleteNotification, this);
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieListFailedNotification, this);				
	}

	@Override
	public void update(Observable observable, Object data) {
		// Both registered notifications arrive here. Only the complete one is read for
		// "hourlieList" and "count".
		RequestNotification response = (RequestNotification)data;
		if (response.getRequestName().equals(HourlieNotifications.hourlieListCompleteNotification)) {
			@SuppressWarnings("unchecked")
			ArrayList<Integer> list = (ArrayList<Integer>)response.getValues().get("hourlieList");
			// Appending keeps earlier pages. After two pages of 20, the list holds 40 ids in
			// arrival order.
			_hourlieIds.addAll(list);

			if (_mode.equals("starred")) {
				_favouriteAdapter.setList(_hourlieIds);
				_favouriteAdapter.notifyDataSetChanged();
			} else {
				_adapter.setList(_hourlieIds);
				_adapter.notifyDataSetChanged();
			}
			_setTitle((Integer)response.getValues().get("count"));
		}
		// This also runs on the failed notification, so the downloading flag is reset on every
		// response.
		if (_mode.equals("starred")) {
			_favouriteAdapter.setDownloading(false);
		} else {
			_adapter.setDownloading(false);
		}
		// The first response animates the initial progress bar. Later responses fade out the
		// paging loading layout instead.
		if (_initialLoad == false) {
			new Quickening(this).spiralAnimate(R.id.progressBar);
			_initialLoad = true;
		} else {
			new Quickening(this).fadeOut(R.id.loadingLayout);			
		}
 		MenuItem mi = _menu.findItem(R.id.hourlie_progress);
 		mi.setActionView(null);			
	}
	
	/**
	 * A null count leaves the title set by _makeRequestForMode. Keyword "logo" with count 17 gives
	 * "Hourlies - logo (17)". Category mode and the fallback mode have no branch here, so their
	 * titles are left alone.
	 */
	protected void _setTitle(Integer count) {
		if (count != null) {
			String title;
			ActionBar actionBar = getSupportActionBar();
			
			if (_mode.equals("keyword")) {
				String term = getIntent().getStringExtra("term");
				title = "Hourlies - " + term + " (" + count.toString() + ")";
				actionBar.setTitle(title);
			} else if (_mode.equals("sort")) {		
				String filterTitle = getIntent().getStringExtra("title");
				String term = getIntent().getStringExtra("term");
				if (term == null) {
					title = "Hourlies - " + filterTitle + " (" + count.toString() + ")";	

					actionBar.setTitle(title);
				} else {
					title = "Hourlies - " + term + " - " + filterTitle + " (" + count.toString() + ")";	

					actionBar.setTitle(title);
				}
				
			} else if (_mode.equals("starred")) {
				String filterTitle = getIntent().getStringExtra("title");
				title = "Hourlies - " + filterTitle + " (" + count.toString() + ")";	
				
				actionBar.setTitle(title);		
			}			
		}
	}

}

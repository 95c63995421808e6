/*
 * Lists hourlie ids for the mode given in the launching intent, using a list adapter and adding a
 * search-filter flow. The filter menu item opens HourlieSearchFiltersActivity with the current
 * filter state. Its result is copied into the four filter fields, and _makeFiltersRequest then
 * clears the shown data and requests a filtered list using the intent's term. Responses arrive
 * through ObservingService in update, which appends ids, refreshes the mode's adapter and title,
 * and enables the filter item once any ids are held. The filter item stays disabled while a
 * request or page is loading, and onNewIntent rebuilds the whole screen for a new search.
 */
package com.evbenor.ui;

import adapter.HourlieFavouriteAdapter;
import adapter.HourlieListAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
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

public class HourlieListActivity extends SherlockActivity implements Observer {
	
	private HourlieManager _manager;
	private GridView _gridView;
	private HourlieListAdapter _adapter;
	private HourlieFavouriteAdapter _favouriteAdapter;
	/**
	 * Holds ids from every page, in arrival order. Grid position n opens element n.
	 */
	private ArrayList<Integer> _hourlieIds;
	/**
	 * A filter result resets this to false, so the filtered response replays the first-load
	 * animation instead of the paging fade.
	 */
	private Boolean _initialLoad = false;
    private Integer _categoryId;
    private String _mode;    
    private Menu _menu;
    /**
     * Matches results from the filters screen in onActivityResult. No other request code is
     * handled.
     */
    private static final int SEARCH_FILTER_REQUEST_CODE = 342342;
    
    // Filters
    private Integer _filterCategoryId = null;
    /**
     * The filter fields are sent to the filters screen and read back from it. A null value means
     * not set, and each field is rewritten on every OK result.
     */
    private String _filterSort = null;
    private Integer _filterPriceIndex = null;
    private String _filterCountryCode = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_hourlie_list);
		
		// When offline, _mode, the adapters and the observers are all left unset.
		if (!isOnline()) {
			Toast toast = Toast.makeText(this, "You are not connected to the Internet", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		} else {
			_hourlieIds = new ArrayList<Integer>();
			
			View loadingView = findViewById(R.id.loadingLayout);
	    	loadingView.setVisibility(View.GONE);
	    	
	    	_gridView = (GridView)findViewById(R.id.grid_view);
	    	
	    	_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	    	    	startHourlieActivity(_hourlieIds.get(position));
	    	    }
	    	});
			
			_makeRequestForMode();
	    	_registerObservers();
			
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);			
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result that carries extras applies. A cancel keeps the current list and
		// filters.
		if (requestCode == SEARCH_FILTER_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				if (data != null && data.getExtras() != null) {
					// Shows the progress bar again and disables the filter item until update sees
					// ids.
					_initialLoad = false;
					View v = findViewById(R.id.progressBar);
					v.setVisibility(View.VISIBLE);					
			 		MenuItem mi = _menu.findItem(R.id.filter_results_action);
			 		mi.setEnabled(false);					
					Bundle b = data.getExtras();
					
			        if (b.containsKey("categoryId")) {
			        	_filterCategoryId = b.getInt("categoryId");
			        } else {
			        	// A missing category becomes 0, and onOptionsItemSelected forwards only
			        	// ids above 0, so 0 acts as no category. The other missing keys become
			        	// null and are not forwarded.
			        	_filterCategoryId = 0;
			        }
			        if (b.containsKey("sort")) {
			        	_filterSort = b.getString("sort");
			        } else {
			        	_filterSort = null;
			        }
			        if (b.containsKey("priceIndex")) {
			        	_filterPriceIndex = b.getInt("priceIndex");
			        } else {
			        	_filterPriceIndex = null;
			        }
			        if (b.containsKey("countryCode")) {
			        	_filterCountryCode = b.getString("countryCode");
			        } else {
			        	_filterCountryCode = null;
			        }		        
			        
			        _makeFiltersRequest();
			        
				}
			}
		}
	}
	
	protected void _makeFiltersRequest() {		
		// The term comes from the launching intent, so filters narrow the original search. It can
		// be null.
		String term = getIntent().getStringExtra("term");		
		
		// Starred mode clears the shared id list itself and refreshes its adapter. The other modes
		// call clear on the list adapter.
		if (_mode.equals("starred")) {
			_hourlieIds.clear();
			_favouriteAdapter.notifyDataSetChanged();
		} else {
			_adapter.clear();
		}
		
		// A new manager is used so that paging after a filter starts from this request's next URL.
		_manager = new HourlieManager(this);
		_manager.retrieveHourlieListForFilters(term, _filterCategoryId, _filterPriceIndex, _filterCountryCode, _filterSort);						
	}
	
	protected void _makeRequestForMode() {
		_mode = getIntent().getStringExtra("mode");
		// Defaulting here means the mode tests below never see null. An unmatched mode loads the
		// first page of all listings.
		if (_mode == null) {
			_mode = "";
		}
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		_manager = new HourlieManager(this);
		try {
			String title;
			if (_mode.equals("category")) {
				_adapter = new HourlieListAdapter(this);
				_gridView.setAdapter(_adapter);
				
		
				_categoryId = (Integer)getIntent().getExtras().get("categoryId");
				HourlieCategory c = new HourlieCategory(this, _categoryId);
				c.load();
				if (c.getId() == Constants.ALL_HOURLIES_CATEGORY_ID) {
					_manager.retrieveHourlieListFirst();
				} else {
					_manager.retrieveHourlieListForCategoryId(_categoryId);
				}
				title = "Hourlies - " + c.getName() + " (" + c.getCount() + ")";						
				
				actionBar.setTitle(title);
			} else if (_mode.equals("keyword")) {
	            _adapter = new HourlieListAdapter(this);
	            _gridView.setAdapter(_adapter);				
				
				String term = getIntent().getStringExtra("term");							
				_manager.retrieveHourlieListWithSearchTerm(term);
				// The keyword title is the term alone. _setTitle later turns it into, for example,
				// "logo (17)".
				title = term;

				actionBar.setTitle(title);
			} else if (_mode.equals("sort")) {
	            _adapter = new HourlieListAdapter(this);
	            _gridView.setAdapter(_adapter);				

				String filter = getIntent().getStringExtra("filter");
				String filterTitle = getIntent().getStringExtra("title");
				String term = getIntent().getStringExtra("term");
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
				_adapter = new HourlieListAdapter(this);
				_gridView.setAdapter(_adapter);
				_manager.retrieveHourlieListFirst();
			}    				
		} catch (Exception e) {
			_manager.retrieveHourlieListFirst();
		}
	}
	
	private void startHourlieActivity(Integer hourlieId) {
		Intent intent = new Intent(this, HourlieGalleryActivity.class);
		intent.putExtra("hourlieId", hourlieId);
		// Tells the gallery it was opened from search results.
		intent.putExtra("viaSearch", true);
		startActivity(intent);
	}

	public boolean isOnline() {
	    return NetworkManager.getInstance().isNetworkAvailable(this);
	}
	
    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        getSupportMenuInflater().inflate(R.menu.filter_menu, menu);
        _menu = menu;
        
 		MenuItem mi = _menu.findItem(R.id.filter_results_action);
 		// Stays disabled until update has received at least one id.
 		mi.setEnabled(false);
        
        return super.onCreateOptionsMenu(menu);
    }	
	
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean result = true;
		// Read before the switch because the filter branch forwards it.
		String term = getIntent().getStringExtra("term");
		
        switch(item.getItemId()) {
        case android.R.id.home:
        	onBackPressed();
        	result = true;
        	break;
       	case R.id.filter_results_action:
			// Filter action
	    	final Intent intent = new Intent(this, HourlieSearchFiltersActivity.class);
	    	// Brings an existing filters activity to the front instead of starting another one.
	    	intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Only set values are forwarded: category 0, an empty sort and null price or country
            // are left out, so the filters screen sees them as absent.
            if (_filterCategoryId != null && _filterCategoryId.intValue() > 0) {
            	intent.putExtra("categoryId", _filterCategoryId);
            }
            if (_filterSort != null && !_filterSort.equals("")) {
            	intent.putExtra("sort", _filterSort);
            }
            if (_filterPriceIndex != null) {
            	intent.putExtra("priceIndex", _filterPriceIndex);
            }
            if (_filterCountryCode != null) {
            	intent.putExtra("countryCode", _filterCountryCode);
            }
            intent.putExtra("term", term);
            
            // The result comes back in onActivityResult under this request code.
            startActivityForResult(intent, SEARCH_FILTER_REQUEST_CODE);					
        	break;        	
        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }	
	
	@Override
	protected void onNewIntent(Intent intent) {
		// A search that brings this screen forward rebuilds it from the new search's extras.
		super.onNewIntent(intent);
		setIntent(intent);
		// recreate runs onDestroy and then onCreate. Observers are therefore removed and added
		// again, and _makeRequestForMode reads the extras just set by setIntent.
		recreate();
	}

	@Override
	public void onResume() {
    	// Tracked on every resume, so coming back from another screen counts as another view.
    	AnalyticsTracker.getInstance().trackPageView("android_app_search_results");		
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	public void onDestroy() {
		
		_removeObservers();
		
		super.onDestroy();		    		
	}
		
	/**
	 * Marks the active adapter as downloading, then ends or continues paging. While a page is
	 * loading the filter item is disabled.
	 */
	public void getNextHourlies() {
		if (_mode.equals("starred")) {
			_favouriteAdapter.setDownloading(true);
		} else {
			_adapter.setDownloading(true);
		}
		String nextUrl = _manager.getNextUrl();
 		MenuItem mi = _menu.findItem(R.id.filter_results_action);
		// A null next URL, or the literal string "null", means the last page was reached. The
		// filter item is re-enabled and the loading layout fades out.
		if (nextUrl == null || nextUrl.equals("null")) {
			mi.setEnabled(true);
			new Quickening(this).fadeOut(R.id.loadingLayout);	
		} else {			
			mi.setEnabled(false);
			new Quickening(this).fadeIn(R.id.loadingLayout);			
			
			// A new manager carries the next URL, so the following call reads the next URL from
			// this page's response.
			_manager = new HourlieManager(this);
			_manager.setNextUrl(nextUrl);	
			_manager.retrieveHourlieListNext();			 
        	AnalyticsTracker.getInstance().trackPageView("android_app_search_results");           				
		}				
	}
	
	protected void _registerObservers() {
		// In starred mode _adapter is null, so this call throws. The empty catch lets the
		// activity's own observers still be added; the same holds in _removeObservers.
		try {
			_adapter.registerObservers();
		} catch (Exception e) {}
		
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieListCompleteNotification, this);
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieListFailedNotification, this);			
	}
	
	protected void _removeObservers() {
		try {
			_adapter.removeObservers();
		} catch (Exception e) {}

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
			// Appending keeps earlier pages: after pages of 20 and 20 the list holds 40 ids.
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
		// The first response, or the first one after a filter, animates the progress bar. Paging
		// responses fade out the loading layout instead.
		if (_initialLoad == false) {
			new Quickening(this).spiralAnimate(R.id.progressBar);
			_initialLoad = true;
		} else {
			new Quickening(this).fadeOut(R.id.loadingLayout);			
		}
		// Filtering is enabled only once ids are held, so an empty or failed first response leaves
		// it disabled.
		if (_hourlieIds.size() > 0) {
	 		MenuItem mi = _menu.findItem(R.id.filter_results_action);
	 		mi.setEnabled(true);			
		}
	}
	
	/**
	 * A null count leaves the earlier title. Category mode and the fallback mode have no branch
	 * here.
	 */
	protected void _setTitle(Integer count) {
		if (count != null) {
			String title;
			ActionBar actionBar = getSupportActionBar();
			
			if (_mode.equals("keyword")) {
				String term = getIntent().getStringExtra("term");
				// Keyword "logo" with count 17 gives "logo (17)", without the "Hourlies - " prefix
				// the other modes use.
				title = term + " (" + count.toString() + ")";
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

/*
 * Shows one paginated list of job ids for a search described by the launching intent's extras.
 * onCreate registers for job-list notifications, then _makeRequestForMode reads "mode" and asks a
 * JobManager for the first page. Results come back through update, which appends the ids to
 * _jobList and the adapter and adds the total count to the action-bar title. Scrolling to the end
 * calls _getNextJobs for the next page, and the footer is hidden once no next URL remains. Tapping
 * a row opens JobActivity with the chosen id and the whole id list; the observers added in
 * onCreate are removed in onDestroy.
 */
package com.evbenor.ui;

import adapter.JobListAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import animation.Quickening;

import api.JobManager;
import api.RequestNotification;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import config.Constants;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import model.JobCategory;

import notifications.JobNotifications;

import utilities.AnalyticsTracker;
import utilities.ObservingService;

public class JobListActivity extends SherlockActivity implements Observer, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	
    private JobListAdapter _adapter;
	private View _footerView;
	private String _mode;
	/**
	 * Total item count seen when the last next-page request was fired; onScroll compares against
	 * it so each list size triggers at most one load.
	 */
	private Integer _prevItemCount;
	/**
	 * Every job id received so far, in list order, so a row position maps straight to an id; the
	 * whole list is also handed to JobActivity.
	 */
	private ArrayList<Integer> _jobList;
	/**
	 * Read from the "pop" extra; when true, Back also starts HomeActivity and finishes this
	 * screen.
	 */
	private Boolean _pops;
	
	/**
	 * Replaced on each next-page load by _getNextJobs; update reads the next URL from whichever
	 * instance is current.
	 */
	private JobManager _jobManager;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
    	super.onCreate(savedInstanceState);
   	    setContentView(R.layout.activity_job_list);
   		
   	    // Starts at 0 so the first list size seen at the end of the list differs from it and fires
   	    // a load.
   	    _prevItemCount = 0;
   	    _jobList = new ArrayList<Integer>();
   	    Bundle extras = getIntent().getExtras();
		_pops = extras.getBoolean("pop");
   	    
   	    ListView listView = (ListView) findViewById(R.id.jobList);
   	    listView.setOnScrollListener(this);
	    listView.setOnItemClickListener(this);
	    
   	    // The adapter is attached to the list only when the first page arrives, in
   	    // _populateListView; until then onScroll ignores the list.
   	    _adapter = new JobListAdapter(listView.getContext());
   	 
   	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

   	    // Listeners are in place before the first request is issued below, so a result
   	    // notification has a receiver as soon as the request can post one.
   	    _registerObservers();
	    
	    _makeRequestForMode();

	    AnalyticsTracker.getInstance().trackPageView("android_app_job_search_results");
	        
	    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    	
    }
	
	@Override
	public void onBackPressed() {
	
		// When "pop" was set, HomeActivity is started over this screen and this one is finished
		// before the normal Back handling runs.
		if(_pops != null && _pops.equals(true)) {

			Intent setIntent = new Intent(this, HomeActivity.class);
			setIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			startActivity(setIntent);
			finish();

		}

		super.onBackPressed();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	
	}

	@Override
	protected void onNewIntent(Intent intent) {

		// A search that brings this screen forward rebuilds it from the new search's extras.
		super.onNewIntent(intent);
		setIntent(intent);
		recreate();

	}

	@Override
  	public void onResume() {
  		  		
  		// Redraws the rows already shown when the screen comes back to the front, without
  		// requesting new data.
  		if(_adapter != null) _adapter.notifyDataSetChanged();
  		  		
        super.onResume();
  	
  	}
	
	@Override
    public void onStart() {
		
    	super.onStart();
    	    	
    }
	
	@Override
    public void onRestart() {
		
    	super.onRestart();
    	
    	
    }
	
	@Override
    public void onPause() {
		
    	super.onPause();
    	
    }
	
	@Override
    public void onDestroy() {

        // Unregisters the adapter and this activity from the notifications registered in onCreate.
        _removeObservers();
    	
    	super.onDestroy();
    	
    }
	
	/**
	 * Reads "mode" and issues the matching first-page request, setting a provisional title that
	 * _setTitle later extends with the total count. "category" uses a string "categoryId",
	 * "keyword" uses "term", "sort" uses "filter", "title" and an optional "term", and "posted"
	 * and "starred" use "title"; any other mode gets the unfiltered first page. A missing mode or
	 * an unparseable categoryId throws inside the try, and the catch issues the unfiltered request
	 * without setting a title.
	 */
	protected void _makeRequestForMode() {
	
		_mode = getIntent().getStringExtra("mode");
	        
    	ActionBar ab = getSupportActionBar();

		_jobManager = new JobManager(this);

    	try{
		
	    	if(_mode.equals("category")) {
	    	    			    		
	    		Integer categoryId = Integer.parseInt(getIntent().getStringExtra("categoryId"));	    				        	    				
				JobCategory category = new JobCategory(JobListActivity.this, categoryId.intValue());
				// load must run before getId, getName and getCount are read below.
				category.load();
			
				// An id equal to Constants.ALL_JOBS_CATEGORY_ID requests the full list instead of
				// a category filter.
				if(category.getId() == Constants.ALL_JOBS_CATEGORY_ID.intValue())
					_jobManager.retrieveJobListFirst();
				else
					_jobManager.retrieveJobListFirstForCategoryId(categoryId);

				// Category mode takes its count from the loaded category here; _setTitle has no
				// category branch, so this title stays.
				ab.setTitle("Jobs - " + category.getName() +  " (" + category.getCount() + ")");
	    		
	    	} else if(_mode.equals("keyword")) {
	    		
	    		String term = getIntent().getStringExtra("term");
	    		
	    		_jobManager.retrieveJobListFirstWithSearchTerm(term);
	    		
				ab.setTitle("Jobs - " + term);
	    		
	    	} else if(_mode.equals("sort")) {
	    		
	    		String filter = getIntent().getStringExtra("filter");
	    		String title = getIntent().getStringExtra("title");
	    		String term = getIntent().getStringExtra("term");
	    		
	    		// A null term means the search screen had no keyword, so only the filter is sent;
	    		// for example filter "urgent" with title "Urgent" gives the title "Jobs - Urgent".
	    		if(term == null) {
		    		
		    		_jobManager.retrieveJobListFirstWithSearchFilter(filter);
		    		
					ab.setTitle("Jobs - " + title);
	    		} else {
		    		
		    		_jobManager.retrieveJobListFirstWithSearchFilterAndTerm(filter, term);
		    		
					ab.setTitle("Jobs - " + term + " - " + title);
	    			
	    		}
	    		
	    	} else if(_mode.equals("posted")) {
	    		
	    		String title = getIntent().getStringExtra("title");

				// Marks rows as the user's own jobs; onItemClick forwards this flag to JobActivity
				// as "mine".
				_adapter.setForMyJobs(true);
	    		
	    		_jobManager.retrieveJobListFirstWithMyJobs();
	    		
				ab.setTitle("Jobs - " + title);
	    		
	    	} else if(_mode.equals("starred")) {
	    		
	    		String title = getIntent().getStringExtra("title");
	    		
	    		_jobManager.retrieveJobListFirstWithMyFavourites();
	    		
				ab.setTitle("Jobs - " + title);
	    				    		
	    	} else {

		   		_jobManager.retrieveJobListFirst();
	    		
	    	}

    	} catch(Exception e) {

	   		_jobManager.retrieveJobListFirst();
    		
    	}
		    	    
    	
	}
    	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
								
    	switch(item.getItemId()) {
	    	case android.R.id.home:
	    		
	    		// Up in the action bar takes the same path as Back, including the "pop" return to
	    		// HomeActivity.
	    		onBackPressed();
				return true;    			
	
			default:		  
				
				return super.onOptionsItemSelected(item);
    		
    	} 						
    	
    }
	
    protected void _registerObservers() {

    	_adapter.registerObservers();
    	
    	ObservingService.getInstance().addObserver(JobNotifications.jobManagerJobListNotification, this);

    	ObservingService.getInstance().addObserver(JobNotifications.jobManagerJobListFailNotification, this);
		    	
    }
    
    protected void _removeObservers() {
    	
    	_adapter.removeObservers();

    	ObservingService.getInstance().removeObserver(JobNotifications.jobManagerJobListNotification, this);

    	ObservingService.getInstance().removeObserver(JobNotifications.jobManagerJobListFailNotification, this);
    	
    }
    
    /**
     * Called by ObservingService for both registered notifications; data is cast to
     * RequestNotification and routed by its request name.
     */
    public void update(Observable observable, Object data) {
	
    	RequestNotification notification = (RequestNotification) data;
    	
    	if(notification.getRequestName().equals(JobNotifications.jobManagerJobListNotification)) {
    		
    		// The values map carries this page's ids under "currentJobList" and the overall total
    		// under "count"; the page is appended to _jobList as it goes to the adapter, so
    		// positions in both stay aligned.
    		ArrayList<Integer> currentJobList = (ArrayList<Integer>)notification.getValues().get("currentJobList");
    		_jobList.addAll(currentJobList);
    		
    		_populateListView(currentJobList);
    		_setTitle((Integer)notification.getValues().get("count"));
    		
    		String urlNext = _jobManager.getNextUrl();
        	
        	// Both null and the text "null" mean there is no further page, so the footer is hidden
        	// once the last page arrives.
        	if(urlNext == null || urlNext.equals("null")) {
        		
            	_footerView.setVisibility(View.INVISIBLE);
        		
        	}
    		
    	} else if(notification.getRequestName().equals(JobNotifications.jobManagerJobListFailNotification)) {

    		// On failure the same progress-bar animation as on the first successful page runs, and
    		// no rows are added.
    		new Quickening(this).spiralAnimate(R.id.progressBarJobList);
    		
    	}    	
    
    }
    
    /**
     * Appends one page of ids to the adapter. On the first page the footer is inflated and added,
     * then the adapter is attached and the progress bar animated; later pages only notify the
     * adapter.
     */
    protected void _populateListView(ArrayList<Integer> jobIdList) {
    	
    	ListView listView = (ListView) findViewById(R.id.jobList);

    	// The footer goes in before setAdapter because older ListView versions reject
    	// addFooterView once an adapter is set; the count check keeps later pages from adding a
    	// second footer.
    	if(listView.getFooterViewsCount() == 0 ) {
    		
        	_footerView = LayoutInflater.from(listView.getContext()).inflate(R.layout.list_view_footer, null, false);
    		
    		listView.addFooterView(_footerView);
    		    		
    	}
    	    	
    	_adapter.addJobIds(jobIdList);

    	if(listView.getAdapter() == null) {
        	    		
    		listView.setAdapter(_adapter);

    		new Quickening(this).spiralAnimate(R.id.progressBarJobList);
    		    		
    	} else {
    		
    		_adapter.notifyDataSetChanged();
    		    		    		
    	}

    }
      
    /**
     * Called from onScroll, which needs an attached adapter; the adapter is attached only after
     * the footer is added, so _footerView exists here.
     */
    protected void _getNextJobs() {
    		
    	String urlNext = _jobManager.getNextUrl();
    	
    	Log.d("nextUrl", String.valueOf(urlNext));
    	
    	if(urlNext == null || urlNext.equals("null")) {

    		_footerView.setVisibility(View.INVISIBLE);
    		
    	} else {
    		    	
    		// A fresh manager is given the saved next URL, and later update calls read the
    		// following URL from this new instance.
    		_jobManager = new JobManager(JobListActivity.this);
    		
	    	_jobManager.setNextUrl(urlNext);
    		
    		_jobManager.retrieveJobListNext();
    		
    		AnalyticsTracker.getInstance().trackPageView("android_app_job_search_results");
	    		    		
    	}
    	
    }
    
    public void onItemClick(AdapterView<?> parent, View v, int position,long id) {

    	// The footer row sits at position _jobList.size(), for example position 20 after one 20-id
    	// page, so tapping it opens nothing.
    	if(position >= _jobList.size()) return;
    	Integer jobid = _jobList.get(position);
    	
    	Intent i = new Intent(getApplicationContext(), JobActivity.class);
    	i.putExtra("id", jobid);
    	i.putIntegerArrayListExtra("list", _jobList);
    	i.putExtra("mine", _adapter.areMyJobs());
    	startActivity(i);    	
    	
    }    

	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
        
        // totalItemCount includes the footer row, so this holds once the footer is on screen.
        if (view.getAdapter() != null && ((firstVisibleItem + visibleItemCount) >= totalItemCount)) {
        	
            // end of the list reached, load the next page once per item count
            if (totalItemCount != _prevItemCount) {
            	
                // Example: one page of 20 ids plus the footer gives 21; reaching the end loads
                // page two once, then stays quiet until the count changes, say to 41.
                _prevItemCount = totalItemCount;
                _getNextJobs();
                AnalyticsTracker.getInstance().trackPageView("android_app_job_search_results");
                
            }
            
        }
        
    }

	/**
	 * Row animation is switched on during a fling and off when scrolling stops; touch scrolling
	 * keeps whatever was last set.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState) {
			
			_adapter.viewAnimates(false);
			
		} else if(AbsListView.OnScrollListener.SCROLL_STATE_FLING == scrollState) {
			
			_adapter.viewAnimates(true);
			
		}
		
	}
	
	/**
	 * Rebuilds the title with the total count once a page arrives; category and default modes have
	 * no branch here, so their titles keep what _makeRequestForMode set. Example: sort mode with
	 * title "Urgent", term "logo" and count 12 gives "Jobs - logo - Urgent (12)".
	 */
	protected void _setTitle(Integer count) {
		
		if(count != null && _mode != null) {
    	    			
	    	ActionBar ab = getSupportActionBar();

	    	if(_mode.equals("keyword")) {
	    		
	    		String term = getIntent().getStringExtra("term");
	    		
				ab.setTitle("Jobs - " + term + " (" + count + ")");
	    		
	    	} else if(_mode.equals("sort")) {
	    		
	    		String title = getIntent().getStringExtra("title");
	    		String term = getIntent().getStringExtra("term");
	    		
	    		if(term == null) {
		    		
					ab.setTitle("Jobs - " + title + " (" + count + ")");
	    		
	    		} else {
		    		
					ab.setTitle("Jobs - " + term + " - " + title + " (" + count + ")");
	    			
	    		}
	    		
	    	} else if(_mode.equals("posted")) {
	    		
	    		String title = getIntent().getStringExtra("title");
	    		
				ab.setTitle("Jobs - " + title + " (" + count + ")");
		    	    		
	    	} else if(_mode.equals("starred")) {
	    		
	    		String title = getIntent().getStringExtra("title");
	    		
				ab.setTitle("Jobs - " + title + " (" + count + ")");
		    	    		
	    	}
	    	
		}
		
	}
    
    					    
}

/*
 * Lists the user's posted hourlies and pages in more as the list is scrolled to its end. onCreate
 * registers this activity with ObservingService for list and pause notifications, then, when
 * online, asks HourlieManager for the first page. update() appends each delivered page of ids to
 * _hourlieIds and hands that list to the adapter. Reaching the bottom calls getNextHourlies, which
 * fetches the manager's next URL with a new HourlieManager. Observers are removed in onDestroy,
 * and tapping a row opens HourlieGalleryActivity for that id with buying disabled.
 */
package com.evbenor.ui;

import adapter.MyHourliesAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import animation.Quickening;

import api.HourlieManager;
import api.RequestNotification;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import notifications.HourlieNotifications;

import utilities.AnalyticsTracker;
import utilities.NetworkManager;
import utilities.ObservingService;

public class PostedHourliesActivity extends SherlockActivity implements AbsListView.OnScrollListener, Observer
{
	private MyHourliesAdapter _adapter;
	private ListView _listView;
	/**
	 * Holds the ids of every page received so far, in arrival order. The adapter is given this
	 * same list, so a row position indexes it directly.
	 */
	private ArrayList<Integer> _hourlieIds;
	//fields needed for autoloading
	private Integer _prevItemCount;
	private HourlieManager _manager;
	private Menu _menu;
	/**
	 * Flips to true after the first notification, so the loading animation runs only once.
	 */
	private Boolean _initialLoad = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
   	this.setContentView(R.layout.activity_posted_hourlies_list);
		
		AnalyticsTracker.getInstance().trackPageView("android_app_posted_hourlies");

		final ActionBar bar = getSupportActionBar();
		bar.setTitle("Posted Hourlies");
		bar.setDisplayHomeAsUpEnabled(true);

		_prevItemCount = 0;
		_hourlieIds = new ArrayList<Integer>();
		this._registerObservers();

   	_listView = (ListView)findViewById(R.id.listView);

   	_adapter = new MyHourliesAdapter(this);
   	_listView.setAdapter(_adapter);
   	_listView.setOnScrollListener(this);
   	
		// connectivity check
		if(!this.isOnline())
		{
			Toast toast = Toast.makeText(this, "You are not connected to the Internet", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	
		else
		{
			_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Every hourlie opened from this list is given "noBuy" set to TRUE.
					startHourlieActivity(_hourlieIds.get(position));
				}
			});

			_manager = new HourlieManager(this.getApplicationContext());
			_manager.retrieveHourlieListWithMyHourlies();
			
			// animations
			this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}

	private void startHourlieActivity(Integer hourlieId)
	{
		Intent intent = new Intent(this, HourlieGalleryActivity.class);
		intent.putExtra("hourlieId", hourlieId);
		intent.putExtra("noBuy", Boolean.TRUE);
		startActivity(intent);
	}

	public boolean isOnline()
	{
		return NetworkManager.getInstance().isNetworkAvailable(this);
	}
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
   	this.getSupportMenuInflater().inflate(R.menu.hourlie_grid_menu, menu);
   	_menu = menu;
       return true;
   }
      
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
       switch(item.getItemId())
       {   		
	       case android.R.id.home:
	           this.onBackPressed();
	           return true;
	       default:
	           return super.onOptionsItemSelected(item);
       }
   }

	//scroll listeners
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// if the ListView is not blank and we are at the bottom of our list and our list is not the same
		// as the last time (sometimes single 'scroll' event fires twice - this prevents that)
		if(view.getAdapter() != null
		&& (firstVisibleItem + visibleItemCount >= totalItemCount) 
		&& (totalItemCount != _prevItemCount))
		{
			_prevItemCount = totalItemCount;
			this.getNextHourlies();
			
			AnalyticsTracker.getInstance().trackPageView("android_app_job_search_results");
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// NOT USED
	} 
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	@Override
	public void onDestroy()
	{
		this._removeObservers();
		super.onDestroy();
	}
	//utils
	public void getNextHourlies()
	{
		//set adapter to downloading - don't bother updating view
		_adapter.setDownloading(true);
		// A null or literal "null" next URL means there is no further page, so only the spinner is
		// cleared.
		final String nextUrl = _manager.getNextUrl();
		MenuItem refreshButton = _menu.findItem(R.id.hourlie_progress);
		if(nextUrl == null || nextUrl.equals("null"))
		{
			refreshButton.setActionView(null);
		}
		else
		{
			refreshButton.setActionView(new ProgressBar(this));
			// A fresh manager is created for each page and given the previous manager's next URL.
			_manager = new HourlieManager(this);
			_manager.setNextUrl(nextUrl);
			_manager.retrieveHourlieListNext();			
		}
	}
	
  protected void _registerObservers()
  {
	  ObservingService.getInstance().addObserver(HourlieNotifications.hourlieListCompleteNotification, this);
	  ObservingService.getInstance().addObserver(HourlieNotifications.hourlieListFailedNotification, this);
	  ObservingService.getInstance().addObserver(HourlieNotifications.hourliePausedCompleteNotification, this);
	  ObservingService.getInstance().addObserver(HourlieNotifications.hourliePausedFailedNotification, this);
  }
  
  protected void _removeObservers()
  {
	  ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieListCompleteNotification, this);
	  ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieListFailedNotification, this);
	  ObservingService.getInstance().removeObserver(HourlieNotifications.hourliePausedCompleteNotification, this);
	  ObservingService.getInstance().removeObserver(HourlieNotifications.hourliePausedFailedNotification, this);
  }

  @Override
  public void update(Observable observable, Object data)
  {
  	// Every notification is cast to RequestNotification. Only list-complete adds ids; the pause
  	// results just redraw rows, and list-failed falls through to the shared cleanup below.
  	RequestNotification requestnotification = (RequestNotification)data;
  	if(requestnotification.getRequestName().equals(HourlieNotifications.hourlieListCompleteNotification))
  	{
  		@SuppressWarnings("unchecked")
						ArrayList<Integer> list = (ArrayList<Integer>) requestnotification.getValues().get("hourlieList");
  		_hourlieIds.addAll(list);
    	_adapter.setList(_hourlieIds);
    	_adapter.notifyDataSetChanged();
  	}
  	// if we fail to pause/unpause an hourlie we need to revert the state in the adapter
  	else if(requestnotification.getRequestName().equals(HourlieNotifications.hourliePausedCompleteNotification))
  	{
  		_adapter.notifyDataSetChanged();
  	}
  	
  	else if(requestnotification.getRequestName().equals(HourlieNotifications.hourliePausedFailedNotification))
  	{
  		_adapter.notifyDataSetChanged();
  	}
  	
  	//doing the fade
  	if(_initialLoad == false)
  	{
  		// Runs on the first notification of any kind, including a failed list.
  		new Quickening(this).spiralAnimate(R.id.progressBar);

  		_initialLoad = true;
  	}
  	
  	//remove progress action view
  	_menu.findItem(R.id.hourlie_progress).setActionView(null);
  }
}

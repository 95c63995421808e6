/*
 * Shows archived streams in a pull-to-refresh list that loads more pages as the user scrolls and
 * offers per-stream actions through a long-press action mode. StreamManager sends each request,
 * and the results come back as notifications from ObservingService into update(), which passes
 * stream ids to StreamListAdapter. Reaching the end of the list asks for the next page.
 * Action-mode buttons start star, read or archive requests, and their completion notifications
 * either refresh rows or remove them. Observers are registered in onCreateView and removed in
 * onDestroy, so every notification arrives between those two calls.
 */
package com.evbenor.ui;

import adapter.StreamListAdapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import api.RequestNotification;
import api.StreamManager;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import config.Constants;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import model.Stream;

import notifications.StreamNotifications;

import utilities.AnalyticsTracker;
import utilities.NetworkManager;
import utilities.ObservingService;

public class StreamListArchivedFragment extends SherlockFragment implements PullToRefreshBase.OnRefreshListener<ListView>, Observer, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnTouchListener, ActionMode.Callback, AdapterView.OnItemLongClickListener {

	private PullToRefreshListView _pullRefreshListView;
	private ListView _actualListView;
	/**
	 * Total item count at the moment the last next-page request was sent; onScroll requests again
	 * only after this number changes.
	 */
	private Integer _prevItemCount;
	/**
	 * Replaced on each refresh and each next page, so getNextUrl reads the cursor of the latest
	 * request.
	 */
	private StreamManager _manager;
	private StreamListAdapter _adapter;
	private View _view;
	protected ActionMode _actionMode;
	/**
	 * Id of the stream long-pressed for the open action mode; null when no action mode is open.
	 */
	protected Integer _selectedStreamId;
	private View _footerView;
	/**
	 * X position of the latest touch, set by onTouch just before the item click fires.
	 */
	private int _touchX = 0;
	
	/**
	 * This fragment only ever shows the archived list; notifications are matched against this
	 * index.
	 */
	private static final Integer _listIndex = StreamManager.STREAM_ARCHIVED;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		this._prevItemCount = 0;
        this._view = inflater.inflate(R.layout.fragment_inbox, container, false);
        this._pullRefreshListView = (PullToRefreshListView) this._view.findViewById(R.id.pull_refresh_list);
        this._pullRefreshListView.setOnRefreshListener(this);
        
        this._actualListView = this._pullRefreshListView.getRefreshableView();
        this._actualListView.setDivider(null);
        this._actualListView.setDividerHeight(0);
        
    	// Starts the first-page request; its result arrives later through update().
    	this._manager = new StreamManager(this.getActivity());
    	this._manager.retrieveStreamListForListIndex(_listIndex);
    	
    	// onCreateView can run again for the same fragment, so the old adapter's observers are
    	// removed before it is replaced.
    	if (this._adapter != null)
    		this._removeObservers();
    	this._adapter = new StreamListAdapter(_actualListView.getContext());
    	
    	// Must follow adapter creation, since registration also calls into the new adapter.
    	this._registerObservers();
    	
    	// Only records the touch position; returning false in onTouch keeps normal click handling.
    	this._actualListView.setOnTouchListener(this);
    	
    	this._actualListView.setOnItemClickListener(this);
    	this._actualListView.setOnItemLongClickListener(this);
    	this._actualListView.setOnScrollListener(this);
        
        return this._view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		NetworkManager manager = NetworkManager.getInstance();
		// Only a warning; the list request above is still made.
		if (!manager.isNetworkAvailable(this.getActivity())) {
    		Toast.makeText(this.getActivity(), "You are not connected to the Internet", Toast.LENGTH_LONG).show();
    	}
	}
	
	@Override
	public void onDestroy() {

		// Runs even if no view was ever created; _removeObservers swallows the resulting
		// exception.
		this._removeObservers();
		super.onDestroy();
	}
	
	/**
	 * Adds a page of stream ids to the adapter and makes sure the footer row is shown.
	 */
	protected void _populateListView(ArrayList<Integer> listIds) {
		
		ListView itemList = this._actualListView;
    	
    	//add a footer view to image the next steams
    	if(itemList.getFooterViewsCount() == 0) {
    		// The footer is inflated once and kept, so _getNextStreams can hide it later.
    		this._footerView = LayoutInflater.from(itemList.getContext()).inflate(R.layout.list_view_footer, null, false);
    		itemList.addFooterView(this._footerView);
    	}
    	this._footerView.setVisibility(View.VISIBLE);
    	
    	//add the orderedSteam list
    	this._adapter.addStreamIds(listIds);
	
    	//set the adapter
    	if(itemList.getAdapter() == null) {
    		// The footer is added before the first setAdapter, which older Android versions
    		// require.
    		itemList.setAdapter(this._adapter);
    	}else {
    		this._adapter.notifyDataSetChanged();
    	}
	}
	
	protected void _getNextStreams() {
		
		String nextPageUrl = this._manager.getNextUrl();
		
		// The server cursor can arrive as the literal text "null", which means there is no further
		// page.
		if(nextPageUrl != null && !nextPageUrl.equals("null")) {
			// A fresh manager carries only the next URL, so the reply is handled as the next page
			// of this list.
			this._manager = new StreamManager(this.getActivity());
			this._manager.setNextUrl(nextPageUrl);
			this._manager.retrieveStreamListNext(_listIndex);
		}
		else {
    		//next page is null, so hide the footer
    		this._footerView.setVisibility(View.INVISIBLE);
    	}
	}
	
	protected void _registerObservers() {
		
		this._adapter.registerObservers();
		
		ObservingService os = ObservingService.getInstance();
		
		os.addObserver(StreamNotifications.streamListCompleteNotification, this);
		os.addObserver(StreamNotifications.streamListFailedNotification, this);
		os.addObserver(StreamNotifications.streamReadCompleteNotification, this);
		os.addObserver(StreamNotifications.streamViewCompleteNotification, this);
		os.addObserver(StreamNotifications.streamStarredCompleteNotification, this);
		os.addObserver(StreamNotifications.streamArchivedCompleteNotification, this);
	}
	
	protected void _removeObservers() {
		
		// Any exception is swallowed, for example when _adapter was never created because the view
		// never existed.
		try{
			ObservingService os = ObservingService.getInstance();
			
			os.removeObserver(StreamNotifications.streamListCompleteNotification, this);
			os.removeObserver(StreamNotifications.streamListFailedNotification, this);
			os.removeObserver(StreamNotifications.streamReadCompleteNotification, this);
			os.removeObserver(StreamNotifications.streamViewCompleteNotification, this);
			os.removeObserver(StreamNotifications.streamStarredCompleteNotification, this);
			os.removeObserver(StreamNotifications.streamArchivedCompleteNotification, this);
			
			this._adapter.removeObservers();
		}
		catch(Exception e){
			//do nothing
		}
	}
	
	public void update(Observable arg0, Object arg1) {
		
		RequestNotification rn = (RequestNotification)arg1;
		
		// Only list results for the archived index fill this list; a failure for any list still
		// stops the refresh spinner.
		if(rn.getRequestName().equals(StreamNotifications.streamListCompleteNotification) && rn.getValues().get("listIndex").equals(_listIndex)) {
			
			this._pullRefreshListView.onRefreshComplete();
			@SuppressWarnings("unchecked")
			ArrayList<Integer> streamIdArray = (ArrayList<Integer>)rn.getValues().get("currentStreamList");
			this._populateListView(streamIdArray);
		}
		else if(rn.getRequestName().equals(StreamNotifications.streamListFailedNotification)) {
			
			this._pullRefreshListView.onRefreshComplete();
		}
		else if(rn.getRequestName().equals(StreamNotifications.streamReadCompleteNotification)) {
			
			// A read result triggers a view request, and its completion reloads the adapter in the
			// branch below.
			Integer streamId = (Integer)rn.getValues().get("streamId");
			
			if(streamId != null && streamId != 0) {
			
				StreamManager manager = new StreamManager(this.getActivity());
				manager.viewStream(streamId);
			}
		}
		else if(rn.getRequestName().equals(StreamNotifications.streamViewCompleteNotification)) {
			
			this._adapter.reload();
		}
		else if(rn.getRequestName().equals(StreamNotifications.streamArchivedCompleteNotification)) {
			
			final Integer streamId = (Integer)rn.getValues().get("streamId");
			
			if(streamId != null && streamId != 0) {
			
				// The row is removed on the UI thread because the adapter's data backs the visible
				// list.
				this.getActivity().runOnUiThread(new Runnable() {
					
					public void run() {
						
						_adapter.removeStreamId(streamId);
						_adapter.notifyDataSetChanged();
					}
				});
			}
		}
		else if(rn.getRequestName().equals(StreamNotifications.streamStarredCompleteNotification)) {
			
			final Integer streamId = (Integer)rn.getValues().get("streamId");
			
			if(streamId != null && streamId != 0) {
				
				// Starring also ends in a view request, so the row is redrawn once
				// streamViewCompleteNotification arrives.
				final StreamManager sm = new StreamManager(this.getActivity());
				final Integer finalStreamId = streamId;
				
				sm.viewStream(finalStreamId);
				
			}
		}
		else {
			
			//do nothing
			return;
		}
		
		// Reached after every handled notification; the unmatched case returns early and leaves
		// the progress indicator as it is.
		View progressLayout = this._view.findViewById(R.id.inboxProgress);
    	progressLayout.setVisibility(View.INVISIBLE);
	}

	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		
		try {
			// Update the LastUpdatedLabel
	        String label = DateUtils.formatDateTime(this.getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	        refreshView.setLastUpdatedLabel(label);
	    	
	    	//clean the list
	    	this._prevItemCount = 0;
	    	// Clearing the adapter and resetting _prevItemCount lets onScroll detect the end of
	    	// the list again from the first page.
	    	this._adapter.clear();
	    	this._adapter.notifyDataSetChanged();
	    	this._manager = new StreamManager(this.getActivity());
	    	this._manager.retrieveStreamListForListIndex(_listIndex);
	    	if(this._footerView != null) {
	    		// The footer can still be null if no page has been shown yet.
	    		this._footerView.setVisibility(View.INVISIBLE);
	    	}
	    	
	    	View progressLayout = this._view.findViewById(R.id.inboxProgress);
	    	progressLayout.setVisibility(View.VISIBLE);
		}
		catch(Exception e) {
			//do nothing
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
        // Make sure we have the adapter available
        if(!this._pullRefreshListView.isRefreshing() && view.getAdapter() != null) {
        	
            // Example: first visible 10 plus 8 visible reaches a total of 18 while _prevItemCount
            // is 0, so it becomes 18 and one next page is requested. Later scroll events with the
            // total still at 18 send nothing until the new page grows the list.
            if(firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount != this._prevItemCount) {
            	//reached the end of the list, load the next page
            	this._prevItemCount = totalItemCount;
            	this._getNextStreams();
            }
        }
	}

	@SuppressLint("NewApi")
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		// Row animation is on only during a fling and off once scrolling stops; a plain touch
		// scroll leaves the flag unchanged.
		if(scrollState == SCROLL_STATE_IDLE) {
			this._adapter.viewAnimates(false);
		}
		else if(SCROLL_STATE_FLING == scrollState) {
			this._adapter.viewAnimates(true);
		}
		
		//close the action mode if open during a scroll - API 11+
		if(android.os.Build.VERSION.SDK_INT >= 11 && this._actionMode != null) {
			
			this._selectedStreamId = null;
			this._actionMode.finish();
			this._adapter.setActionIndex(null);
			this._adapter.notifyDataSetChanged();
		}
	}
	
	@SuppressLint("NewApi")
	public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
		
		//close the action mode if open - API 11+
		if(android.os.Build.VERSION.SDK_INT >= 11 && this._actionMode != null) {
			
			this._selectedStreamId = null;
			this._actionMode.finish();
			this._adapter.setActionIndex(null);
			this._adapter.notifyDataSetChanged();
		}
		
		// The footer row has no stream behind it.
		if(view == this._footerView) {
			return;
		}
		// Subtracting one turns the list position into an adapter position, skipping the single
		// row the list shows above the streams.
		Stream stream = this._adapter.getStream(index - 1);
		Integer streamId = stream.getId();
		Integer userid = stream.getParticipantId();
		
		// A tap left of TAP_X_COORD opens the participant's profile; any other tap opens the
		// stream itself.
		if(_touchX < Constants.TAP_X_COORD) {
			
			Intent intent = new Intent(this.getActivity(), FreelancerProfileActivity.class);
			intent.putExtra("actionOrigin", Boolean.TRUE);
			intent.putExtra("userId", userid);
			this.startActivity(intent);
		}
		else {
		
			Intent intent = new Intent(this.getActivity(), WorkStreamActivity.class);
			intent.putExtra("streamId", streamId);
			this.startActivity(intent);
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		
		this._touchX = (int)event.getX();
		
		return false;
	}

	@SuppressLint("NewApi")
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long id) {
	
		boolean handled = false;
		// Below API 11 this returns false, so the long press is not consumed.
		if(android.os.Build.VERSION.SDK_INT >= 11) {
		
			if(this._actionMode != null) {
				// Closing the previous mode first keeps a single selection at a time.
				this._actionMode.finish();
			}
			this._selectedStreamId = this._adapter.getId(index - 1);
			AnalyticsTracker.getInstance().trackPageView("android_app_stream_options");
			this._actionMode = this.getSherlockActivity().startActionMode(StreamListArchivedFragment.this);
			this._actionMode.setTitle("\tOptions");
			
			// Marks the pressed row so the adapter can draw it as selected.
			this._adapter.setActionIndex(index - 1);
			this._adapter.notifyDataSetChanged();
			handled = true;
		}
		return handled;
	}

	@SuppressLint("NewApi")
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		
	    // Each action sends its own request; the results come back through update() as
	    // notifications.
	    if(android.os.Build.VERSION.SDK_INT >= 11) {

			// Handle item selection
	        switch (item.getItemId()) {
	            case R.id.star_stream:
	            	StreamManager manager = new StreamManager(this.getActivity());
	        		manager.starStream(this._selectedStreamId);
	                break;
	            case R.id.read_stream:
	            	manager = new StreamManager(this.getActivity());
	        		manager.readStream(this._selectedStreamId, true);
	                break;
	            case R.id.archive_stream:
	            	manager = new StreamManager(this.getActivity());
	        		manager.archiveStream(this._selectedStreamId);
	                break;
	            default:
	                break;
	        }
			
			// Whichever item was chosen, the selection is cleared and the mode is closed.
			this._selectedStreamId = null;
			this._actionMode.finish();
			this._adapter.setActionIndex(null);
	        this._adapter.notifyDataSetChanged();
	    }
		
		// Returns false in every case, including after handling an action.
		return false;
	}

	@SuppressLint("NewApi")
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		
	    mode.getMenuInflater().inflate(R.menu.stream_inbox_context_menu, menu);
	    return true;
	}

	@SuppressLint("NewApi")
	public void onDestroyActionMode(ActionMode mode) {
		
		if(android.os.Build.VERSION.SDK_INT >= 11) {
		
			// finish() on the action mode leads here, so every way of closing resets the selection
			// and row highlight.
			this._actionMode = null;
			this._selectedStreamId = null;
			this._adapter.setActionIndex(null);
	        this._adapter.notifyDataSetChanged();
	    }
	}

	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		
		// Sets the menu icons from the stored state of the selected stream, loaded from its id.
		if(android.os.Build.VERSION.SDK_INT >= 11 && this._selectedStreamId != null) {
		
			Stream s = new Stream(this.getActivity(), this._selectedStreamId);
			s.load();
			
			// When the loaded stream reports isClear, the inflated icons stay as they are.
			if(s.isClear()) {
				//do nothing
			}
			else {
				
				MenuItem starItem = menu.findItem(R.id.star_stream);
				if(s.getStarred() == 0) {
					starItem.setIcon(this.getResources().getDrawable(R.drawable.message_unstar));
				}
				else {
					starItem.setIcon(this.getResources().getDrawable(R.drawable.message_star));
				}
				
				MenuItem readItem = menu.findItem(R.id.read_stream);
				// An empty or "null" read time means unread, so the button offers "read"; any
				// other value means read, so it offers "unread".
				if(!s.getReadAt().equals("") && !s.getReadAt().equals("null")) {
					readItem.setIcon(this.getResources().getDrawable(R.drawable.message_unread));
				}
				else {
					readItem.setIcon(this.getResources().getDrawable(R.drawable.message_read));
				}
				
				MenuItem archiveItem = menu.findItem(R.id.archive_stream);
				// The list index is always the archived list here, so the archive button is
				// hidden.
				if(_listIndex == StreamManager.STREAM_ARCHIVED) {
					archiveItem.setVisible(false);
				}
				else {
					archiveItem.setVisible(true);
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Can be called from outside the fragment; the selected id is cleared by onDestroyActionMode
	 * when finish() runs.
	 */
	@SuppressLint("NewApi")
	public void closeActionMode() {
		
		//close the action mode if open - API 11+
		if(android.os.Build.VERSION.SDK_INT >= 11 && this._actionMode != null) {
		
			this._actionMode.finish();
			this._adapter.setActionIndex(null);
			this._adapter.notifyDataSetChanged();
		}
	}
}

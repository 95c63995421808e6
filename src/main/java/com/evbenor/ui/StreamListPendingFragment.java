/*
 * Shows a pull-to-refresh list of streams for the pending list index, loading pages through
 * StreamManager and reacting to results that arrive as RequestNotification objects from
 * ObservingService. onCreateView builds the list and requests the first page. update() feeds the
 * returned ids into the adapter through _populateListView, and onScroll asks for the next page
 * through _getNextStreams once the end is reached. On Honeycomb or later, a long press opens an
 * action mode whose star, read and archive items call StreamManager, and the completion
 * notifications then reload or trim the adapter. _actionMode, _selectedStreamId and the adapter's
 * action index are set and cleared together.
 */
package com.evbenor.ui;

import adapter.StreamListAdapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.Toast;

import api.RequestNotification;
import api.StreamManager;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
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

public class StreamListPendingFragment extends SherlockFragment implements OnRefreshListener<ListView>, Observer,
	OnScrollListener, OnItemClickListener, OnTouchListener, OnItemLongClickListener, ActionMode.Callback {
	/**
	 * Passed to every list request and matched against "listIndex" in list-complete notifications,
	 * so only results for this list are shown.
	 */
	private static final Integer _listIndex = StreamManager.STREAM_PENDING;
	private PullToRefreshListView _pullRefreshListView;
	private ListView _actualListView;
	private View _view;
	/**
	 * Last x coordinate recorded by onTouch; onItemClick compares it with Constants.TAP_X_COORD to
	 * pick the profile or the stream screen.
	 */
	private int _touchX = 0;
	/**
	 * Replaced for each first-page or next-page request; _getNextStreams reads the next url from
	 * whichever manager made the last request.
	 */
	private StreamManager _manager;
	private StreamListAdapter _adapter;
	private View _footerView;
	/**
	 * Total item count at the last next-page request, so reaching the end once triggers one
	 * request; onRefresh resets it to 0.
	 */
	private Integer _prevItemCount;
	
	protected ActionMode _actionMode;
	protected Integer _selectedStreamId;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		_prevItemCount = 0;
		
		_view = inflater.inflate(R.layout.fragment_inbox, container, false);
		
		_pullRefreshListView = (PullToRefreshListView)_view.findViewById(R.id.pull_refresh_list);
		_pullRefreshListView.setOnRefreshListener(this);
		_actualListView = _pullRefreshListView.getRefreshableView();
		_actualListView.setDivider(null);
		_actualListView.setDividerHeight(0);		
		_manager = new StreamManager(getActivity());
		_manager.retrieveStreamListForListIndex(_listIndex);			
		// An adapter from an earlier view creation is still registered, so its observers and this
		// fragment's are removed before it is replaced.
		if (_adapter != null)
			_removeObservers();
		_adapter = new StreamListAdapter(_actualListView.getContext());
		_registerObservers();
		_actualListView.setOnTouchListener(this);
		_actualListView.setOnItemClickListener(this);
		_actualListView.setOnItemLongClickListener(this);
		_actualListView.setOnScrollListener(this);
		
		return _view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!NetworkManager.getInstance().isNetworkAvailable(getActivity())) {
			Toast.makeText(getActivity(), "You are not connected to the Internet", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
    public void onDestroy() {
	    _removeObservers();
		super.onDestroy();
    }
	
	protected void _populateListView(ArrayList<Integer> streams) {
	    ListView listView = _actualListView;

	    // The footer is added at most once, and on the first call it is added before setAdapter
	    // below, which older ListView versions require.
	    if (listView.getFooterViewsCount() == 0) {// if there is no footer
		    _footerView = LayoutInflater.from(listView.getContext()).inflate(R.layout.list_view_footer, null, false);
		    listView.addFooterView(_footerView);
	    }
	    
	    _footerView.setVisibility(View.VISIBLE);
	    // Ids are appended, so pages accumulate until onRefresh clears the adapter.
	    _adapter.addStreamIds(streams);
	    
	    // The adapter is attached on the first page only; later pages just notify the existing
	    // one.
	    if (listView.getAdapter() == null) {
	    	listView.setAdapter(_adapter);
	    }
	    else {
	    	_adapter.notifyDataSetChanged();
	    }	    	    
    }

	protected void _getNextStreams() {
		String nextUrl = _manager.getNextUrl();
		
	    // The manager may report the text "null" as well as a real null when there is no further
	    // page; either case hides the loading footer.
	    if (nextUrl != null && !nextUrl.equals("null")) {
	    	// A fresh manager carrying only the next url makes the request.
	    	_manager = new StreamManager(getActivity());
	    	_manager.setNextUrl(nextUrl);
	    	_manager.retrieveStreamListNext(_listIndex);
		}
	    else {
	    	_footerView.setVisibility(View.INVISIBLE);
	    }
    }
	
	protected void _registerObservers() {
		_adapter.registerObservers();
		ObservingService.getInstance().addObserver(StreamNotifications.streamListCompleteNotification, this);
	    ObservingService.getInstance().addObserver(StreamNotifications.streamListFailedNotification, this);
	    ObservingService.getInstance().addObserver(StreamNotifications.streamReadCompleteNotification, this);
	    ObservingService.getInstance().addObserver(StreamNotifications.streamViewCompleteNotification, this);
	    ObservingService.getInstance().addObserver(StreamNotifications.streamStarredCompleteNotification, this);
	    ObservingService.getInstance().addObserver(StreamNotifications.streamArchivedCompleteNotification, this);
    }
	
	protected void _removeObservers() {	
		// onDestroy can run when onCreateView never created _adapter; any exception here is
		// swallowed so teardown continues.
		try {
		    ObservingService.getInstance().removeObserver(StreamNotifications.streamListCompleteNotification, this);
		    ObservingService.getInstance().removeObserver(StreamNotifications.streamListFailedNotification, this);
		    ObservingService.getInstance().removeObserver(StreamNotifications.streamReadCompleteNotification, this);
		    ObservingService.getInstance().removeObserver(StreamNotifications.streamViewCompleteNotification, this);
		    ObservingService.getInstance().removeObserver(StreamNotifications.streamStarredCompleteNotification, this);
		    ObservingService.getInstance().removeObserver(StreamNotifications.streamArchivedCompleteNotification, this);
		    _adapter.removeObservers();
		}
		catch (Exception e) {
			
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		final RequestNotification request = (RequestNotification)data;
		
		// List results are handled only for this fragment's index. Failures are not filtered by
		// index, so any list's failure ends this refresh spinner.
		if (request.getRequestName().equals(StreamNotifications.streamListCompleteNotification) && request.getValues().get("listIndex").equals(_listIndex)) {
			_pullRefreshListView.onRefreshComplete();
			ArrayList<Integer> list = (ArrayList<Integer>)request.getValues().get("currentStreamList");						
			_populateListView(list);
		}
		else if (request.getRequestName().equals(StreamNotifications.streamListFailedNotification)) {
			_pullRefreshListView.onRefreshComplete();
		}
		else if (request.getRequestName().equals(StreamNotifications.streamReadCompleteNotification)) {
			// Read and star completions both re-fetch the stream with viewStream, whose completion
			// reaches the branch below that reloads the adapter. Example: starring stream 42 gives
			// starred-complete 42, then viewStream(42), then view-complete, then
			// _adapter.reload(). A null or 0 id is skipped.
			final Integer streamid = (Integer)request.getValues().get("streamId");
			
			if (streamid != null && streamid != 0) {
				StreamManager manager = new StreamManager(getActivity());
				manager.viewStream(streamid);
			}
		}
		else if (request.getRequestName().equals(StreamNotifications.streamViewCompleteNotification)) {
			_adapter.reload();
		}
		else if (request.getRequestName().equals(StreamNotifications.streamArchivedCompleteNotification)) {
			final Integer streamid = (Integer)request.getValues().get("streamId");
			
			if (streamid != null && streamid != 0) {
				// The adapter is changed on the UI thread because this notification may arrive on
				// another thread.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						_adapter.removeStreamId(streamid);
						_adapter.notifyDataSetChanged();
					}
				});
			}
		}
		else if (request.getRequestName().equals(StreamNotifications.streamStarredCompleteNotification)) {
			final Integer streamid = (Integer)request.getValues().get("streamId");
			
			if (streamid != null && streamid != 0) {
				StreamManager manager = new StreamManager(getActivity());
				manager.viewStream(streamid);
			}
		}
		else {
			// Unrelated notifications return here, before the progress indicator below is touched.
			return;
		}
		
		_view.findViewById(R.id.inboxProgress).setVisibility(View.INVISIBLE);
	}

	@Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: with 20 items, first visible 12 plus 8 visible reaches 20, and 20 differs from
		// the stored 0, so 20 is stored and the next page is requested. Later scroll events at 20
		// items are ignored until the count changes.
		if (!_pullRefreshListView.isRefreshing() && view.getAdapter() != null && firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount != _prevItemCount) {
			_prevItemCount = totalItemCount;
			_getNextStreams();
		}
    }

	@SuppressLint("NewApi")
	@Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Row animation is switched off at rest and on during a fling; a touch-driven scroll
		// leaves the setting unchanged.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {// if we are not scrolling
			_adapter.viewAnimates(false);
		}
		else if (OnScrollListener.SCROLL_STATE_FLING == scrollState) {
			_adapter.viewAnimates(true);
		}
		
		// onItemLongClick starts action modes only on Honeycomb or later, so the rest applies only
		// there; any scroll state change closes an open mode.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { return; }

		if (_actionMode != null) {
			_selectedStreamId = null;
			_actionMode.finish();
			_adapter.setActionIndex(null);
			_adapter.notifyDataSetChanged();
		}
	}
	
	@SuppressLint("NewApi")
	@Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && _actionMode != null) {
			_selectedStreamId = null;
			_actionMode.finish();
			_adapter.setActionIndex(null);
			_adapter.notifyDataSetChanged();
		}
		
		// Taps on the footer row are ignored.
		if (view == _footerView) { return; }
		// List positions are one ahead of adapter indexes, so position 1 maps to adapter item 0.
		Stream s = _adapter.getStream(position - 1);
		final Integer streamId = s.getId();
		Integer userid = s.getParticipantId();
		
		// A tap left of the threshold opens the participant's profile; anywhere else opens the
		// stream itself.
		if (_touchX < Constants.TAP_X_COORD) {
			Intent i = new Intent(getActivity(), FreelancerProfileActivity.class);
            i.putExtra("actionOrigin", Boolean.TRUE);
            i.putExtra("userId", userid);
            startActivity(i);
		}
		else {
			Intent intent = new Intent(getActivity(), WorkStreamActivity.class);
			intent.putExtra("streamId", streamId);
			startActivity(intent);
		}
    }

    public boolean onTouch(View view, MotionEvent motionEvent) {
    	_touchX = (int)motionEvent.getX();
    	return false;
    }

	@SuppressLint("NewApi")
	@Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		boolean isActionModeActive = false;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// An open mode is finished before the new selection is stored, because
			// onDestroyActionMode clears _selectedStreamId and the action index.
			if (_actionMode != null) { _actionMode.finish(); }
			_selectedStreamId = _adapter.getId(position - 1);
			AnalyticsTracker.getInstance().trackPageView("android_app_stream_options");
			_actionMode = getSherlockActivity().startActionMode(this);
			_actionMode.setTitle("\tOptions");
			// The adapter's action index marks the pressed row while the options mode is open.
			_adapter.setActionIndex(position - 1);
			_adapter.notifyDataSetChanged();
			isActionModeActive = true;
		}
		
		// Returning true consumes the long press so no click follows; below Honeycomb the press is
		// left to the list.
		return isActionModeActive;
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { return false; }

		switch(item.getItemId()) {
			case R.id.star_stream:// star stream
				new StreamManager(getActivity()).starStream(_selectedStreamId);
				break;
			case R.id.read_stream:// read stream
				new StreamManager(getActivity()).readStream(_selectedStreamId, true);
				break;
			case R.id.archive_stream:
				new StreamManager(getActivity()).archiveStream(_selectedStreamId);
				break;
			default:
				break;
		}

		// Any item, including an unknown one, closes the mode and clears the selection after its
		// request is sent.
		_selectedStreamId = null;
		_actionMode.finish();
		_adapter.setActionIndex(null);
		_adapter.notifyDataSetChanged();

		return false;
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		// Returning true lets the action mode start with this menu.
		inflater.inflate(R.menu.stream_inbox_context_menu, menu);
		return true;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { return; }

		_actionMode = null;
		_selectedStreamId = null;
		_adapter.setActionIndex(null);
		_adapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { return false; }

		// The icons reflect the stream's current state as loaded; if the loaded stream is clear,
		// the menu is left as inflated.
		if (_selectedStreamId != null) {
	    	Stream s = new Stream(getActivity(), _selectedStreamId);
	    	s.load();

			if (s.isClear()) { return false; }
			
			MenuItem star = menu.findItem(R.id.star_stream);
			MenuItem read = menu.findItem(R.id.read_stream);
			MenuItem archive = menu.findItem(R.id.archive_stream);

			// A starred value of 0 means not starred, so the unstar icon is shown.
			if (s.getStarred() == 0) {// if not starred
				star.setIcon(this.getResources().getDrawable(R.drawable.message_unstar));		
			}
			else {// if starred
				star.setIcon(this.getResources().getDrawable(R.drawable.message_star));
			}

			// An empty or "null" readAt counts as unread, so the read icon is shown.
			if (s.getReadAt().equals("") || s.getReadAt().equals("null")) {// if the stream hasn't been read
				read.setIcon(this.getResources().getDrawable(R.drawable.message_read));
			}
			else {
				read.setIcon(this.getResources().getDrawable(R.drawable.message_unread));
			}
			
			// Archiving is hidden only when this fragment's index is the archived list.
			if (_listIndex == StreamManager.STREAM_ARCHIVED) {
				archive.setVisible(false);
			}
			else {
				archive.setVisible(true);
			}
		}

		// Returning false reports that the menu was not updated, even after the icons above
		// changed.
		return false;
	}
	
	@SuppressLint("NewApi")
	public void closeActionMode() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { return; }
		
		if (_actionMode != null) {
			_actionMode.finish();
			_adapter.setActionIndex(null);
			_adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Any exception is swallowed, leaving whichever steps below had already run.
		try {
			// The label shows the date and time of this refresh in abbreviated form.
			String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		    refreshView.setLastUpdatedLabel(label);
			
			// Resetting the count lets the next reach of the list end request a page again.
			_prevItemCount = 0;
		    _adapter.clear();// delete old values
		    _adapter.notifyDataSetChanged();
		    _manager = new StreamManager(getActivity());
		    _manager.retrieveStreamListForListIndex(_listIndex);
		    if (_footerView != null) {
		    	// The footer stays hidden until _populateListView shows it for the first page.
		    	_footerView.setVisibility(View.INVISIBLE);// reinitialize the footer visibility as not visible
		    }
		    // The progress indicator stays visible until update() handles a matching notification.
		    _view.findViewById(R.id.inboxProgress).setVisibility(View.VISIBLE);
		}
		catch (Exception e) {
			
		}
	}
}

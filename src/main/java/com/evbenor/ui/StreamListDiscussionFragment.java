/*
 * Shows the discussion stream list in a pull-to-refresh list and fills it page by page through
 * StreamManager. Results come back as ObservingService notifications delivered to update.
 * onCreateView builds the list and asks for the first page. update appends the returned ids to the
 * adapter, and scrolling to the end asks for the next page using the manager's next URL. A long
 * press opens a contextual action mode whose items star, mark read or archive one stream; the
 * notifications for those actions then reload or trim the list. _actionMode, _selectedStreamId and
 * the adapter's action index change together and are cleared whenever the mode ends.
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

/**
 * The fragment registers itself as the list's refresh, scroll, click, touch and long-click
 * listener, and as the callback for its own action mode.
 */
public class StreamListDiscussionFragment extends SherlockFragment implements PullToRefreshBase.OnRefreshListener<ListView>, Observer, 
																			  AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
																			  View.OnTouchListener,
																			  /* CAB callback methods */
																			  AdapterView.OnItemLongClickListener, ActionMode.Callback
{
	
	private StreamManager _manager; 
	/**
	 * Fixed to the discussion list; update ignores list results whose "listIndex" value differs
	 * from this.
	 */
	private static final Integer _listIndex = StreamManager.STREAM_DISCUSSION;
	
	private ListView _actualListView;
	private PullToRefreshListView _pullRefreshListView;
	private View _footerView;
	private StreamListAdapter _adapter;
	private View _view;
	/**
	 * Total item count at which the last next-page request was made, so onScroll asks only once
	 * per count; reset to 0 on view creation and on refresh.
	 */
	private Integer _prevItemCount;
	/**
	 * X position of the latest touch on the list, stored by onTouch before the click arrives and
	 * read by onItemClick.
	 */
	private int _touchX = 0;
	
	// CAB support
	protected ActionMode _actionMode;
	/**
	 * Id of the long-pressed stream, read by the action items; null whenever no action mode is
	 * open.
	 */
	protected Integer _selectedStreamId;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {		
		_prevItemCount = 0;
		
		_view = inflater.inflate(R.layout.fragment_inbox, container, false);
		
		/*
		 * 1. Connect to PullToRefreshView from the layout XML
		 * 2. Specify a listener for pull-to-refresh
		 * 3. Get a reference to the ListView that is 'wrapped' by the PullToRefresh Plugin
		 * 4. We dont want any dividers on the list
		 */
		_pullRefreshListView = (PullToRefreshListView) _view.findViewById(R.id.pull_refresh_list);
		_pullRefreshListView.setOnRefreshListener(this);
		
		_actualListView = _pullRefreshListView.getRefreshableView();
		_actualListView.setDivider(null);
		_actualListView.setDividerHeight(0);
		
		// The first page is only requested here; its ids arrive later through update with the
		// list-complete notification.
		_manager = new StreamManager(getActivity());
		_manager.retrieveStreamListForListIndex(_listIndex);
		
		// A recreated view on the same fragment gets a new adapter, so the old registrations are
		// removed first to avoid receiving each notification twice.
		if (_adapter != null)
			_removeObservers();
		_adapter = new StreamListAdapter(_actualListView.getContext());
		_registerObservers();

		// onTouch returns false, so recording the touch does not stop the list from delivering
		// clicks and long clicks.
		_actualListView.setOnTouchListener(this);
		_actualListView.setOnItemClickListener(this);
		_actualListView.setOnItemLongClickListener(this);
		_actualListView.setOnScrollListener(this);
		
		return _view;
		
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Check the network before sending out a request
		if (!NetworkManager.getInstance().isNetworkAvailable(getActivity())) {
			Toast.makeText(getActivity(), "You are not connected to the Internet", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Unregisters so the shared ObservingService stops calling update on a destroyed fragment.
		_removeObservers();
		super.onDestroy();
	}
	
	protected void _populateListView(ArrayList<Integer> streamIds)
	{
		ListView listView = _actualListView;
		
		// The footer is inflated and added once, and before the first setAdapter call, because
		// ListView on older platform versions rejects footers added after an adapter is set.
		if (listView.getFooterViewsCount() == 0)
		{
			LayoutInflater inflater = LayoutInflater.from(listView.getContext());
			_footerView = inflater.inflate(R.layout.list_view_footer, null, false);
			listView.addFooterView(_footerView);
		}
		
		// A visible footer marks that more rows may load; _getNextStreams hides it when there is
		// no next page.
		_footerView.setVisibility(View.VISIBLE);
		
		_adapter.addStreamIds(streamIds);

		// The adapter is attached on the first page only; later pages are appended to the same
		// adapter and announced with notifyDataSetChanged.
		if (listView.getAdapter() == null)
			listView.setAdapter(_adapter);
		else
			_adapter.notifyDataSetChanged();
	}

	protected void _getNextStreams()
	{
		String nextUrl = _manager.getNextUrl();
		
		// A null URL and the literal text "null" both mean the last page was reached.
		if (nextUrl == null || nextUrl.equals("null"))
		{
			_footerView.setVisibility(View.INVISIBLE);
		}
		else
		{
			// _manager is replaced so the next getNextUrl call reads from the manager that made
			// the latest request; the page comes back through update and is appended like the
			// first.
			_manager = new StreamManager(getActivity());
			_manager.setNextUrl(nextUrl);
			_manager.retrieveStreamListNext(_listIndex);
		}
	}
	
	protected void _registerObservers()
	{
		_adapter.registerObservers();
		
		ObservingService.getInstance().addObserver(StreamNotifications.streamListCompleteNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamListFailedNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamReadCompleteNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamViewCompleteNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamStarredCompleteNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamArchivedCompleteNotification, this);
	}

	protected void _removeObservers()
	{
		// The adapter is detached last, and the empty catch means that if any removal throws, the
		// remaining ones are skipped without notice.
		try {
			ObservingService.getInstance().removeObserver(StreamNotifications.streamListCompleteNotification, this);
			ObservingService.getInstance().removeObserver(StreamNotifications.streamListFailedNotification, this);
			ObservingService.getInstance().removeObserver(StreamNotifications.streamReadCompleteNotification, this);
			ObservingService.getInstance().removeObserver(StreamNotifications.streamViewCompleteNotification, this);
			ObservingService.getInstance().removeObserver(StreamNotifications.streamStarredCompleteNotification, this);
			ObservingService.getInstance().removeObserver(StreamNotifications.streamArchivedCompleteNotification, this);
			_adapter.removeObservers();
		}
		catch (Exception e) {}
	}
	
	@Override
	public void update(Observable observable, Object data)
	{
		// Every notification registered for carries a RequestNotification; any other data makes
		// this cast throw.
		final RequestNotification request = (RequestNotification) data;
		
		// Failure notifications below are accepted for any list, but list results only when their
		// listIndex matches.
		if (request.getRequestName().equals(StreamNotifications.streamListCompleteNotification) && request.getValues().get("listIndex").equals(_listIndex))
		{
			_pullRefreshListView.onRefreshComplete();
			
			ArrayList<Integer> streamIds = (ArrayList<Integer>)request.getValues().get("currentStreamList");
			_populateListView(streamIds);
		}			
		else if (request.getRequestName().equals(StreamNotifications.streamListFailedNotification))
		{
			_pullRefreshListView.onRefreshComplete();
		}
		else if (request.getRequestName().equals(StreamNotifications.streamReadCompleteNotification)) 
		{
			// After marking read, the stream is fetched again with viewStream; its completion
			// notification makes the adapter reload. Null and 0 ids are skipped.
			final Integer streamId = (Integer)request.getValues().get("streamId");
			
			if (streamId != null && streamId != 0) {
				StreamManager mgr = new StreamManager(getActivity());
				mgr.viewStream(streamId);
			}
		}
		else if (request.getRequestName().equals(StreamNotifications.streamViewCompleteNotification)) 
		{
			// Workstream is reloaded within the adapter
			_adapter.reload();
		}
		else if (request.getRequestName().equals(StreamNotifications.streamArchivedCompleteNotification)) 
		{
			final Integer streamId = (Integer)request.getValues().get("streamId");
			
			if (streamId != null && streamId != 0) {
				// The removal runs through runOnUiThread because a list adapter's data must only
				// change on the UI thread.
				getActivity().runOnUiThread(new Runnable()
				{
				    @Override
				    public void run()
				    {
				    	_adapter.removeStreamId(streamId);
				    	_adapter.notifyDataSetChanged();
				    }
				});
			}
		}
		else if (request.getRequestName().equals(StreamNotifications.streamStarredCompleteNotification)) 
		{
			final Integer streamId = (Integer)request.getValues().get("streamId");
			
			if (streamId != null && streamId != 0) {
			
				// Starring is handled like reading: the stream is fetched again so its row
				// reloads.
				StreamManager mgr = new StreamManager(getActivity());
				mgr.viewStream(streamId);
			
			}
		}
		else
			return;
		
		// Only handled notifications reach here and hide the progress indicator that onRefresh
		// shows; unmatched ones returned early.
		_view.findViewById(R.id.inboxProgress).setVisibility(View.INVISIBLE);
	}
	
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
		// No paging while a pull-to-refresh is running or before an adapter exists.
		if (!_pullRefreshListView.isRefreshing() && view.getAdapter() != null)
		{
			// Example: first visible 15, 6 visible, total 21 gives lastItem 21 >= 21; with
			// _prevItemCount at 0 it is set to 21 and the next page is requested. Later calls with
			// total still 21 are skipped until the new page adds rows.
			int lastItem = firstVisibleItem + visibleItemCount;
			
			if (lastItem >= totalItemCount && totalItemCount != _prevItemCount)
			{
				_prevItemCount = totalItemCount;
				_getNextStreams();
			}
		}
    }
    
    @SuppressLint("NewApi")
	@Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
		// Row animation stops when idle and starts on fling; touch scrolling leaves it unchanged.
		if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState)
			_adapter.viewAnimates(false);
		else if (AbsListView.OnScrollListener.SCROLL_STATE_FLING == scrollState)
			_adapter.viewAnimates(true);

		// Any scroll state change closes an open action mode; the selection is cleared before
		// finish and again in onDestroyActionMode.
		if (android.os.Build.VERSION.SDK_INT >= 11 && _actionMode != null) {
			_selectedStreamId = null;
			_actionMode.finish();
			_adapter.setActionIndex(null);
			_adapter.notifyDataSetChanged();
		}
    }
    
	@SuppressLint("NewApi")
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
		if (android.os.Build.VERSION.SDK_INT >= 11 && _actionMode != null) {
			_selectedStreamId = null;
			_actionMode.finish();
			_adapter.setActionIndex(null);
			_adapter.notifyDataSetChanged();
		}
		
		// A tap on the footer opens nothing.
		if (view == _footerView)
			return;
		// Adapter indexes are one less than the list position, so position 1 maps to stream 0.
		Stream s = _adapter.getStream(position - 1);
		Integer streamId = s.getId();
		Integer userid = s.getParticipantId();
		
		// Taps near the left edge open the participant's profile
		if (_touchX < Constants.TAP_X_COORD) {
			
			Intent i = new Intent(getActivity(), FreelancerProfileActivity.class);
			i.putExtra("actionOrigin", Boolean.TRUE);
			i.putExtra("userId", userid);
			startActivity(i);
			
		}
		// Other taps open the work stream
		else {
			Intent intent = new Intent(getActivity(), WorkStreamActivity.class);
			intent.putExtra("streamId", streamId);
			startActivity(intent);
		}
    }
    
	// CAB WORK
	
    @Override
	public boolean onTouch(View v, MotionEvent event) 
	{
	    // Runs for every touch, so _touchX always holds the position of the gesture that produced
	    // the click.
	    _touchX = (int)event.getX();
	    
	    return false;
	}
    
    // CAB support methods
	
	@SuppressLint("NewApi")
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) 
	{   
		// Below API 11 no action mode is opened and false leaves the long press unconsumed.
		if (android.os.Build.VERSION.SDK_INT >= 11)
		{
			// Any open mode is finished first so only one selection is active.
			if (_actionMode != null)
				_actionMode.finish();
			
			_selectedStreamId = _adapter.getId(position - 1);

			AnalyticsTracker.getInstance().trackPageView("android_app_stream_options");
			_actionMode = getSherlockActivity().startActionMode(this);
			_actionMode.setTitle("\tOptions");
			// The highlighted row uses the same position-minus-one index as the selected id.
			_adapter.setActionIndex(position - 1);
			_adapter.notifyDataSetChanged();
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		if (android.os.Build.VERSION.SDK_INT >= 11)
		{
			// Each action only sends a request; its result comes back as a notification handled in
			// update.
			switch (item.getItemId())
			{
				case R.id.star_stream:
					new StreamManager(getActivity()).starStream(_selectedStreamId); 
					break;
				case R.id.read_stream:
					new StreamManager(getActivity()).readStream(_selectedStreamId, true); 
					break;
				case R.id.archive_stream:
					new StreamManager(getActivity()).archiveStream(_selectedStreamId); 
					break;
				default:
					break;
			}
			
			// Every click, including an unknown item, clears the selection and closes the mode.
			_selectedStreamId = null;
			_actionMode.finish();
			_adapter.setActionIndex(null);
			_adapter.notifyDataSetChanged();
		}

		return false;
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) 
	{	
		mode.getMenuInflater().inflate(R.menu.stream_inbox_context_menu, menu);
        // Returning true lets the action mode start with the inflated menu.
        return true;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onDestroyActionMode(ActionMode mode) 
	{
		if (android.os.Build.VERSION.SDK_INT >= 11)
		{
			// Runs whenever the mode ends, whether through finish or dismissed by the user,
			// resetting selection and row highlight.
			_actionMode = null;
			_selectedStreamId = null;
			_adapter.setActionIndex(null);
			_adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
	{
		if (android.os.Build.VERSION.SDK_INT >= 11 && _selectedStreamId != null)
		{
			// The stream is loaded again by id so the icons reflect its stored state; a stream for
			// which isClear is true leaves the menu unchanged.
			Stream s = new Stream(getActivity(), _selectedStreamId);
			s.load();
			
			if (!s.isClear()) { // Populate the star icon
				MenuItem item = menu.findItem(R.id.star_stream);
				
				// A starred value of 0 selects the message_unstar icon, anything else
				// message_star.
				if (s.getStarred() == 0) {
					item.setIcon(getResources().getDrawable(R.drawable.message_unstar));
				} else {
					item.setIcon(getResources().getDrawable(R.drawable.message_star));
				}
				
				// Populate the read icon
				item = menu.findItem(R.id.read_stream);
				
				// An empty or "null" read time selects message_read, any other value
				// message_unread.
				if (s.getReadAt().equals("") || s.getReadAt().equals("null")) {
					item.setIcon(getResources().getDrawable(R.drawable.message_read));
				} else {
					item.setIcon(getResources().getDrawable(R.drawable.message_unread));
				}
				
				// Hide the archive option in the archived list
				item = menu.findItem(R.id.archive_stream);
				
				// This fragment's list is the discussion list, so the hidden case applies only
				// when this index is the archived one.
				if (_listIndex == StreamManager.STREAM_ARCHIVED) {
					item.setVisible(false);
				} else {
					item.setVisible(true);
				}
				
			}
		}
		
		return false;
	}
	
	// Allows external classes access to close the CAB
	@SuppressLint("NewApi")
	public void closeActionMode()
	{
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			if (_actionMode != null) {
				// Finishing triggers onDestroyActionMode, which also clears _selectedStreamId.
				_actionMode.finish();
				_adapter.setActionIndex(null);
				_adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView)
	{
		// Any exception during the refresh is swallowed, leaving the list as far as it got.
		try {
			
		// Update the LastUpdatedLabel
		String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		refreshView.setLastUpdatedLabel(label);
		
		// Paging restarts from a cleared adapter, so the next scroll to the end can request again.
		_prevItemCount = 0;
		_adapter.clear();
		_adapter.notifyDataSetChanged();
		
		_manager = new StreamManager(getActivity());
		_manager.retrieveStreamListForListIndex(_listIndex);
		
		if (_footerView != null)
			_footerView.setVisibility(View.INVISIBLE);
		// The progress indicator stays visible until update handles a matching notification.
		_view.findViewById(R.id.inboxProgress).setVisibility(View.VISIBLE);
		
		}catch(Exception ex){
			
		}
	}
}

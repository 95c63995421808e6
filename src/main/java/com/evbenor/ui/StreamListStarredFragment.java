/*
 * Shows the starred stream list in a pull-to-refresh list, loading pages through StreamManager and
 * reacting to results that ObservingService publishes to this fragment. onCreateView starts the
 * first request and registers the fragment and its adapter as observers. update appends each
 * delivered page, while onScroll asks for the next page at the bottom and onRefresh clears the
 * list and starts again. A long press opens a contextual action mode whose items star, read or
 * archive the chosen stream. The chosen stream is held in _selectedStreamId and the adapter's
 * action index, and both are cleared together when the mode ends.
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
import com.actionbarsherlock.view.MenuInflater;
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

public class StreamListStarredFragment 
	extends SherlockFragment implements PullToRefreshBase.OnRefreshListener<ListView>, Observer,
	AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnTouchListener,
	AdapterView.OnItemLongClickListener, ActionMode.Callback {

	private PullToRefreshListView _pullRefreshListView;
	private ListView _actualListView;
	private StreamListAdapter _adapter;
	/**
	 * update compares the listIndex of each incoming list result with this value, so results for
	 * any other list index are ignored.
	 */
	private static final Integer _listIndex = StreamManager.STREAM_STARRED;
	private StreamManager _manager;
	private View _footerView;
	/**
	 * Horizontal position of the latest touch, stored by onTouch and read by onItemClick to decide
	 * where a tap leads.
	 */
	private int _touchX = 0;
	/**
	 * Total item count at which the last next-page request was made, so onScroll asks only once
	 * per count; it is reset to 0 when the view is created and on refresh.
	 */
	private Integer _prevItemCount;

	/**
	 * The open contextual action mode, or null when none is open.
	 */
	protected ActionMode _actionMode;
	/**
	 * Id of the long-pressed stream that the action items act on; null when nothing is selected.
	 */
	protected Integer _selectedStreamId;
	/**
	 * Root view, kept so update and onRefresh can reach the inboxProgress indicator.
	 */
	private View _view;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_prevItemCount = 0;
		_view = inflater.inflate(R.layout.fragment_inbox, container, false);
		// Get a handle to the Pull to Refresh listview
		_pullRefreshListView = (PullToRefreshListView) _view.findViewById(R.id.pull_refresh_list);
		
		_pullRefreshListView.setOnRefreshListener(this);
		_actualListView = _pullRefreshListView.getRefreshableView();
		_actualListView.setDivider(null);
		_actualListView.setDividerHeight(0);
		_manager = new StreamManager(getActivity());
		// The result arrives later in update as streamListCompleteNotification, carrying this list
		// index.
		_manager.retrieveStreamListForListIndex(_listIndex);
		// If the view is rebuilt while the fragment lives on, the old adapter and this fragment
		// stop observing before the new adapter is created and everything is registered again.
		if (_adapter != null)
			_removeObservers();
		_adapter = new StreamListAdapter(_actualListView.getContext());
		_registerObservers();
		// The touch listener records x before the click is delivered, and onTouch returns false so
		// the list still handles the gesture.
		_actualListView.setOnTouchListener(this);
		_actualListView.setOnItemClickListener(this);
		_actualListView.setOnItemLongClickListener(this);
		_actualListView.setOnScrollListener(this);
		return _view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only warns; the list request made in onCreateView still goes ahead.
		if (!NetworkManager.getInstance().isNetworkAvailable(getActivity()))
			Toast.makeText(getActivity(), "You are not connected to the Internet", Toast.LENGTH_LONG).show();
	}
	
	public void onDestroy() {
		_removeObservers();
		super.onDestroy();
	}
	
	/**
	 * Appends one page of stream ids to the adapter, for the first page and for each later one.
	 * The footer is created once and shown again on every page.
	 */
	protected void _populateListView(ArrayList<Integer> ids) {
		ListView listView = _actualListView;
		// Check if a footer already exists.
		if (listView.getFooterViewsCount() == 0)
		{
			// Lazy way of loading the footer view.
			_footerView = LayoutInflater.from(listView.getContext()).inflate(R.layout.list_view_footer, null, false);
			listView.addFooterView(_footerView);
		}
		
		// Make the footer visible.
		_footerView.setVisibility(View.VISIBLE);
		_adapter.addStreamIds(ids);
		// The adapter is attached on the first page only; later pages just notify it so the
		// existing list keeps its scroll position.
		if (listView.getAdapter() == null) {
			listView.setAdapter(_adapter);
		} else {
			_adapter.notifyDataSetChanged();
		}
	}
	
	protected void _getNextStreams() {
		String nextUrl = _manager.getNextUrl();
		// The literal text "null" is treated the same as a missing URL. A fresh manager carries
		// only the URL forward, and its page comes back through update like the first page.
		if (nextUrl != null && !nextUrl.equals("null")) {
			_manager = new StreamManager(getActivity());
			_manager.setNextUrl(nextUrl);
			_manager.retrieveStreamListNext(_listIndex);
		} else {
			// No further page exists, so the footer is hidden.
			_footerView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Must stay in step with _removeObservers, which removes the same six names and the adapter's
	 * observers.
	 */
	protected void _registerObservers() {
		_adapter.registerObservers();
		ObservingService.getInstance().addObserver(StreamNotifications.streamListCompleteNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamListFailedNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamReadCompleteNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamViewCompleteNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamStarredCompleteNotification, this);
		ObservingService.getInstance().addObserver(StreamNotifications.streamArchivedCompleteNotification, this);
	}
	
	/**
	 * Any exception is swallowed, so a null adapter (onDestroy before any view was created) does
	 * not stop destruction.
	 */
	protected void _removeObservers() {
		try
		{
			ObservingService.getInstance().removeObserver(StreamNotifications.streamListCompleteNotification, this);
			ObservingService.getInstance().removeObserver(StreamNotifications.streamListFailedNotification, this);
			ObservingService.getInstance().removeObserver(StreamNotifications.streamReadCompleteNotification, this);
			ObservingService.getInstance().removeObserver(StreamNotifications.streamViewCompleteNotification, this);
			ObservingService.getInstance().removeObserver(StreamNotifications.streamStarredCompleteNotification, this);
			ObservingService.getInstance().removeObserver(StreamNotifications.streamArchivedCompleteNotification, this);
			_adapter.removeObservers();
		} catch (Exception e) {
			
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Dispatches on the request name. Every handled case ends by hiding the progress
		// indicator, while unknown names return early and leave it as it is.
		final RequestNotification notification = (RequestNotification)data;
		if (notification.getRequestName().equals(StreamNotifications.streamListCompleteNotification) &&
				notification.getValues().get("listIndex").equals(_listIndex)) {
			_pullRefreshListView.onRefreshComplete();
			ArrayList<Integer> ids = (ArrayList<Integer>) notification.getValues().get("currentStreamList");
			_populateListView(ids);
		} else if (notification.getRequestName().equals(StreamNotifications.streamListFailedNotification)) {
			_pullRefreshListView.onRefreshComplete();
		} else if (notification.getRequestName().equals(StreamNotifications.streamReadCompleteNotification)) {
			Integer streamid = (Integer) notification.getValues().get("streamId");
			// A null or zero id is skipped, so no view request is sent for it.
			if (streamid != null && streamid != 0)
				new StreamManager(getActivity()).viewStream(streamid);
		} else if (notification.getRequestName().equals(StreamNotifications.streamViewCompleteNotification)) {
			_adapter.reload();
		} else if (notification.getRequestName().equals(StreamNotifications.streamArchivedCompleteNotification)) {
			final Integer streamid = (Integer) notification.getValues().get("streamId");
			if (streamid != null && streamid != 0) {
				// Posted to the UI thread because changes to the adapter and notifyDataSetChanged
				// must run there.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						_adapter.removeStreamId(streamid);
						_adapter.notifyDataSetChanged();
					}
				});
			}
		} else if (notification.getRequestName().equals(StreamNotifications.streamStarredCompleteNotification)) {
			Integer streamid = (Integer) notification.getValues().get("streamId");
			if (streamid != null && streamid != 0)
				new StreamManager(getActivity()).viewStream(streamid);
		} else {
			return;
		}
		
		// Reached after failures too, so a failed load still clears the indicator.
		_view.findViewById(R.id.inboxProgress).setVisibility(View.INVISIBLE);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Load the next page once the bottom of the list is reached
		if (!_pullRefreshListView.isRefreshing() && (view.getAdapter() != null)) {
			// Example: first visible 10, visible 8, total 18 gives 18 >= 18 and 18 differs from
			// the stored count, so the count becomes 18 and one request goes out. Further scrolls
			// at total 18 do nothing until a page raises the total, say to 28.
			if (((firstVisibleItem+visibleItemCount) >= totalItemCount) && 
					totalItemCount != _prevItemCount) {
				_prevItemCount = totalItemCount;
				_getNextStreams();
			}
		}
	}

	/**
	 * State 2 is the fling state: a fling turns adapter animations on and idle turns them off,
	 * while touch scrolling leaves them unchanged. Any scroll state change also closes an open
	 * action mode.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Toggle view animations depending on the scroll state
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
			_adapter.viewAnimates(false);
		else if(2 == scrollState)
			_adapter.viewAnimates(true);
		// Make sure we close our action mode
		if (Build.VERSION.SDK_INT >= 11 && _actionMode != null) {
			// Reset our internal action index & stream id variables
			_selectedStreamId = null;
			// Close our action mode
			_actionMode.finish();
			// Reset our adapter action index
			_adapter.setActionIndex(null);
			// Notify our adapter that it's data has changed to get it rid of action mode
			_adapter.notifyDataSetChanged();
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Make sure we close our action mode
		if (Build.VERSION.SDK_INT >= 11 && _actionMode != null) {
			// Reset our internal action index & stream id variables
			_selectedStreamId = null;
			// Close our action mode
			_actionMode.finish();
			// Reset our adapter action index
			_adapter.setActionIndex(null);
			// Notify our adapter that it's data has changed to get it rid of action mode
			_adapter.notifyDataSetChanged();
		}
				
		// List positions are one ahead of adapter indexes, so position 1 is the first stream. A
		// position past the last stream, such as the footer's, returns without acting.
		if (position - 1 >= _adapter.getCount())
			return;
		Stream s = _adapter.getStream(position - 1);
		if (s == null)
			return;
				
		Integer streamId = s.getId();
		Integer userid = s.getParticipantId();
		
		// A tap left of Constants.TAP_X_COORD opens the participant's profile; a tap anywhere else
		// opens the stream itself.
		if (_touchX < Constants.TAP_X_COORD) {
			Intent i = new Intent(getActivity(), FreelancerProfileActivity.class);
			i.putExtra("actionOrigin", true);
			i.putExtra("userId", userid);
			startActivity(i);
		} else {
			Intent intent = new Intent(getActivity(), WorkStreamActivity.class);
			intent.putExtra("streamId", streamId);
			startActivity(intent);
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the event to the list, so clicks and scrolling still work.
		_touchX = (int) event.getX();
		return false;
	}
	
	@SuppressLint("NewApi") @Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// If this is >= API 11 we can use the contextual action bar
		if (Build.VERSION.SDK_INT >= 11 ) {
			// Finish any action mode that is already open
			if(_actionMode != null) {
				_actionMode.finish();
			}
			// Set before the mode starts because onPrepareActionMode reads it to choose the icons;
			// the same position - 1 mapping as onItemClick is used.
			_selectedStreamId = ((StreamListAdapter)_adapter).getId(position - 1);
			AnalyticsTracker.getInstance().trackPageView("android_app_stream_options");
			_actionMode = getSherlockActivity().startActionMode(this);
			_actionMode.setTitle("\tOptions");
			((StreamListAdapter) _adapter).setActionIndex(position - 1);
			((StreamListAdapter) _adapter).notifyDataSetChanged();
			return true;
		}
		return false;
	}

	@SuppressLint("NewApi") @Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Each action sends its own request, and any completion comes back to update. The mode
		// then closes, even for an unknown item id.
		if (Build.VERSION.SDK_INT >= 11) {
			StreamManager manager;
			switch (item.getItemId()) {
				case R.id.star_stream:
					// Toggle the star
					manager = new StreamManager(getActivity());
					manager.starStream(_selectedStreamId);
					break;
				case R.id.read_stream:
					// Toggle the read
					manager = new StreamManager(getActivity());
					manager.readStream(_selectedStreamId, true);
					break;
				case R.id.archive_stream:
					// Archive the stream
					manager = new StreamManager(getActivity());
					manager.archiveStream(_selectedStreamId);
					break;
			}
			// Reset our internal action index & stream id variables
			_selectedStreamId = null;
			// Close our action mode
			_actionMode.finish();
			// Reset our adapter action index
			((StreamListAdapter)_adapter).setActionIndex(null);
			// Notify our adapter that it's data has changed to get it rid of action mode
			_adapter.notifyDataSetChanged();
		}
		return false;
	}

	@SuppressLint("NewApi") @Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		// Returning true lets the action mode be created with this menu.
		inflater.inflate(R.menu.stream_inbox_context_menu, menu);
		return true;
	}

	@SuppressLint("NewApi") @Override
	public void onDestroyActionMode(ActionMode mode) {
		// Runs however the mode ends and clears the reference, the selection and the highlighted
		// row together.
		if (Build.VERSION.SDK_INT >= 11) {
			// remove any reference to our action mode
			_actionMode = null;
			_selectedStreamId = null;
			((StreamListAdapter)_adapter).setActionIndex(null);
			// Refresh the list so the action highlight is dropped
			((StreamListAdapter)_adapter).notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		if (Build.VERSION.SDK_INT >= 11 && _selectedStreamId != null) {
			// Loads the selected stream to choose the icons. A starred value of 0 shows the unstar
			// icon, and an empty or "null" read time shows the read icon.
			Stream s = new Stream(getActivity(), _selectedStreamId);
			s.load();
			if (!s.isClear()) {
				MenuItem starItem = menu.findItem(R.id.star_stream);
				if (s.getStarred() == 0)
					starItem.setIcon(getResources().getDrawable(R.drawable.message_unstar));
				else
					starItem.setIcon(getResources().getDrawable(R.drawable.message_star));
				
				// Set our read icon
				MenuItem readItem = menu.findItem(R.id.read_stream);
				if (s.getReadAt().equals("") || s.getReadAt().equals("null"))
					readItem.setIcon(getResources().getDrawable(R.drawable.message_read));
				else
					readItem.setIcon(getResources().getDrawable(R.drawable.message_unread));
				// Set our archive item
				MenuItem archiveItem = menu.findItem(R.id.archive_stream);
				// The archive item is hidden only when this list is the archived list.
				if (_listIndex == StreamManager.STREAM_ARCHIVED)
					archiveItem.setVisible(false);
				else
					archiveItem.setVisible(true);
			}
		}
		return false;
	}
	
	@SuppressLint("NewApi")
	public void closeActionMode() {
		// Unlike the other close paths, this does not clear _selectedStreamId itself.
		if (Build.VERSION.SDK_INT >= 11 && _actionMode != null) {
			// Close our action mode
			_actionMode.finish();
			// Reset our adapter action index
			((StreamListAdapter)_adapter).setActionIndex(null);
			// Notify our adapter that it's data has changed to get it rid of action mode
			_adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Do work to refresh the list here.
		try
		{
			// Stamps the refresh time, resets the paging count, empties the list and requests the
			// first page again. The footer stays hidden and the progress indicator stays visible
			// until update runs, and any exception is swallowed.
			String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			
			// Update the LastUpdatedLabel
			refreshView.setLastUpdatedLabel(label);
			_prevItemCount = 0;
			// Clear our adapter and request the list again
			_adapter.clear();
			_adapter.notifyDataSetChanged();
			_manager = new StreamManager(getActivity());
			_manager.retrieveStreamListForListIndex(_listIndex);
			if (_footerView != null)
				_footerView.setVisibility(View.INVISIBLE);
			_view.findViewById(R.id.inboxProgress).setVisibility(View.VISIBLE);
		} catch (Exception e) {
			
		}
	}
}

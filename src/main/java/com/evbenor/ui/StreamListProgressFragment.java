/*
 * Shows one fixed stream list in a pull-to-refresh list and pages through it with StreamManager,
 * which reports back through ObservingService notifications. onCreateView and onRefresh request
 * the first page, and update() passes each arriving page of stream ids to the adapter through
 * _populateListView. onScroll asks for the next page once the list reaches its bottom. A long
 * press opens an action mode whose star, read and archive actions send requests; their completion
 * notifications return to update(), which refreshes or removes rows. The fields _manager,
 * _prevItemCount, _selectedStreamId and _actionMode carry this state between the callbacks.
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

/**
 * Every UI hook is implemented by the fragment itself, so all callbacks share the fields below.
 */
public class StreamListProgressFragment extends SherlockFragment implements PullToRefreshBase.OnRefreshListener<ListView>, Observer, AbsListView.OnScrollListener, 
AdapterView.OnItemClickListener, View.OnTouchListener, AdapterView.OnItemLongClickListener, ActionMode.Callback
{
	
	/**
	 * Only list-complete notifications carrying this index fill the list, and the archive action
	 * is hidden only when this index equals STREAM_ARCHIVED.
	 */
	private static final Integer _listIndex = StreamManager.STREAM_PROGRESS;
	private PullToRefreshListView _pullRefreshListView;
	private StreamListAdapter _adapter;
	/**
	 * Total item count when the last next-page request was made, so onScroll sends one request per
	 * page rather than one per scroll event; 0 means none made yet.
	 */
	private Integer _prevItemCount;
	protected ActionMode _actionMode;
	private View _footerView;
	private ListView _actualListView;
	private View _view;
	/**
	 * Id of the long-pressed stream that the action mode acts on; null when no mode is open.
	 */
	protected Integer _selectedStreamId;
	/**
	 * X position of the latest touch on the list, stored by onTouch so that onItemClick can choose
	 * between profile and stream.
	 */
	private int _touchX = 0;
	/**
	 * Replaced for every list request; _getNextStreams reads the next-page URL from whichever
	 * manager sent the latest request.
	 */
	private StreamManager _manager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) 
	{
		_prevItemCount = 0;
		
		_view = inflater.inflate(R.layout.fragment_inbox, container, false);
		
		_pullRefreshListView = (PullToRefreshListView) _view.findViewById(R.id.pull_refresh_list);
		_pullRefreshListView.setOnRefreshListener(this);
		
		_actualListView = _pullRefreshListView.getRefreshableView();
		_actualListView.setDivider(null);
		_actualListView.setDividerHeight(0);
		
		_manager = new StreamManager(getActivity());
		_manager.retrieveStreamListForListIndex(StreamListProgressFragment._listIndex);

		// If an adapter is left from an earlier view creation, its registrations are dropped first
		// so each notification is not delivered twice.
		if (_adapter != null)
			_removeObservers();
		_adapter = new StreamListAdapter(_actualListView.getContext());
		_registerObservers();

		// The touch listener returns false, so the list still sees the touch and raises its click
		// callbacks.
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
		// Only warns; the list request in onCreateView is still sent.
		if (! NetworkManager.getInstance().isNetworkAvailable(this.getActivity()))
		{
			Toast.makeText(this.getActivity(), "You are not connected to the Internet", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Unregisters from the ObservingService singleton so it stops calling update() on a
		// destroyed fragment.
		_removeObservers();
		super.onDestroy();
	}

	/**
	 * Adds the footer row on the first call, appends this page's ids, sets the adapter on the
	 * first call and only notifies on later calls; the footer goes in before setAdapter, as older
	 * platform versions need.
	 */
	protected void _populateListView(ArrayList<Integer> currentStreamList) 
	{
		ListView actualListView = (ListView) _actualListView;
		if (actualListView.getFooterViewsCount() == 0) 
		{
			_footerView = LayoutInflater.from(actualListView.getContext()).inflate(R.layout.list_view_footer, null, false);
			actualListView.addFooterView(_footerView);
		}
		// Shown again for every page because _getNextStreams hides it once no further page exists.
		_footerView.setVisibility(View.VISIBLE);
		
		_adapter.addStreamIds(currentStreamList);
		if (actualListView.getAdapter() == null) 
		{
			actualListView.setAdapter(_adapter);
		}	
		else
		{
			_adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * A null next URL, or the text "null", means no further page, so the footer is hidden and no
	 * request is sent.
	 */
	protected void _getNextStreams() 
	{
		String nextUrl = _manager.getNextUrl();
		if (nextUrl == null || nextUrl.equals("null"))
		{
			_footerView.setVisibility(View.INVISIBLE);
		}
		else
		{
			// A fresh manager carries the URL, so the next call here reads the URL that this
			// page's response supplies.
			_manager = new StreamManager(this.getActivity());
			_manager.setNextUrl(nextUrl);
			_manager.retrieveStreamListNext(StreamListProgressFragment._listIndex);
		}
	}

	/**
	 * Each of the six names here must also be removed in _removeObservers, or update() keeps
	 * receiving it.
	 */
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
		// Exceptions are swallowed; for example, when onDestroy runs without onCreateView,
		// _adapter is still null and the resulting exception is ignored.
		try
		{
			ObservingService.getInstance().removeObserver(StreamNotifications.streamListCompleteNotification, this);
			ObservingService.getInstance().removeObserver(StreamNotifications.streamListFailedNotification, this);
			ObservingService.getInstance().removeObserver(StreamNotifications.streamReadCompleteNotification, this);
			ObservingService.getInstance().removeObserver(StreamNotifications.streamViewCompleteNotification, this);
			ObservingService.getInstance().removeObserver(StreamNotifications.streamStarredCompleteNotification, this);
			ObservingService.getInstance().removeObserver(StreamNotifications.streamArchivedCompleteNotification, this);
			_adapter.removeObservers();
		}
		catch (Exception e)
		{
			
		}
	}

	/**
	 * Dispatches on the notification name; only the list-complete branch checks the list index.
	 * Any handled notification hides the progress spinner at the end, while an unknown name
	 * returns early and leaves it showing.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void update(Observable observable, Object data) 
	{
		final RequestNotification request = (RequestNotification)data;
		if (request.getRequestName().equals(StreamNotifications.streamListCompleteNotification)
				&& request.getValues().get("listIndex").equals(StreamListProgressFragment._listIndex))
		{
			_pullRefreshListView.onRefreshComplete();
			
			ArrayList<Integer> stream_ids = (ArrayList<Integer>)request.getValues().get("currentStreamList");
			_populateListView(stream_ids);
		}
		
		else if (request.getRequestName().equals(StreamNotifications.streamListFailedNotification))
		{
			_pullRefreshListView.onRefreshComplete();
		}
		
		else if (request.getRequestName().equals(StreamNotifications.streamReadCompleteNotification))
		{
			// A missing id or 0 is ignored; otherwise the stream is fetched again with viewStream.
			Integer streamid = (Integer)request.getValues().get("streamId");
			if (streamid != null && streamid != 0)
			{
				StreamManager manager = new StreamManager(this.getActivity());
				manager.viewStream(streamid);
			}
		}
		
		else if (request.getRequestName().equals(StreamNotifications.streamViewCompleteNotification))
		{
			// Redraws rows after a stream view completes, for example after a read or star has
			// been followed by viewStream.
			_adapter.reload();
		}
		
		else if (request.getRequestName().equals(StreamNotifications.streamArchivedCompleteNotification))
		{
			final Integer streamid = (Integer)request.getValues().get("streamId");
			if (streamid != null && streamid != 0)
			{
				// The row removal and the redraw are posted to the UI thread, whichever thread
				// delivered the notification.
				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						_adapter.removeStreamId(streamid);
						_adapter.notifyDataSetChanged();
					}
				});
			}
		}
		
		else if (request.getRequestName().equals(StreamNotifications.streamStarredCompleteNotification))
		{
			Integer streamid = (Integer)request.getValues().get("streamId");
			if (streamid != null && streamid != 0)
			{
				StreamManager manager = new StreamManager(this.getActivity());
				manager.viewStream(streamid);
			}
		}
		
		else
		{
			return;
		}
		
		// Reached by every handled notification, including failures, so the spinner never stays up
		// after a reply.
		_view.findViewById(R.id.inboxProgress).setVisibility(View.INVISIBLE);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	{
		// True when the last visible row reaches the end; for example first 12 plus visible 8
		// against total 20 gives 20 >= 20, while first 0 plus 8 does not.
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
		if (!_pullRefreshListView.isRefreshing() && view.getAdapter() != null && loadMore) 
		{
			// Scrolling at the bottom fires repeatedly with the same total, for example 21; the
			// next request waits until a new page raises it, for example to 41. Once no page
			// remains, the total stays the same and no more requests are sent.
			if (totalItemCount != _prevItemCount)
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
		// Idle turns row animation off and state 2 turns it on; any other state leaves the flag as
		// it was.
		if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState)
		{
			_adapter.viewAnimates(false);
		}
		else if (2 == scrollState)
		{
			_adapter.viewAnimates(true);
		}
		
		// On Honeycomb and later, any scroll state change closes an open action mode and clears
		// the highlighted row.
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			if (_actionMode != null)
			{
				_selectedStreamId = null;
				_actionMode.finish();
				_adapter.setActionIndex(null);
				_adapter.notifyDataSetChanged();
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
	{
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			// A tap first closes any open action mode, then carries on to open the tapped item.
			if (_actionMode != null)
			{
				_selectedStreamId = null;
				_actionMode.finish();
				_adapter.setActionIndex(null);
				_adapter.notifyDataSetChanged();
			}
		}
		
		// The loading footer row holds no stream.
		if (view == _footerView) return;
		
		// Position minus one maps a list row to an adapter index, so row 1 is adapter item 0.
		Stream s = _adapter.getStream(position-1);
		Integer streamId = s.getId();
		Integer userid = s.getParticipantId();
		// Taps near the left edge open the participant's profile, others open the stream
		if(_touchX < Constants.TAP_X_COORD)
		{
			Intent i = new Intent(getActivity(), FreelancerProfileActivity.class);
			i.putExtra("actionOrigin", true);
			i.putExtra("userId", userid);
			startActivity(i);
		}
		else
		{
			Intent intent = new Intent(getActivity(), WorkStreamActivity.class);
			intent.putExtra("streamId", streamId);
			startActivity(intent);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		_touchX = (int)event.getX();
		return false;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) 
	{
		// Below Honeycomb this returns false, so the long press is not consumed and no mode opens.
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			if (_actionMode != null)
			{
				_actionMode.finish();
			}

			// Set after finish(), because onDestroyActionMode nulls the selection and would
			// otherwise wipe the new one.
			_selectedStreamId = _adapter.getId(position-1);

			AnalyticsTracker.getInstance().trackPageView("android_app_stream_options");
			_actionMode = getSherlockActivity().startActionMode(this);
			_actionMode.setTitle("\tOptions");
			// Tells the adapter which row to highlight while the mode is open.
			_adapter.setActionIndex(position-1);
			_adapter.notifyDataSetChanged();
			
			return true;
		}
		
		return false;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{

		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{

	    	// Each action only sends a request; its completion comes back to update(), where
	    	// archive removes the row and star or read leads to viewStream.
	    	switch (item.getItemId()) 
	    	{
	        	case R.id.star_stream:
	        	{
	        		new StreamManager(this.getActivity()).starStream(_selectedStreamId);
	            	break;
	        	}
	        	case R.id.read_stream:
	        	{
	        		new StreamManager(this.getActivity()).readStream(_selectedStreamId, true);
	        		break;
	        	}
	        	case R.id.archive_stream:
	        	{
	        		new StreamManager(this.getActivity()).archiveStream(_selectedStreamId);
	        		break;
	        	}
	        	default:
	            	break;
	    	}
	    	
	    	// Runs after any item, known or not, so the mode always closes after one action.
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
		MenuInflater inflater = mode.getMenuInflater();
	    // Fills the menu whose icons onPrepareActionMode then sets.
	    inflater.inflate(R.menu.stream_inbox_context_menu, menu);
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public void onDestroyActionMode(ActionMode mode) 
	{
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
		    // Runs however the mode ends, including the back key, so the selection is cleared here
		    // as well as by callers.
		    _actionMode = null;
		    _selectedStreamId = null;
		    _adapter.setActionIndex(null);
			_adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
	{
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			// Always returns false; the icons are changed on the menu items in place. No
			// selection, or a stream that isClear() reports empty after load, leaves the menu
			// untouched.
			if (_selectedStreamId == null) return false;
		
			Stream s = new Stream(this.getActivity(), _selectedStreamId);
			s.load();
			if (s.isClear()) return false;
			
			MenuItem starItem = menu.findItem(R.id.star_stream);
			// A starred value of 0 shows message_unstar; any other value shows message_star.
			if (s.getStarred() == 0)
			{
				starItem.setIcon(getResources().getDrawable(R.drawable.message_unstar));
			}
			else
			{
				starItem.setIcon(getResources().getDrawable(R.drawable.message_star));
			}
			
			MenuItem readItem = menu.findItem(R.id.read_stream);
			// An empty read time or the text "null" shows the message_read icon; any other value
			// shows message_unread.
			if (s.getReadAt().equals("") || s.getReadAt().equals("null"))
			{
				readItem.setIcon(getResources().getDrawable(R.drawable.message_read));
			}
			else
			{
				readItem.setIcon(getResources().getDrawable(R.drawable.message_unread));
			}
			
			MenuItem archiveItem = menu.findItem(R.id.archive_stream);
			if (_listIndex == StreamManager.STREAM_ARCHIVED)
			{
				archiveItem.setVisible(false);
			}
			else
			{
				archiveItem.setVisible(true);
			}
		}

		return false;
	}
	
	@SuppressLint("NewApi")
	public void closeActionMode()
	{
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			if (_actionMode != null)
			{
				_actionMode.finish();
				_adapter.setActionIndex(null);
				_adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView)
	{
		// Starts over from the first page; the reply reaches update() as a list-complete
		// notification, which ends the refresh animation and fills the list again. Any exception
		// here is swallowed.
		try
		{
			String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			refreshView.setLastUpdatedLabel(label);
	
			// Reset to 0 so onScroll can request page two once the reloaded first page changes the
			// total.
			_prevItemCount = 0;
			_adapter.clear();
			_adapter.notifyDataSetChanged();
			
			_manager = new StreamManager(this.getActivity());
			_manager.retrieveStreamListForListIndex(StreamListProgressFragment._listIndex);
			
			if (_footerView != null)
			{
				_footerView.setVisibility(View.INVISIBLE);
			}
			
			_view.findViewById(R.id.inboxProgress).setVisibility(View.VISIBLE);
		}
		
		catch (Exception e) 
		{
			
		}
	}

}

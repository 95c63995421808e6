/*
 * Shows the full stream list in a pull-to-refresh list with paging, tap regions and a long-press
 * options mode. Requests go out through StreamManager, and every result comes back as an
 * ObservingService notification to update, which fills, trims or reloads the StreamListAdapter.
 * _prevItemCount and _manager tie onScroll paging to the last request, and onRefresh resets both
 * to start from the first page. A long press stores _selectedStreamId and opens an ActionMode
 * whose star, read and archive items act on that stream; scrolling, tapping or the mode's own end
 * clears the selection.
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

public class StreamListAllFragment extends SherlockFragment implements
		PullToRefreshBase.OnRefreshListener<ListView>, Observer,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		View.OnTouchListener, AdapterView.OnItemLongClickListener,
		ActionMode.Callback {

	private ListView _actualListView;
	private PullToRefreshListView _pullRefreshListView;
	private View _view;
	private StreamListAdapter _adapter;
	private View _footerView;
	/**
	 * Total item count when the last page was requested; a later scroll only pages when the count
	 * has changed.
	 */
	private Integer _prevItemCount;
	private StreamManager _manager;
	/**
	 * Fixed to the "all" list; update uses it to ignore list results meant for other lists, and
	 * onPrepareActionMode compares it with the archived list.
	 */
	private static final Integer _listIndex = StreamManager.STREAM_ALL;

	/**
	 * X position of the latest touch, stored by onTouch before the click callback and read by
	 * onItemClick to pick a tap region.
	 */
	private int _touchX = 0;
	protected Integer _selectedStreamId;
	protected ActionMode _actionMode;

	/**
	 * Issues the first list request, then replaces the adapter; if the view is created again, the
	 * old adapter's and this fragment's registrations are removed before new ones are added.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		_prevItemCount = 0;
		_view = inflater.inflate(R.layout.fragment_inbox, container, false);

		_pullRefreshListView = (PullToRefreshListView) _view
				.findViewById(R.id.pull_refresh_list);
		_pullRefreshListView.setOnRefreshListener(this);
		_actualListView = _pullRefreshListView.getRefreshableView();
		_actualListView.setDivider(null);
		_actualListView.setDividerHeight(0);

		_manager = new StreamManager(getActivity());
		_manager.retrieveStreamListForListIndex(_listIndex);

		if (_adapter != null) {
			_removeObservers();
		}
		_adapter = new StreamListAdapter(_actualListView.getContext());

		_registerObservers();

		_actualListView.setOnTouchListener(this);
		_actualListView.setOnItemClickListener(this);
		_actualListView.setOnItemLongClickListener(this);

		_actualListView.setOnScrollListener(this);

		return _view;
	}

	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a network the user is only warned; the list request in onCreateView is still
		// made.
		if (!NetworkManager.getInstance().isNetworkAvailable(getActivity())) {
			Toast.makeText(getActivity(),
					"You are not connected to the Internet", Toast.LENGTH_LONG)
					.show();
		}
	}

	public void onDestroy() {
		_removeObservers();
		super.onDestroy();
	}

	/**
	 * The footer is made visible again for each page because _getNextStreams and onRefresh hide
	 * it.
	 */
	protected void _populateListView(ArrayList<Integer> list) {

		final ListView listView = _actualListView;

		if (listView.getFooterViewsCount() == 0) {
			LayoutInflater inflater = LayoutInflater.from(listView.getContext());
			_footerView = inflater.inflate(
					R.layout.list_view_footer, null, false);
			listView.addFooterView(_footerView);
		}

		_footerView.setVisibility(View.VISIBLE);
		_adapter.addStreamIds(list);
		if (listView.getAdapter() == null) {
			listView.setAdapter(_adapter);

		} else {
			_adapter.notifyDataSetChanged();
		}

	}

	/**
	 * A fresh StreamManager carries the previous next URL; null or the literal text "null" means
	 * the last page was reached, so the footer is hidden.
	 */
	protected void _getNextStreams() {

		String next = _manager.getNextUrl();

		if ((next != null) && (!next.equals("null"))) {
			_manager = new StreamManager(getActivity());
			_manager.setNextUrl(next);
			_manager.retrieveStreamListNext(_listIndex);

		} else {
			_footerView.setVisibility(View.INVISIBLE);
		}
	}

	protected void _registerObservers() {
		_adapter.registerObservers();
		ObservingService.getInstance().addObserver(
				StreamNotifications.streamListCompleteNotification, this);
		ObservingService.getInstance().addObserver(
				StreamNotifications.streamListFailedNotification, this);
		ObservingService.getInstance().addObserver(
				StreamNotifications.streamReadCompleteNotification, this);
		ObservingService.getInstance().addObserver(
				StreamNotifications.streamViewCompleteNotification, this);
		ObservingService.getInstance().addObserver(
				StreamNotifications.streamStarredCompleteNotification, this);
		ObservingService.getInstance().addObserver(
				StreamNotifications.streamArchivedCompleteNotification, this);
	}

	/**
	 * The adapter call is last so the service removals run first; any exception, for example from
	 * _adapter being null when no view was ever created, is caught and ignored.
	 */
	protected void _removeObservers() {

		try {
			ObservingService.getInstance().removeObserver(
					StreamNotifications.streamListCompleteNotification, this);

			ObservingService.getInstance().removeObserver(
					StreamNotifications.streamListFailedNotification, this);

			ObservingService.getInstance().removeObserver(
					StreamNotifications.streamReadCompleteNotification, this);

			ObservingService.getInstance().removeObserver(
					StreamNotifications.streamViewCompleteNotification, this);

			ObservingService.getInstance().removeObserver(
					StreamNotifications.streamStarredCompleteNotification, this);

			ObservingService.getInstance()
					.removeObserver(
							StreamNotifications.streamArchivedCompleteNotification,
							this);

			_adapter.removeObservers();

		} catch (Exception exc) {
		}

	}

	/**
	 * Dispatches on the request name. Read and starred results fetch the stream again with
	 * viewStream, whose completion makes the adapter reload; archive results remove the stream
	 * from the list.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void update(Observable observable, Object data) {

		RequestNotification response = (RequestNotification) data;

		// A list result for another listIndex matches none of the branches below, reaches the
		// final else and returns without hiding the progress indicator.
		if (response.getRequestName().equals(
				StreamNotifications.streamListCompleteNotification)
				&& (response.getValues().get("listIndex")).equals(_listIndex)) {

			_pullRefreshListView.onRefreshComplete();
			ArrayList<Integer> list = (ArrayList<Integer>) response.getValues()
					.get("currentStreamList");
			_populateListView(list);

		} else if (response.getRequestName().equals(
				StreamNotifications.streamListFailedNotification)) {

			_pullRefreshListView.onRefreshComplete();

		} else if (response.getRequestName().equals(
				StreamNotifications.streamReadCompleteNotification)) {

			final Integer streamid = (Integer) response.getValues().get(
					"streamId");

			// A missing or zero stream id is ignored.
			if ((streamid != null) && (streamid != 0)) {
				StreamManager mgr = new StreamManager(getActivity());
				mgr.viewStream(streamid);
			}

		} else if (response.getRequestName().equals(
				StreamNotifications.streamViewCompleteNotification)) {

			_adapter.reload();

		}

		else if (response.getRequestName().equals(
				StreamNotifications.streamArchivedCompleteNotification)) {

			final Integer streamid = (Integer) response.getValues().get(
					"streamId");

			if ((streamid != null) && (streamid != 0)) {

				// The adapter change and its notify are posted together to the UI thread, where
				// list adapters have to be modified.
				getActivity().runOnUiThread(new Runnable() {

					public void run() {

						_adapter.removeStreamId(streamid);
						_adapter.notifyDataSetChanged();
					}
				});

			}

		}

		else if (response.getRequestName().equals(
				StreamNotifications.streamStarredCompleteNotification)) {

			final Integer streamid = (Integer) response.getValues().get(
					"streamId");

			if ((streamid != null) && (streamid != 0)) {
				StreamManager mgr = new StreamManager(getActivity());
				mgr.viewStream(streamid);
			}

		}

		else {
			// not handled here; leave the progress indicator as it is
			return;
		}

		_view.findViewById(R.id.inboxProgress).setVisibility(View.INVISIBLE);
	}

	/**
	 * Stamps the refresh time, empties the list and requests the first page again; _prevItemCount
	 * is reset so paging starts over, and the footer stays hidden until a page arrives. Any
	 * exception is swallowed.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {

		try {
			String label = DateUtils.formatDateTime(getActivity(),
					System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.setLastUpdatedLabel(label);

			_prevItemCount = 0;
			_adapter.clear();
			_adapter.notifyDataSetChanged();
			_manager = new StreamManager(getActivity());
			_manager.retrieveStreamListForListIndex(_listIndex);

			if (_footerView != null) {
				_footerView.setVisibility(View.INVISIBLE);
			}
			_view.findViewById(R.id.inboxProgress).setVisibility(View.VISIBLE);

		} catch (Exception exc) {
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Paging is held back during a pull refresh. Example: 10 streams plus the footer gives 11
		// items; with first visible 5 and 6 visible the sum 11 is not below 11, so if 11 differs
		// from the stored count the next page is requested once.
		if (_pullRefreshListView.isRefreshing() || (view.getAdapter() == null)
				|| ((firstVisibleItem + visibleItemCount) < totalItemCount)
				|| (totalItemCount == _prevItemCount)) {
			return;
		}

		_prevItemCount = totalItemCount;
		_getNextStreams();

	}

	@SuppressLint("NewApi")
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Idle turns item animation off, state 2 (the fling state) turns it on, and the
		// touch-scroll state leaves it unchanged.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			_adapter.viewAnimates(false);
		} else if (2 == scrollState) {
			_adapter.viewAnimates(true);
		}

		// Any scroll state change ends an open options mode and clears the highlighted row.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (_actionMode != null) {
				_selectedStreamId = null;
				_actionMode.finish();
				_adapter.setActionIndex(null);
				_adapter.notifyDataSetChanged();
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			final int position, long id) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (_actionMode != null) {
				_selectedStreamId = null;
				_actionMode.finish();
				_adapter.setActionIndex(null);
				_adapter.notifyDataSetChanged();
			}
		}

		// The footer row opens nothing.
		if (view == _footerView) {
			return;
		}
		// The adapter index is one less than the list position, so list position 1 is the
		// adapter's first stream.
		Stream s = _adapter.getStream(position - 1);
		final Integer streamId = s.getId();
		final Integer userid = s.getParticipantId();

		// A tap left of Constants.TAP_X_COORD opens the participant's profile; any other tap opens
		// the stream itself.
		if (_touchX < Constants.TAP_X_COORD) {
			Intent i = new Intent(getActivity(),
					FreelancerProfileActivity.class);
			i.putExtra("actionOrigin", Boolean.TRUE);
			i.putExtra("userId", userid);
			startActivity(i);
		} else {

			Intent intent = new Intent(getActivity(), WorkStreamActivity.class);
			intent.putExtra("streamId", streamId);
			startActivity(intent);

		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		_touchX = (int) event.getX();
		// Returning false lets the list keep handling the event, so clicks and long clicks still
		// fire after the x position is stored.
		return false;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int position, long id) {

		boolean retValue = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			// The previous mode is finished before the new id is stored, because
			// onDestroyActionMode clears _selectedStreamId.
			if (_actionMode != null) {
				_actionMode.finish();
			}
			_selectedStreamId = _adapter.getId(position - 1);

			// Track page view for stream options

			AnalyticsTracker.getInstance().trackPageView(
					"android_app_stream_options");

			_actionMode = this.getSherlockActivity().startActionMode(this);
			_actionMode.setTitle("\tOptions");
			_adapter.setActionIndex(position - 1);
			_adapter.notifyDataSetChanged();

			// Returning true consumes the long press; below Honeycomb false is returned and no
			// options mode opens.
			retValue = true;

		}

		return retValue;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		// Each action sends its request through a new StreamManager, and the result arrives later
		// in update; the mode is then closed and the selection cleared whatever item was chosen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			switch (item.getItemId()) {
			case R.id.star_stream:
				StreamManager mgr = new StreamManager(this.getActivity());
				mgr.starStream(_selectedStreamId);

				break;

			case R.id.read_stream:
				StreamManager mgrR = new StreamManager(this.getActivity());
				mgrR.readStream(_selectedStreamId, true);

				break;

			case R.id.archive_stream:
				StreamManager mgrA = new StreamManager(this.getActivity());
				mgrA.archiveStream(_selectedStreamId);

				break;

			default:
				break;
			}

			_selectedStreamId = null;
			_actionMode.finish();
			_adapter.setActionIndex(null);
			_adapter.notifyDataSetChanged();
		}
		return false;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.stream_inbox_context_menu, menu);
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			_actionMode = null;
			_selectedStreamId = null;
			_adapter.setActionIndex(null);
			_adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				&& (_selectedStreamId != null)) {

			// Reloads the selected stream so the icons reflect its current starred and read state;
			// an empty record leaves the menu unchanged.
			Stream s = new Stream(getActivity(), _selectedStreamId);
			s.load();
			if (!s.isClear()) {
				MenuItem star = menu.findItem(R.id.star_stream);
				if (s.getStarred() == 0) {
					star.setIcon(getResources().getDrawable(
							R.drawable.message_unstar));
				} else {
					star.setIcon(getResources().getDrawable(
							R.drawable.message_star));
				}

				MenuItem read = menu.findItem(R.id.read_stream);
				// A read time that is neither empty nor the text "null" means the stream is read,
				// so the icon offers marking it unread.
				if (!s.getReadAt().equals("") && !s.getReadAt().equals("null")) {
					read.setIcon(getResources().getDrawable(
							R.drawable.message_unread));
				} else {
					read.setIcon(getResources().getDrawable(
							R.drawable.message_read));
				}

				MenuItem archive = menu.findItem(R.id.archive_stream);
				// Archive is hidden only on the archived list; with _listIndex fixed to STREAM_ALL
				// it stays visible here.
				if (_listIndex == StreamManager.STREAM_ARCHIVED) {
					archive.setVisible(false);
				} else {
					archive.setVisible(true);
				}
			}
		}

		return false;
	}

	/**
	 * Lets callers close the options mode; the selected id is cleared by onDestroyActionMode when
	 * the mode finishes.
	 */
	@SuppressLint("NewApi")
	public void closeActionMode() {

		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				&& (_actionMode != null)) {

			_actionMode.finish();
			_adapter.setActionIndex(null);
			_adapter.notifyDataSetChanged();
		}
	}
}

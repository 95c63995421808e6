/*
 * Checks StreamActivity's six tabs of work streams. Each tab is a fragment with a pull-to-refresh
 * list whose adapter wraps a StreamListAdapter. _fragment selects a tab by index and waits for a
 * fragment of the matching class in _tabs, and _shown reads the stream ids that tab lists. Streams
 * are set up through the API with separate logins, then the app logs in as the buyer and opens the
 * inbox from the account screen. The tests cover tab contents, starring, reading and archiving
 * through the action mode, pull-to-refresh and paging, and where a tapped row leads.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import adapter.StreamListAdapter;

import com.actionbarsherlock.view.ActionMode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import testsupport.AppTestBase;

/**
 * The inbox, StreamActivity with its six lists of work streams.
 */
public class InboxTest extends AppTestBase {

	/**
	 * Indexed by navigation item, so the order must match the tabs' order in the action bar.
	 */
	private static final Class<?>[] _tabs = { StreamListAllFragment.class, StreamListDiscussionFragment.class,
			StreamListPendingFragment.class, StreamListProgressFragment.class, StreamListStarredFragment.class,
			StreamListArchivedFragment.class };

	@Test
	public void tabsFilterTheStreamsAndTheActionModeStarsReadsAndArchives() throws Exception {
		String sam = call("POST", "/v1/user/login", null, "email=seller@example.com&password=secret2");
		// The seller's proposal on job 204 starts a new stream with the buyer, whose id comes back
		// as stream_id.
		String reply = call("POST", "/v1/proposal", sam, "entity_type=job&entity_id=204&title=Shop+app&items[0][description]=App&items[0][price]=900");
		int proposed = new JSONObject(reply).getInt("stream_id");
		login("buyer@example.com", "secret1");
		StreamActivity inbox = _openInbox();

		assertEquals(List.of(proposed, 301), _shown(inbox, 0));
		ListView first = _list(_fragment(inbox, 0));
		// With two streams after the headers, the position just past them is the footer row.
		int footer = first.getHeaderViewsCount() + 2;
		first.performItemClick(first.getAdapter().getView(footer, null, first), footer, 0); // the footer row holds no stream
		assertNull(shadowOf(inbox).getNextStartedActivity());
		assertEquals(List.of(proposed, 301), _shown(inbox, 1));
		// Only the new proposal's stream is pending; the progress, starred and archived tabs start
		// empty.
		assertEquals(List.of(proposed), _shown(inbox, 2));
		assertEquals(List.of(), _shown(inbox, 3));
		assertEquals(List.of(), _shown(inbox, 4));
		assertEquals(List.of(), _shown(inbox, 5));

		assertEquals(List.of(proposed, 301), _shown(inbox, 0)); // back on the first tab, its list loaded again
		StreamListAllFragment all = (StreamListAllFragment) _fragment(inbox, 0);
		// Index 1 of the all list is stream 301.
		_action(all, 1, R.id.star_stream);
		_action(all, 1, R.id.read_stream);
		// Starring and reading are checked on stream 301 before it is archived, and archiving
		// drops it from the all list.
		waitUntil(() -> _adapter(inbox, 0).getStream(1).getStarred() == 1 && !_adapter(inbox, 0).getStream(1).getReadAt().isEmpty());
		_action(all, 1, R.id.archive_stream);
		waitUntil(() -> _adapter(inbox, 0).getCount() == 1);

		// The archived stream stays starred, so it is listed on both the starred and the archived
		// tab.
		assertEquals(List.of(301), _shown(inbox, 4));
		assertEquals(List.of(301), _shown(inbox, 5));
	}

	@Test
	public void pullingRefreshesAndScrollingToTheEndLoadsTheNextPage() throws Exception {
		String bella = call("POST", "/v1/user/login", null, "email=buyer@example.com&password=secret1");
		String sam = call("POST", "/v1/user/login", null, "email=seller@example.com&password=secret2");
		String paula = call("POST", "/v1/user/login", null, "email=seller2@example.com&password=secret3");
		// Four contacts, each involving the buyer, plus seed stream 301 make five streams.
		_contact(bella, 2);
		_contact(bella, 3);
		_contact(sam, 1);
		_contact(paula, 1);
		login("buyer@example.com", "secret1");
		StreamActivity inbox = _openInbox();
		assertEquals(5, _shown(inbox, 0).size());

		String proposal = call("POST", "/v1/proposal", sam, "entity_type=job&entity_id=204&title=Shop+app&items[0][description]=App&items[0][price]=900");
		_pull(inbox, 0);
		ListView all = _list(_fragment(inbox, 0));
		// After the pull, the new proposal's stream is listed first.
		assertEquals(Integer.valueOf(new JSONObject(proposal).getInt("stream_id")), _shown(inbox, 0).get(0));
		_scrollToEnd(all);
		// The sixth stream arrives only after the list is scrolled to its end.
		waitUntil(() -> _adapter(inbox, 0).getCount() == 6);
	}

	@Test
	public void rowOpensItsStreamAndItsLeftEdgeTheProfile() throws Exception {
		login("buyer@example.com", "secret1");
		StreamActivity inbox = _openInbox();
		assertEquals(List.of(301), _shown(inbox, 0));
		ListView all = _list(_fragment(inbox, 0));

		// At x 300 the tap lands in the row body and opens the stream; at x 20 it hits the left
		// edge and opens the profile of user 2.
		_tap(all, 1, 300);
		Intent stream = nextStarted(inbox);
		assertEquals(WorkStreamActivity.class.getName(), stream.getComponent().getClassName());
		assertEquals(301, stream.getIntExtra("streamId", 0));
		_tap(all, 1, 20);
		Intent profile = nextStarted(inbox);
		assertEquals(FreelancerProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(2, profile.getIntExtra("userId", 0));
	}

	/**
	 * Touches the list at x, which the list reads to tell a tap on a row's left edge, and clicks the row.
	 */
	private static void _tap(ListView list, int position, float x) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		list.performItemClick(null, position, position);
	}

	/**
	 * Scrolls the list, as a finger would, until its last row shows.
	 */
	private static void _scrollToEnd(ListView list) {
		// At most 50 steps of 100 pixels, so a list that never reaches its end cannot loop
		// forever.
		for (int i = 0; i < 50 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(100);
		}
	}

	private void _contact(String from, int to) throws Exception {
		// Posts a contact with a URL-encoded title and text, %3F being the question mark.
		call("POST", "/v1/user/" + to + "/contact", from, "title=Hello+there&text=Could+we+talk+about+a+project%3F");
	}

	private StreamActivity _openInbox() throws Exception {
		// The account screen is built and resumed directly, then paused and stopped once the inbox
		// is started, as leaving it would.
		ActivityController<UserControlActivity> account = Robolectric.buildActivity(UserControlActivity.class).setup();
		account.get().findViewById(R.id.streamBtn).performClick();
		Intent started = nextStarted(account.get());
		account.pause().stop();
		return launch(StreamActivity.class, started);
	}

	/**
	 * Long-presses the row and picks the item from the action mode's menu.
	 */
	private void _action(StreamListAllFragment list, int row, int item) throws Exception {
		ListView view = _list(list);
		// row + 1 turns the adapter index into a list position past one header row.
		view.getOnItemLongClickListener().onItemLongClick(view, null, row + 1, row + 1);
		// The long press sets the fragment's action mode, which is read here to find the menu
		// item.
		ActionMode mode = list._actionMode;
		list.onActionItemClicked(mode, mode.getMenu().findItem(item));
	}

	private static void _pull(StreamActivity inbox, int tab) throws Exception {
		pull((PullToRefreshListView) _fragment(inbox, tab).getView().findViewById(R.id.pull_refresh_list));
	}

	/**
	 * Selects the tab and waits for its list's first page.
	 */
	private static List<Integer> _shown(StreamActivity inbox, int tab) throws Exception {
		_fragment(inbox, tab);
		// Polls until the list has an adapter; before that there is nothing to read.
		waitUntil(() -> _list(_fragment(inbox, tab)).getAdapter() != null);
		StreamListAdapter adapter = _adapter(inbox, tab);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < adapter.getCount(); i++) {
			ids.add(adapter.getId(i));
		}
		return ids;
	}

	private static StreamListAdapter _adapter(StreamActivity inbox, int tab) throws Exception {
		// The list's adapter wraps the StreamListAdapter to add header and footer rows, and
		// getWrappedAdapter strips that wrapper.
		return (StreamListAdapter) ((HeaderViewListAdapter) _list(_fragment(inbox, tab)).getAdapter()).getWrappedAdapter();
	}

	private static ListView _list(Fragment fragment) {
		// getRefreshableView returns the ListView inside the pull-to-refresh wrapper.
		return ((PullToRefreshListView) fragment.getView().findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	private static Fragment _fragment(StreamActivity inbox, int tab) throws Exception {
		inbox.getSupportActionBar().setSelectedNavigationItem(tab);
		// A one-element array lets the polling lambda hand its result out; if several fragments
		// match, the last one found wins.
		final Fragment[] shown = new Fragment[1];
		waitUntil(() -> {
			for (Fragment f : inbox.getSupportFragmentManager().getFragments()) {
				// Fragments without a view are skipped, so a tab counts only once its view exists.
				if (f != null && f.getView() != null && f.getClass() == _tabs[tab]) {
					shown[0] = f;
				}
			}
			return shown[0] != null;
		});
		return shown[0];
	}
}

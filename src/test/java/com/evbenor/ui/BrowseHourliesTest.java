/*
 * Walks the hourlie browsing screens against the server's seed data. It covers category lists from
 * the home screen, keyword search with recent and popular terms, and sort and filter choices. It
 * also covers paging and the empty and offline cases. Most lists are opened through list, which
 * holds every AsyncTask submitted while the screen is created and runs those tasks only after
 * launch returns, so no reply arrives before the screen's menu exists. Adapter counts are polled
 * with waitUntil because the held requests run on the thread pool.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import model.SavedSearch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;

public class BrowseHourliesTest extends AppTestBase {

	@Test
	public void browsesACategoryAndPagesThroughAll() throws Exception {
		HourlieListActivity design = fromHome(1);
		final GridView grid = grid(design);
		// The Design row lists 4 seed hourlies, and the title repeats that count.
		waitUntil(() -> grid.getAdapter().getCount() == 4);
		assertEquals("Hourlies - Design (4)", design.getSupportActionBar().getTitle());
		assertEquals("I can turn your logo into a vector file for \u00a3 17", text(grid, 0, R.id.icon_text));
		// Tapping an item opens the gallery flagged as reached from a search list.
		shadowOf(grid).performItemClick(2);
		Intent gallery = shadowOf(design).getNextStartedActivity();
		assertEquals(HourlieGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertTrue(gallery.getBooleanExtra("viaSearch", false));

		HourlieListActivity all = fromHome(0);
		final GridView allGrid = grid(all);
		// All shows 5 at first; asking the adapter for the view at position 4, the last, fetches
		// the next page and grows the count to 6.
		waitUntil(() -> allGrid.getAdapter().getCount() == 5);
		allGrid.getAdapter().getView(4, null, allGrid);
		waitUntil(() -> allGrid.getAdapter().getCount() == 6);
	}

	@Test
	public void searchesByTypedRecentAndPopularTerms() throws Exception {
		HomeActivity home = StartAndHomeTest.home(null);
		home.onOptionsItemSelected(new RoboMenuItem(R.id.search));
		// The search start screen is launched from the intent that the home screen's search action
		// started.
		HourlieSearchStartActivity start = launch(HourlieSearchStartActivity.class, shadowOf(home).getNextStartedActivity());
		((EditText) start.findViewById(R.id.keywordTxt)).setText("logo");
		start.findViewById(R.id.searchBtn).performClick();
		HourlieListActivity results = list(shadowOf(start).getNextStartedActivity());
		final GridView grid = grid(results);
		waitUntil(() -> grid.getAdapter().getCount() == 2);
		assertEquals("logo (2)", results.getSupportActionBar().getTitle());

		// A fresh search start screen now lists logo under recent searches.
		HourlieSearchStartActivity again = launch(HourlieSearchStartActivity.class, new Intent());
		ListView terms = (ListView) again.findViewById(R.id.list);
		assertEquals("RECENT SEARCHES", text(terms, 0, R.id.headerTextView));
		assertEquals("logo", text(terms, 0, R.id.termTextView));
		shadowOf(terms).performItemClick(0);
		assertEquals("logo", shadowOf(again).getNextStartedActivity().getStringExtra("term"));
		// Tapping the recent term counts a second search for logo: once typed and once tapped.
		assertEquals(2, saved("logo").getSearchCount().intValue());
		assertEquals("POPULAR SEARCHES", text(terms, 1, R.id.headerTextView));
		// Row 1 holds the first popular term, read from the adapter rather than fixed in the test.
		String popular = terms.getAdapter().getItem(1).toString();
		shadowOf(terms).performItemClick(1);
		assertEquals(popular, shadowOf(again).getNextStartedActivity().getStringExtra("term"));
		// A popular term searched for the first time is saved with a count of 1.
		assertEquals(1, saved(popular).getSearchCount().intValue());

		// The search button here starts a search for logo, though nothing was typed on this
		// screen.
		again.findViewById(R.id.searchBtn).performClick();
		assertEquals("logo", shadowOf(again).getNextStartedActivity().getStringExtra("term"));
		terms.getAdapter().getView(0, null, terms).findViewById(R.id.removeTextView).performClick();
		assertEquals(0, new SavedSearch(again).getAll(4).size());
		// Searching leaves the stored user type as buyer.
		assertEquals("user_buyer", StartAndHomeTest.prefs().getString("user_type", null));
	}

	@Test
	public void aSearchThatBringsTheListForwardShowsItsOwnResults() throws Exception {
		// the host rebuilds a screen from its current intent, which this one holds
		Intent search = new Intent().putExtra("mode", "keyword").putExtra("term", "logo");
		// Builds and fully sets up the list from the first search's intent, with its requests held
		// until setup is done.
		ActivityController<HourlieListActivity> controller = list(() -> Robolectric.buildActivity(HourlieListActivity.class, search).setup());
		waitUntil(() -> grid(controller.get()).getAdapter().getCount() == 2);
		list(() -> {
			// newIntent delivers the changed term to the live screen, and idling the main looper
			// runs what that posts; both run inside list, so the new requests are held too.
			controller.newIntent(search.putExtra("term", "flyer"));
			shadowOf(Looper.getMainLooper()).idle();
			return controller;
		});
		waitUntil(() -> grid(controller.get()).getAdapter().getCount() == 1);
		assertEquals("flyer (1)", controller.get().getSupportActionBar().getTitle());
		// Takes the screen through to destroy, so it leaves nothing running for the next test.
		controller.pause().stop().destroy();
	}

	@Test
	public void searchScreenListsBySort() throws Exception {
		HourlieSearchActivity search = launch(HourlieSearchActivity.class, new Intent());
		((EditText) search.findViewById(R.id.keywordTxt)).setText("design");
		// Row 1 of the sort list is Most Popular, as the title below shows.
		shadowOf((ListView) search.findViewById(R.id.list)).performItemClick(1);
		HourlieListActivity sorted = list(shadowOf(search).getNextStartedActivity());
		final GridView grid = grid(sorted);
		waitUntil(() -> grid.getAdapter().getCount() == 2);
		assertEquals("Hourlies - design - Most Popular (2)", sorted.getSupportActionBar().getTitle());
		// With most popular first, the logo hourlie at £ 60 heads the grid.
		assertEquals("I can design a professional logo for your business for \u00a3 60", text(grid, 0, R.id.icon_text));
	}

	@Test
	public void filtersAppliedReplaceTheCategory() throws Exception {
		HourlieListActivity design = fromHome(1);
		final GridView grid = grid(design);
		waitUntil(() -> grid.getAdapter().getCount() == 4);
		shadowOf(design).clickMenuItem(R.id.filter_results_action);
		// The filter screen is launched from this intent, and its result is later delivered
		// against the same request.
		Intent asked = shadowOf(design).getNextStartedActivity();
		HourlieSearchFiltersActivity filters = launch(HourlieSearchFiltersActivity.class, asked);
		choose(filters, R.id.filterCategoryLayout, "Writing & Translation");
		choose(filters, R.id.filterPriceLayout, "under \u00a3 30");
		choose(filters, R.id.filterCountryLayout, "Germany");
		choose(filters, R.id.filterSortLayout, "Most Popular");
		assertEquals("Germany", ((TextView) filters.findViewById(R.id.filterCountryValueTextView)).getText().toString());
		filters.findViewById(R.id.btnApply).performClick();
		// Hands the filter screen's result back by hand, as the platform would on return.
		shadowOf(design).receiveResult(asked, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
		waitUntil(() -> grid.getAdapter().getCount() == 1);
		// One seed hourlie matches writing and translation, under £ 30, in Germany.
		assertTrue(text(grid, 0, R.id.icon_text).startsWith("I can translate 500 words"));

		shadowOf(design).clickMenuItem(R.id.filter_results_action);
		Intent reopened = shadowOf(design).getNextStartedActivity();
		// Reopening the filters passes the applied choices back in: category 2 and country code
		// DE.
		assertEquals(2, reopened.getIntExtra("categoryId", 0));
		assertEquals("DE", reopened.getStringExtra("countryCode"));
		HourlieSearchFiltersActivity cleared = launch(HourlieSearchFiltersActivity.class, reopened);
		shadowOf(cleared).clickMenuItem(R.id.filter_clear_action);
		cleared.findViewById(R.id.btnApply).performClick();
		// With the filters cleared, the grid returns to 5 hourlies.
		shadowOf(design).receiveResult(reopened, Activity.RESULT_OK, shadowOf(cleared).getResultIntent());
		waitUntil(() -> grid.getAdapter().getCount() == 5);
	}

	@Test
	public void emptyCategoryAndOfflineListShowNothing() throws Exception {
		// Row 4, Video, has no seed hourlies, and the hidden progress bar marks the reply as
		// handled.
		HourlieListActivity video = fromHome(4);
		waitUntil(() -> video.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		assertEquals("Hourlies - Video (0)", video.getSupportActionBar().getTitle());
		assertEquals(0, grid(video).getAdapter().getCount());

		// Dropping the active network before launch makes the next list report offline at once
		// with a toast.
		shadowOf((ConnectivityManager) video.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		HourlieListActivity offline = launch(HourlieListActivity.class, new Intent().putExtra("mode", "keyword").putExtra("term", "logo"));
		assertEquals("You are not connected to the Internet", ShadowToast.getTextOfLatestToast());
		settle();
		// After settle has let queued work finish, the offline grid still has no adapter.
		assertNull(grid(offline).getAdapter());
	}

	/** Opens the hourlie list of the home screen's category row. */
	private static HourlieListActivity fromHome(int row) throws Exception {
		HomeActivity home = StartAndHomeTest.home(null);
		final ListView categories = home.getListView();
		// Categories come from the server, so the test waits for the adapter before tapping.
		waitUntil(() -> categories.getAdapter() != null);
		shadowOf(categories).performItemClick(row);
		return list(shadowOf(home).getNextStartedActivity());
	}

	/**
	 * Opens the hourlie list with its requests held until it is on screen, as on a device, where its menu (which
	 * update() reads) is made in the first frame, before any reply.
	 */
	static HourlieListActivity list(Intent intent) throws Exception {
		return list(() -> launch(HourlieListActivity.class, intent));
	}

	/**
	 * Runs step with AsyncTask's executor swapped for one that only collects tasks, then restores
	 * the normal executor and submits the held tasks to the thread pool in order. The finally
	 * block also runs these steps when step throws.
	 */
	private static <T> T list(Callable<T> step) throws Exception {
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		try {
			return step.call();
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
			for (Runnable request : held) {
				AsyncTask.THREAD_POOL_EXECUTOR.execute(request);
			}
		}
	}

	private static GridView grid(HourlieListActivity list) {
		return (GridView) list.findViewById(R.id.grid_view);
	}

	/** Opens a filter's drop-down list and taps the entry with that name. */
	private static void choose(HourlieSearchFiltersActivity filters, int row, String name) {
		filters.findViewById(row).performClick();
		// The drop-down is the latest popup window, and its content view is the list of entries.
		ListView entries = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListAdapter adapter = entries.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).equals(name)) {
				// Calls the list's own performItemClick with the real row view, so the filter's
				// item listener runs as it would on a tap.
				entries.performItemClick(adapter.getView(i, null, entries), i, i);
				return;
			}
		}
		// Fails with the missing name instead of leaving the filter unchanged.
		throw new AssertionError(name + " not offered");
	}

	/**
	 * Loads the saved search row for the term, so its search count can be checked.
	 */
	private static SavedSearch saved(String term) {
		SavedSearch s = new SavedSearch(RuntimeEnvironment.getApplication());
		s.setSearchTerm(term);
		s.load();
		return s;
	}
}

/*
 * Runs job searches through the screens a user would use and checks the list screen's title count
 * and rows. A keyword search is also kept as a recent term on the search start screen. A new
 * intent delivered to a running list screen replaces its results, and the search screen's urgent
 * entry lists only urgent jobs.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import testsupport.AppTestBase;

public class SearchJobsTest extends AppTestBase {

	@Test
	public void searchesAKeywordAndKeepsItAsRecent() throws Exception {
		HomeActivity home = StartAndHomeTest.home("user_seller");
		// Home's search menu item opens the keyword search start screen.
		shadowOf(home).clickMenuItem(R.id.search);
		JobSearchStartActivity search = launch(JobSearchStartActivity.class, nextStarted(home));
		((EditText) search.findViewById(R.id.keywordTxt)).setText("logo");
		search.findViewById(R.id.searchBtn).performClick();
		Intent keyword = nextStarted(search);
		JobListActivity list = launch(JobListActivity.class, keyword);
		final ListView jobs = (ListView) list.findViewById(R.id.jobList);
		waitUntil(() -> jobs.getAdapter() != null);
		// The title is "Jobs - " followed by the term and the result count in brackets, here logo
		// with 2 results.
		assertEquals("Jobs - logo (2)", list.getSupportActionBar().getTitle());
		assertEquals("Logo for a coffee shop", text(jobs, 0, R.id.titleTextView));
		assertEquals("Logo for a small web agency", text(jobs, 1, R.id.titleTextView));

		// A newly opened start screen shows the term from the search above as its first row, under
		// the header.
		ListView recent = (ListView) launch(JobSearchStartActivity.class, new Intent()).findViewById(R.id.list);
		assertEquals("logo", text(recent, 0, R.id.termTextView));
		assertEquals("RECENT SEARCHES", text(recent, 0, R.id.headerTextView));
	}

	@Test
	public void aSearchThatBringsTheListForwardShowsItsOwnResults() throws Exception {
		// the host rebuilds a screen from its current intent, which this one holds
		Intent search = new Intent().putExtra("mode", "keyword").putExtra("term", "logo");
		// The screen is built with a controller rather than launched, so the test can deliver a
		// new intent to the same instance.
		ActivityController<JobListActivity> controller = Robolectric.buildActivity(JobListActivity.class, search).setup();
		waitUntil(() -> ((ListView) controller.get().findViewById(R.id.jobList)).getAdapter() != null);
		// putExtra changes the same Intent object, so the activity's current intent and the new
		// one both carry wordpress.
		controller.newIntent(search.putExtra("term", "wordpress"));
		settle();
		final ListView jobs = (ListView) controller.get().findViewById(R.id.jobList);
		waitUntil(() -> jobs.getAdapter() != null);
		assertEquals("Jobs - wordpress (1)", controller.get().getSupportActionBar().getTitle());
		// The title cell is trimmed before comparing, so any whitespace around the text does not
		// matter.
		assertEquals("Fix my WordPress theme", text(jobs, 0, R.id.titleTextView).trim());
		// The controller-built screen is torn down by hand here.
		controller.pause().stop().destroy();
	}

	@Test
	public void listsUrgentJobsFromTheSearchScreen() throws Exception {
		JobSearchActivity search = launch(JobSearchActivity.class, new Intent());
		// Position 1 in the search screen's list is the entry that lists urgent jobs.
		shadowOf((ListView) search.findViewById(R.id.list)).performItemClick(1);
		JobListActivity list = launch(JobListActivity.class, nextStarted(search));
		final ListView jobs = (ListView) list.findViewById(R.id.jobList);
		waitUntil(() -> jobs.getAdapter() != null);
		assertEquals("Jobs - Urgent (1)", list.getSupportActionBar().getTitle());
		assertEquals("Fix my WordPress theme", text(jobs, 0, R.id.titleTextView).trim());
		// A fresh row for the single result shows the urgent label.
		assertEquals(View.VISIBLE, jobs.getAdapter().getView(0, null, jobs).findViewById(R.id.jobUrgentTextView).getVisibility());
	}
}

/*
 * Checks the job list as seen by a seller. One extra job is posted first, then the test opens All
 * from the home screen and scrolls down. The checks cover 7 rows with titles, poster names and
 * prices.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import api.JobManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestBase;

public class BrowseJobsTest extends AppTestBase {

	@Test
	public void browsesJobsPageByPageWithEachPoster() throws Exception {
		login("seller2@example.com", "secret3");
		// The new job is posted through the API after a different seller's login, and it appears
		// first in the list.
		new JobManager(RuntimeEnvironment.getApplication()).postJob("A sixth job", "One more job, for a second page.", 0, "EUR", 90, "fixed", true);
		HomeActivity home = StartAndHomeTest.home("user_seller");
		final ListView categories = home.getListView();
		waitUntil(() -> categories.getAdapter() != null && categories.getAdapter().getCount() == 4);
		assertEquals("All", text(categories, 0, R.id.name));
		shadowOf(categories).performItemClick(0);
		JobListActivity list = launch(JobListActivity.class, nextStarted(home));
		final ListView jobs = (ListView) list.findViewById(R.id.jobList);
		waitUntil(() -> jobs.getAdapter() != null);
		// Selecting row 5 scrolls down; the wait needs both 7 rows and the poster name expected at
		// row 5.
		jobs.setSelection(5);
		waitUntil(() -> jobs.getAdapter().getCount() == 7 && text(jobs, 5, R.id.jobPosterNameTextView).equals("Bella B."));
		assertEquals("A sixth job", text(jobs, 0, R.id.titleTextView));
		assertEquals("Paula C.", text(jobs, 0, R.id.jobPosterNameTextView));
		assertEquals("Logo for a small web agency", text(jobs, 4, R.id.titleTextView));
		assertEquals("Translate product descriptions into French", text(jobs, 5, R.id.titleTextView));
		// A fixed price shows as a bare number, while an hourly one ends in /hr.
		assertEquals("1200", text(jobs, 1, R.id.jobPriceTextView));
		assertEquals("25/hr", text(jobs, 2, R.id.jobPriceTextView));
	}
}

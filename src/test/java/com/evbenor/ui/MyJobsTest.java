/*
 * Opens a buyer's My Jobs list from the account screen and checks its title count and the status
 * of two rows. It then opens the paused job and uses its pause menu item twice. After each use it
 * asks the server's public job search whether the job can be found, which is true only while the
 * job is published.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;

public class MyJobsTest extends AppTestBase {

	@Test
	public void listsMyJobsAndPublishesAndPausesOne() throws Exception {
		login("buyer@example.com", "secret1");
		UserControlActivity account = launch(UserControlActivity.class, new Intent());
		account.findViewById(R.id.textViewMyJobs).performClick();
		JobListActivity mine = launch(JobListActivity.class, nextStarted(account));
		final ListView jobs = (ListView) mine.findViewById(R.id.jobList);
		// The list fills from a server reply, so the test polls until the adapter is set before it
		// reads any row.
		waitUntil(() -> jobs.getAdapter() != null);
		assertEquals("Jobs - My Jobs (5)", mine.getSupportActionBar().getTitle());
		assertEquals("Landing page for a bakery", text(jobs, 3, R.id.titleTextView));
		assertEquals("Paused", text(jobs, 3, R.id.jobStatusTextView));
		assertEquals("Expired", text(jobs, 4, R.id.jobStatusTextView));

		shadowOf(jobs).performItemClick(3);
		final JobActivity job = launch(JobActivity.class, nextStarted(mine));
		// A paused job shows the play icon on its pause item, so waiting for that icon also waits
		// for the job's state to load before the click.
		waitUntil(() -> StarJobsTest.icon(job, R.id.pause_job) == R.drawable.play);
		shadowOf(job).clickMenuItem(R.id.pause_job);
		waitUntil(() -> "This job is published".equals(ShadowToast.getTextOfLatestToast()));
		// Public search counts only published jobs, so the bakery job counts 1 here and 0 once it
		// is paused again below.
		assertTrue(call("GET", "/v1/job?f[q]=bakery", null, null).contains("\"count\":1"));
		shadowOf(job).clickMenuItem(R.id.pause_job);
		waitUntil(() -> "This job is paused".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(call("GET", "/v1/job?f[q]=bakery", null, null).contains("\"count\":0"));
	}
}

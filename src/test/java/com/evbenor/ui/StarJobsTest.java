/*
 * Robolectric tests of starring a job from the star item in its screen's action-bar menu. A
 * signed-in user stars a job, finds it in the starred list reached from the account screen, and
 * sees the filled icon again after logging in anew. A guest and the job's own poster are each
 * refused with a toast. The icon helper builds and prepares the options menu so the tests read the
 * icon the way the bar would show it.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Window;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;

public class StarJobsTest extends AppTestBase {

	@Test
	public void starsAJobListsItAndShowsTheStarWhenItOpens() throws Exception {
		login("seller@example.com", "secret2");
		final JobActivity job = ViewJobTest.open("coffee", 0);
		// The icon must start out unstarred, so the later check shows that the click changed it
		// rather than finding it starred already.
		waitUntil(() -> icon(job, R.id.star_job) == R.drawable.unstared);
		shadowOf(job).clickMenuItem(R.id.star_job);
		waitUntil(() -> icon(job, R.id.star_job) == R.drawable.stared);

		UserControlActivity account = launch(UserControlActivity.class, new Intent());
		account.findViewById(R.id.textViewStarredJobs).performClick();
		// The starred list is launched from the intent that the account screen's tap started.
		JobListActivity starred = launch(JobListActivity.class, nextStarted(account));
		final ListView jobs = (ListView) starred.findViewById(R.id.jobList);
		waitUntil(() -> jobs.getAdapter() != null);
		// The title carries the count of starred jobs, so exactly one starred job is expected
		// here.
		assertEquals("Jobs - Starred (1)", starred.getSupportActionBar().getTitle());
		assertEquals("Logo for a coffee shop", text(jobs, 0, R.id.titleTextView));

		// Logging in again and reopening the job through a new search checks that the star is
		// restored for the user, not kept on the earlier screen.
		login("seller@example.com", "secret2");
		final JobActivity again = ViewJobTest.open("coffee", 0);
		waitUntil(() -> icon(again, R.id.star_job) == R.drawable.stared);
	}

	@Test
	public void refusesStarringOnesOwnJobAndAsksAGuestToLogIn() throws Exception {
		JobActivity job = ViewJobTest.open("coffee", 0);
		shadowOf(job).clickMenuItem(R.id.star_job);
		assertEquals("You need to be logged in to star a Job", ShadowToast.getTextOfLatestToast());
		// A guest gets the toast and is also sent on to the login screen.
		assertEquals(LoginActivity.class.getName(), nextStarted(job).getComponent().getClassName());

		login("buyer@example.com", "secret1");
		job = ViewJobTest.open("coffee", 0);
		shadowOf(job).clickMenuItem(R.id.star_job);
		assertEquals("You can't star your own Job", ShadowToast.getTextOfLatestToast());
	}

	/** The drawable of the item's icon the action bar shows, as the bar prepares the screen's menu. */
	static int icon(Activity screen, int item) {
		// The menu is first created and then prepared, in the order the platform uses, so an icon
		// set while preparing is the one that gets read; getCreatedFromResId answers the drawable
		// resource the icon was made from.
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return shadowOf(menu.findItem(item).getIcon()).getCreatedFromResId();
	}
}

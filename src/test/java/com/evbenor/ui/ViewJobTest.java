/*
 * Robolectric tests of the job screen opened from a keyword search list. They cover price in two
 * currencies, days left, poster, sharing, attachments, and refusing a proposal on an expired job.
 * open runs the search and taps a row. pager finds the ViewPager placed as the first child of the
 * content view, and page answers the view of the fragment currently on show, so tests can move
 * between the list's jobs on one screen.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;

public class ViewJobTest extends AppTestBase {

	@Test
	public void viewsJobsOfAListWithPriceDaysPosterAndAttachments() throws Exception {
		// Opens the second job that the "logo" search lists.
		JobActivity job = open("logo", 1);
		final View page = page(job);
		waitUntil(() -> text(page, R.id.posterNameTextView).equals("Paula C."));
		assertEquals("Logo for a small web agency", text(page, R.id.jobPageTitleTextView));
		assertEquals("\u00a3 85", text(page, R.id.jobPagePriceTextView));
		assertEquals("(approx.\u20ac 100)", text(page, R.id.originalPriceTextView));
		// Days left may read either 14 or 15.
		assertTrue(text(page, R.id.endInDaysValueTextView).matches("1[45]"));
		assertEquals("No proposals", text(page, R.id.jobPageProposalsTextView));

		shadowOf(job).clickMenuItem(R.id.share_job);
		Intent share = shadowOf(job).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text must contain the job's link on the test server.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(server.baseUrl() + "/job/205"));

		// Moving the pager to item 0 shows the list's first job without running a new search.
		pager(job).setCurrentItem(0);
		View first = page(job);
		assertEquals("Logo for a coffee shop", text(first, R.id.jobPageTitleTextView));
		first.findViewById(R.id.attachmentsLayout).performClick();
		AttachmentsActivity attachments = launch(AttachmentsActivity.class, nextStarted(job));
		ListView files = (ListView) attachments.findViewById(R.id.attachmentListView);
		assertEquals("sketch.png", text(files, 0, R.id.attachmentTextView));
		shadowOf(files).performItemClick(0);
		assertEquals(server.baseUrl() + "/files/2", shadowOf(attachments).getNextStartedActivity().getDataString());
	}

	@Test
	public void refusesAProposalOnAnExpiredJob() throws Exception {
		login("seller@example.com", "secret2");
		JobActivity job = open("French", 0);
		View page = page(job);
		assertEquals("Over", text(page, R.id.endInDaysValueTextView));
		page.findViewById(R.id.buttonMakeProposal).performClick();
		assertEquals("This job has expired", ShadowToast.getTextOfLatestToast());
		// After the refusal toast no screen is started.
		assertNull(shadowOf(job).getNextStartedActivity());
	}

	/** Opens the job at the position of the list a keyword search shows. */
	static JobActivity open(String term, int position) throws Exception {
		// The list screen runs a keyword search when it gets the mode and term extras.
		JobListActivity list = launch(JobListActivity.class, new Intent().putExtra("mode", "keyword").putExtra("term", term));
		final ListView jobs = (ListView) list.findViewById(R.id.jobList);
		waitUntil(() -> jobs.getAdapter() != null);
		shadowOf(jobs).performItemClick(position);
		// The job screen is launched from the intent that the tapped row started.
		return launch(JobActivity.class, nextStarted(list));
	}

	static ViewPager pager(JobActivity job) {
		return (ViewPager) ((ViewGroup) job.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The page of the job on show. */
	static View page(JobActivity job) {
		ViewPager pager = pager(job);
		// The current page's view comes from the adapter's item at the pager's current index.
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
	}

}

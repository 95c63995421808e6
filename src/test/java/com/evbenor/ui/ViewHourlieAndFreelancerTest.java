/*
 * Robolectric tests of an hourlie's gallery screen and of the freelancer screens reached from it.
 * They cover the hourlie's details, carousel, video, sharing, reviews with seller replies, a
 * freelancer's paged reviews, the portfolio and the online badge. Each test enters through the
 * home screen's top-picks grid: gallery taps a grid position and waits for the seller and the
 * reviews heading to load, and profile then taps the seller area to open the freelancer profile.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import org.junit.Test;

import testsupport.AppTestBase;

public class ViewHourlieAndFreelancerTest extends AppTestBase {

	@Test
	public void viewsAnHourlieWithCarouselVideoSellerRatingAndShare() throws Exception {
		HourlieGalleryActivity gallery = gallery(0);
		assertEquals("Sam S.", text(gallery, R.id.nameTextView));
		assertEquals("I can design a professional logo for your business for \u00a3 60", text(gallery, R.id.hourlieTitleTextView));
		assertEquals("Graphic designer", text(gallery, R.id.occupationTxtView));
		assertEquals("100%", text(gallery, R.id.ratingValueTextView));
		assertEquals("Hourlie's Reviews (1)", text(gallery, R.id.hourlieReviewsTextView));
		assertEquals("12", text(gallery, R.id.salesValueTextView));
		assertEquals("Buy Now (\u00a3 60)", text(gallery, R.id.buyHourlieButton));
		// The carousel's pager adapter holds four pages.
		assertEquals(4, ((ViewPager) gallery.findViewById(R.id.carouselPager)).getAdapter().getCount());
		gallery.findViewById(R.id.playImageView).performClick();
		Intent video = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		// The play button starts a view intent for the video's files path on the test server.
		assertEquals(server.baseUrl() + "/files/6", video.getDataString());

		shadowOf(gallery).clickMenuItem(R.id.share_hourlie);
		// Sharing goes through a chooser, so the actual share intent is the chooser's
		// EXTRA_INTENT.
		Intent share = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Only the ending is compared, because the link begins with a host that the test does not
		// pin.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/hourlie/link/11 design a professional logo for your business"));
	}

	@Test
	public void readsAnHourliesReviewsWithRepliesAndPagesAFreelancersReviews() throws Exception {
		HourlieGalleryActivity gallery = gallery(0);
		gallery.findViewById(R.id.hourlieReviewsParent).performClick();
		ReviewsActivity reviews = launch(ReviewsActivity.class, shadowOf(gallery).getNextStartedActivity());
		final ListView list = (ListView) reviews.findViewById(R.id.listView);
		// The wait covers the first row's name as well as the adapter being set, so the rows have
		// been filled before they are read.
		waitUntil(() -> list.getAdapter() != null && text(list, 0, R.id.name).equals("Bella"));
		assertEquals("Reviews (1)", reviews.getSupportActionBar().getTitle());
		assertEquals("100%", text(reviews, R.id.reviewRatingTextView));
		assertEquals("Great logo and very quick. Thank you!", text(list, 0, R.id.review));
		// Row 1 holds the seller's reply, in the review2 and name2 fields.
		assertEquals("Thanks Bella, a pleasure to work with you.", text(list, 1, R.id.review2));
		assertEquals("Sam S.", text(list, 1, R.id.name2));

		// Top-pick position 1 belongs to a different freelancer, one with six reviews.
		FreelancerProfileActivity paula = profile(gallery(1));
		assertEquals("Reviews (6)", text(paula, R.id.freelancerReviewsTextView));
		paula.findViewById(R.id.freelancerReviewsTextView).performClick();
		ReviewsActivity theirs = launch(ReviewsActivity.class, shadowOf(paula).getNextStartedActivity());
		final ListView pages = (ListView) theirs.findViewById(R.id.listView);
		// The first page shows five reviews. Selecting the last row scrolls to the end, which
		// loads the next page and raises the count to six. reviewCount counts only the wrapped
		// adapter, so header and footer rows are left out.
		waitUntil(() -> reviewCount(pages) == 5);
		pages.setSelection(pages.getCount() - 1);
		waitUntil(() -> reviewCount(pages) == 6);
		assertEquals("Nice website, a few tweaks were needed.", text(pages, 5, R.id.review));
		assertEquals("Paula C.", text(theirs, R.id.reviewTitleTextView));
	}

	@Test
	public void viewsAFreelancerWithPortfolioAndOnlineBadge() throws Exception {
		// The seller is logged in straight against the backend while the app stays a guest, and
		// the status badge is expected to turn visible below.
		call("POST", "/v1/user/login", null, "email=seller%40example.com&password=secret2");
		final FreelancerProfileActivity sam = profile(gallery(0));
		assertEquals("Graphic designer", text(sam, R.id.freelancerTitleTextView));
		assertEquals("Manchester, GB", text(sam, R.id.freelancerLocationTextView));
		assertEquals("Logos, flyers and brand identities for small businesses.", text(sam, R.id.freelancerAboutValueTextView));
		assertEquals("Reviews (1)", text(sam, R.id.freelancerReviewsTextView));
		waitUntil(() -> sam.findViewById(R.id.freelancerStatusTextView).getVisibility() == View.VISIBLE);

		sam.findViewById(R.id.freelancerPortfolioTextView).performClick();
		UserPortfolioActivity portfolio = launch(UserPortfolioActivity.class, shadowOf(sam).getNextStartedActivity());
		assertEquals("Sam S's Portfolio (2)", portfolio.getSupportActionBar().getTitle());
		shadowOf((GridView) portfolio.findViewById(R.id.gridViewPortfolioItems)).performItemClick(1);
		assertEquals(server.baseUrl() + "/files/2", shadowOf(portfolio).getNextStartedActivity().getDataString());

		// The other freelancer screen is launched directly for user id 2, the same seller, and is
		// expected to show the same online status.
		final FreelancerActivity other = launch(FreelancerActivity.class, new Intent().putExtra("userId", 2));
		assertEquals("Sam S.", text(other, R.id.nameTxtView));
		assertEquals("Pro", text(other, R.id.levelNameTxtView));
		waitUntil(() -> other.findViewById(R.id.statusTextView).getVisibility() == View.VISIBLE);
		other.findViewById(R.id.portfolioLayout).performClick();
		// The portfolio tap passes the user id on to the screen it starts.
		assertEquals(2, shadowOf(other).getNextStartedActivity().getIntExtra("userId", 0));
	}

	/** Opens the gallery of the home screen's top pick at that position, and waits for its seller and reviews to show. */
	private static HourlieGalleryActivity gallery(int position) throws Exception {
		HomeActivity home = StartAndHomeTest.home(null);
		final GridView grid = (GridView) home.findViewById(R.id.gridView);
		// The wait lasts until the grid holds more items than the position, so the click lands on
		// a loaded item.
		waitUntil(() -> grid.getAdapter().getCount() > position);
		shadowOf(grid).performItemClick(position);
		final HourlieGalleryActivity gallery = launch(HourlieGalleryActivity.class, shadowOf(home).getNextStartedActivity());
		// Waits until the seller name is non-empty and the reviews heading has its final
		// "Hourlie's" form.
		waitUntil(() -> !text(gallery, R.id.nameTextView).isEmpty() && text(gallery, R.id.hourlieReviewsTextView).startsWith("Hourlie's"));
		return gallery;
	}

	private static FreelancerProfileActivity profile(HourlieGalleryActivity gallery) throws Exception {
		gallery.findViewById(R.id.tapUserLayout).performClick();
		return launch(FreelancerProfileActivity.class, shadowOf(gallery).getNextStartedActivity());
	}

	private static int reviewCount(ListView list) {
		// When the adapter is set it is a HeaderViewListAdapter, and only its wrapped adapter's
		// rows count as reviews; with no adapter yet the count is 0.
		return list.getAdapter() == null ? 0 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

}

/*
 * Stars and unstars the first hourlie among Home's top picks. A buyer stars it from the gallery
 * menu, sees the star again when the gallery reopens, and removes it from the starred grid in My
 * Account. The server's starred_by list is checked after each step. Guests are sent to log in, and
 * a seller cannot star their own hourlie; gallery is also used by other tests to open a top pick
 * by position.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;

public class StarHourliesTest extends AppTestBase {

	@Test
	public void starsAnHourlieShowsTheStarWhenItOpensAndRemovesItFromTheStarredOnes() throws Exception {
		login("buyer@example.com", "secret1");
		final HourlieGalleryActivity gallery = gallery(0);
		// Waiting for the unstarred icon also waits for the star state to load before the click.
		waitUntil(() -> StarJobsTest.icon(gallery, R.id.star_hourlie) == R.drawable.unstared);
		shadowOf(gallery).clickMenuItem(R.id.star_hourlie);
		waitUntil(() -> StarJobsTest.icon(gallery, R.id.star_hourlie) == R.drawable.stared);
		assertTrue(starredBy(1));

		// Logging in again and reopening the gallery shows that the star state is read back when
		// the gallery opens, not kept from the earlier screen.
		login("buyer@example.com", "secret1");
		final HourlieGalleryActivity again = gallery(0);
		waitUntil(() -> StarJobsTest.icon(again, R.id.star_hourlie) == R.drawable.stared);

		UserControlActivity account = launch(UserControlActivity.class, new Intent());
		account.findViewById(R.id.favouritesBtn).performClick();
		HourlieGridActivity starred = launchBeforeReplies(HourlieGridActivity.class, nextStarted(account));
		final GridView grid = (GridView) starred.findViewById(R.id.grid_view);
		waitUntil(() -> grid.getAdapter().getCount() == 1);
		assertEquals("Hourlies - Starred Hourlies (1)", starred.getSupportActionBar().getTitle());
		assertTrue(((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.icon_text)).getText().toString().startsWith("I can "));
		// The delete button removes the row from the grid at once, while the server's change is
		// polled for below.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.deleteBtn).performClick();
		assertEquals(0, grid.getAdapter().getCount());
		waitUntil(() -> !starredBy(1));
	}

	@Test
	public void refusesStarringOnesOwnHourlieAndAsksAGuestToLogIn() throws Exception {
		HourlieGalleryActivity gallery = gallery(0);
		shadowOf(gallery).clickMenuItem(R.id.star_hourlie);
		// A guest gets a toast and is sent to the login screen, and nothing is starred.
		assertEquals("You need to be logged in to star an Hourlie", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), nextStarted(gallery).getComponent().getClassName());

		login("seller@example.com", "secret2");
		gallery = gallery(0);
		shadowOf(gallery).clickMenuItem(R.id.star_hourlie);
		assertEquals("You can't star your own Hourlie", ShadowToast.getTextOfLatestToast());
		// The seller, user 2, owns this hourlie, so no star is stored for them.
		assertFalse(starredBy(2));
	}

	/** Opens the gallery of the home screen's top pick at that position. */
	static HourlieGalleryActivity gallery(int position) throws Exception {
		HomeActivity home = StartAndHomeTest.home(null);
		final GridView grid = (GridView) home.findViewById(R.id.gridView);
		// Polls until there are enough picks for the requested position to exist.
		waitUntil(() -> grid.getAdapter().getCount() > position);
		shadowOf(grid).performItemClick(position);
		return launch(HourlieGalleryActivity.class, nextStarted(home));
	}

	private boolean starredBy(int user) throws Exception {
		// Matches only when the id appears as a whole number inside the starred_by array. For id
		// 1, "starred_by":[1,5] matches, but "starred_by":[11] does not, because \b needs a
		// non-word character on each side. The [^\]]* part keeps the search inside the brackets.
		return call("GET", "/v1/hourlie/11?a=starred_by", null, null).matches(".*\"starred_by\":\\[[^\\]]*\\b" + user + "\\b.*");
	}
}

/*
 * Robolectric tests of the splash screen and of the home screen in buyer mode, seller mode and
 * never-chosen mode. They cover the promo dialog, the top-picks grid, the category list, the
 * sliding menu for guests and signed-in users, the currency a guest gets, and the offline fallback
 * to stored data. Before each launch, the home helper writes the mode into the user_type
 * preferences and resets three HomeActivity static fields. Those statics outlive a single screen,
 * so without the reset a new home could carry over the state of an earlier one. Started screens
 * are read as next-started intents, so each check takes one intent in turn.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import session.SessionManager;

import testsupport.AppTestBase;

public class StartAndHomeTest extends AppTestBase {

	@Test
	public void splashOpensHomeOnTouchOrAfterItsTimeout() throws Exception {
		SplashScreen touched = launch(SplashScreen.class, new Intent());
		View screen = touched.getWindow().getDecorView();
		// The touch is an ACTION_DOWN at the horizontal middle, three quarters of the way down the
		// decor view.
		touched.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, screen.getWidth() / 2, screen.getHeight() * 3 / 4, 0));
		assertEquals(HomeActivity.class.getName(), shadowOf(touched).getNextStartedActivity().getComponent().getClassName());
		assertTrue(touched.isFinishing());

		SplashScreen waiting = launch(SplashScreen.class, new Intent());
		// Right after launch nothing has been started, so the home found next must come from the
		// timeout and not from a touch.
		assertNull(shadowOf(waiting).getNextStartedActivity());
		assertEquals(HomeActivity.class.getName(), nextStarted(waiting).getComponent().getClassName());
		assertTrue(waiting.isFinishing());
	}

	@Test
	public void buyerHomeShowsPromoTopPicksAndCategories() throws Exception {
		HomeActivity home = home(null);
		// In never-chosen mode the promo shows as the latest dialog; its link button opens a web
		// address and its ok button dismisses it.
		Dialog promo = ShadowDialog.getLatestDialog();
		promo.findViewById(R.id.clickhere).performClick();
		assertEquals("http://www.marketplace.example", shadowOf(home).getNextStartedActivity().getDataString());
		promo.findViewById(R.id.ok).performClick();
		assertFalse(promo.isShowing());

		final GridView grid = (GridView) home.findViewById(R.id.gridView);
		// The grid is read only after five top picks have loaded.
		waitUntil(() -> grid.getAdapter().getCount() == 5);
		assertEquals("Hourlies", home.getSupportActionBar().getTitle());
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals("I can design a professional logo for your business for \u00a3 60", text(grid, 0, R.id.icon_text));
		shadowOf(grid).performItemClick(0);
		// getIntExtra falls back to 0, so a missing extra would fail against 11.
		assertEquals(11, shadowOf(home).getNextStartedActivity().getIntExtra("hourlieId", 0));

		final ListView categories = home.getListView();
		waitUntil(() -> categories.getAdapter() != null);
		assertEquals("Design", text(categories, 1, R.id.name));
		assertEquals("4", text(categories, 1, R.id.count));
		shadowOf(categories).performItemClick(1);
		Intent list = shadowOf(home).getNextStartedActivity();
		assertEquals(HourlieListActivity.class.getName(), list.getComponent().getClassName());
		// Tapping list row 1 starts the hourlie list for category id 1.
		assertEquals(1, list.getIntExtra("categoryId", 0));

		home.onOptionsItemSelected(new RoboMenuItem(R.id.search));
		assertEquals(HourlieSearchStartActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sellerHomeAndGuestMenuSwitchBetweenJobsAndHourlies() throws Exception {
		HomeActivity home = home("user_seller");
		final ListView categories = home.getListView();
		// In seller mode the list holds job categories, four of them, and the hourlies grid is
		// hidden.
		waitUntil(() -> categories.getAdapter() != null && categories.getAdapter().getCount() == 4);
		assertEquals("Jobs", home.getSupportActionBar().getTitle());
		assertEquals(View.VISIBLE, categories.getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.gridView).getVisibility());
		assertEquals("Development", text(categories, 2, R.id.name));

		ListView menu = menu(home);
		assertEquals("Log in / Sign up", text(menu, 0, R.id.slidingIconTextView));
		assertEquals("BUY SERVICES", text(menu, 1, R.id.sideHeaderTextView));
		// For a guest, row 0 leads to login; row 2 reopens home in buyer mode, writes user_buyer
		// and finishes this screen.
		shadowOf(menu).performItemClick(0);
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		shadowOf(menu).performItemClick(2);
		assertEquals(HomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals("user_buyer", prefs().getString("user_type", null));
		assertTrue(home.isFinishing());
	}

	@Test
	public void loggedInMenuShowsAccountAndCountsAndOpensEachScreen() throws Exception {
		login("buyer@example.com", "secret1");
		// The part of the stored cookie before the first ';' is sent with the backend call, so the
		// expected notification badge is whatever the server currently counts.
		String cookie = new SessionManager(RuntimeEnvironment.getApplication()).getUserDetails().get("cookieId").split(";")[0];
		final String notes = String.valueOf(new JSONObject(call("GET", "/v1/notification/countNew", cookie, null)).getInt("count"));
		HomeActivity home = home(null);
		final ListView menu = menu(home);
		// The menu fills asynchronously: row 0 holds the account name, row 1 a new-item count of
		// 1, and row 2 the notification count.
		waitUntil(() -> text(menu, 0, R.id.sideAccountTextView).equals("Bella B.") && text(menu, 1, R.id.newTextView).equals("1")
				&& text(menu, 2, R.id.newTextView).equals(notes));

		// Each index is the menu row and holds the screen that row must start; null marks a row
		// expected to start nothing. Comparing class names, with null allowed on both sides, makes
		// an unexpected start fail with its row number.
		Class<?>[] screens = { UserControlActivity.class, StreamActivity.class, UserNotificationActivity.class, null,
				HomeActivity.class, HourlieSearchStartActivity.class, PostJobSimpleActivity.class, null, HomeActivity.class,
				JobSearchStartActivity.class, PostHourlieActivity.class, null, HowItWorksActivity.class };
		for (int i = 0; i < screens.length; i++) {
			shadowOf(menu).performItemClick(i);
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals("row " + i, screens[i] == null ? null : screens[i].getName(), started == null ? null : started.getComponent().getClassName());
		}
		// The rows that reopen home also switch mode, and the mode left behind after the loop is
		// seller.
		assertEquals("user_seller", prefs().getString("user_type", null));
		// Row 13 lies past the screens table and opens the rating dialog instead of a screen.
		shadowOf(menu).performItemClick(13);
		assertEquals("Rate our app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void guestGetsTheLocaleCurrencyAndTheExpiryCheckIsAsked() throws Exception {
		HomeActivity home = home(null);
		final SessionManager session = new SessionManager(home);
		waitUntil(() -> "GBP".equals(session.getUserDetails().get("currency")));
		// The exact log entry must be present, which shows that the expiry check was requested;
		// the screen must still be open afterwards.
		assertTrue(server.requests().contains("GET /v1/meta/testExpire 0"));
		assertFalse(home.isFinishing());
	}

	@Test
	public void offlineHomeFallsBackToStoredHourliesAndCategories() throws Exception {
		HomeActivity online = home(null);
		final GridView stored = (GridView) online.findViewById(R.id.gridView);
		waitUntil(() -> stored.getAdapter().getCount() == 5 && online.getListView().getAdapter() != null);
		// Work started by the online home is let finish first, so its requests are counted in
		// asked and not put down to the offline home.
		settle();
		// With no active network info, the next home sees the device as offline.
		shadowOf((ConnectivityManager) online.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		int asked = server.requests().size();

		final HomeActivity offline = home(null);
		assertEquals("You are not connected to the Internet", ShadowToast.getTextOfLatestToast());
		final GridView grid = (GridView) offline.findViewById(R.id.gridView);
		waitUntil(() -> grid.getAdapter().getCount() > 0 && offline.getListView().getAdapter() != null);
		assertEquals("Design", text(offline.getListView(), 1, R.id.name));
		assertTrue(text(grid, 0, R.id.icon_text).startsWith("I can "));
		List<String> requests = new ArrayList<String>(server.requests());
		// Only requests made after the online home are checked, and each of them must be a file
		// download.
		for (String request : requests.subList(asked, requests.size())) {
			assertTrue(request, request.startsWith("GET /files/"));
		}
	}

	/** A new home screen in the given mode (null: never chosen), with the requests of earlier homes forgotten. */
	static HomeActivity home(String userType) {
		// commit writes synchronously, so the mode is stored before the launch reads it; putting
		// null removes the key, which is the never-chosen mode.
		prefs().edit().putString("user_type", userType).commit();
		// These statics persist across HomeActivity instances, so they are reset to make each
		// launch behave as a first one.
		ReflectionHelpers.setStaticField(HomeActivity.class, "_hourliesRequestsCompleted", false);
		ReflectionHelpers.setStaticField(HomeActivity.class, "_jobsRequestsCompleted", false);
		ReflectionHelpers.setStaticField(HomeActivity.class, "_savedHourlieList", null);
		return launch(HomeActivity.class, new Intent());
	}

	/** The sliding menu, opened from the action bar's home button. */
	static ListView menu(HomeActivity home) {
		// Selecting the action bar's home item opens the sliding menu, whose list is then looked
		// up by its id.
		home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		return (ListView) home.findViewById(R.id.slidingMenuListView);
	}

	static SharedPreferences prefs() {
		// This is the preferences file whose user_type key the home screen reads for its mode.
		return RuntimeEnvironment.getApplication().getSharedPreferences("user_type_preferences", Context.MODE_PRIVATE);
	}
}

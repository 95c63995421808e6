/*
 * Checks the two extra rows of Home's sliding menu: "How it works" opens a screen showing the
 * explanation text, and "Rate our app" asks for confirmation, then opens the store page while Home
 * stays open. Rows are found by their string resource id, not by their position.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppTestBase;

/**
 * The sliding menu's last two rows of Home: "How it works" and "Rate our app".
 */
public class MenuExtrasTest extends AppTestBase {

	@Test
	public void howItWorksRowOpensTheExplanation() throws Exception {
		HomeActivity home = launch(HomeActivity.class, new Intent());
		_clickRow(home, R.string.how_it_works_menu_item);
		Intent started = nextStarted(home);
		assertEquals(HowItWorksActivity.class.getName(), started.getComponent().getClassName());

		HowItWorksActivity screen = launch(HowItWorksActivity.class, started);
		assertEquals("How it works", screen.getSupportActionBar().getTitle());
		// The explanation is the first child of the first view under the content root.
		ViewGroup page = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(screen.getString(R.string.how_it_works_text), ((TextView) page.getChildAt(0)).getText().toString());
	}

	@Test
	public void rateRowOpensTheStorePage() throws Exception {
		HomeActivity home = launch(HomeActivity.class, new Intent());
		_clickRow(home, R.string.rate_our_app);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent store = nextStarted(home);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store link carries the app's package name.
		assertEquals(Uri.parse("market://details?id=com.evbenor.ui"), store.getData());
		assertFalse(home.isFinishing());
	}

	/**
	 * The menu's adapter items are string resource ids, so each is compared with the id passed in.
	 * Raises an AssertionError naming the row if none matches.
	 */
	private static void _clickRow(HomeActivity home, int text) {
		ListView menu = (ListView) home.getWindow().getDecorView().findViewById(R.id.slidingMenuListView);
		for (int position = 0; position < menu.getAdapter().getCount(); position++) {
			if (menu.getAdapter().getItem(position).equals(text)) {
				// The row's position is also passed as its item id.
				menu.performItemClick(null, position, position);
				return;
			}
		}
		throw new AssertionError("no menu row " + home.getString(text));
	}
}

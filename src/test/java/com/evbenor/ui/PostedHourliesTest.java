/*
 * Opens a seller's posted hourlies from My Account and checks each row's title and active toggle.
 * It then activates an inactive hourlie and confirms that public search now finds it. Finally it
 * opens another hourlie and checks that the gallery hides buying when the viewer owns the hourlie.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Test;

import testsupport.AppTestBase;

public class PostedHourliesTest extends AppTestBase {

	@Test
	public void listsMyHourliesWithTheirStateActivatesOneAndOpensOneWithoutBuying() throws Exception {
		login("seller2@example.com", "secret3");
		UserControlActivity account = launch(UserControlActivity.class, new Intent());
		account.findViewById(R.id.postedHourliesBtn).performClick();
		PostedHourliesActivity posted = launchBeforeReplies(PostedHourliesActivity.class, nextStarted(account));
		final ListView list = (ListView) posted.findViewById(R.id.listView);
		// The rows come from the server, and this seller is expected to have four.
		waitUntil(() -> list.getAdapter().getCount() == 4);
		assertEquals("I can fix a WordPress bug", text(list, 0, R.id.title));
		assertFalse(toggle(list, 0).isChecked());
		assertTrue(toggle(list, 3).isChecked());

		toggle(list, 0).performClick();
		waitUntil(() -> toggle(list, 0).isChecked());
		// Once activated, the WordPress hourlie is found by public search.
		assertTrue(call("GET", "/v1/hourlie?f[q]=WordPress", null, null).contains("\"count\":1"));

		shadowOf(list).performItemClick(3);
		Intent opened = nextStarted(posted);
		assertEquals(13, opened.getIntExtra("hourlieId", 0));
		HourlieGalleryActivity gallery = launch(HourlieGalleryActivity.class, opened);
		// The buy area stays hidden because the seller is viewing their own hourlie.
		assertEquals(View.GONE, gallery.findViewById(R.id.buyHourlieParent).getVisibility());
	}

	private static ToggleButton toggle(ListView list, int position) {
		// Builds a fresh row on every call, with no recycled view, so it reflects the adapter's
		// current data. The poll above re-reads the toggle this way until the server's reply
		// updates it.
		return (ToggleButton) list.getAdapter().getView(position, null, list).findViewById(R.id.toggleButton1);
	}
}

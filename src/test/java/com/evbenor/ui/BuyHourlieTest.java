/*
 * Buys the top gallery hourlie as the buyer through the payment page, then checks the result in
 * the app and through direct server calls. A paid purchase shows a congratulations dialog and
 * opens the new work stream. An unpaid one opens nothing and leaves no stream in progress. An
 * hourlie the seller toggles in the meantime is refused with a toast.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;

public class BuyHourlieTest extends AppTestBase {

	@Test
	public void buysAnHourlieAndOpensItsStream() throws Exception {
		// Without this the payment stays unpaid, which is the case the second test covers.
		server.setPaymentsPaid(true);
		HourlieGalleryActivity gallery = buy();
		final Dialog congratulations = ShadowDialog.getLatestDialog();
		assertEquals("Congratulations!", shadowOf(congratulations).getTitle());
		congratulations.findViewById(R.id.button1).performClick();
		Intent stream = nextStarted(gallery);
		assertEquals(WorkStreamActivity.class.getName(), stream.getComponent().getClassName());
		// The stream the app opened must be linked to hourlie 11, the one bought.
		assertTrue(call("GET", "/v1/stream/" + stream.getIntExtra("streamId", 0), cookie(), null).contains("\"hourlie_id\":11"));
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void anUnpaidPurchaseOpensNoStream() throws Exception {
		HourlieGalleryActivity gallery = buy();
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertNotEquals("Congratulations!", shadowOf(shown).getTitle());
		}
		assertNull(shadowOf(gallery).getNextStartedActivity());
		// The server lists no stream in progress, so the unpaid purchase created none.
		assertTrue(call("GET", "/v1/stream?f[status]=progress", cookie(), null).contains("\"count\":0"));
	}

	@Test
	public void tellsWhenTheHourlieCantBeBought() throws Exception {
		login("buyer@example.com", "secret1");
		HourlieGalleryActivity gallery = StarHourliesTest.gallery(0);
		// The seller calls the activate endpoint for hourlie 11 after the gallery has shown it, so
		// the buy meets the changed state.
		call("POST", "/v1/hourlie/11/activate", call("POST", "/v1/user/login", null, "email=seller@example.com&password=secret2"), null);
		gallery.findViewById(R.id.buyHourlieButton).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("We're sorry but you can't buy this Hourlie"));
		assertNull(shadowOf(gallery).getNextStartedActivity());
	}

	/** Logs in, opens the top pick and buys it through the payment page; answers the gallery. */
	private HourlieGalleryActivity buy() throws Exception {
		login("buyer@example.com", "secret1");
		HourlieGalleryActivity gallery = StarHourliesTest.gallery(0);
		gallery.findViewById(R.id.buyHourlieButton).performClick();
		Intent page = nextStarted(gallery);
		PaymentWebViewActivity payment = payOn(page);
		// The gallery receives the payment result by hand, as the platform would on return.
		shadowOf(gallery).receiveResult(page, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
		return gallery;
	}

	private String cookie() throws Exception {
		return call("POST", "/v1/user/login", null, "email=buyer@example.com&password=secret1");
	}
}

/*
 * A seller stars the buyer's job directly through the server API, and the buyer then opens the
 * notification list. The test checks the entry this produces and that viewing the list leaves the
 * server with no new notifications. Tapping the entry must lead, through
 * NotificationHandlingActivity, to the profile of the user who starred the job.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import session.SessionManager;

import testsupport.AppTestBase;

/**
 * The notification list, from My Account.
 */
public class NotificationListTest extends AppTestBase {

	@Test
	public void listsMarksReadAndOpensTheNotification() throws Exception {
		// The seller's login reply is passed as the session argument of the star call, so the star
		// is made as the seller.
		String sam = call("POST", "/v1/user/login", null, "email=seller@example.com&password=secret2");
		call("POST", "/v1/job/201/star", sam, "");

		UserControlActivity account = MyAccountTest.open("buyer@example.com", "secret1");
		// The buyer's cookie is read from the app's stored session so that the poll below can
		// query the server as the buyer.
		String cookie = new SessionManager(account).getUserDetails().get(SessionManager.KEY_SESSION_COOKIE_ID);
		account.findViewById(R.id.notificationBtn).performClick();
		UserNotificationActivity notifications = launch(UserNotificationActivity.class, nextStarted(account));
		final ListView list = (ListView) notifications.findViewById(R.id.listView);
		// Waits for the rows and for the server's new count to reach zero, because opening the
		// list is what marks the entries read.
		waitUntil(() -> list.getChildCount() > 1 && "{\"count\":0}".equals(call("GET", "/v1/notification/countNew", cookie, null)));
		assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.notification)).getText().toString().startsWith("Sam Seller starred your job"));

		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Intent open = nextStarted(notifications);
		assertEquals(NotificationHandlingActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("user", open.getStringExtra("entityType"));
		// The entity is the user who starred the job, id 2, and the handler sends a user entity on
		// to a freelancer profile.
		assertEquals(2, open.getIntExtra("entityId", 0));
		NotificationHandlingActivity handling = launch(NotificationHandlingActivity.class, open);
		assertEquals(FreelancerProfileActivity.class.getName(), nextStarted(handling).getComponent().getClassName());
	}
}

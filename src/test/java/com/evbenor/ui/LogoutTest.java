/*
 * Checks signing out from My Account after an e-mail login. It requires that the server
 * unsubscribes and ends the session, that the old cookie becomes a guest's, and that local login
 * state, the stored registration_id and the Facebook session are cleared before the screen returns
 * to Home.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.facebook.Session;

import org.junit.Test;

import session.SessionManager;

import testsupport.AppTestBase;

/**
 * Signing out from My Account.
 */
public class LogoutTest extends AppTestBase {

	@Test
	public void signOutEndsTheSessionEverywhereAndGoesHome() throws Exception {
		UserControlActivity account = MyAccountTest.open("buyer@example.com", "secret1");
		// Sign-out waits until the subscribe request is in the server's log, so the unsubscribe
		// checked below follows it.
		waitUntil(() -> server.requests().contains("POST /v1/user/subscribe 1"));
		String cookie = new SessionManager(account).getUserDetails().get(SessionManager.KEY_SESSION_COOKIE_ID);

		shadowOf(account).clickMenuItem(R.id.signout);
		Intent home = nextStarted(account);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(server.requests().contains("POST /v1/user/unsubscribe 1"));
		assertTrue(server.requests().contains("POST /v1/user/logout 1"));
		// Once the session has ended, the old cookie maps to user id 0, a guest.
		assertEquals("{\"id\":0}", call("GET", "/v1/user/isguest", cookie, null));
		assertFalse(new SessionManager(account).isLoggedIn());
		assertFalse(account.getSharedPreferences(HomeActivity.class.getSimpleName(), Context.MODE_PRIVATE).contains("registration_id"));
		// The Facebook session is closed even though this login used e-mail.
		assertTrue(Session.getActiveSession().isClosed());
		assertTrue(account.isFinishing());
	}
}

/*
 * Checks that the app quietly logs in again after the server has dropped its session cookie. Each
 * case first drops the server session with _forget, then drives one of three paths: the service
 * started by Home's repeating alarm, My Account after a Facebook login, or My Account after a
 * stored password the server refuses. _waitForNewSession polls the stored cookie until it differs
 * from the dropped one, then asks the server who that cookie belongs to.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import service.SessionService;

import session.SessionManager;

import testsupport.AppTestBase;

/**
 * The silent login again when the server has forgotten the session, from Home's alarm and
 * from My Account.
 */
public class KeepSessionAliveTest extends AppTestBase {

	@Test
	public void alarmServiceLogsInAgainWithTheStoredEmail() throws Exception {
		login("buyer@example.com", "secret1");
		HomeActivity home = launch(HomeActivity.class, new Intent());
		// Home schedules the alarm as it starts, so after the login this is the alarm it set; its
		// PendingIntent keeps the Intent the service will be started with.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// 15 minutes in milliseconds: 15 × 60 × 1000 = 900000.
		assertEquals(15 * 60 * 1000, alarm.interval);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(SessionService.class.getName(), fired.getComponent().getClassName());
		settle();

		String forgotten = _forget(home);
		// Starts the service by hand with the alarm's Intent, using flags 0 and start id 1,
		// instead of waiting for the alarm to fire.
		Robolectric.buildService(SessionService.class, fired).create().startCommand(0, 1);
		_waitForNewSession(home, forgotten);
	}

	@Test
	public void myAccountLogsInAgainWithTheFacebookToken() throws Exception {
		// The Intent the Facebook login starts next is reused to open My Account, so the relogin
		// runs with the Facebook session in place.
		FacebookLoginActivity fb = FacebookLoginTest.facebookAnswers("fb-token-bella");
		Intent account = nextStarted(fb);
		String forgotten = _forget(fb);
		destroyFinished();
		launch(UserControlActivity.class, account);
		_waitForNewSession(fb, forgotten);
		// The stored login account stays "facebook", so the relogin went through the Facebook path
		// rather than e-mail and password.
		assertEquals("facebook", new SessionManager(fb).getUserDetails().get(SessionManager.KEY_LOGIN_ACCOUNT));
	}

	@Test
	public void aRefusedStoredLoginLogsOut() throws Exception {
		login("buyer@example.com", "secret1");
		Context app = RuntimeEnvironment.getApplication();
		_forget(app);
		// Overwrites the stored password with one the server will refuse, so the relogin triggered
		// by My Account fails.
		new SessionManager(app).createLoginSession("buyer@example.com", "changed-elsewhere", "GBP", "pph");

		UserControlActivity account = launch(UserControlActivity.class, new Intent());
		assertEquals(LoginActivity.class.getName(), nextStarted(account).getComponent().getClassName());
		assertTrue(ShadowToast.showedToast("Wrong e-mail address or password"));
		assertFalse(new SessionManager(app).isLoggedIn());
	}

	/**
	 * Makes the server forget the app's session; answers its cookie.
	 */
	private String _forget(Context context) throws Exception {
		String cookie = new SessionManager(context).getUserDetails().get(SessionManager.KEY_SESSION_COOKIE_ID);
		// The cookie is also returned so the caller can tell when a different cookie has been
		// stored.
		call("POST", "/v1/user/logout", cookie, "");
		return cookie;
	}

	/**
	 * Waits for the app to store a new session, and checks that the server knows it as Bella's.
	 */
	private void _waitForNewSession(Context context, final String forgotten) throws Exception {
		final SessionManager session = new SessionManager(context);
		// Only a change in the stored cookie ends the wait; storing the same cookie again would
		// never satisfy it.
		waitUntil(() -> !forgotten.equals(session.getUserDetails().get(SessionManager.KEY_SESSION_COOKIE_ID)));
		// The new cookie must map to user id 1 on the server, not to a guest.
		assertEquals("{\"id\":1}", call("GET", "/v1/user/isguest", session.getUserDetails().get(SessionManager.KEY_SESSION_COOKIE_ID), null));
	}
}

/*
 * Checks e-mail and password login through LoginActivity. A guest opens it from the first row of
 * Home's sliding menu, and a good login stores the session and goes on to My Account. An Intent
 * carrying actionOrigin makes the screen finish instead of starting another one. Bad or blank
 * credentials leave the user logged out with a toast. _submit only fills in the form and taps the
 * button, so each caller waits for the outcome itself.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import session.SessionManager;

import testsupport.AppTestBase;

/**
 * Logging in with e-mail and password in LoginActivity, reached from the guest menu of Home.
 */
public class LoginTest extends AppTestBase {

	@Test
	public void guestMenuLoginOpensMyAccount() throws Exception {
		HomeActivity home = launch(HomeActivity.class, new Intent());
		ListView menu = (ListView) home.getWindow().getDecorView().findViewById(R.id.slidingMenuListView);
		// For a guest, row 0 of the menu leads to the login screen.
		menu.performItemClick(null, 0, 0);
		Intent toLogin = nextStarted(home);
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		// Clears Home, which has finished, before the login screen is launched on its own.
		destroyFinished();

		LoginActivity login = _submit(toLogin, "buyer@example.com", "secret1");
		Intent next = nextStarted(login);
		assertEquals(UserControlActivity.class.getName(), next.getComponent().getClassName());
		SessionManager session = new SessionManager(login);
		assertTrue(session.isLoggedIn());
		assertEquals("1", session.getUserDetails().get(SessionManager.KEY_USER_ID));
		assertEquals("buyer@example.com", session.getUserDetails().get(SessionManager.KEY_USER_EMAIL));
		// "pph" marks an e-mail and password login, as opposed to "facebook".
		assertEquals("pph", session.getUserDetails().get(SessionManager.KEY_LOGIN_ACCOUNT));
		// The stored cookie is a whole header pair, name included, not just the id value.
		assertTrue(session.getUserDetails().get(SessionManager.KEY_SESSION_COOKIE_ID).startsWith("PHPSESSID="));
	}

	@Test
	public void loginAskedForByAnotherScreenReturnsThere() throws Exception {
		launch(HomeActivity.class, new Intent());
		// actionOrigin set to true means another screen asked for the login, so on success the
		// activity finishes and does not open My Account.
		final LoginActivity login = _submit(new Intent().putExtra("actionOrigin", true), "buyer@example.com", "secret1");
		waitUntil(() -> login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		SessionManager session = new SessionManager(login);
		assertEquals("buyer@example.com", session.getUserDetails().get(SessionManager.KEY_USER_EMAIL));
		// The password is kept in the session, where a later silent login can read it back.
		assertEquals("secret1", session.getUserDetails().get(SessionManager.KEY_PASSWORD));
	}

	@Test
	public void badOrEmptyCredentialsAreRefused() throws Exception {
		final LoginActivity login = _submit(new Intent(), "buyer@example.com", "wrong");
		// A wrong password is only known once the server answers, so this waits for the toast
		// instead of checking it at once.
		waitUntil(() -> "Wrong e-mail address or password".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new SessionManager(login).isLoggedIn());

		((EditText) login.findViewById(R.id.email)).setText(" ");
		login.findViewById(R.id.loginBtn).performClick();
		assertEquals("Your username cannot be blank", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.email)).setText("buyer@example.com");
		((EditText) login.findViewById(R.id.password)).setText("");
		login.findViewById(R.id.loginBtn).performClick();
		assertEquals("Your password cannot be blank", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Returns as soon as the button is tapped; the server's answer and any screen it starts come
	 * later.
	 */
	private static LoginActivity _submit(Intent intent, String email, String password) {
		LoginActivity login = launch(LoginActivity.class, intent);
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.loginBtn).performClick();
		return login;
	}
}

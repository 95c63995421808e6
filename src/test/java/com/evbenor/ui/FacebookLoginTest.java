/*
 * Runs the login screen's Facebook button into FacebookLoginActivity. Once the SDK has started its
 * own login screen, it opens an SDK Session with a chosen token. The token decides among three
 * outcomes. A connected account logs in and is stored in SessionManager with the facebook login
 * type. An unknown one starts CreateAccountActivity with its details as extras, and one whose
 * email is registered starts the same screen with that email locked for a password connect.
 * facebookAnswers is shared with CreateAccountTest.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import backend.FacebookGraph;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import session.SessionManager;

import testsupport.AppTestBase;

/**
 * Logging in with Facebook from the login screen. The SDK's own login runs until it opens its
 * login screen; Facebook's answer is the opened session with the user's token.
 */
public class FacebookLoginTest extends AppTestBase {

	@Test
	public void connectedFacebookAccountLogsIn() throws Exception {
		FacebookLoginActivity fb = facebookAnswers("fb-token-bella");
		Intent next = nextStarted(fb);
		assertEquals(UserControlActivity.class.getName(), next.getComponent().getClassName());
		SessionManager session = new SessionManager(fb);
		HashMap<String, String> user = session.getUserDetails();
		assertEquals("1", user.get(SessionManager.KEY_USER_ID));
		assertEquals("facebook", user.get(SessionManager.KEY_LOGIN_ACCOUNT));
		assertEquals("buyer@example.com", user.get(SessionManager.KEY_USER_EMAIL));
		assertEquals("buyer@example.com", session.getFbEmail());
		// The stored session cookie is accepted by the server, which answers isguest with the id
		// of user 1.
		assertEquals("{\"id\":1}", call("GET", "/v1/user/isguest", user.get(SessionManager.KEY_SESSION_COOKIE_ID), null));
		assertTrue(fb.isFinishing());
	}

	@Test
	public void unconnectedFacebookAccountOpensSignUpWithItsDetails() throws Exception {
		FacebookLoginActivity fb = facebookAnswers("fb-token-nora");
		Intent next = nextStarted(fb);
		assertEquals(CreateAccountActivity.class.getName(), next.getComponent().getClassName());
		// status and errorCode say why sign-up opened; the other extras carry the Facebook details
		// and the token.
		assertEquals("failed", next.getStringExtra("status"));
		assertEquals("not-connected", next.getStringExtra("errorCode"));
		assertEquals("Nora", next.getStringExtra("fname"));
		assertEquals("Newman", next.getStringExtra("lname"));
		assertEquals("nora@example.com", next.getStringExtra("usermail"));
		assertEquals("fb-token-nora", next.getStringExtra("token"));
		// Nothing is stored in the session until an account exists.
		assertFalse(new SessionManager(fb).isLoggedIn());
	}

	@Test
	public void facebookEmailOfAnAccountOpensSignUpThatConnectsWithTheTypedPassword() throws Exception {
		FacebookLoginActivity fb = facebookAnswers("fb-token-sam");
		Intent next = nextStarted(fb);
		assertEquals("registered", next.getStringExtra("errorCode"));
		destroyFinished();
		CreateAccountActivity create = launch(CreateAccountActivity.class, next);
		// The registered email is filled in and locked.
		assertEquals("seller@example.com", text(create, R.id.email));
		assertFalse(create.findViewById(R.id.email).isEnabled());

		EditText password = (EditText) create.findViewById(R.id.password);
		password.setText("wrong-password");
		create.findViewById(R.id.button).performClick();
		// A wrong password leaves the screen open with a toast, and the same screen then accepts
		// the right one.
		waitUntil(() -> "Wrong e-mail address or password".equals(ShadowToast.getTextOfLatestToast()));
		password.setText("secret2");
		create.findViewById(R.id.button).performClick();
		// The connect logs in as the registered account, user 2, still marked as a Facebook login.
		assertEquals(UserControlActivity.class.getName(), nextStarted(create).getComponent().getClassName());
		HashMap<String, String> user = new SessionManager(create).getUserDetails();
		assertEquals("2", user.get(SessionManager.KEY_USER_ID));
		assertEquals("facebook", user.get(SessionManager.KEY_LOGIN_ACCOUNT));
	}

	/**
	 * From the login screen's Facebook button through the SDK's login, which asks Facebook by opening its
	 * login screen, to Facebook's answer: an opened session with the given token.
	 */
	static FacebookLoginActivity facebookAnswers(String token) throws Exception {
		FacebookGraph.install();
		LoginActivity login = launch(LoginActivity.class, new Intent());
		login.findViewById(R.id.fbBtn).performClick();
		Intent toFacebook = nextStarted(login);
		assertEquals(FacebookLoginActivity.class.getName(), toFacebook.getComponent().getClassName());
		FacebookLoginActivity fb = launch(FacebookLoginActivity.class, toFacebook);
		fb.findViewById(R.id.authButton).performClick();
		// Stops at the SDK's login screen, which is never launched.
		assertEquals(com.facebook.LoginActivity.class.getName(), nextStarted(fb).getComponent().getClassName());

		Session answered = new Session(fb);
		Session.setActiveSession(answered);
		// Runs the main thread's queued work after the session is made active and before it is
		// opened.
		ShadowLooper.idleMainLooper();
		// Opens the session with the token and the email permission, after which the activity
		// starts its next screen, read by nextStarted in the callers.
		answered.open(AccessToken.createFromExistingAccessToken(token, null, null, AccessTokenSource.WEB_VIEW, Arrays.asList("email")), null);
		return fb;
	}
}

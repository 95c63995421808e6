/*
 * Exercises account creation through CreateAccountActivity, reached either from the login screen's
 * create-account link or from a Facebook login the server does not know. Each path fills the form,
 * sends it and checks where the app goes next and what the server and SessionManager then hold.
 * Field checks run in the app and must leave the request log without an account POST. A Facebook
 * sign-up creates an account tied to its token, while an already registered email is connected to
 * that account once its password is typed into a dialog.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import session.SessionManager;

import testsupport.AppTestBase;

/**
 * Creating an account, from the login screen or from a Facebook login that has no account yet.
 */
public class CreateAccountTest extends AppTestBase {

	@Test
	public void newAccountIsCreatedLoggedInAndWelcomed() throws Exception {
		CreateAccountActivity create = _fromLogin();
		_fill(create, "Nora", "Newman", "nora@example.com", "secret9");
		create.findViewById(R.id.button).performClick();
		Intent next = nextStarted(create);
		assertEquals(UserControlActivity.class.getName(), next.getComponent().getClassName());
		// The server's copy of the logged-in account confirms that the form's first name was
		// stored.
		assertEquals("Nora", _user(create).getString("fname"));
		assertTrue(create.isFinishing());

		destroyFinished();
		// Launching the account screen from the intent the create screen started is what shows the
		// welcome alert.
		launch(UserControlActivity.class, next);
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Congratulations!", shadowOf(welcome).getTitle().toString());
		assertTrue(welcome.isShowing());
	}

	@Test
	public void eachFieldIsCheckedAndTheTermsOpen() throws Exception {
		CreateAccountActivity create = _fromLogin();
		// Each row breaks one field and keeps the rest valid: a 1-letter first name, a 2-letter
		// last name, a 4-character password, and an address with no dot after the @. The last
		// entry of each row is the toast it should give.
		String[][] cases = {{"N", "Newman", "nora@example.com", "secret9", "Your first name is too short"},
				{"Nora", "Ne", "nora@example.com", "secret9", "Your last name is too short"},
				{"Nora", "Newman", "nora@example.com", "1234", "Your password is too short"},
				{"Nora", "Newman", "nora@example", "secret9", "Your email address fromat is not valid"}};
		for (String[] c : cases) {
			_fill(create, c[0], c[1], c[2], c[3]);
			create.findViewById(R.id.button).performClick();
			assertEquals(c[4], ShadowToast.getTextOfLatestToast());
		}
		// The trailing space matches only the bare account path, so entries such as "POST
		// /v1/user/login" cannot match.
		assertFalse(server.requests().toString().contains("POST /v1/user "));

		create.findViewById(R.id.textView3).performClick();
		Intent terms = nextStarted(create);
		assertEquals(TermsAndConditions.class.getName(), terms.getComponent().getClassName());
		assertEquals("Terms and Conditions", launch(TermsAndConditions.class, terms).getSupportActionBar().getTitle());
	}

	@Test
	public void facebookAccountWithoutOneIsCreatedWithItsToken() throws Exception {
		CreateAccountActivity create = _fromFacebook("fb-token-nora");
		// The Facebook sign-up arrives with its details filled in and no password field.
		assertEquals("Nora", ((EditText) create.findViewById(R.id.firstName)).getText().toString());
		assertEquals(View.GONE, create.findViewById(R.id.password).getVisibility());
		create.findViewById(R.id.button).performClick();
		assertEquals(UserControlActivity.class.getName(), nextStarted(create).getComponent().getClassName());
		assertEquals("Newman", _user(create).getString("lname"));
		assertEquals("facebook", new SessionManager(create).getUserDetails().get(SessionManager.KEY_LOGIN_ACCOUNT));
		assertEquals("nora@example.com", new SessionManager(create).getFbEmail());
		// The token alone now logs in and gets a session cookie, so the account was created bound
		// to it.
		assertTrue(call("POST", "/v1/user/loginByToken", null, "name=facebook&token=fb-token-nora").startsWith("PHPSESSID="));
	}

	@Test
	public void registeredEmailConnectsTheFacebookAccountWithItsPassword() throws Exception {
		CreateAccountActivity create = _fromFacebook("fb-token-nora");
		((EditText) create.findViewById(R.id.email)).setText("seller@example.com");
		create.findViewById(R.id.button).performClick();
		// Waits for a showing dialog that has the password field, so no earlier dialog is taken
		// for it.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.editText1) != null);
		Dialog connect = ShadowDialog.getLatestDialog();
		((EditText) connect.findViewById(R.id.editText1)).setText("secret2");
		connect.findViewById(R.id.button1).performClick();
		assertEquals(UserControlActivity.class.getName(), nextStarted(create).getComponent().getClassName());
		// The session now belongs to the existing account, user 2, not to a new one.
		assertEquals("2", new SessionManager(create).getUserDetails().get(SessionManager.KEY_USER_ID));
		assertTrue(server.requests().contains("POST /v1/user/connect 0"));
	}

	private static CreateAccountActivity _fromLogin() throws Exception {
		LoginActivity login = launch(LoginActivity.class, new Intent());
		login.findViewById(R.id.createAccountTxt).performClick();
		return launch(CreateAccountActivity.class, nextStarted(login));
	}

	/**
	 * For an unknown token, the Facebook answer starts the create screen with the account's
	 * details as extras; finished activities are destroyed before that screen is launched.
	 */
	private static CreateAccountActivity _fromFacebook(String token) throws Exception {
		FacebookLoginActivity fb = FacebookLoginTest.facebookAnswers(token);
		Intent next = nextStarted(fb);
		destroyFinished();
		return launch(CreateAccountActivity.class, next);
	}

	/**
	 * The account the app is logged in to, as the server has it.
	 */
	private JSONObject _user(CreateAccountActivity create) throws Exception {
		// Reads the account from the server without a session cookie.
		String id = new SessionManager(create).getUserDetails().get(SessionManager.KEY_USER_ID);
		return new JSONObject(call("GET", "/v1/user/" + id, null, null)).getJSONObject("data");
	}

	/**
	 * Sets all four fields on each call, so one case's values never carry into the next.
	 */
	private static void _fill(CreateAccountActivity create, String first, String last, String email, String password) {
		((EditText) create.findViewById(R.id.firstName)).setText(first);
		((EditText) create.findViewById(R.id.lastName)).setText(last);
		((EditText) create.findViewById(R.id.email)).setText(email);
		((EditText) create.findViewById(R.id.password)).setText(password);
	}
}

/*
 * Drives the freelancer profile's contact button end to end against the test server. A logged-out
 * tap first sends the user to the login screen; once logged in, the same tap opens a form whose
 * send creates a work stream. The helpers open the profile only after its user has been fetched,
 * and fill and send the latest dialog. A second test gives the form rows that each break one
 * check, and verifies that the toast names the problem and that no contact request reaches the
 * server.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Streams.awaitPosted;
import static testsupport.Streams.shown;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import api.UserApiManager;

import java.util.List;

import model.StreamMessage;

import notifications.UserNotifications;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;

/**
 * Contact a freelancer from the profile, which opens the new work stream.
 */
public class ContactFreelancerTest extends AppTestBase {

	@Test
	public void contactAsksForALoginThenOpensTheNewStream() throws Exception {
		FreelancerProfileActivity profile = _openProfile(2);
		profile.findViewById(R.id.btnContact).performClick();
		// While logged out, the contact tap starts the login screen, flagged with actionOrigin,
		// instead of showing the form.
		Intent asked = nextStarted(profile);
		assertEquals(LoginActivity.class.getName(), asked.getComponent().getClassName());
		assertTrue(asked.getBooleanExtra("actionOrigin", false));
		login("buyer@example.com", "secret1");

		_send(profile, "A logo for my bakery", "Could you draw a logo for my new bakery?");
		// Dismissing the success alert with its negative button is what makes the profile start
		// the new stream and finish.
		answerAlert("Congratulations!", DialogInterface.BUTTON_NEGATIVE);
		Intent opened = nextStarted(profile);
		assertEquals(WorkStreamActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(profile.isFinishing());

		// A missing streamId extra reads as 0, which the server lookup below would not find.
		int streamId = opened.getIntExtra("streamId", 0);
		// Logs in again through the API so the stored stream can be read with the buyer's session.
		String bella = call("POST", "/v1/user/login", null, "email=buyer@example.com&password=secret1");
		JSONObject stored = new JSONObject(call("GET", "/v1/stream/" + streamId, bella, null)).getJSONObject("data");
		assertEquals("A logo for my bakery", stored.getString("title"));
		// Participant 2 is the freelancer whose profile was opened.
		assertEquals(2, stored.getInt("participant_id"));
		WorkStreamActivity stream = launch(WorkStreamActivity.class, opened);
		// The stream's messages are read only once its progress bar has gone invisible.
		waitUntil(() -> stream.findViewById(R.id.progressBar1).getVisibility() == View.INVISIBLE);
		List<StreamMessage> messages = shown(stream);
		assertEquals("Could you draw a logo for my new bakery?", messages.get(messages.size() - 1).messageComment());
	}

	@Test
	public void contactFormThatFailsItsChecksIsNotSent() throws Exception {
		login("buyer@example.com", "secret1");
		FreelancerProfileActivity profile = _openProfile(2);
		// Each row is title, text and the expected toast. "A logo" has 6 characters and "Could you
		// help?" has 15, under the 10 and 20 the messages name, and a lone space counts as no
		// message.
		String[][] forms = {
			{ "", "Could you draw a logo for my new bakery?", "Please provide a title" },
			{ "A logo for my bakery", " ", "Please add a message" },
			{ "A logo", "Could you draw a logo for my new bakery?", "The text for project must be at least 10 characters." },
			{ "A logo for my bakery", "Could you help?", "The text for details must be at least 20 characters." },
		};
		for (String[] form : forms) {
			_send(profile, form[0], form[1]);
			// The toast carries a custom view, so its text is read from that view's title field.
			assertEquals(form[2], ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.title)).getText());
		}
		// Request log entries begin with method and path, so this shows that no contact was posted
		// for user 2.
		assertTrue(server.requests().stream().noneMatch(r -> r.startsWith("POST /v1/user/2/contact")));
	}

	/**
	 * The profile of a freelancer whose details the app has stored, as a hourlie or job page leaves them.
	 */
	private static FreelancerProfileActivity _openProfile(int userId) throws Exception {
		// Fetches the user through the app's API manager and waits for its completion
		// notification, so the details are in place before the profile starts.
		awaitPosted(UserNotifications.userViewCompleteNotification, () -> new UserApiManager(RuntimeEnvironment.getApplication()).getUser(userId));
		return launch(FreelancerProfileActivity.class, new Intent().putExtra("userId", userId));
	}

	/**
	 * Works only when logged in; logged out, the click starts the login screen and no form dialog
	 * appears.
	 */
	private static void _send(FreelancerProfileActivity profile, String title, String text) {
		profile.findViewById(R.id.btnContact).performClick();
		Dialog form = ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.editTextKind)).setText(title);
		((EditText) form.findViewById(R.id.editTextDescr)).setText(text);
		form.findViewById(R.id.btnSend).performClick();
	}
}

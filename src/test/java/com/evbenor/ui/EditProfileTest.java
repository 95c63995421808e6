/*
 * Edits the buyer's profile from My Account and checks both the saved result and the field checks.
 * _open logs in, opens the account screen and follows its edit button to EditProfileActivity. A
 * valid save closes the screen with a toast, and the server then holds the new job title. Each
 * invalid field gives its own toast, sends no PUT and leaves the screen open.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;

/**
 * Editing the profile, from My Account.
 */
public class EditProfileTest extends AppTestBase {

	@Test
	public void savesTheEditedProfile() throws Exception {
		final EditProfileActivity edit = _open();
		assertEquals("Bella", _field(edit, R.id.editProfileName).getText().toString());
		assertEquals("Buyer", _field(edit, R.id.editProfileSurname).getText().toString());
		assertEquals("I run a small coffee shop in London.", _field(edit, R.id.editProfileAbout).getText().toString());
		_field(edit, R.id.editProfileTitle).setText("Cafe owner");
		edit.findViewById(R.id.editProfileButton).performClick();
		// The screen closes only after the save is answered, so the toast and the server are
		// checked after that.
		waitUntil(() -> edit.isFinishing());
		assertEquals("Your profile has been updated", ShadowToast.getTextOfLatestToast());
		assertEquals("Cafe owner", new JSONObject(call("GET", "/v1/user/1", null, null)).getJSONObject("data").getString("job_title"));
	}

	@Test
	public void eachFieldIsChecked() throws Exception {
		EditProfileActivity edit = _open();
		// Each row is field id, bad value and expected toast; a lone space counts as too short.
		Object[][] cases = {{R.id.editProfileName, "B", "Your first name is too short"}, {R.id.editProfileSurname, " ", "Your last name is too short"},
				{R.id.editProfileTitle, "", "Your job title is too short"}, {R.id.editProfileAbout, " ", "Your About text must be at least 20 characters"}};
		for (Object[] c : cases) {
			EditText field = _field(edit, (Integer) c[0]);
			String before = field.getText().toString();
			field.setText((String) c[1]);
			edit.findViewById(R.id.editProfileButton).performClick();
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			// Puts the old value back so the next case fails only on its own field.
			field.setText(before);
		}
		assertFalse(server.requests().toString().contains("PUT /v1/user"));
		assertFalse(edit.isFinishing());
	}

	private static EditProfileActivity _open() throws Exception {
		UserControlActivity account = MyAccountTest.open("buyer@example.com", "secret1");
		// Lets the account screen finish its loading before the edit button is tapped.
		settle();
		account.findViewById(R.id.editProfileBtn).performClick();
		Intent next = nextStarted(account);
		return launch(EditProfileActivity.class, next);
	}

	private static EditText _field(EditProfileActivity edit, int id) {
		return (EditText) edit.findViewById(id);
	}
}

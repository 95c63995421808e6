/*
 * Posts a job through the simple form, reached from Home's menu, as a buyer. The main test fills
 * the form from the template screen by passing that screen's result back to the form. It then
 * attaches a gallery image, posts the job and reads it back from the server. The other test checks
 * that when the server rejects a blank title, the form shows the error and opens no screen.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;

public class PostJobTest extends AppTestBase {

	@Test
	public void postsAJobFromATemplateWithAnImageThenOpensIt() throws Exception {
		PostJobSimpleActivity form = open();
		form.findViewById(R.id.templateOpenButton).performClick();
		Intent asked = nextStarted(form);
		PostJobSimpleTemplateActivity templates = launch(PostJobSimpleTemplateActivity.class, asked);
		// Position 18 of the template list is the entry whose title is checked next.
		shadowOf((ListView) templates.findViewById(R.id.listView)).performItemClick(18);
		// Relays the template screen's own result code and intent to the form, as the host does
		// when that screen closes.
		shadowOf(form).receiveResult(asked, shadowOf(templates).getResultCode(), shadowOf(templates).getResultIntent());
		assertEquals("Telesales support", text(form, R.id.titleEditText));
		// Lets the form finish applying the template before the attachment is added.
		settle();

		form.findViewById(R.id.jobAttachmentButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.select).performClick();
		shadowOf(form).receiveResult(nextStarted(form), Activity.RESULT_OK,
				new Intent().setData(inGallery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "brief.png", new byte[] {1, 2, 3})));
		form.findViewById(R.id.postJobButton).performClick();
		answerAlert("Congratulations!", DialogInterface.BUTTON_NEGATIVE);
		Intent opened = nextStarted(form);
		assertEquals(JobActivity.class.getName(), opened.getComponent().getClassName());

		JSONObject job = new JSONObject(call("GET", "/v1/job/" + opened.getIntExtra("id", 0), null, null)).getJSONObject("data");
		assertEquals("Telesales support", job.getString("title"));
		// The unit is never set by hand in this test, so "hour" is what the form holds after the
		// template pick.
		assertEquals("hour", job.getString("unit"));
		// The single attachment is the three-byte image picked above.
		assertEquals(1, job.getJSONArray("attachments").length());
	}

	@Test
	public void showsTheServersErrorForARejectedJob() throws Exception {
		PostJobSimpleActivity form = open();
		((EditText) form.findViewById(R.id.titleEditText)).setText("           ");
		((EditText) form.findViewById(R.id.descriptionEditText)).setText("A description long enough.");
		form.findViewById(R.id.postJobButton).performClick();
		// The message appears only after the server replies, so it is awaited. The empty
		// next-started check then shows that no job screen opened.
		waitUntil(() -> "Please enter a title for the job".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shadowOf(form).getNextStartedActivity() == null);
	}

	/** Logs in and opens the form from Home's menu. */
	private static PostJobSimpleActivity open() throws Exception {
		login("buyer@example.com", "secret1");
		HomeActivity home = StartAndHomeTest.home(null);
		// Position and id 6 pick the Home menu entry that starts the simple post-job form.
		StartAndHomeTest.menu(home).performItemClick(null, 6, 6);
		return launch(PostJobSimpleActivity.class, nextStarted(home));
	}

}

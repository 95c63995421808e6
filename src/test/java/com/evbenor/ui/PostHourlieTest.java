/*
 * Exercises the post-hourlie form as a seller, reached from Home's menu: filling it, attaching
 * gallery media, posting it and reading the result back from the server. The helpers run in a
 * fixed order. open logs in and waits for the categories to load, fill or _texts set the text
 * fields, and pick drives the attach dialog and answers the picker with a gallery file. The other
 * two tests cover the form's own required-field checks, its image requirement and a title the
 * server rejects.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;

public class PostHourlieTest extends AppTestBase {

	@Test
	public void postsAnHourlieWithAnImageAndAVideoThenOpensIt() throws Exception {
		PostHourlieActivity form = open();
		fill(form, "design a logo for your cafe");
		pick(form, R.id.addImageView, R.id.select, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "logo.png");
		pick(form, R.id.addVideoView, R.id.selectVideo, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "tour.mp4");
		// The video placeholder becomes visible only once a video has been attached.
		assertEquals(View.VISIBLE, form.findViewById(R.id.videoPlaceholder).getVisibility());
		form.findViewById(R.id.postHourlieButton).performClick();
		// Choosing the negative button of the success alert lets the form go on and open the new
		// hourlie.
		answerAlert("Congratulations!", DialogInterface.BUTTON_NEGATIVE);
		// Each determinate progress dialog counts as one upload. The image and the video give two,
		// and each must have finished at 100.
		int uploads = 0;
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown instanceof ProgressDialog && !((ProgressDialog) shown).isIndeterminate()) {
				assertEquals(100, ((ProgressDialog) shown).getProgress());
				uploads++;
			}
		}
		assertEquals(2, uploads);
		Intent opened = nextStarted(form);
		assertEquals(HourlieGalleryActivity.class.getName(), opened.getComponent().getClassName());

		// The id comes from the intent that opens the hourlie, so the server record read here is
		// the one just posted.
		JSONObject hourlie = new JSONObject(call("GET", "/v1/hourlie/" + opened.getIntExtra("hourlieId", 0), null, null)).getJSONObject("data");
		assertEquals("design a logo for your cafe", hourlie.getString("title"));
		// Choosing the Design entry stores category id 1.
		assertEquals(1, hourlie.getInt("category_id"));
		assertEquals("logo,cafe,branding", hourlie.getString("tags"));
		assertEquals(1, hourlie.getJSONArray("images").length());
		assertEquals(1, hourlie.getJSONArray("videos").length());
		HourlieGalleryActivity gallery = launch(HourlieGalleryActivity.class, opened);
		assertEquals("I can design a logo for your cafe for \u00a3 50", ((TextView) gallery.findViewById(R.id.hourlieTitleTextView)).getText().toString());
	}

	@Test
	public void checksEachFieldAndAnImageAndShowsTheServersError() throws Exception {
		PostHourlieActivity form = open();
		// With every field empty, a single toast speaks for all of them and each required field
		// shows its mark.
		form.findViewById(R.id.postHourlieButton).performClick();
		assertEquals("Please make sure you have filled \nthe required fields", ShadowToast.getTextOfLatestToast());
		for (int mark : new int[] {R.id.xTitle, R.id.xDescription, R.id.xRequirements, R.id.xTag}) {
			assertEquals(View.VISIBLE, form.findViewById(mark).getVisibility());
		}

		// A title made only of spaces passes the form's required-field check, as the next
		// complaint is about the missing image and not the title.
		fill(form, "           ");
		form.findViewById(R.id.postHourlieButton).performClick();
		assertEquals("You need to include an image with your Hourlie", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		pick(form, R.id.addImageView, R.id.select, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "logo.png");
		form.findViewById(R.id.postHourlieButton).performClick();
		// The title is rejected only after the request is sent, so the toast is awaited rather
		// than read at once, and no screen opens.
		waitUntil(() -> "Please enter a title for the hourlie".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void theShownCategoryCountsWithoutBeingChosen() throws Exception {
		PostHourlieActivity form = open();
		// Only the text fields are set and the category spinner keeps the entry it shows. Reaching
		// the image alert means that default entry passed the category check.
		_texts(form, "design a logo for your cafe");
		form.findViewById(R.id.postHourlieButton).performClick();
		assertEquals("You need to include an image with your Hourlie", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Logs in and opens the form from Home's menu. */
	private static PostHourlieActivity open() throws Exception {
		login("seller@example.com", "secret2");
		HomeActivity home = StartAndHomeTest.home(null);
		// Position and id 10 pick the Home menu entry that starts the post-hourlie form.
		StartAndHomeTest.menu(home).performItemClick(null, 10, 10);
		final PostHourlieActivity form = launch(PostHourlieActivity.class, nextStarted(home));
		// Categories come from the server, so any later spinner choice needs the adapter to be in
		// place first.
		waitUntil(() -> ((Spinner) form.findViewById(R.id.categorySpinner)).getAdapter() != null);
		return form;
	}

	private static void fill(PostHourlieActivity form, String title) throws Exception {
		_texts(form, title);
		// Runs after the texts are set, and choose settles so the selection takes effect before
		// anything is posted.
		PostUrgentJobTest.choose(form, R.id.categorySpinner, "Design");
	}

	private static void _texts(PostHourlieActivity form, String title) {
		((EditText) form.findViewById(R.id.editTitle)).setText(title);
		((EditText) form.findViewById(R.id.descriptionEdit)).setText("A clean, friendly logo drawn for your cafe.");
		((EditText) form.findViewById(R.id.requirementsEdit)).setText("Your cafe's name and its colours.");
		((EditText) form.findViewById(R.id.editTags)).setText("logo,cafe,branding");
	}

	/** Picks a file from the gallery through the form's image or video dialog. */
	private static void pick(Activity form, int button, int choice, Uri collection, String name) throws Exception {
		// The attach button opens a dialog whose choice button starts the gallery picker. That
		// started intent is then answered with a three-byte file added to the given media
		// collection.
		form.findViewById(button).performClick();
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
		shadowOf(form).receiveResult(nextStarted(form), Activity.RESULT_OK, new Intent().setData(inGallery(collection, name, new byte[] {1, 2, 3})));
	}
}

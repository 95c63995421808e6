/*
 * Checks how a seller sends a proposal with CreateProposalActivity, either from a job's page or
 * from a work stream's menu. The form is filled row by row through its items ListView. A picture
 * is attached by inserting a MediaStore row and handing its Uri back as the gallery result.
 * Accepted proposals are read back from the server over HTTP to check items, amount, deposit and
 * attachment. The remaining cases cover a form that fails its own check and one the server
 * refuses.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Streams.awaitPosted;
import static testsupport.Streams.openStream;
import static testsupport.Streams.shown;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import api.JobManager;

import java.io.File;
import java.nio.file.Files;

import notifications.JobNotifications;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;

/**
 * A seller makes a proposal with CreateProposalActivity, on a job from its page
 * and inside a work stream from its menu.
 */
public class MakeProposalTest extends AppTestBase {

	/**
	 * Application Context used to fetch jobs through JobManager outside any activity.
	 */
	private final Context _context = RuntimeEnvironment.getApplication();

	@Test
	public void proposalOnAJobWithItemsDepositAndPictureOpensTheStream() throws Exception {
		login("seller@example.com", "secret2");
		CreateProposalActivity form = _openFormOnJob(204);
		((EditText) form.findViewById(R.id.titleEditText)).setText("I can build it this month");
		_item(form, 0, "Android app with a shared list", "900");
		form.findViewById(R.id.addItemButton).performClick();
		// The new row is not a child of the ListView straight away, so this waits until row 1
		// exists and has a description field before filling it.
		waitUntil(() -> _items(form).getChildAt(1) != null && _items(form).getChildAt(1).findViewById(R.id.descriptionEditText) != null);
		_item(form, 1, "Publishing on the store", "100");
		((EditText) form.findViewById(R.id.depositEditText)).setText("250");
		_attachPicture(form);

		form.findViewById(R.id.sendProposalButton).performClick();
		// Taking the dialog's negative button is what leads to the work stream being opened below.
		answerAlert("Congratulations!", DialogInterface.BUTTON_NEGATIVE);
		Intent opened = nextStarted(form);
		assertEquals(WorkStreamActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(form.isFinishing());

		int streamId = opened.getIntExtra("streamId", 0);
		// Logs in as the seller over HTTP to get a cookie for reading the stream and proposal
		// directly from the server.
		String sam = call("POST", "/v1/user/login", null, "email=seller@example.com&password=secret2");
		JSONArray messages = new JSONObject(call("GET", "/v1/stream/" + streamId + "/messages", sam, null)).getJSONArray("data");
		// The proposal is expected as the stream's last message.
		JSONObject message = messages.getJSONObject(messages.length() - 1);
		assertEquals("proposal", message.getString("type"));
		assertEquals("image", message.getJSONArray("attachments").getJSONObject(0).getString("type"));
		JSONObject proposal = new JSONObject(call("GET", "/v1/proposal/" + message.getJSONObject("data").getInt("id"), sam, null))
				.getJSONObject("data");
		assertEquals(2, proposal.getJSONArray("items").length());
		// The amount is the sum of the two item prices: 900 + 100 = 1000. The deposit is kept
		// apart as 250.
		assertEquals(1000, proposal.getDouble("amount"), 0);
		assertEquals(250, proposal.getDouble("deposit"), 0);
	}

	@Test
	public void proposalInsideAStreamReloadsTheStream() throws Exception {
		login("seller@example.com", "secret2");
		WorkStreamActivity stream = openStream(301);
		shadowOf(stream).clickMenuItem(R.id.make_stream_proposal_action);
		Intent started = nextStarted(stream);
		CreateProposalActivity form = launch(CreateProposalActivity.class, started);
		((EditText) form.findViewById(R.id.titleEditText)).setText("Logo proposal");
		_item(form, 0, "Three logo concepts", "150");

		form.findViewById(R.id.sendProposalButton).performClick();
		answerAlert("Congratulations!", DialogInterface.BUTTON_NEGATIVE);
		waitUntil(() -> form.isFinishing());
		// 7685 is the result code the form returns to the stream that started it.
		assertEquals(7685, shadowOf(form).getResultCode());

		// The form's result is passed back to the stream by hand, and that makes the stream reload
		// its messages.
		shadowOf(stream).receiveResult(started, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		waitUntil(() -> !shown(stream).isEmpty() && shown(stream).get(shown(stream).size() - 1).getStreamMessageType().equals("proposal"));
	}

	@Test
	public void formThatFailsItsCheckIsNotSent() throws Exception {
		login("seller@example.com", "secret2");
		CreateProposalActivity form = _openFormOnJob(204);
		_item(form, 0, "Too short", "900");
		form.findViewById(R.id.sendProposalButton).performClick();
		_item(form, 0, "An item described well enough", "900");
		((EditText) form.findViewById(R.id.depositEditText)).setText("0");
		form.findViewById(R.id.sendProposalButton).performClick();
		assertEquals(R.drawable.post_job_frame_outline_invalid,
				shadowOf(form.findViewById(R.id.frameLayout1).getBackground()).getCreatedFromResId());
		settle();
		// The server's request log must hold no entry matching this proposal post.
		assertFalse(server.requests().contains("POST /v1/proposal 2"));
	}

	@Test
	public void proposalTheServerRefusesShowsItsError() throws Exception {
		login("seller@example.com", "secret2");
		CreateProposalActivity form = _openFormOnJob(204);
		((EditText) form.findViewById(R.id.titleEditText)).setText("Free of charge");
		// A price of 0 passes the form's own check, but the server refuses it; the form stays open
		// and shows the server's message.
		_item(form, 0, "An item described well enough", "0");
		form.findViewById(R.id.sendProposalButton).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Every item needs a description and a price"));
		assertFalse(form.isFinishing());
	}

	/**
	 * Opens the job's page (the job fetched as a list would store it) and taps Make a proposal.
	 */
	private CreateProposalActivity _openFormOnJob(int jobId) throws Exception {
		// Fetches the job and waits for JobManager's notification, so the job is stored locally
		// before JobActivity opens it by id.
		awaitPosted(JobNotifications.jobManagerJobNotification, () -> new JobManager(_context).getJob(jobId));
		JobActivity page = launch(JobActivity.class, new Intent().putExtra("id", jobId));
		page.findViewById(R.id.buttonMakeProposal).performClick();
		return launch(CreateProposalActivity.class, nextStarted(page));
	}

	private static ListView _items(CreateProposalActivity form) {
		return form.getItemsListView();
	}

	/**
	 * Rows are addressed as child views of the ListView, so only rows that have been laid out can
	 * be filled.
	 */
	private static void _item(CreateProposalActivity form, int row, String description, String price) {
		View item = _items(form).getChildAt(row);
		((EditText) item.findViewById(R.id.descriptionEditText)).setText(description);
		((EditText) item.findViewById(R.id.priceEditText)).setText(price);
	}

	/**
	 * Picks a picture from the gallery, whose provider answers the picked file's path.
	 */
	private static void _attachPicture(Activity form) throws Exception {
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DISPLAY_NAME, "sketch.png");
		Uri uri = form.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		// Reads back the file path the provider gives for the new row, then creates that file with
		// a few bytes that start like a PNG header.
		try (Cursor file = form.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
			file.moveToFirst();
			File picture = new File(file.getString(0));
			picture.getParentFile().mkdirs();
			Files.write(picture.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		}
		form.findViewById(R.id.proposalAttachmentButton).performClick();
		// Selecting from the dialog starts the gallery pick, whose result is answered next with
		// the inserted row's Uri.
		ShadowDialog.getLatestDialog().findViewById(R.id.select).performClick();
		Intent pick = shadowOf(form).getNextStartedActivity();
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
	}
}

/*
 * Posts a job through the full form, buys the urgent upgrade offered after posting, goes through
 * the payment page and then checks the stored job. postAndUpgrade holds the shared flow and
 * returns the screen opened last. Whether the job ends up urgent depends on whether the fake
 * server reports the payment as paid. choose is also used by other tests to pick a spinner entry
 * by its text.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppTestBase;

/**
 * The full post-job form, which nothing in the app starts: reached by its intent.
 */
public class PostUrgentJobTest extends AppTestBase {

	@Test
	public void postsAJobInACategoryAndPaysForUrgent() throws Exception {
		// Makes the server treat the payment as completed, so the upgrade takes effect.
		server.setPaymentsPaid(true);
		JobActivity job = launch(JobActivity.class, postAndUpgrade());
		assertEquals(View.VISIBLE, ViewJobTest.page(job).findViewById(R.id.jobPageUrgentextView).getVisibility());
		JSONObject posted = _job(job.getIntent());
		// Picking Design and then its Logos sub-category stores category id 111.
		assertEquals(111, posted.getInt("category_id"));
		assertEquals(true, posted.getBoolean("is_urgent"));
	}

	@Test
	public void anUnpaidUpgradeStillOpensThePlainJob() throws Exception {
		Intent opened = postAndUpgrade();
		assertEquals(JobActivity.class.getName(), opened.getComponent().getClassName());
		// Without the paid flag the job is still posted and opened, but it is not urgent.
		assertFalse(_job(opened).getBoolean("is_urgent"));
	}

	/** Posts a job through the form, asks for the upgrade and goes through the payment page; answers the screen opened next. */
	private Intent postAndUpgrade() throws Exception {
		login("buyer@example.com", "secret1");
		final PostJobActivity form = launch(PostJobActivity.class, new Intent());
		// The spinner's entries come from the server, so choosing an entry has to wait for them.
		waitUntil(() -> ((Spinner) form.findViewById(R.id.categorySpinner)).getAdapter() != null);
		((EditText) form.findViewById(R.id.titleEditText)).setText("Logo for a flower shop");
		((EditText) form.findViewById(R.id.descriptionEditText)).setText("A friendly logo for my flower shop in Leeds.");
		choose(form, R.id.categorySpinner, "Design");
		// Picked after the category, and since choose settles between the two picks, the
		// category's effects run before this one.
		choose(form, R.id.subCategorySpinner, "Logos");
		form.findViewById(R.id.postJobButton).performClick();
		// The upgrade offer appears only after the post request returns, so the test waits for a
		// dialog that has a buy button.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.buy) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.buy).performClick();
		Intent page = nextStarted(form);
		PaymentWebViewActivity payment = payOn(page);
		// Relays the payment screen's result to the form as the host would, and the form then
		// shows its success alert.
		shadowOf(form).receiveResult(page, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
		answerAlert("Congratulations!", DialogInterface.BUTTON_NEGATIVE);
		return nextStarted(form);
	}

	private JSONObject _job(Intent opened) throws Exception {
		return new JSONObject(call("GET", "/v1/job/" + opened.getIntExtra("id", 0), null, null)).getJSONObject("data");
	}

	/** Picks the entry with the given text in a spinner, as its drop-down would. */
	static void choose(Activity screen, int spinner, String entry) throws Exception {
		Spinner choices = (Spinner) screen.findViewById(spinner);
		// Every entry is compared with the given text. If several match, the last one is selected;
		// if none does, the selection stays as it was.
		for (int i = 0; i < choices.getAdapter().getCount(); i++) {
			if (entry.equals(choices.getAdapter().getItem(i).toString())) {
				choices.setSelection(i);
			}
		}
		// Runs pending work so that whatever the selection triggers has finished before the caller
		// goes on.
		settle();
	}
}

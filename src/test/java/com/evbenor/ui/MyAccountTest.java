/*
 * Checks My Account: name, e-mail, inbox and notification counts, photo, and the screen each
 * button opens. It also covers changing the currency and uploading a photo taken with the camera.
 * open logs in, goes through Home's menu and launches the screen; LogoutTest reuses it. _user
 * reads a user back from the server without a cookie, to confirm that changes reached the server.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import session.SessionManager;

import testsupport.AppTestBase;

import utilities.Utilities;

/**
 * My Account, with its counts, its buttons, the currency and the photo.
 */
public class MyAccountTest extends AppTestBase {

	@Test
	public void showsTheAccountAndItsCountsAndOpensEachScreen() throws Exception {
		String sam = call("POST", "/v1/user/login", null, "email=seller@example.com&password=secret2");
		// As the seller, sends a contact message to user 3 before that account is opened, so its
		// counts below are expected to be one.
		call("POST", "/v1/user/3/contact", sam, "title=Website&text=Can+you+build+mine%3F");

		final UserControlActivity account = open("seller2@example.com", "secret3");
		// Name, counts and photo load asynchronously, so all four are awaited together.
		waitUntil(() -> text(account, R.id.txtUser).equals("Paula Coder") && text(account, R.id.streamBtn).equals("My Inbox (1)")
				&& text(account, R.id.notificationBtn).equals("Notifications (1)")
				&& ((ImageView) account.findViewById(R.id.imageView1)).getDrawable() != null);
		assertEquals("seller2@example.com", text(account, R.id.txtEmail));
		assertEquals("Currency: " + Utilities.getCurrencySymbol("EUR"), text(account, R.id.currencyBtn));

		// Each row lists a button id, the activity it should start and the expected "mode" extra,
		// or null when there is none.
		Object[][] buttons = {{R.id.postedHourliesBtn, PostedHourliesActivity.class, null}, {R.id.textViewStarredJobs, JobListActivity.class, "starred"},
				{R.id.textViewMyJobs, JobListActivity.class, "posted"}, {R.id.notificationBtn, UserNotificationActivity.class, null},
				{R.id.favouritesBtn, HourlieGridActivity.class, "starred"}, {R.id.streamBtn, StreamActivity.class, null},
				{R.id.editProfileBtn, EditProfileActivity.class, null}};
		for (Object[] button : buttons) {
			account.findViewById((Integer) button[0]).performClick();
			// Each click pops the next started Intent, so every button is checked against its own
			// Intent.
			Intent next = shadowOf(account).getNextStartedActivity();
			assertEquals(((Class<?>) button[1]).getName(), next.getComponent().getClassName());
			assertEquals(button[2], next.getStringExtra("mode"));
		}
	}

	@Test
	public void changesTheCurrencyAndUploadsAPhotoFromTheCamera() throws Exception {
		final UserControlActivity account = open("buyer@example.com", "secret1");
		settle();
		account.findViewById(R.id.currencyBtn).performClick();
		// Item 1 of the currency dialog is the one that sets USD.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitUntil(() -> "USD".equals(new SessionManager(account).getCurrency()));
		assertEquals("Currency: $", text(account, R.id.currencyBtn));
		assertEquals("USD", _user(1).getString("currency"));

		// Mounts external storage, declares a camera and registers an activity for
		// ACTION_IMAGE_CAPTURE, so the photo dialog offers capture and the Intent resolves.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(account.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		shadowOf(account.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		account.findViewById(R.id.imageView1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.capture).performClick();
		Intent capture = shadowOf(account).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// Writes an 8×8 PNG to the file the app asked the camera to fill.
		try (FileOutputStream photo = new FileOutputStream(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
		}
		// Result data is null because the picture is already in the output file.
		shadowOf(account).receiveResult(capture, Activity.RESULT_OK, null);
		// Strips everything up to the last slash of the stored photo path; "a/b/p.png" becomes
		// "p.png". Then waits until the server has logged a GET for that file name.
		waitUntil(() -> !_user(1).getString("photo").isEmpty() && server.requests().contains("GET /files/" + _user(1).getString("photo").replaceAll(".*/", "") + " 0"));
	}

	/**
	 * Logs in, opens Home and, from its menu, My Account.
	 */
	static UserControlActivity open(String email, String password) throws Exception {
		login(email, password);
		HomeActivity home = launch(HomeActivity.class, new Intent());
		((ListView) home.getWindow().getDecorView().findViewById(R.id.slidingMenuListView)).performItemClick(null, 0, 0);
		Intent next = nextStarted(home);
		// Clears Home, which has finished, before My Account is launched with Home's Intent.
		destroyFinished();
		return launch(UserControlActivity.class, next);
	}

	private JSONObject _user(int id) throws Exception {
		return new JSONObject(call("GET", "/v1/user/" + id, null, null)).getJSONObject("data");
	}

}

/*
 * Hands web links to the app as a browser would, letting the manifest's intent filters choose the
 * handling activity, then checks which screen each link opens and with which id extra. _open
 * resolves and launches the link, and nextStarted reads the screen that
 * IntentFilterHandlingActivity starts from it. Stream links need a session, so a guest is sent to
 * log in first and continues once the login result comes back.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestBase;

/**
 * A link into the app, resolved by the manifest's filters, opens the item it names.
 */
public class OpenLinkTest extends AppTestBase {

	@Test
	public void aSharedHourlieLinkOpensTheHourlie() throws Exception {
		// Nobody logs in for this test, so hourlie links open for guests too.
		Intent opened = nextStarted(_open("http://www.servicehub.example/hourlie/link/11"));
		assertEquals(HourlieGalleryActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(11, opened.getIntExtra("hourlieId", 0));
	}

	@Test
	public void eachLinkKindOpensItsScreen() throws Exception {
		login("buyer@example.com", "secret1");
		// Each row holds a path, the expected screen, the name of its id extra and that extra's
		// value. A null name means the screen takes no id. For the job path the trailing number,
		// 201, becomes the id extra.
		Object[][] cases = {
				{"/job/logo-for-a-bakery-201", JobActivity.class, "id", 201},
				{"/freelancer/sam/2", FreelancerProfileActivity.class, "userId", 2},
				{"/stream/view?id=301", WorkStreamActivity.class, "streamId", 301},
				{"/stream/list", StreamActivity.class, null, null}};
		for (Object[] c : cases) {
			Intent opened = nextStarted(_open("http://www.servicehub.example" + c[0]));
			assertEquals(((Class<?>) c[1]).getName(), opened.getComponent().getClassName());
			if (c[2] != null) {
				assertEquals(c[3], opened.getIntExtra((String) c[2], 0));
			}
			// Tears down the screens this case finished, so the next nextStarted reads the next
			// case's screen.
			destroyFinished();
		}
	}

	@Test
	public void aStreamLinkAsksAGuestToLogInFirst() throws Exception {
		Activity link = _open("http://www.servicehub.example/stream/view?id=301");
		Intent toLogin = nextStarted(link);
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

		login("buyer@example.com", "secret1");
		// Hands the login screen's OK result back to the waiting link screen, which then opens the
		// stream it was asked for.
		shadowOf(link).receiveResult(toLogin, Activity.RESULT_OK, null);
		Intent opened = nextStarted(link);
		assertEquals(WorkStreamActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(301, opened.getIntExtra("streamId", 0));
	}

	/**
	 * Plays the host's part: resolves the browser's VIEW intent through the manifest and starts
	 * the screen it names.
	 */
	private static Activity _open(String url) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
		// Fails before launching anything if the manifest routes the link to some other activity.
		assertEquals(IntentFilterHandlingActivity.class.getName(), target.activityInfo.name);
		return launch(IntentFilterHandlingActivity.class, view.setClassName(target.activityInfo.packageName, target.activityInfo.name));
	}
}

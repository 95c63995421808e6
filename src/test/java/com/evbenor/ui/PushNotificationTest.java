/*
 * Plays both the device's and the server's part in push messaging. The registration tests watch
 * the app's observer notifications for subscribe replies and read the stored registration id.
 * _push delivers a GCM message through the app's receiver and runs the service that receiver
 * starts, returning the notification it posts. That notification's content intent, and tap intents
 * built by hand, go through NotificationHandlingActivity, which picks the screen from the entity
 * type and id or opens a browser for an entity URL.
 */
package com.evbenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import notifications.CloudMessagingNotifications;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import service.GcmIntentService;

import testsupport.AppTestBase;

import utilities.ObservingService;

/**
 * Push notifications, from the device's registration at Home's start through the pushed
 * message to the screen that tapping it opens.
 */
public class PushNotificationTest extends AppTestBase {

	@Test
	public void homeRegistersTheDeviceAndSubscribesIt() throws Exception {
		login("buyer@example.com", "secret1");
		// The observers are added before Home starts, so the reply cannot arrive before anyone is
		// listening.
		List<String> replies = _observe(CloudMessagingNotifications.subscribeCompleteNotification);
		launch(HomeActivity.class, new Intent());
		waitUntil(() -> !replies.isEmpty());
		// The server's request log shows the subscribe call Home makes once it has registered the
		// device.
		assertTrue(server.requests().contains("POST /v1/user/subscribe 1"));
		// The GCM id is saved under registration_id in the preferences named after HomeActivity.
		assertNotEquals("", _gcmPrefs().getString("registration_id", ""));
	}

	@Test
	public void aStaleIdIsReplacedAndSubscribedAgain() throws Exception {
		// commit writes at once, so the stale id is already stored when login reads it.
		_gcmPrefs().edit().putString("registration_id", "stale-id").commit();
		// The server now refuses the stale id, which is what makes the app register the device
		// again.
		server.expireDevice("stale-id");
		List<String> replies = _observe(CloudMessagingNotifications.subscribeBadNotification,
				CloudMessagingNotifications.subscribeCompleteNotification);
		login("buyer@example.com", "secret1");
		// Login alone drives the whole exchange. The failed subscribe is reported first and the
		// retry's success second.
		waitUntil(() -> replies.size() == 2);
		assertEquals(CloudMessagingNotifications.subscribeBadNotification, replies.get(0));
		assertEquals(CloudMessagingNotifications.subscribeCompleteNotification, replies.get(1));
		assertNotEquals("stale-id", _gcmPrefs().getString("registration_id", ""));
	}

	@Test
	public void aPushIsShownAndItsTapOpensTheHourlie() throws Exception {
		// Nobody is logged in here, yet an hourlie push still opens its screen.
		Notification shown = _push("hourlie", "11");
		assertEquals("Sam sent you a message", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Sending the pending intent starts the activity through the application, so the tap is
		// read from the application's shadow.
		shown.contentIntent.send();
		Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NotificationHandlingActivity.class.getName(), tap.getComponent().getClassName());
		Intent opened = nextStarted(launch(NotificationHandlingActivity.class, tap));
		assertEquals(HourlieGalleryActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(11, opened.getIntExtra("hourlieId", 0));
	}

	@Test
	public void eachEntityTypeOpensItsScreen() throws Exception {
		login("buyer@example.com", "secret1");
		Object[][] cases = {
				{"hourlie", 11, HourlieGalleryActivity.class, "hourlieId"},
				{"job", 201, JobActivity.class, "id"},
				{"user", 2, FreelancerProfileActivity.class, "userId"},
				{"stream", 301, WorkStreamActivity.class, "streamId"}};
		for (Object[] c : cases) {
			// Each case taps with a type and an id, and expects the screen for that type with the
			// id in that screen's extra.
			Intent opened = nextStarted(launch(NotificationHandlingActivity.class, _tap((String) c[0], (Integer) c[1])));
			assertEquals(((Class<?>) c[2]).getName(), opened.getComponent().getClassName());
			assertEquals(c[1], opened.getIntExtra((String) c[3], 0));
			destroyFinished();
		}
		// The hourlie is stored now, so it opens at once without a fetch.
		NotificationHandlingActivity again = launch(NotificationHandlingActivity.class, _tap("hourlie", 11));
		assertEquals(HourlieGalleryActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());

		// An entity URL with no type is opened in a browser through a VIEW intent.
		Intent browser = nextStarted(launch(NotificationHandlingActivity.class,
				new Intent().putExtra("entityUrl", "http://www.servicehub.example/jobs")));
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://www.servicehub.example/jobs"), browser.getData());
	}

	@Test
	public void loggingOutClearsThePushes() throws Exception {
		login("buyer@example.com", "secret1");
		_push("job", "201");
		UserControlActivity account = launch(UserControlActivity.class, new Intent());
		// Signing out from the account menu also removes every posted push.
		shadowOf(account).clickMenuItem(R.id.signout);
		assertEquals(0, shadowOf(_notificationManager()).getAllNotifications().size());
	}

	/**
	 * Plays GCM's part: broadcasts a push, then runs the service the receiver started and returns
	 * the notification it posted.
	 */
	private Notification _push(String type, String id) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The category names the app's package, as GCM's broadcast does, so that the app's
		// receiver matches it.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message", "Sam sent you a message").putExtra("entity_type", type).putExtra("entity_id", id);
		// The shadow media player can prepare only data sources it has media info for. This
		// registers the default notification sound with a duration of 500 and no preparation
		// delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Settings.System.DEFAULT_NOTIFICATION_URI.toString()),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		app.sendBroadcast(push);
		// Idling the main looper delivers the broadcast, and the receiver then starts the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric records started services without running them, so the service is built and
		// started by hand with flags 0 and start id 1.
		Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
		waitUntil(() -> shadowOf(_notificationManager()).getAllNotifications().size() == 1);
		// The notification is looked up by its tag, the message text, together with id 77777.
		return shadowOf(_notificationManager()).getNotification("Sam sent you a message", 77777);
	}

	private static Intent _tap(String type, int id) {
		// These are the same extra names that the notification list puts on its taps.
		return new Intent().putExtra("entityType", type).putExtra("entityId", id);
	}

	private static NotificationManager _notificationManager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static SharedPreferences _gcmPrefs() {
		// The preference file named HomeActivity holds the registration id.
		return RuntimeEnvironment.getApplication().getSharedPreferences("HomeActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Collects the names of the given notifications as the app posts them.
	 */
	private static List<String> _observe(String... names) {
		final List<String> posted = new ArrayList<String>();
		for (final String name : names) {
			// Each observer appends its name every time that notification is posted, so the list
			// keeps the order of arrival. The list fills while the app runs, so callers poll it.
			ObservingService.getInstance().addObserver(name, (o, data) -> posted.add(name));
		}
		return posted;
	}
}

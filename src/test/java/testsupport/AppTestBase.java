package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.evbenor.ui.LoginActivity;
import com.evbenor.ui.PaymentWebViewActivity;
import com.evbenor.ui.R;

import backend.ApiServer;

import com.facebook.Session;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import session.SessionManager;

import utilities.ObservingService;

/**
 * Each test gets a fresh web API replacement on a free port, with the app's setting pointed at it,
 * and a notification centre without the observers of earlier tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected ApiServer server;

	private static final List<ActivityController<?>> _screens = new ArrayList<ActivityController<?>>();

	@Before
	public void startServer() throws Exception {
		_screens.clear();
		server = ApiServer.start(0);
		System.setProperty("evbenor.staging.api_url", server.baseUrl());
		Field instance = ObservingService.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void stopServer() {
		server.stop();
		// Screens left open would keep following the Facebook SDK's active session into the next test.
		for (ActivityController<?> controller : _screens) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// a screen that fails to close is left as it is
			}
		}
		// The Facebook SDK keeps its active session, and its token cache under the first test's context.
		Session.setActiveSession(null);
		new Session(RuntimeEnvironment.getApplication()).closeAndClearTokenInformation();
	}

	/**
	 * Sends a request to the backend as another device would, with a form body and a PHPSESSID cookie (each may be
	 * null); returns the session cookie ("PHPSESSID=...") the reply sets, or else the reply's body.
	 */
	public String call(String method, String path, String cookie, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		connection.setRequestMethod(method);
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		String session = connection.getHeaderField("Set-Cookie");
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return session != null ? session.split(";")[0] : body;
		}
	}

	/**
	 * Runs the main looper, and lets background requests finish, until the condition holds.
	 */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	/**
	 * Waits until the app has had the replies to every request it sent.
	 */
	public static void settle() throws Exception {
		// a reply may start the next request, so the app must stay idle for a few rounds
		final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		final int[] idleRounds = {0};
		waitUntil(() -> (idleRounds[0] = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
				&& shadowOf(Looper.getMainLooper()).isIdle() ? idleRounds[0] + 1 : 0) >= 5);
	}

	/**
	 * The text of the TextView with this id in the view, or in the screen.
	 */
	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	public static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/**
	 * The text of the view with this id in the row its adapter makes at that position.
	 */
	public static String text(AdapterView<?> list, int position, int id) {
		return text(list.getAdapter().getView(position, null, list), id);
	}

	public static <T extends Activity> T launch(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		_screens.add(controller);
		return controller.get();
	}

	/**
	 * Launches a screen as a device shows it when the network is slower than the screen's first
	 * frame: the requests it sends while starting are held until it has drawn (and built its menu).
	 */
	public static <T extends Activity> T launchBeforeReplies(Class<T> screen, Intent intent) {
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		T launched = launch(screen, intent);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable task : held) {
			AsyncTask.SERIAL_EXECUTOR.execute(task);
		}
		return launched;
	}

	/**
	 * Destroys the launched screens that have finished, as the host would, so their observers go.
	 */
	public static void destroyFinished() {
		for (ActivityController<?> controller : new ArrayList<ActivityController<?>>(_screens)) {
			if (controller.get().isFinishing()) {
				controller.pause().stop().destroy();
				_screens.remove(controller);
			}
		}
	}

	/**
	 * Logs in through LoginActivity, as a user sent there by another screen (actionOrigin).
	 */
	public static void login(String email, String password) throws Exception {
		final LoginActivity login = launch(LoginActivity.class, new Intent().putExtra("actionOrigin", true));
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.loginBtn).performClick();
		waitUntil(() -> login.isFinishing());
		if (!new SessionManager(login).isLoggedIn()) {
			throw new AssertionError("not logged in");
		}
	}

	/**
	 * Shows the payment page as the host's WebView would: fetches the url the screen loads without
	 * following the redirect, hands the redirect to the screen's WebViewClient, then finishes the
	 * page load. Answers the screen, which has finished unless it keeps the page.
	 */
	public static PaymentWebViewActivity payOn(Intent page) throws Exception {
		PaymentWebViewActivity screen = launch(PaymentWebViewActivity.class, page);
		WebView web = (WebView) screen.findViewById(R.id.webView);
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		connection.setInstanceFollowRedirects(false);
		String to = connection.getHeaderField("Location");
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageFinished(web, client.shouldOverrideUrlLoading(web, to) ? shadowOf(web).getLastLoadedUrl() : to);
		return screen;
	}

	/**
	 * Waits for the alert with the given title and clicks one of its buttons (DialogInterface.BUTTON_...).
	 */
	public static void answerAlert(String title, int button) throws Exception {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	/**
	 * Puts a file into the device's media store (e.g. MediaStore.Images.Media.EXTERNAL_CONTENT_URI), as
	 * the gallery would hold it, and answers its content Uri, the one a picker hands back.
	 */
	public static Uri inGallery(Uri collection, String name, byte[] data) throws IOException {
		ContentValues row = new ContentValues();
		row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(collection, row);
		try (Cursor file = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
			file.moveToFirst();
			File path = new File(file.getString(0));
			path.getParentFile().mkdirs();
			Files.write(path.toPath(), data);
		}
		return uri;
	}

	/**
	 * Pulls a pull-to-refresh view down past its header, as a finger would, and waits for the refresh to end.
	 */
	public static void pull(final PullToRefreshBase<?> view) throws Exception {
		long t = SystemClock.uptimeMillis();
		int[] ys = { 10, 60, 80, 2000 };
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
		for (int y : ys) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, ys[ys.length - 1], 0));
		waitUntil(() -> !view.isRefreshing());
	}

	/**
	 * Waits for the activity that the given one starts, and returns its intent.
	 */
	public static Intent nextStarted(final Activity from) throws Exception {
		final Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return started[0];
	}
}

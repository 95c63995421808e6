package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.evbenor.ui.LoginActivity;
import com.evbenor.ui.R;

import backend.ApiServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import session.SessionManager;

import utilities.ObservingService;

/**
 * Each test gets a fresh web API replacement on a free port, with the app's setting pointed at it,
 * and a notification centre without the observers of earlier tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected ApiServer server;

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start(0);
		System.setProperty("evbenor.staging.api_url", server.baseUrl());
		Field instance = ObservingService.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void stopServer() {
		server.stop();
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

	public static <T extends Activity> T launch(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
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
	 * Waits for the activity that the given one starts, and returns its intent.
	 */
	public static Intent nextStarted(final Activity from) throws Exception {
		final Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return started[0];
	}
}

/*
 * Runs the app once end to end under Robolectric, pointing its staging API setting at a local
 * server and then building each activity the app asks to start. Between starts, the main looper is
 * advanced in 100 ms steps so that posted work and replies can arrive. At the end it takes the
 * last built activity that is not finishing, draws its window, and draws any showing dialog over
 * it.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.ApiServer;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host here, Robolectric: the web API replacement from stubs/ on a free port,
 * then the manifest's launcher activity. It plays the host's part for each activity the app then
 * starts, and at the end prints the texts on the screen and writes a PNG of it (target/screen.png).
 * Run: mvn -q test -Dtest=AppStart [-Dstart.seconds=10]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		ApiServer server = ApiServer.start(0);
		System.setProperty("evbenor.staging.api_url", server.baseUrl());
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The time budget in seconds comes from the start.seconds system property and defaults to
		// 10; for example, -Dstart.seconds=3 sets the deadline 3000 ms from now.
		long end = System.currentTimeMillis() + Long.getLong("start.seconds", 10) * 1000;
		List<Activity> stack = new ArrayList<Activity>();
		// The loop ends only when no start is pending and the deadline has passed, so a start
		// requested just before the deadline is still built.
		while (intent != null || System.currentTimeMillis() < end) {
			if (intent != null) {
				// The intent must name an explicit component, or getComponent() returns null and
				// this line throws a NullPointerException.
				Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				System.out.println("started " + screen.getSimpleName());
				stack.add(Robolectric.buildActivity(screen, intent).setup().get());
			}
			// idleFor runs due main-looper tasks on the simulated clock, while the real sleep
			// gives background threads and the server wall-clock time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
			// This takes the next recorded start intent off the queue and gives null when there is
			// none.
			intent = shadowOf(app).getNextStartedActivity();
		}
		Activity top = null;
		// The last unfinished activity in start order wins; if every activity is finishing, top
		// stays null and the next statement throws.
		for (Activity activity : stack) {
			if (!activity.isFinishing()) {
				top = activity;
			}
		}
		System.out.println("== " + top.getClass().getSimpleName() + ": " + top.getTitle());
		View screen = top.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		_printTexts(screen);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View window = dialog.getWindow().getDecorView();
			System.out.println("== dialog");
			_printTexts(window);
			// This centres the dialog on the screen; for example, a 320x470 screen and a 280x200
			// dialog give an offset of 20, 135.
			canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to target/screen.png");
		server.stop();
	}

	/**
	 * Walks the tree depth first and skips any subtree that is not shown, then prints each
	 * non-empty TextView, including its subclasses such as Button and EditText.
	 */
	private static void _printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				_printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

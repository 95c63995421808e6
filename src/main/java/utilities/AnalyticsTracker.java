package utilities;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import environment.EnvironmentManager;

public class AnalyticsTracker {
	private static AnalyticsTracker _uniqueInstance;
	
	/**
	 * Lazily creates the one instance; synchronized so concurrent first calls share it.
	 */
	public static synchronized AnalyticsTracker getInstance() {
		if (_uniqueInstance == null)
			_uniqueInstance = new AnalyticsTracker();

		return _uniqueInstance;
	}
	
	private AnalyticsTracker() {
		
	}
	
	/**
	 * Start a tracking session
	 * @param context
	 */
	public void startSession(Context context) {
		// The 10 is the dispatch interval in seconds for sending queued hits. Sessions start in
		// every environment; only the tracking calls check it.
		GoogleAnalyticsTracker.getInstance().startNewSession("UA-00000000-1", 10, context);
	}
	
	/**
	 * End a tracking session
	 */
	public void endSession() {
		GoogleAnalyticsTracker.getInstance().stopSession();
	}
	
	/**
	 * Track a page view, only if using Live.
	 * @param page
	 */
	public void trackPageView(String page) {
		// Any exception, including one from the environment lookup, is swallowed so that tracking
		// never breaks the caller.
		try {
			EnvironmentManager.Environment environment = EnvironmentManager.getInstance().getEnvironment();
			
			if (environment == EnvironmentManager.Environment.LIVE)
				GoogleAnalyticsTracker.getInstance().trackPageView(page);
		} catch (Exception e) {}
	}
	
	/**
	 * Track an event, only if using Live.
	 * @param category event category, e.g. "Button Presses"
	 * @param action event action, preferably in a hierarchal format seperated by slashes, e.g. "Login Screen/Login"
	 * @param label page label, preferably in a hierarchal format seperated by slashes, e.g. "Signup Page/Step 1"
	 */
	public void trackEvent(String category, String action, String label) {
		try {
			EnvironmentManager.Environment environment = EnvironmentManager.getInstance().getEnvironment();
			
			// Only LIVE sends the event; the trailing 0 is the numeric event value.
			if (environment == EnvironmentManager.Environment.LIVE)
				GoogleAnalyticsTracker.getInstance().trackEvent(category, action, label, 0);
		} catch (Exception e) {}
		
	}
}

/*
 * Stand-in for the BugSense crash-reporting client (com.bugsense.trace.BugSenseHandler): the app only
 * starts a session; nothing is collected or sent.
 */
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {

	public static void initAndStartSession(Context context, String apiKey) {}
}

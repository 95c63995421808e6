/*
 * Holds public static string names for the test-expiry outcomes, upload progress and one tag, and
 * each value repeats its field name exactly.
 */
package notifications;

public class AppNotifications {
	// Test expiry notifications
	public static String testExpireCompleteNotification = "testExpireCompleteNotification";
	public static String testExpireFailedNotification = "testExpireFailedNotification";
	
	// Upload progress
	public static String uploadProgressNotification = "uploadProgressNotification";
	
	// Tags
	public static String testExpireTag = "testExpireTag";
}

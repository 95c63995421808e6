/*
 * Holds the string names for locale download outcomes and their single tag, each value repeating
 * its field name.
 */
package notifications;

public class LocaleNotifications {
	// Locale download notifications
	public static String localeCompleteNotification = "localeCompleteNotification";
	public static String localeFailedNotification = "localeFailedNotification";
	
	// Tags
	public static String localeTag = "localeTag";
}

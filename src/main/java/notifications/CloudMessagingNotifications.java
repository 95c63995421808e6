/*
 * Holds string names for subscribe and unsubscribe outcomes, each with Complete, Failed and Bad
 * variants, plus one tag per operation; every value repeats its field name.
 */
package notifications;

public class CloudMessagingNotifications {
	// Notifications
	public static String subscribeCompleteNotification = "subscribeCompleteNotification";
	public static String subscribeFailedNotification = "subscribeFailedNotification";
	public static String subscribeBadNotification = "subscribeBadNotification";
	
	/**
	 * The unsubscribe set mirrors the subscribe set one for one, changing only the prefix.
	 */
	public static String unsubscribeCompleteNotification = "unsubscribeCompleteNotification";
	public static String unsubscribeFailedNotification = "unsubscribeFailedNotification";
	public static String unsubscribeBadNotification = "unsubscribeBadNotification";
	
	// Tags
	public static String subscribeTag = "subscribeTag";
	public static String unsubscribeTag = "unsubscribeTag";
}

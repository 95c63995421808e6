/*
 * Holds string names for the outcomes of four deposit operations (create, cancel, approve,
 * decline) and one tag for each; every value repeats its field name exactly.
 */
package notifications;

public class DepositNotifications {
	// Notifications
	public static String depositCreateCompleteNotification = "depositCreateCompleteNotification";
	public static String depositCreateFailedNotification = "depositCreateFailedNotification";
	public static String depositCreateBadNotification = "depositCreateBadNotification";
	
	public static String depositCancelCompleteNotification = "depositCancelCompleteNotification";
	public static String depositCancelFailedNotification = "depositCancelFailedNotification";
	public static String depositCancelBadNotification = "depositCancelBadNotification";
	
	/**
	 * Approve has only Complete and Failed names, with no Bad variant, unlike the other three
	 * deposit operations.
	 */
	public static String depositApproveCompleteNotification = "depositApproveCompleteNotification";
	public static String depositApproveFailedNotification = "depositApproveFailedNotification";
	
	/**
	 * Decline goes back to the three-name pattern of Complete, Failed and Bad.
	 */
	public static String depositDeclineCompleteNotification = "depositDeclineCompleteNotification";
	public static String depositDeclineFailedNotification = "depositDeclineFailedNotification";
	public static String depositDeclineBadNotification = "depositDeclineBadNotification";
	
	// Tags
	public static String depositCreateTag = "depositCreateTag";
	public static String depositApproveTag = "depositApproveTag";
	public static String depositDeclineTag = "depositDeclineTag";
	public static String depositCancelTag = "depositCancelTag";
}

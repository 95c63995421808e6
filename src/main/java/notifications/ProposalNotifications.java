/*
 * Holds string names for four proposal operations: download has Complete and Failed, while posted,
 * cancel and decline each add a Bad name; there is one tag per operation, and every value repeats
 * its field name.
 */
package notifications;

public class ProposalNotifications {
	// Notifications
	public static String proposalDownloadCompleteNotification = "proposalDownloadCompleteNotification";
	public static String proposalDownloadFailedNotification = "proposalDownloadFailedNotification";
	
	public static String proposalPostedCompleteNotification = "proposalPostedCompleteNotification";
	public static String proposalPostedFailedNotification = "proposalPostedFailedNotification";
	public static String proposalPostedBadNotification = "proposalPostedBadNotification";
	
	public static String proposalCancelCompleteNotification = "proposalCancelCompleteNotification";
	public static String proposalCancelFailedNotification = "proposalCancelFailedNotification";
	public static String proposalCancelBadNotification = "proposalCancelBadNotification";

	/**
	 * Cancel and decline mirror the matching groups in InvoiceNotifications and differ only in the
	 * proposal prefix, so their values stay distinct.
	 */
	public static String proposalDeclineCompleteNotification = "proposalDeclineCompleteNotification";
	public static String proposalDeclineFailedNotification = "proposalDeclineFailedNotification";
	public static String proposalDeclineBadNotification = "proposalDeclineBadNotification";
	
	// Tags
	public static String proposalDownloadTag = "proposalDownloadTag";
	public static String proposalPostedTag = "proposalPostedTag";
	public static String proposalCancelTag = "proposalCancelTag";
	public static String proposalDeclineTag = "proposalDeclineTag";
}

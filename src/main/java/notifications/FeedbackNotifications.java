/*
 * Holds string names for four feedback operations, each with Complete, Failed and Bad variants,
 * and one tag per operation; every value repeats its field name exactly.
 */
package notifications;

public class FeedbackNotifications {
	// Notifications
	public static String hourlieReviewsCompleteNotification = "hourlieReviewsCompleteNotification";
	public static String hourlieReviewsFailedNotification = "hourlieReviewsFailedNotification";
	public static String hourlieReviewsBadNotification = "hourlieReviewsBadNotification";

	public static String userReviewsCompleteNotification = "userReviewsCompleteNotification";
	public static String userReviewsFailedNotification = "userReviewsFailedNotification";
	public static String userReviewsBadNotification = "userReviewsBadNotification";
	
	public static String feedbackStreamReplyCompleteNotification = "feedbackStreamReplyCompleteNotification";
	public static String feedbackStreamReplyFailedNotification = "feedbackStreamReplyFailedNotification";
	public static String feedbackStreamReplyBadNotification = "feedbackStreamReplyBadNotification";
	
	public static String userPostedFeedbackCompleteNotification = "userPostedFeedbackCompleteNotification";
	public static String userPostedFeedbackFailedNotification = "userPostedFeedbackFailedNotification";
	public static String userPostedFeedbackBadNotification = "userPostedFeedbackBadNotification";
	
	// Tags
	public static String hourlieReviewsDownloadTag = "hourlieReviewsDownloadTag";
	public static String userReviewsDownloadTag = "userReviewsDownloadTag";
	public static String feedbackStreamReplyTag = "feedbackStreamReplyTag";
	public static String userPostedFeedbackTag = "userPostedFeedbackTag";
}

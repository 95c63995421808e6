/*
 * Holds string names for twelve hourlie operations and one tag for each. Most operations have only
 * Complete and Failed names, and the posted operation alone adds a Bad name. Every value repeats
 * its field name, except the two all-count names, whose values drop the word Manager.
 */
package notifications;

public class HourlieNotifications {
	// Notifications
	public static String hourlieDownloadCompleteNotification = "hourlieDownloadCompleteNotification";
	public static String hourlieDownloadFailedNotification = "hourlieDownloadFailedNotification";
	
	public static String hourlieCategoryDownloadCompleteNotification = "hourlieCategoryDownloadCompleteNotification";
	public static String hourlieCategoryDownloadFailedNotification = "hourlieCategoryDownloadFailedNotification";
	
	/**
	 * The field says hourlieManagerAllCount but the value is hourlieAllCount, so any code matching
	 * by string must use the value, not text built from the field name.
	 */
	public static String hourlieManagerAllCountCompleteNotification = "hourlieAllCountCompleteNotification";
	public static String hourlieManagerAllCountFailedNotification = "hourlieAllCountFailedNotification";
	
	public static String hourlieHomeListCompleteNotification = "hourlieHomeListCompleteNotification";
	public static String hourlieHomeListFailedNotification = "hourlieHomeListFailedNotification";
	
	public static String hourlieListCompleteNotification = "hourlieListCompleteNotification";
	public static String hourlieListFailedNotification = "hourlieListFailedNotification";
	
	/**
	 * Starred and IsStarred are two separate operations with their own pairs and tags, and their
	 * values are distinct.
	 */
	public static String hourlieStarredCompleteNotification = "hourlieStarredCompleteNotification";
	public static String hourlieStarredFailedNotification = "hourlieStarredFailedNotification";
	
	public static String hourlieIsStarredCompleteNotification = "hourlieIsStarredCompleteNotification";
	public static String hourlieIsStarredFailedNotification = "hourlieIsStarredFailedNotification";
	
	public static String hourlieReviewsAndRatingCompleteNotification = "hourlieReviewsAndRatingCompleteNotification";
	public static String hourlieReviewsAndRatingFailedNotification = "hourlieReviewsAndRatingFailedNotification";
	
	public static String hourliePausedCompleteNotification = "hourliePausedCompleteNotification";
	public static String hourliePausedFailedNotification = "hourliePausedFailedNotification";
	
	/**
	 * Image and video posting have separate pairs and separate tags rather than sharing one.
	 */
	public static String hourliePostImageCompleteNotification = "hourliePostImageCompleteNotification";
	public static String hourliePostImageFailedNotification = "hourliePostImageFailedNotification";
	
	public static String hourliePostVideoCompleteNotification = "hourliePostVideoCompleteNotification";
	public static String hourliePostVideoFailedNotification = "hourliePostVideoFailedNotification";
	
	public static String hourliePostedCompleteNotification = "hourliePostedCompleteNotification";
	public static String hourliePostedFailedNotification = "hourliePostedFailedNotification";
	public static String hourliePostedBadNotification = "hourliePostedBadNotification";
	
	// Tags
	public static String hourlieDownloadTag = "hourlieDownloadTag";
	public static String hourlieCategoryDownloadTag = "hourlieCategoryDownloadTag";
	/**
	 * Unlike the two all-count notification values, this tag value keeps the word Manager,
	 * matching its field name.
	 */
	public static String hourlieManagerAllCountTag = "hourlieManagerAllCountTag";
	public static String hourlieHomeListTag = "hourlieHomeListTag";
	public static String hourlieListTag = "hourlieListTag";
	public static String hourlieStarredTag = "hourlieStarredTag";
	public static String hourlieIsStarredTag = "hourlieIsStarredTag";
	public static String hourlieReviewsAndRatingTag = "hourlieReviewsAndRatingTag";
	public static String hourliePausedTag = "hourliePausedTag";
	public static String hourliePostImageTag = "hourliePostImageTag";
	public static String hourliePostVideoTag = "hourliePostVideoTag";
	public static String hourliePostedTag = "hourliePostedTag";
}

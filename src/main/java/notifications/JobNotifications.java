/*
 * Holds string names for nine job operations and one tag for each. Most failure names use Fail
 * rather than Failed, and only the posted operation has a Bad name. Most values repeat their field
 * names, but two do not, so string matching must go by the value.
 */
package notifications;

public class JobNotifications {
	// Notifications
	public static String jobCategoryDownloadCompleteNotification = "jobCategoryDownloadCompleteNotification";
	public static String jobCategoryDownloadFailedNotification = "jobCategoryDownloadFailedNotification";
	
	/**
	 * The three job-manager success names carry no Complete suffix, unlike the other operations.
	 */
	public static String jobManagerJobNotification = "jobManagerJobNotification";
	/**
	 * This value is jobManagerFailNotification, without the second Job that the field name has.
	 */
	public static String jobManagerJobFailNotification = "jobManagerFailNotification";
	
	public static String jobManagerJobAllCountNotification = "jobManagerJobAllCountNotification";
	public static String jobManagerJobAllCountFailNotification = "jobManagerJobAllCountFailNotification";
	
	public static String jobManagerJobListNotification = "jobManagerJobListNotification";
	public static String jobManagerJobListFailNotification = "jobManagerJobListFailNotification";
	
	public static String jobPausedCompleteNotification = "jobPausedCompleteNotification";
	public static String jobPausedFailNotification = "jobPausedFailNotification";
	
	public static String jobStarredCompleteNotification = "jobStarredCompleteNotification";
	public static String jobStarredFailNotification = "jobStarredFailNotification";
	
	public static String jobPostedCompleteNotification = "jobPostedCompleteNotification";
	public static String jobPostedFailNotification = "jobPostedFailNotification";
	public static String jobPostedBadNotification = "jobPostedBadNotification";
	
	public static String jobImagePostedCompleteNotification = "jobImagePostedCompleteNotification";
	public static String jobImagePostedFailNotification = "jobImagePostedFailNotification";
	
	public static String jobIsStarredCompleteNotification = "jobIsStarredCompleteNotification";
	public static String jobIsStarredFailNotification = "jobIsStarredFailNotification";
	
	// Tags
	public static String jobManagerJobTag = "jobManagerJobTag";
	public static String jobManagerAllCountTag = "jobManagerAllCountTag";
	public static String jobManagerJobListTag = "jobManagerJobListTag";
	/**
	 * The field is jobCategoryManagerCategoryTag, but its value is jobCategoryManagerTag.
	 */
	public static String jobCategoryManagerCategoryTag = "jobCategoryManagerTag";
	public static String jobPausedTag = "jobPausedTag";
	public static String jobStarredTag = "jobStarredTag";
	public static String jobIsStarredTag = "jobIsStarredTag";
	public static String jobPostedTag = "jobPostedTag";
	public static String jobImagePostedTag = "jobImagePostedTag";
}

/*
 * Holds the outcome keys and tags for fetching a user's notifications and the count of new ones.
 * Each fetch has Complete and Failed keys. The flip tag has no key pair of its own in this class.
 */
package notifications;

public class UserNotificationsNotifications
{
    //binds
    public static String userNotificationsCompleteNotification = "userNotificationsCompleteNotification";
    public static String userNotificationsFailedNotification = "userNotificationsFailedNotification";

    public static String userNewNotificationsCompleteNotification = "userNewNotificationsCompleteNotification";
    public static String userNewNotificationsFailedNotification = "userNewNotificationsFailedNotification";

    //tags
    public static String userNotificationsTag = "userNotificationsTag";
    /**
     * userNotificationsFlipTag is the only tag here without matching Complete and Failed keys.
     */
    public static String userNotificationsFlipTag = "userNotificationsFlipTag";
    public static String userNewNotificationsTag = "userNewNotificationsTag";
}

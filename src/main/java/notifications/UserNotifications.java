/*
 * Defines the string keys that user-account operations use to signal their outcome, plus one tag
 * string per operation, all as public static fields. Most operations have a Complete key and a
 * Failed key. Login, contact, create and edit also have a Bad key, a third outcome apart from
 * failure. Every key and tag here holds text equal to its field name, so the field and its literal
 * name the same event.
 */
package notifications;

public class UserNotifications
{
    //binds
    public static String userViewCompleteNotification = "userViewCompleteNotification";
    /**
     * Senders and listeners must share the same field for a pair, since the string is the only
     * thing that links a posted outcome to its handler.
     */
    public static String userViewFailedNotification = "userViewFailedNotification";

    public static String userListCompleteNotification = "userListCompleteNotification";
    public static String userListFailedNotification = "userListFailedNotification";

    public static String userLoginCompleteNotification = "userLoginCompleteNotification";
    public static String userLoginFailedNotification = "userLoginFailedNotification";
    /**
     * Login has three outcomes: Complete, Failed and Bad, with Bad separate from a general
     * failure.
     */
    public static String userLoginBadNotification = "userLoginBadNotification";

    public static String userLogoutCompleteNotification = "userLogoutCompleteNotification";
    public static String userLogoutFailedNotification = "userLogoutFailedNotification";

    public static String userIsGuestCompleteNotification = "userIsGuestCompleteNotification";
    public static String userIsGuestFailedNotification = "userIsGuestFailedNotification";

    /**
     * The IsGuestSeconday keys form a pair apart from IsGuest, with their own tag. Events for one
     * are never delivered to listeners of the other.
     */
    public static String userIsGuestSecondayCompleteNotification = "userIsGuestSecondayCompleteNotification";
    public static String userIsGuestSecondayFailedNotification = "userIsGuestSecondayFailedNotification";

    public static String userContactCompleteNotification = "userContactCompleteNotification";
    public static String userContactFailedNotification = "userContactFailedNotification";
    /**
     * Contact, like login, create and edit, carries a Bad key as a third outcome.
     */
    public static String userContactBadNotification = "userContactBadNotification";
    
    public static String userCurrencyCompleteNotification = "userCurrencyCompleteNotification";
    public static String userCurrencyFailedNotification = "userCurrencyFailedNotification";
    
    public static String userCreateCompleteNotification = "userCreateCompleteNotification";
    public static String userCreateFailedNotification = "userCreateFailedNotification";
    public static String userCreateBadNotification = "userCreateBadNotification";
    
    public static String userPostImageCompleteNotification = "userPostImageCompleteNotification";
    public static String userPostImageFailedNotification = "userPostImageFailedNotification";
    
    public static String userOnlineCompleteNotification = "userOnlineCompleteNotification";
    public static String userOnlineFailedNotification = "userOnlineFailedNotification";
    
    public static String userEditCompleteNotification = "userEditCompleteNotification";
    public static String userEditFailedNotification = "userEditFailedNotification";
    public static String userEditBadNotification = "userEditBadNotification";

    //tags
    public static String userViewTag = "userViewTag";
    /**
     * There is one tag for each operation group above, and each tag's value matches its field
     * name.
     */
    public static String userListTag = "userListTag";
    public static String userLoginTag = "userLoginTag";
    public static String userLogoutTag = "userLogoutTag";
    public static String userIsGuestTag = "userIsGuestTag";
    public static String userIsGuestSecondayTag = "userIsGuestSecondayTag";
    public static String userContactTag = "userContactTag";
    public static String userCurrencyTag = "userCurrencyTag";
    public static String userCreateTag = "userCreateTag";
    public static String userPostImageTag = "userPostImageTag";
    public static String userOnlineTag = "userOnlineTag";
    public static String userEditTag = "userEditTag";
}

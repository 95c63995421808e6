/*
 * Defines the string keys that stream operations use to signal their outcome, plus a separate set
 * of tag strings, all held as public static fields. Each operation has a Complete key and a Failed
 * key, and each key's text equals its field name. Code that posts an outcome and code that listens
 * for it must both refer to the same field for the match to hold.
 */
package notifications;

public class StreamNotifications
{
    //binds
    public static String streamViewCompleteNotification = "streamViewCompleteNotification";
    /**
     * Each pair splits one operation's result into success and failure, so a listener registers
     * for both keys of an operation to learn either outcome.
     */
    public static String streamViewFailedNotification = "streamViewFailedNotification";

    public static String streamListCompleteNotification = "streamListCompleteNotification";
    public static String streamListFailedNotification = "streamListFailedNotification";

    public static String streamReadCompleteNotification = "streamReadCompleteNotification";
    public static String streamReadFailedNotification = "streamReadFailedNotification";

    public static String streamStarredCompleteNotification = "streamStarredCompleteNotification";
    public static String streamStarredFailedNotification = "streamStarredFailedNotification";

    public static String streamArchivedCompleteNotification = "streamArchivedCompleteNotification";
    public static String streamArchivedFailedNotification = "streamArchivedFailedNotification";

    public static String streamMessageListCompleteNotification = "streamMessageListCompleteNotification";
    public static String streamMessageListFailedNotification = "streamMessageListFailedNotification";

    public static String streamMessageCountCompleteNotification = "streamMessageCountCompleteNotification";
    public static String streamMessageCountFailedNotification = "streamMessageCountFailedNotification";
    
    public static String streamNewCountCompleteNotification = "streamNewCountCompleteNotification";
    public static String streamNewCountFailedNotification = "streamNewCountFailedNotification";
    
    public static String streamSendMessageCompleteNotification = "streamSendMessageCompleteNotification";
    public static String streamSendMessageFailedNotification = "streamSendMessageFailedNotification";
    /**
     * Send-message is the only stream operation with a third Bad key beside Complete and Failed,
     * which gives a separate outcome from a general failure.
     */
    public static String streamSendMessageBadNotification = "streamSendMessageBadNotification";
    
    //tags
    public static String streamViewTag = "streamViewDownloadTag";
    /**
     * Tags form a set of strings apart from the bind keys. streamViewTag, declared just above,
     * holds "streamViewDownloadTag" rather than its own field name, so matching on the literal
     * "streamViewTag" will not find it.
     */
    public static String streamListDownloadTag = "streamListDownloadTag";
    public static String streamReadTag = "streamReadTag";
    public static String streamStarredTag = "streamStarredTag";
    public static String streamArchivedTag = "streamArchivedTag";
    public static String streamMessageListTag = "streamMessageListTag";
    public static String streamMessageCountTag = "streamMessageCountTag";
    public static String streamNewCountTag = "streamNewCountTag";
    public static String streamSendMessageTag = "streamSendMessageTag";
}

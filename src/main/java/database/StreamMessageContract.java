/*
 * Table and column name constants for the messages inside a stream. Each row carries its author,
 * its parent stream, timing and text, flags for system messages and attachments, and a set of data
 * columns for structured content such as amounts, deposits, ratings and reply permissions.
 * Attachments live in their own table keyed by the same streamMessageId name.
 */
package database;

import android.provider.BaseColumns;

/**
 * Define stream message table schema
 */
public class StreamMessageContract {

    /**
     * Private so the holder is never instantiated.
     */
    private StreamMessageContract () {}

    public abstract class StreamMessageSchema implements BaseColumns {

        public static final String STREAM_MESSAGE_TABLE_NAME = "StreamMessage";

        public static final String COLUMN_STREAM_MESSAGE_AUTHOR_ID = "streamMessageAuthorId";
        /**
         * The parent link uses the column name streamId, the same string as StreamContract's
         * stream id, while the message's own id uses streamMessageId; code must go by these
         * values, not the constant names.
         */
        public static final String COLUMN_STREAM_MESSAGE_PARENT_ID = "streamId";
        public static final String COLUMN_STREAM_MESSAGE_STREAM_ID = "streamMessageId";

        public static final String COLUMN_STREAM_MESSAGE_CREATED_AT = "streamMessageCreatedAt";
        public static final String COLUMN_STREAM_MESSAGE_TYPE = "streamMessageType";
        public static final String COLUMN_STREAM_MESSAGE_TITLE = "streamMessageTitle";

        public static final String COLUMN_STREAM_MESSAGE_TEXT = "streamMessageText";
        public static final String COLUMN_STREAM_MESSAGE_EVENT = "streamMessageEvent";
        public static final String COLUMN_STREAM_MESSAGE_COMMENT = "streamMessageComment";

        public static final String COLUMN_STREAM_MESSAGE_IS_SYSTEM = "streamMessageIsSystem";
        /**
         * Only a has-attachments flag; the attachment rows themselves are in
         * StreamMessageAttachment.
         */
        public static final String COLUMN_STREAM_MESSAGE_ATTACHMENTS = "streamMessageHasAttachments";

        public static final String COLUMN_STREAM_MESSAGE_DATA_ID = "streamMessageDataId";
        public static final String COLUMN_STREAM_MESSAGE_DATA_REPLY = "streamMessageDataReply";
        public static final String COLUMN_STREAM_MESSAGE_DATA_STATE = "streamMessageDataState";
        public static final String COLUMN_STREAM_MESSAGE_CURRENCY = "streamMessageCurrency";
        public static final String COLUMN_STREAM_MESSAGE_DATA_ALLOWS_REPLY = "streamMessageDataAllowsReply";
        public static final String COLUMN_STREAM_MESSAGE_DATA_ALLOWS_FEEDBACK = "streamMessageDataAllowsFeedback";
        public static final String COLUMN_STREAM_MESSAGE_DATA_AMOUNT = "streamMessageDataAmount";
        public static final String COLUMN_STREAM_MESSAGE_DATA_UNIT = "streamMessageDataUnit";
        public static final String COLUMN_STREAM_MESSAGE_DATA_RATING = "streamMessageDataRating";
        public static final String COLUMN_STREAM_MESSAGE_DATA_DEPOSIT = "streamMessageDataDeposit";

    }

}

/*
 * Table and column names for files attached to stream messages, one URL, type and name per row.
 */
package database;

import android.provider.BaseColumns;

/**
 * Define stream message attachment table schema
 */
public class StreamMessageAttachmentContract {

    public abstract class StreamMessageAttachmentSchema implements BaseColumns {

        public static final String STREAM_MESSAGE_ATTACHMENT_TABLE_NAME = "StreamMessageAttachment";

        /**
         * Its value, streamMessageId, is the same string StreamMessage uses for
         * COLUMN_STREAM_MESSAGE_STREAM_ID, so both tables name the message key alike.
         */
        public static final String COLUMN_STREAM_MESSAGE_ATTACHMENT_STREAM_ID = "streamMessageId";

        public static final String COLUMN_STREAM_MESSAGE_ATTACHMENT_URL = "attachmentUrl";
        public static final String COLUMN_STREAM_MESSAGE_ATTACHMENT_TYPE = "attachmentType";
        public static final String COLUMN_STREAM_MESSAGE_ATTACHMENT_NAME = "attachmentName";
    }

}

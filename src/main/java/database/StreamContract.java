/*
 * Table and column name constants for streams; each stream row ties a job and a participant to
 * timestamps, status fields, a last-message summary and permission flags. The StreamMessage schema
 * reuses the streamId column name for its parent id.
 */
package database;

import android.provider.BaseColumns;

/**
 * Define stream table schema
 */
public class StreamContract {

    public abstract class StreamContractSchema implements BaseColumns {

        public static final String STREAM_TABLE_NAME = "Stream";

        /**
         * The stream's own id, kept apart from the _ID column inherited from BaseColumns.
         */
        public static final String COLUMN_STREAM_ID = "streamId";
        public static final String COLUMN_STREAM_JOB_ID = "streamJobId";
        public static final String COLUMN_STREAM_PARTICIPANT_ID = "streamParticipantId";

        public static final String COLUMN_STREAM_CREATED_AT = "streamCreatedAt";
        public static final String COLUMN_STREAM_UPDATED_AT = "streamUpdatedAt";
        public static final String COLUMN_STREAM_READ_AT = "streamReadAt";

        public static final String COLUMN_STREAM_TITLE = "streamTitle";
        public static final String COLUMN_STREAM_DESCRIPTION = "streamDescription";
        public static final String COLUMN_STREAM_HOURLIE_ID = "streamHourlieId";

        public static final String COLUMN_STREAM_FOLDER = "streamFolder";
        public static final String COLUMN_STREAM_STATUS = "streamStatus";
        public static final String COLUMN_STREAM_ESCROW_AMOUNT = "streamEscrowAmount";
        public static final String COLUMN_STREAM_PROPOSAL_STATUS = "streamProposalStatus";
        public static final String COLUMN_STREAM_CLARIFICATION_STATUS = "streamClarificationStatus";
        public static final String COLUMN_STREAM_CURRENCY = "streamCurrency";
        /**
         * The stored column is named streamSeller, and the starred flag below is isStreamStarred;
         * SQL must use these values, not the constant names.
         */
        public static final String COLUMN_STREAM_IS_SELLER = "streamSeller";

        /**
         * Id and text of the last message, held on the stream row itself.
         */
        public static final String COLUMN_STREAM_LAST_MESSAGE_ID = "streamLastMessageId";
        public static final String COLUMN_STREAM_LAST_MESSAGE = "streamLastMessage";

        /**
         * One permission column each for deposit, invoice and proposal.
         */
        public static final String COLUMN_STREAM_PERMISSION_DEPOSIT = "streamPermissionDeposit";
        public static final String COLUMN_STREAM_PERMISSION_INVOICE = "streamPermissionInvoice";
        public static final String COLUMN_STREAM_PERMISSION_PROPOSAL = "streamPermissionProposal";

        public static final String COLUMN_STREAM_IS_STARRED = "isStreamStarred";
    }

}

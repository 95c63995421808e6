/*
 * Table and column name constants for proposals; the nested schema also exposes BaseColumns' _ID
 * next to its own proposalId column.
 */
package database;

import android.provider.BaseColumns;

/**
 * Define proposal table schema
 */
public class ProposalContract {

    /**
     * Keeps the holder from being instantiated; callers reach the constants through
     * ProposalSchema.
     */
    private ProposalContract() {}

    public abstract class ProposalSchema implements BaseColumns {

        public static final String PROPOSAL_TABLE_NAME = "Proposal";

        public static final String COLUMN_PROPOSAL_ID = "proposalId";
        /**
         * Link a proposal to its job, sender and recipient by their ids.
         */
        public static final String COLUMN_PROPOSAL_JOB_ID = "proposalJobId";
        public static final String COLUMN_PROPOSAL_SENDER_ID = "proposalSenderId";
        public static final String COLUMN_PROPOSAL_RECEPIENT_ID = "proposalRecepientId";

        /**
         * Amount, status, creation time and deposit describe the offer itself.
         */
        public static final String COLUMN_PROPOSAL_AMOUNT = "proposalAmount";
        public static final String COLUMN_PROPOSAL_STATUS = "proposalStatus";
        public static final String COLUMN_PROPOSAL_CREATED_AT = "proposalCreatedAt";
        public static final String COLUMN_PROPOSAL_DEPOSIT = "proposalDeposit";

        public static final String COLUMN_PROPOSAL_QUANTITY = "proposalQuantity";
        public static final String COLUMN_PROPOSAL_UNIT = "proposalUnit";

    }

}

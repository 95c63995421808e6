/*
 * Column name constants for the line items of a proposal, each row tied to its parent through
 * proposalParentId.
 */
package database;

import android.provider.BaseColumns;

/**
 * Define proposal item table schema
 */
public class ProposalItemContract {

    /**
     * Never instantiated; the class only groups constants.
     */
    private ProposalItemContract() {}

    public abstract class ProposalItemSchema implements BaseColumns {

        public static final String PROPOSAL_ITEM_TABLE_NAME = "ProposalItem";

        public static final String COLUMN_PROPOSAL_ITEM_PARENT_ID = "proposalParentId";
        public static final String COLUMN_PROPOSAL_ITEM_DESCRIPTION = "proposalItemDescription";
        public static final String COLUMN_PROPOSAL_ITEM_NET_RATE= "proposalNetRate";

    }

}

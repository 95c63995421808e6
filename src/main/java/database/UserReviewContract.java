/*
 * Holds two tables' names in one schema: reviews of a user and replies to those reviews. A reply
 * row links to its review through userReviewParentId.
 */
package database;

import android.provider.BaseColumns;

/**
 * Define user review table schema
 */
public class UserReviewContract {

    /**
     * Private so the holder is never instantiated.
     */
    private UserReviewContract () {}

    public abstract class UserReviewSchema implements BaseColumns {

        public static final String USER_REVIEW_TABLE_NAME = "UserReview";

        public static final String COLUMN_USER_REVIEW_ID = "userReviewId";
        public static final String COLUMN_USER_REVIEW_PARENT_ID = "userParentId";
        public static final String COLUMN_USER_REVIEW_USER_ID = "reviewUserId";
        public static final String COLUMN_USER_REVIEW_CREATED_AT = "reviewCreatedAt";
        public static final String COLUMN_USER_REVIEW_COMMENT = "reviewComment";
        public static final String COLUMN_USER_REVIEW_RATING = "reviewRating";

        public static final String USER_REVIEW_REPLY_TABLE_NAME = "UserReviewReply";

        public static final String COLUMN_USER_REVIEW_REPLY_PARENT_ID = "userReviewParentId";
        /**
         * These share the strings reviewCreatedAt and reviewComment with the review columns; they
         * don't clash because they sit in a different table.
         */
        public static final String COLUMN_USER_REVIEW_REPLY_CREATED_AT = "reviewCreatedAt";
        public static final String COLUMN_USER_REVIEW_REPLY_COMMENT = "reviewComment";

    }

}

/*
 * Table and column name constants for items in a user's portfolio, each row tied to its owner by
 * userId.
 */
package database;

import android.provider.BaseColumns;

/**
 * Define user portfolio item table schema
 */
public class UserPortfolioItemContract {

    public abstract class UserPortfolioItemSchema implements BaseColumns {

        public static final String USER_PORTFOLIO_ITEM_TABLE_NAME = "UserPortfolioItem";

        public static final String COLUMN_USER_PORTFOLIO_ITEM_USER_ID = "userId";

        /**
         * Full item URL and a thumbnail URL, with isImage telling whether the item is an image.
         */
        public static final String COLUMN_USER_PORTFOLIO_ITEM_URL = "itemUrl";
        public static final String COLUMN_USER_PORTFOLIO_THUMB_URL = "thumbUrl";

        public static final String COLUMN_USER_PORTFOLIO_ITEM_NAME = "itemName";
        public static final String COLUMN_USER_PORTFOLIO_IS_IMAGE = "isImage";

    }

}

/*
 * Table and column names for saved searches, each row holding a term and a count, plus
 * BaseColumns' _ID.
 */
package database;

import android.provider.BaseColumns;

/**
 * Define saved search table schema
 */
public class SavedSearchContract {

    public abstract class SavedSearchSchema implements BaseColumns {

        public static final String SAVED_SEARCH_TABLE_NAME = "SavedSearch";

        public static final String COLUMN_SAVED_SEARCH_TERM = "savedSearchTerm";
        public static final String COLUMN_SAVED_SEARCH_COUNT = "savedSearchCount";

    }

}

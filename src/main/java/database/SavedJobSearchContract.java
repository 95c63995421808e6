/*
 * Table and column names for saved job searches: a search term and its count.
 */
package database;

import android.provider.BaseColumns;

/**
 * Define saved job search table schema
 */
public class SavedJobSearchContract {

    public abstract class SavedJobSearchSchema implements BaseColumns {

        public static final String SAVED_JOB_SEARCH_TABLE_NAME = "SavedJobSearch";

        /**
         * Same column strings as SavedSearch; only the table name differs.
         */
        public static final String COLUMN_SAVED_JOB_SEARCH_TERM = "savedSearchTerm";
        public static final String COLUMN_SAVED_JOB_SEARCH_COUNT = "savedSearchCount";

    }

}

/*
 * Table and column name constants for saved jobs, grouped in an abstract nested schema that
 * inherits _ID and _COUNT from BaseColumns.
 */
package database;

import android.provider.BaseColumns;

/**
 * Define saved job table schema
 */
public class SavedJobContract {

    public abstract class SavedJobSchema implements BaseColumns {

        public static final String SAVED_JOB_TABLE_NAME = "SavedJob";

        public static final String COLUMN_SAVED_JOB_TITLE = "savedJobTitle";
        public static final String COLUMN_SAVED_JOB_DESCRIPTION = "savedJobDescription";

        /**
         * One budget column per currency, EUR, GBP and USD, rather than a single amount with a
         * currency column.
         */
        public static final String COLUMN_SAVED_JOB_BUDGET_EUR = "savedJobBudgetEUR";
        public static final String COLUMN_SAVED_JOB_BUDGET_GBP = "savedJobBudgetGBP";
        public static final String COLUMN_SAVED_JOB_BUDGET_USD = "savedJobBudgetUSD";

        public static final String COLUMN_SAVED_JOB_UNIT = "savedJobUnit";

    }

}

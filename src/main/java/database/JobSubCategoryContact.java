/*
 * Table and column name constants for job sub-categories, with _ID and _COUNT inherited from
 * BaseColumns.
 */
package database;

import android.provider.BaseColumns;

/**
 * Define sub job category table schema
 */
public class JobSubCategoryContact {

    /**
     * Private constructor: the class only groups constants and is never instantiated.
     */
    private JobSubCategoryContact() {}

    public abstract class JobSubCategorySchema implements BaseColumns {

        public static final String JOB_SUB_CATEGORY_TABLE_NAME = "JobSubCategory";

        public static final String COLUMN_JOB_CATEGORY_ID = "jobCategoryId";

        public static final String COLUMN_SUB_JOB_CATEGORY_ID = "jobSubCategoryId";
        public static final String COLUMN_SUB_JOB_CATEGORY_NAME = "jobSubCategoryName";
        public static final String COLUMN_SUB_JOB_CATEGORY_COUNT = "jobSubCategoryCount";

    }

}

/*
 * Table and column name constants for job templates, with an id, category, title, description,
 * per-currency budgets and a unit, alongside BaseColumns' _ID.
 */
package database;

import android.provider.BaseColumns;

/**
 * Define template job table schema
 */
public class TemplateJobContract {

    public abstract class TemplateJobSchema implements BaseColumns {

        public static final String TEMPLATE_JOB_TABLE_NAME = "TemplateJob";

        /**
         * The template's own id, separate from the inherited _ID.
         */
        public static final String COLUMN_TEMPLATE_JOB_ID = "templateJobId";
        public static final String COLUMN_TEMPLATE_JOB_CATEGORY = "templateJobCategory";

        public static final String COLUMN_TEMPLATE_JOB_TITLE = "templateJobTitle";
        public static final String COLUMN_TEMPLATE_JOB_DESCRIPTION = "templateJobDescription";

        /**
         * Budget split into one column per currency, the same layout as SavedJob's budget columns.
         */
        public static final String COLUMN_TEMPLATE_JOB_BUDGET_EUR = "templateJobBudgetEUR";
        public static final String COLUMN_TEMPLATE_JOB_BUDGET_GBP = "templateJobBudgetGBP";
        public static final String COLUMN_TEMPLATE_JOB_BUDGET_USD = "templateJobBudgetUSD";

        public static final String COLUMN_TEMPLATE_JOB_UNIT = "templateJobUnit";

    }

}

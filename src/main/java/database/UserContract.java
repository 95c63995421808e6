/*
 * Table and column name constants for user profiles: identity and type, names, about and CV text,
 * level and ratings, location, pay rates, currency, professional details, photo, verification and
 * certification flags, and registration date. The nested schema inherits _ID from BaseColumns
 * alongside its own memberId column.
 */
package database;

import android.provider.BaseColumns;

/**
 * Define user table schema
 */
public class UserContract {

    public abstract class UserSchema implements BaseColumns {

        public static final String USER_TABLE_NAME = "User";

        /**
         * The user id column is named memberId; every column value here uses the member prefix
         * even though the constants say USER.
         */
        public static final String COLUMN_USER_ID = "memberId";
        public static final String COLUMN_USER_TYPE = "memberType";

        public static final String COLUMN_USER_FIRST_NAME = "memberFirstName";
        public static final String COLUMN_USER_LAST_NAME = "memberLastName";
        public static final String COLUMN_USER_COMPANY_NAME = "memberCompanyName";

        public static final String COLUMN_USER_ABOUT = "memberAbout";
        public static final String COLUMN_USER_CV = "memberCV";

        /**
         * Level, rating and review count, with a separate feedback score column further down.
         */
        public static final String COLUMN_USER_LEVEL = "memberLevel";
        public static final String COLUMN_USER_RATING = "memberRating";
        public static final String COLUMN_USER_REVIEW_COUNT = "memberReviewCount";

        public static final String COLUMN_USER_COUNTRY_CODE = "memberCountryCode";
        public static final String COLUMN_USER_CITY = "memberCity";

        /**
         * One pay-rate column per currency, next to a separate memberCurrency column.
         */
        public static final String COLUMN_USER_PAY_RATE_EUR = "memberPayRateEUR";
        public static final String COLUMN_USER_PAY_RATE_GBP = "memberPayRateGBP";
        public static final String COLUMN_USER_PAY_RATE_USD = "memberPayRateUSD";

        public static final String COLUMN_USER_CURRENCY = "memberCurrency";

        public static final String COLUMN_USER_FEEDBACK_SCORE = "memberFeedbackScore";

        public static final String COLUMN_USER_INDUSTRY = "memberIndustry";
        public static final String COLUMN_USER_JOB_TITLE = "memberJobTitle";
        public static final String COLUMN_USER_WEBSITE = "memberWebsite";

        public static final String COLUMN_USER_PHOTO = "memberPhoto";
        public static final String COLUMN_USER_VERIFIED = "memberVerified";

        /**
         * Certification value and its badge in two columns.
         */
        public static final String COLUMN_USER_CERT = "memberCERT";
        public static final String COLUMN_USER_CERT_BADGE = "memberCERTBadge";

        public static final String COLUMN_USER_REGISTARTION_DATE = "memberRegistrationDate";
    }

}

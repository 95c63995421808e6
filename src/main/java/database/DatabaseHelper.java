/*
 * Defines the app's local SQLite schema of 28 tables and manages its lifecycle through Android's
 * SQLiteOpenHelper. The constructor only records the file name and version. The first call to
 * getWritableDatabase or getReadableDatabase opens the file, and the framework then calls onCreate
 * for a new file or onUpgrade when the stored version is below DB_VERSION. An upgrade drops every
 * table and rebuilds the schema, so locally stored rows don't survive a version bump. Both open
 * methods take an instance lock and a class-wide lock, so concurrent opens from several threads or
 * helper instances run one at a time.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Every instance points at the same file name, so several instances share one database file; the
 * static lock in the open methods is what coordinates them.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String TAG = "PPHSQLiteHelper";
    /**
     * Schema version compared with the number stored in the database file. Raising it, for example
     * from 166 to 167, makes the next open run onUpgrade, which wipes and recreates every table.
     * Any change to a CREATE statement below needs such a bump, or existing installs keep the
     * tables they already have, because onCreate never runs again for an existing file.
     */
    public static final int DB_VERSION = 166;
    /**
     * Bare file name, resolved by SQLiteOpenHelper inside the app's private databases directory.
     */
    public static final String DB_NAME = "pphdb.db";
    /**
     * SEPARATOR
     */
    public static final String LEFT_PARENTHESIS = "(";
    public static final String RIGHT_PARENTHESIS = ")";
    public static final String COMMA_SEPARATOR = ",";
    public static final String SPACE_SEPARATOR = " ";
    public static final String SEMI_COLON = ";";
    /** SQL Command */
    private static final String SQL_CREATE_STREAM_ENTRIES =
            "CREATE TABLE Stream (streamId INTEGER NOT NULL PRIMARY KEY ,streamStatus TEXT ,streamFolder TEXT ,isStreamStarred INTEGER ,streamJobId INTEGER ,streamHourlieId INTEGER ,streamProposalStatus TEXT ,streamClarificationStatus TEXT ,streamTitle TEXT ,streamDescription TEXT ,streamCurrency TEXT ,streamLastMessageId INTEGER ,streamReadAt TEXT ,streamCreatedAt TEXT ,streamUpdatedAt TEXT ,streamParticipantId INTEGER ,streamLastMessage TEXT ,streamEscrowAmount FLOAT ,streamSeller INTEGER ,streamPermissionInvoice INTEGER ,streamPermissionProposal INTEGER ,streamPermissionDeposit INTEGER );";
    /**
     * No primary key, so a message can own any number of attachment rows linked by
     * streamMessageId, and inserting the same row twice stores it twice.
     */
    private static final String SQL_CREATE_STREAM_MESSAGE_ATTACHMENT_ENTRIES =
            "CREATE TABLE StreamMessageAttachment (streamMessageId INTEGER ,attachmentType TEXT ,attachmentName TEXT ,attachmentUrl TEXT );";
    /**
     * A column declared INTEGER PRIMARY KEY becomes an alias for SQLite's rowid, so the server id
     * doubles as the row key and a second insert with the same id is rejected unless the caller
     * asks for replace on conflict.
     */
    private static final String SQL_CREATE_HOURLIE_CATEGORY_ENTRIES =
            "CREATE TABLE HourlieCategory (hourlieCategoryId INTEGER NOT NULL PRIMARY KEY,hourlieCategoryName TEXT ,hourlieCategoryCount INTEGER );";
    private static final String SQL_CREATE_JOB_CATEGORY_ENTRIES =
            "CREATE TABLE JobCategory (jobCategoryId INTEGER NOT NULL PRIMARY KEY,jobCategoryName TEXT ,jobCategoryCount INTEGER );";
    /**
     * SQLite has no boolean type, so flags such as jobIsUrgent and jobActive hold 0 or 1.
     * Timestamps are kept as TEXT, and FLOAT columns get REAL affinity. The three jobIn columns
     * store the price in each currency side by side rather than converting at read time.
     */
    private static final String SQL_CREATE_JOB_ENTRIES =
            "CREATE TABLE Job (jobId INTEGER NOT NULL PRIMARY KEY ,userId INTEGER ,categoryId INTEGER ,jobIsUrgent INTEGER ,jobTitle TEXT ,jobCurrency TEXT ,jobPrice FLOAT ,jobUnit TEXT ,jobLocation TEXT ,jobEndsAt TEXT ,jobCreatedAt TEXT ,jobUpdatedAt TEXT ,jobInEUR FLOAT ,jobInGBP FLOAT ,jobInUSD FLOAT ,jobUrl TEXT ,jobProposalsReceived INTEGER ,jobDescription TEXT ,jobActive INTEGER ,jobPublished INTEGER ,jobHasAttachments INTEGER ,jobStatus TEXT ,jobStatusId INTEGER );";
    private static final String SQL_CREATE_HOURLIE_ENTRIES =
            "CREATE TABLE Hourlie (hourlieId INTEGER NOT NULL PRIMARY KEY ,memberId INTEGER ,categoryId INTEGER ,hourlieTitle TEXT ,hourlieDescription TEXT ,hourlieCurrency FLOAT ,hourliePrice FLOAT ,hourlieRequirements TEXT ,hourlieCreatedAt TEXT ,hourlieDeliveryDays INTEGER ,hourlieThumbURL TEXT ,hourlieImageURL TEXT ,hourlieVideoURL TEXT ,hourlieHasVideo INTEGER ,hourlieInEUR FLOAT ,hourlieInGBP FLOAT ,hourlieInUSD FLOAT ,hourliePublished INTEGER ,hourlieReviewCount INTEGER ,hourlieRating FLOAT ,hourlieQuote TEXT ,hourlieSales INTEGER ,hourlieFeatured INTEGER );";
    private static final String SQL_CREATE_USER_ENTRIES =
            "CREATE TABLE User (memberId INTEGER NOT NULL PRIMARY KEY ,memberType TEXT ,memberCompanyName TEXT ,memberWebsite TEXT ,memberFirstName TEXT ,memberLastName TEXT ,memberAbout TEXT ,memberPhoto TEXT ,memberRegistrationDate TEXT ,memberJobTitle TEXT ,memberCV TEXT ,memberIndustry TEXT ,memberCountryCode TEXT ,memberFeedbackScore INTEGER ,memberVerified TEXT ,memberCurrency TEXT ,memberRating FLOAT ,memberLevel TEXT ,memberCity TEXT ,memberPayRateEUR FLOAT ,memberPayRateGBP FLOAT ,memberPayRateUSD FLOAT ,memberReviewCount INTEGER ,memberCERT INTEGER ,memberCERTBadge TEXT );";
    /**
     * Proposal rows reference a job and two members only by plain id columns. No FOREIGN KEY
     * clause is declared, so SQLite does not check that those ids exist.
     */
    private static final String SQL_CREATE_PROPOSAL_ENTRIES =
            "CREATE TABLE Proposal (proposalId INTEGER NOT NULL PRIMARY KEY ,proposalJobId INTEGER ,proposalSenderId INTEGER ,proposalRecepientId INTEGER ,proposalStatus TEXT ,proposalAmount FLOAT ,proposalDeposit FLOAT ,proposalUnit TEXT ,proposalCreatedAt TEXT ,proposalQuantity INTEGER );";
    private static final String SQL_CREATE_INVOICE_ENTRIES =
            "CREATE TABLE Invoice (invoiceId INTEGER NOT NULL PRIMARY KEY ,invoiceJobId INTEGER ,invoiceSenderId INTEGER ,invoiceRecipientId INTEGER ,invoiceStatus TEXT ,invoiceAmount FLOAT ,invoiceVat FLOAT ,invoiceFundedAt TEXT ,invoiceApprovedAt TEXT ,invoiceCreatedAt TEXT ,invoiceReference TEXT ,invoiceEscrowAmount FLOAT );";
    private static final String SQL_CREATE_HOURLIE_FAVOURITE_ENTRIES =
            "CREATE TABLE HourlieFavourite (hourlieId INTEGER NOT NULL PRIMARY KEY ,hourlieIsActive INTEGER );";
    private static final String SQL_CREATE_HOURLIE_REVIEW_ENTRIES =
            "CREATE TABLE HourlieReview (hourlieReviewId INTEGER NOT NULL PRIMARY KEY ,reviewUserId INTEGER ,hourlieParentId INTEGER ,reviewRating FLOAT ,reviewComment TEXT ,reviewCreatedAt TEXT );";
    private static final String SQL_CREATE_HOURLIE_REVIEW_REPLY_ENTRIES =
            "CREATE TABLE HourlieReviewReply (hourlieReviewParentId INTEGER ,reviewComment TEXT ,reviewCreatedAt TEXT );";
    private static final String SQL_CREATE_JOB_FAVOURITE_ENTRIES =
            "CREATE TABLE JobFavourite (jobId INTEGER NOT NULL PRIMARY KEY ,jobIsActive INTEGER );";
    /**
     * Sub-categories hang off a parent category through jobCategoryId. There is no primary key, so
     * the same sub-category can appear under one parent more than once.
     */
    private static final String SQL_CREATE_JOB_SUB_CATEGORY_ENTRIES =
            "CREATE TABLE JobSubCategory (jobCategoryId INTEGER ,jobSubCategoryId INTEGER ,jobSubCategoryName TEXT ,jobSubCategoryCount INTEGER );";
    /**
     * Messages point back to their stream through streamId only. With no declared foreign key,
     * deleting a Stream row leaves its messages in place, and deleting a message leaves its
     * StreamMessageAttachment rows behind.
     */
    private static final String SQL_CREATE_STREAM_MESSAGE_ENTRIES =
            "CREATE TABLE StreamMessage (streamMessageId INTEGER NOT NULL NULL PRIMARY KEY ,streamMessageType TEXT ,streamMessageEvent TEXT ,streamMessageText TEXT ,streamMessageCreatedAt TEXT ,streamMessageTitle TEXT ,streamId INTEGER ,streamMessageAuthorId INTEGER ,streamMessageIsSystem INTEGER ,streamMessageComment TEXT ,streamMessageCurrency TEXT ,streamMessageHasAttachments INTEGER ,streamMessageDataId INTEGER ,streamMessageDataAmount FLOAT ,streamMessageDataState TEXT ,streamMessageDataRating INTEGER ,streamMessageDataDeposit FLOAT ,streamMessageDataUnit TEXT ,streamMessageDataAllowsFeedback INTEGER ,streamMessageDataReply INTEGER ,streamMessageDataAllowsReply INTEGER );";
    private static final String SQL_CREATE_PROPOSAL_ITEM_ENTRIES =
            "CREATE TABLE ProposalItem (proposalParentId INTEGER ,proposalItemDescription TEXT ,proposalNetRate FLOAT );";
    private static final String SQL_CREATE_JOB_ATTACHMENT_ENTRIES =
            "CREATE TABLE JobAttachment (parentJobId INTEGER ,jobAttachmentName TEXT ,jobAttachmentUrl TEXT );";
    /**
     * Unlike ProposalItem, each invoice line has its own key plus invoiceItemParentId, so a line
     * can be updated in place by id.
     */
    private static final String SQL_CREATE_INVOICE_ITEM_ENTRIES =
            "CREATE TABLE InvoiceItem (invoiceItemId INTEGER NOT NULL PRIMARY KEY ,invoiceItemParentId INTEGER ,invoiceItemDescription TEXT ,invoiceItemCount INTEGER ,invoiceItemUnit TEXT ,invoiceItemNetRate FLOAT ,invoiceItemNetAmount FLOAT ,invoiceItemStartAt TEXT ,invoiceItemEndAt TEXT );";
    private static final String SQL_CREATE_INVOICE_REPLY_ENTRIES =
            "CREATE TABLE InvoiceReply (invoiceId INTEGER ,replyText TEXT );";
    private static final String SQL_CREATE_USER_PORTFOLIO_ITEM_ENTRIES =
            "CREATE TABLE UserPortfolioItem (userId INTEGER ,itemName TEXT ,itemUrl TEXT ,thumbUrl TEXT ,isImage INTEGER );";
    /**
     * The search term text itself is the key, compared with SQLite's default case-sensitive BINARY
     * collation. "Logo" and "logo" are two rows, while saving "logo" twice breaks the uniqueness
     * rule.
     */
    private static final String SQL_CREATE_SAVED_SEARCH_ENTRIES =
            "CREATE TABLE SavedSearch (savedSearchTerm TEXT NOT NULL PRIMARY KEY,savedSearchCount INTEGER );";
    private static final String SQL_CREATE_HOURLIE_ATTACHMENT_ENTRIES =
            "CREATE TABLE HourlieAttachment (hourlieAttachmentId INTEGER NOT NULL PRIMARY KEY ,hourlieAttachmentHourlieId INTEGER ,hourlieAttachmentThumb TEXT ,hourlieAttachmentMobile TEXT ,hourlieAttachmentURL TEXT ,hourlieAttachmentType TEXT ,hourlieAttachmentText TEXT ,hourlieAttachmentService TEXT );";
    private static final String SQL_CREATE_TEMPLATE_JOB_ENTRIES =
            "CREATE TABLE TemplateJob (templateJobId INTEGER NOT NULL PRIMARY KEY,templateJobCategory TEXT ,templateJobTitle TEXT ,templateJobDescription TEXT ,templateJobBudgetGBP FLOAT ,templateJobBudgetUSD FLOAT ,templateJobBudgetEUR FLOAT ,templateJobUnit TEXT );";
    /**
     * Same shape as SavedSearch but a separate table, so job searches and other saved searches
     * never collide on the same term.
     */
    private static final String SQL_CREATE_SAVED_JOB_SEARCH_ENTRIES =
            "CREATE TABLE SavedJobSearch (savedSearchTerm TEXT NOT NULL PRIMARY KEY,savedSearchCount INTEGER );";
    /**
     * SavedJob declares no key column at all; only SQLite's hidden rowid tells two identical
     * drafts apart.
     */
    private static final String SQL_CREATE_SAVED_JOB_ENTRIES =
            "CREATE TABLE SavedJob (savedJobTitle TEXT ,savedJobDescription TEXT ,savedJobBudgetGBP FLOAT ,savedJobBudgetUSD FLOAT ,savedJobBudgetEUR FLOAT ,savedJobUnit TEXT );";
    /**
     * The read state is stored as TEXT rather than a 0/1 INTEGER like the other flags, so queries
     * must match whatever string values the writer stores.
     */
    private static final String SQL_CREATE_USER_NOTIFICATION_ENTRIES =
            "CREATE TABLE UserNotification (notificationId INTEGER NOT NULL PRIMARY KEY,notificationMessage TEXT ,notificationCreationDate TEXT ,notificationType TEXT ,notificationRead TEXT ,notificationEntityType TEXT ,notificationEntityId INTEGER );";
    private static final String SQL_CREATE_USER_REVIEW_ENTRIES =
            "CREATE TABLE UserReview (userReviewId INTEGER NOT NULL PRIMARY KEY ,reviewUserId INTEGER ,userParentId INTEGER ,reviewRating FLOAT ,reviewComment TEXT ,reviewCreatedAt TEXT );";
    private static final String SQL_CREATE_USER_REVIEW_REPLY_ENTRIES =
            "CREATE TABLE UserReviewReply (userReviewParentId INTEGER ,reviewComment TEXT ,reviewCreatedAt TEXT );";
    /** SQL DELETE */
    private static final String SQL_DELETE_REVIEW_ENTRIES =
            "DROP TABLE IF EXISTS HourlieReview";
    /**
     * Every DROP uses IF EXISTS, so upgrading a file created before a given table existed does not
     * fail on that missing table.
     */
    private static final String SQL_DELETE_REVIEW_REPLY_ENTRIES =
            "DROP TABLE IF EXISTS HourlieReviewReply";
    private static final String SQL_DELETE_STREAM_ENTRIES =
            "DROP TABLE IF EXISTS Stream";
    private static final String SQL_DELETE_STREAM_MESSAGE_ATTACHMENT_ENTRIES =
            "DROP TABLE IF EXISTS StreamMessageAttachment";
    private static final String SQL_DELETE_HOURLIE_CATEGORY_ENTRIES =
            "DROP TABLE IF EXISTS HourlieCategory";
    private static final String SQL_DELETE_JOB_CATEGORY_ENTRIES =
            "DROP TABLE IF EXISTS JobCategory";
    private static final String SQL_DELETE_JOB_ENTRIES =
            "DROP TABLE IF EXISTS Job";
    private static final String SQL_DELETE_HOURLIE_ENTRIES =
            "DROP TABLE IF EXISTS Hourlie";
    private static final String SQL_DELETE_USER_ENTRIES =
            "DROP TABLE IF EXISTS User";
    private static final String SQL_DELETE_STREAM_MESSAGE_ENTRIES =
            "DROP TABLE IF EXISTS StreamMessage";
    private static final String SQL_DELETE_JOB_FAVOURITE_ENTRIES =
            "DROP TABLE IF EXISTS JobFavourite";
    private static final String SQL_DELETE_JOB_SUB_CATEGORY_ENTRIES =
            "DROP TABLE IF EXISTS JobSubCategory";
    private static final String SQL_DELETE_PROPOSAL_ENTRIES =
            "DROP TABLE IF EXISTS Proposal";
    private static final String SQL_DELETE_JOB_ATTACHMENT_ENTRIES =
            "DROP TABLE IF EXISTS JobAttachment";
    private static final String SQL_DELETE_HOURLIE_FAVOURITE_ENTRIES =
            "DROP TABLE IF EXISTS HourlieFavourite";
    private static final String SQL_DELETE_PROPOSAL_ITEM_ENTRIES =
            "DROP TABLE IF EXISTS ProposalItem";
    private static final String SQL_DELETE_INVOICE_ENTRIES =
            "DROP TABLE IF EXISTS Invoice";
    private static final String SQL_DELETE_INVOICE_ITEM_ENTRIES =
            "DROP TABLE IF EXISTS InvoiceItem";
    private static final String SQL_DELETE_INVOICE_REPLY_ENTRIES =
            "DROP TABLE IF EXISTS InvoiceReply";
    private static final String SQL_DELETE_USER_PORTFOLIO_ITEM_ENTRIES =
            "DROP TABLE IF EXISTS UserPortfolioItem";
    private static final String SQL_DELETE_SAVED_SEARCH_ENTRIES =
            "DROP TABLE IF EXISTS SavedSearch";
    private static final String SQL_DELETE_HOURLIE_ATTACHMENT_ENTRIES =
            "DROP TABLE IF EXISTS HourlieAttachment";
    private static final String SQL_DELETE_TEMPLATE_JOB_ENTRIES =
            "DROP TABLE IF EXISTS TemplateJob";
    private static final String SQL_DELETE_SAVED_JOB_SEARCH_ENTRIES =
            "DROP TABLE IF EXISTS SavedJobSearch";
    private static final String SQL_DELETE_SAVED_JOB_ENTRIES =
            "DROP TABLE IF EXISTS SavedJob";
    private static final String SQL_DELETE_USER_NOTIFICATION_ENTRIES =
            "DROP TABLE IF EXISTS UserNotification";
    private static final String SQL_DELETE_USER_REVIEW_ENTRIES =
            "DROP TABLE IF EXISTS UserReview";
    private static final String SQL_DELETE_USER_REVIEW_REPLY_ENTRIES =
            "DROP TABLE IF EXISTS UserReviewReply";

    /**
     * Passing null as the cursor factory gives the framework's default cursors. Nothing is opened
     * or created here; that is deferred to the first open call.
     */
    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Called by the framework only when the file has no schema yet, inside a transaction it
        // manages. A failing statement rolls the whole creation back. Because no table declares a
        // foreign key, the order of these statements does not matter. A new table must be added
        // here, to onUpgrade's drop list, and paired with a DB_VERSION bump.
        db.execSQL(SQL_CREATE_USER_NOTIFICATION_ENTRIES);
        db.execSQL(SQL_CREATE_USER_ENTRIES);
        db.execSQL(SQL_CREATE_HOURLIE_REVIEW_ENTRIES);
        db.execSQL(SQL_CREATE_HOURLIE_REVIEW_REPLY_ENTRIES);
        db.execSQL(SQL_CREATE_STREAM_ENTRIES);
        db.execSQL(SQL_CREATE_HOURLIE_CATEGORY_ENTRIES);
        db.execSQL(SQL_CREATE_JOB_CATEGORY_ENTRIES);
        db.execSQL(SQL_CREATE_JOB_ENTRIES);
        db.execSQL(SQL_CREATE_HOURLIE_ENTRIES);
        db.execSQL(SQL_CREATE_STREAM_MESSAGE_ENTRIES);
        db.execSQL(SQL_CREATE_JOB_FAVOURITE_ENTRIES);
        db.execSQL(SQL_CREATE_JOB_SUB_CATEGORY_ENTRIES);
        db.execSQL(SQL_CREATE_PROPOSAL_ENTRIES);
        db.execSQL(SQL_CREATE_JOB_ATTACHMENT_ENTRIES);
        db.execSQL(SQL_CREATE_HOURLIE_FAVOURITE_ENTRIES);
        db.execSQL(SQL_CREATE_STREAM_MESSAGE_ATTACHMENT_ENTRIES);
        db.execSQL(SQL_CREATE_PROPOSAL_ITEM_ENTRIES);
        db.execSQL(SQL_CREATE_INVOICE_ENTRIES);
        db.execSQL(SQL_CREATE_INVOICE_ITEM_ENTRIES);
        db.execSQL(SQL_CREATE_INVOICE_REPLY_ENTRIES);
        db.execSQL(SQL_CREATE_USER_PORTFOLIO_ITEM_ENTRIES);
        db.execSQL(SQL_CREATE_SAVED_SEARCH_ENTRIES);
        db.execSQL(SQL_CREATE_HOURLIE_ATTACHMENT_ENTRIES);
        db.execSQL(SQL_CREATE_USER_REVIEW_ENTRIES);
        db.execSQL(SQL_CREATE_USER_REVIEW_REPLY_ENTRIES);
        db.execSQL(SQL_CREATE_SAVED_JOB_SEARCH_ENTRIES);
        db.execSQL(SQL_CREATE_SAVED_JOB_ENTRIES);
        db.execSQL(SQL_CREATE_TEMPLATE_JOB_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Ignores oldVersion and newVersion and drops all 28 tables. An install at 165 opening
        // with 166 therefore ends up with the same empty schema as a fresh install. The drop list
        // mirrors the create list one to one, so a table left out here would keep its old columns
        // and make the CREATE in onCreate fail, since the table already exists.
        db.execSQL(SQL_DELETE_USER_NOTIFICATION_ENTRIES);
        db.execSQL(SQL_DELETE_USER_ENTRIES);
        db.execSQL(SQL_DELETE_REVIEW_ENTRIES);
        db.execSQL(SQL_DELETE_REVIEW_REPLY_ENTRIES);
        db.execSQL(SQL_DELETE_STREAM_ENTRIES);
        db.execSQL(SQL_DELETE_HOURLIE_CATEGORY_ENTRIES);
        db.execSQL(SQL_DELETE_JOB_CATEGORY_ENTRIES);
        db.execSQL(SQL_DELETE_JOB_ENTRIES);
        db.execSQL(SQL_DELETE_HOURLIE_ENTRIES);
        db.execSQL(SQL_DELETE_STREAM_MESSAGE_ENTRIES);
        db.execSQL(SQL_DELETE_JOB_FAVOURITE_ENTRIES);
        db.execSQL(SQL_DELETE_JOB_SUB_CATEGORY_ENTRIES);
        db.execSQL(SQL_DELETE_PROPOSAL_ENTRIES);
        db.execSQL(SQL_DELETE_JOB_ATTACHMENT_ENTRIES);
        db.execSQL(SQL_DELETE_HOURLIE_FAVOURITE_ENTRIES);
        db.execSQL(SQL_DELETE_STREAM_MESSAGE_ATTACHMENT_ENTRIES);
        db.execSQL(SQL_DELETE_PROPOSAL_ITEM_ENTRIES);
        db.execSQL(SQL_DELETE_INVOICE_ENTRIES);
        db.execSQL(SQL_DELETE_INVOICE_ITEM_ENTRIES);
        db.execSQL(SQL_DELETE_INVOICE_REPLY_ENTRIES);
        db.execSQL(SQL_DELETE_USER_PORTFOLIO_ITEM_ENTRIES);
        db.execSQL(SQL_DELETE_SAVED_SEARCH_ENTRIES);
        db.execSQL(SQL_DELETE_HOURLIE_ATTACHMENT_ENTRIES);
        db.execSQL(SQL_DELETE_USER_REVIEW_ENTRIES);
        db.execSQL(SQL_DELETE_USER_REVIEW_REPLY_ENTRIES);
        db.execSQL(SQL_DELETE_SAVED_JOB_SEARCH_ENTRIES);
        db.execSQL(SQL_DELETE_SAVED_JOB_ENTRIES);
        db.execSQL(SQL_DELETE_TEMPLATE_JOB_ENTRIES);
        // Rebuilds the schema inside the same upgrade transaction; without it the file would be
        // left with no tables and the version already raised.
        onCreate(db);
    }

    /*
     * Opening the database is serialized across all helper instances so that
     * several threads can read and write through this helper.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // The lock on SQLiteOpenHelper.class is shared by every helper in the process, including
        // other subclasses. Only the open call itself is serialized; once the database object is
        // returned, queries on it run outside this lock.
        synchronized (SQLiteOpenHelper.class) {
            return super.getWritableDatabase();
        }
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        // The framework normally hands back the same writable connection here. It falls back to a
        // read-only open only when a writable one can't be obtained, so callers should not assume
        // the result rejects writes.
        synchronized (SQLiteOpenHelper.class) {
            return super.getReadableDatabase();
        }
    }
}

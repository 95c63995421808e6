package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

/**
 * Model for one review row. The table is HourlieReview, not HourlieFeedback, and the key column is
 * hourlieReviewId.
 */
public class HourlieFeedback implements Model {

    private Context _context;

    private Integer _hourlieReviewId;
    private Integer _reviewUserId;
    private Integer _hourlieParentId;
    private Float _reviewRating;
    private String _reviewComment;
    /**
     * Kept exactly as the string stored in reviewCreatedAt and never parsed here.
     */
    private String _reviewCreatedAt;

    public HourlieFeedback(Context context) {
        this._context = context;
    }

    /**
     * The id may be null, in which case load() binds the text "null" as its key.
     */
    public HourlieFeedback(Context context, Integer id) {
        this._context = context;
        this._hourlieReviewId = id;
    }

    public Integer getReviewId() {
        return this._hourlieReviewId;
    }

    public Integer getReviewUserId() {
        return this._reviewUserId;
    }

    public Integer getHourlieParentId() {
        return this._hourlieParentId;
    }

    /**
     * All getters return boxed values and give null after a load() that found no row.
     */
    public Float getReviewRating() {
        return this._reviewRating;
    }

    public String getReviewComment() {
        return this._reviewComment;
    }

    public String getReviewCreatedAt() {
        return this._reviewCreatedAt;
    }

    public void setReviewId(Integer hourlieReviewId) {
        this._hourlieReviewId = hourlieReviewId;
    }

    public void setReviewUserId(Integer reviewUserId) {
        this._reviewUserId = reviewUserId;
    }

    public void setHourlieParentId(Integer hourlieParentId) {
        this._hourlieParentId = hourlieParentId;
    }

    public void setReviewRating(Float reviewRating) {
        this._reviewRating = reviewRating;
    }

    public void setReviewComment(String reviewComment) {
        this._reviewComment = reviewComment;
    }

    public void setReviewCreatedAt(String reviewCreatedAt) {
        this._reviewCreatedAt = reviewCreatedAt;
    }

    @Override
    public void add() {

        DatabaseHelper mDbHelper = new DatabaseHelper(this._context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        this._addValues(values);

        // Insert the new row
        db.insert("HourlieReview", null, values);
        db.close();
    }

    /**
     * The caller owns db and keeps it open after the insert.
     */
    @Override
    public void add(SQLiteDatabase db) {
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        this._addValues(values);

        // Insert the new row
        db.insert("HourlieReview", null, values);
    }

    @Override
    public void load() {

        DatabaseHelper mDbHelper = new DatabaseHelper(this._context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database you will actually use after this query.
        String[] projection = {
                "hourlieReviewId",
                "reviewUserId",
                "hourlieParentId",
                "reviewRating",
                "reviewComment",
                "reviewCreatedAt"
        };

        String selection = "hourlieReviewId = ?";
        String[] selectionArgs = {String.valueOf(this._hourlieReviewId)};

        // How you want the results sorted in the resulting Cursor
        String sortOrder = "hourlieReviewId DESC";
        Cursor cursor = db.query(
                "HourlieReview",     // The table to query
                projection,               // The columns to return
                selection,                // The columns for the WHERE clause
                selectionArgs,            // The values for the WHERE clause
                null,                     // don't group the rows
                null,                     // don't filter by row groups
                sortOrder                 // The sort order
        );

        cursor.moveToFirst();

        // The row count decides here. An empty result takes the else branch and clears every
        // field, the id included, so getReviewId() then returns null.
        if (cursor != null && cursor.getCount() != 0) {
            this._hourlieReviewId = cursor.getInt(cursor.getColumnIndexOrThrow("hourlieReviewId"));
            this._reviewUserId = cursor.getInt(cursor.getColumnIndexOrThrow("reviewUserId"));
            this._hourlieParentId = cursor.getInt(cursor.getColumnIndexOrThrow("hourlieParentId"));
            this._reviewRating = cursor.getFloat(cursor.getColumnIndexOrThrow("reviewRating"));
            this._reviewComment = cursor.getString(cursor.getColumnIndexOrThrow("reviewComment"));
            this._reviewCreatedAt = cursor.getString(cursor.getColumnIndexOrThrow("reviewCreatedAt"));
            cursor.close();
            db.close();
        } else {
            this._clear();
            cursor.close();
            db.close();
        }
    }

    @Override
    public void remove() {
        DatabaseHelper mDbHelper = new DatabaseHelper(this._context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Define 'where' part of query.
        String selection = "hourlieReviewId = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {String.valueOf(this._hourlieReviewId)};
        // Issue SQL statement.
        db.delete("HourlieReview", selection, selectionArgs);
        db.close();
    }

    @Override
    public void remove(SQLiteDatabase db) {
        // Define 'where' part of query.
        String selection = "hourlieReviewId = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {String.valueOf(this._hourlieReviewId)};
        // Issue SQL statement.
        db.delete("HourlieReview", selection, selectionArgs);
    }

    @Override
    public void update() {
    }

    /**
     * Deletes every review, across every hourlieParentId.
     */
    @Override
    public void removeAll() {

        DatabaseHelper mDbHelper = new DatabaseHelper(this._context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Define 'where' part of query.
        String selection = null;
        // Specify arguments in placeholder order.
        String[] selectionArgs = null;
        // Issue SQL statement.
        db.delete("HourlieReview", selection, selectionArgs);
        db.close();
    }

    /**
     * Sets the columns written by both add() variants, with null fields stored as SQL NULL. These
     * column names must match the projection in load() for a saved review to read back.
     */
    protected void _addValues(ContentValues values) {
        values.put("hourlieReviewId", this._hourlieReviewId);
        values.put("reviewUserId", this._reviewUserId);
        values.put("hourlieParentId", this._hourlieParentId);
        values.put("reviewRating", this._reviewRating);
        values.put("reviewComment", this._reviewComment);
        values.put("reviewCreatedAt", this._reviewCreatedAt);
    }

    /**
     * Resets all six fields but keeps the context, so the object can be reused.
     */
    protected void _clear() {
        this._hourlieReviewId = null;
        this._reviewUserId = null;
        this._hourlieParentId = null;
        this._reviewRating = null;
        this._reviewComment = null;
        this._reviewCreatedAt = null;
    }
}

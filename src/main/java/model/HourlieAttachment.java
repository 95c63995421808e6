/*
 * Maps one row of the SQLite table HourlieAttachment to an object: setters fill the fields, add
 * writes them as a row, load reads them back by id, and the remove methods delete rows by id, by
 * parent id, or all at once. Most operations come in two forms. The no-argument form opens its own
 * database through DatabaseHelper and closes it afterwards. The SQLiteDatabase form works on the
 * caller's handle and leaves it open, so several calls can share one connection. load needs the id
 * set first; if no row matches, every field is reset to null, which isClear then reports.
 */
package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

import java.util.ArrayList;

public class HourlieAttachment implements Model {

    /**
     * These are values for the type field, but the class never checks a type against them, so
     * setType accepts any string.
     */
    public static String ATTACHMENT_TYPE_IMAGE = "image";
    public static String ATTACHMENT_TYPE_VIDEO = "video";
    public static String ATTACHMENT_TYPE_QUOTE = "quote";
    public static String ATTACHMENT_TYPE_EMBEDDED = "embedded";

    /**
     * Only the methods that open their own database use this, to build a DatabaseHelper; the
     * methods that take an SQLiteDatabase never touch it.
     */
    private Context _context;

    /**
     * The fields are boxed so that null can mean "not set". A null field is stored as an SQL NULL
     * when the row is inserted.
     */
    private Integer _hourlieAttachmentId;
    private Integer _hourlieAttachmentHourlieId;
    private String _hourlieAttachmentType;
    private String _hourlieAttachmentThumb;
    private String _hourlieAttachmentMobile;
    private String _hourlieAttachmentURL;
    private String _hourlieAttachmentText;
    private String _hourlieAttachmentService;

    public HourlieAttachment(Context context) {
        this._context = context;
    }

    /**
     * This sets only the two keys; call load afterwards to fill the other fields from the row with
     * this id.
     */
    public HourlieAttachment(Context context, int id, int parentid) {
        this._context = context;
        this._hourlieAttachmentId = id;
        this._hourlieAttachmentHourlieId = parentid;
    }

    @Override
    public String toString() {
        // Only the keys and the type are shown; an unset field prints as "null".
        return "parent id: " + this._hourlieAttachmentHourlieId + " id: " + this._hourlieAttachmentId + " type: " + this._hourlieAttachmentType;
    }

    /**
     * This checks only the id. It is true before an id is set, and after clear(), including after
     * a load that found no row. The other fields are not checked, so they can still hold values
     * while this returns true.
     */
    public boolean isClear() {
        return (this._hourlieAttachmentId == null);
    }

    public Integer getId() {
        return this._hourlieAttachmentId;
    }

    public void setId(Integer id) {
        this._hourlieAttachmentId = id;
    }

    public Integer getHourlieId() {
        return this._hourlieAttachmentHourlieId;
    }

    public void setHourlieId(Integer id) {
        this._hourlieAttachmentHourlieId = id;
    }

    public String getType() {
        return this._hourlieAttachmentType;
    }

    public void setType(String type) {
        this._hourlieAttachmentType = type;
    }

    public String getThumb() {
        return this._hourlieAttachmentThumb;
    }

    public void setThumb(String thumb) {
        this._hourlieAttachmentThumb = thumb;
    }

    public String getMobile() {
        return this._hourlieAttachmentMobile;
    }

    public void setMobile(String mobile) {
        this._hourlieAttachmentMobile = mobile;
    }

    public String getURL() {
        return this._hourlieAttachmentURL;
    }

    public void setURL(String url) {
        this._hourlieAttachmentURL = url;
    }

    public String getText() {
        return this._hourlieAttachmentText;
    }

    public void setText(String text) {
        this._hourlieAttachmentText = text;
    }

    public String getService() {
        return this._hourlieAttachmentService;
    }

    public void setService(String service) {
        this._hourlieAttachmentService = service;
    }

    @Override
    public void add() {

        // A new helper and connection are made on every call, and the connection is closed at the
        // end of the method.
        DatabaseHelper mDbHelper = new DatabaseHelper(this._context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        // The id is written explicitly rather than left for the database to assign, so the caller
        // must set it before adding.
        values.put("hourlieAttachmentId", this._hourlieAttachmentId);
        values.put("hourlieAttachmentHourlieId", this._hourlieAttachmentHourlieId);
        values.put("hourlieAttachmentType", this._hourlieAttachmentType);
        values.put("hourlieAttachmentThumb", this._hourlieAttachmentThumb);
        values.put("hourlieAttachmentMobile", this._hourlieAttachmentMobile);
        values.put("hourlieAttachmentURL", this._hourlieAttachmentURL);
        values.put("hourlieAttachmentText", this._hourlieAttachmentText);
        values.put("hourlieAttachmentService", this._hourlieAttachmentService);

        // Insert the new row
        db.insert("HourlieAttachment", null, values);
        db.close();

    }

    @Override
    public void add(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("hourlieAttachmentId", this._hourlieAttachmentId);
        values.put("hourlieAttachmentHourlieId", this._hourlieAttachmentHourlieId);
        values.put("hourlieAttachmentType", this._hourlieAttachmentType);
        values.put("hourlieAttachmentThumb", this._hourlieAttachmentThumb);
        values.put("hourlieAttachmentMobile", this._hourlieAttachmentMobile);
        values.put("hourlieAttachmentURL", this._hourlieAttachmentURL);
        values.put("hourlieAttachmentText", this._hourlieAttachmentText);
        values.put("hourlieAttachmentService", this._hourlieAttachmentService);
        db.insert("HourlieAttachment", null, values);
    }

    @Override
    public void load() {

        DatabaseHelper mDbHelper = new DatabaseHelper(this._context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // load() opens a connection only to hand it to load(db), so the reading logic lives in one
        // place; it closes the connection afterwards.
        this.load(db);
        db.close();

    }

    public void load(SQLiteDatabase db) {

        // Define a projection that specifies which columns from the database you will actually use after this query.
        String[] projection = {
                "hourlieAttachmentId",
                "hourlieAttachmentHourlieId",
                "hourlieAttachmentType",
                "hourlieAttachmentThumb",
                "hourlieAttachmentMobile",
                "hourlieAttachmentURL",
                "hourlieAttachmentText",
                "hourlieAttachmentService"
        };

        String selection = "hourlieAttachmentId = ?";
        String[] selectionArgs = {String.valueOf(this._hourlieAttachmentId)};

        // How you want the results sorted in the resulting Cursor
        String sortOrder = "hourlieAttachmentId DESC";
        // Only the first row of the result is read. The sort is on the same column the filter
        // fixes, so it does not change which row that is.
        Cursor cursor = db.query(
                "HourlieAttachment",     // The table to query
                projection,               // The columns to return
                selection,                // The columns for the WHERE clause
                selectionArgs,            // The values for the WHERE clause
                null,                     // don't group the rows
                null,                     // don't filter by row groups
                sortOrder                 // The sort order
        );

        // On an empty result, moveToFirst leaves the cursor after the last row, so the check below
        // takes the else branch.
        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {

            this._hourlieAttachmentId = cursor.getInt(cursor.getColumnIndexOrThrow("hourlieAttachmentId"));
            this._hourlieAttachmentHourlieId = cursor.getInt(cursor.getColumnIndexOrThrow("hourlieAttachmentHourlieId"));
            this._hourlieAttachmentType = cursor.getString(cursor.getColumnIndexOrThrow("hourlieAttachmentType"));
            this._hourlieAttachmentThumb = cursor.getString(cursor.getColumnIndexOrThrow("hourlieAttachmentThumb"));
            this._hourlieAttachmentMobile = cursor.getString(cursor.getColumnIndexOrThrow("hourlieAttachmentMobile"));
            this._hourlieAttachmentURL = cursor.getString(cursor.getColumnIndexOrThrow("hourlieAttachmentURL"));
            this._hourlieAttachmentText = cursor.getString(cursor.getColumnIndexOrThrow("hourlieAttachmentText"));
            this._hourlieAttachmentService = cursor.getString(cursor.getColumnIndexOrThrow("hourlieAttachmentService"));

        } else {
            // For example, if the id is 7 and no row has that id, all eight fields become null and
            // isClear() returns true. The id is cleared too, so the object no longer records which
            // row was asked for.
            this.clear();
        }
        // Only the cursor is closed here; the database belongs to whoever opened it, either load()
        // or the caller.
        cursor.close();
    }

    @Override
    public void remove() {

        // Rows are deleted by this object's id. The fields in memory stay as they were, so
        // isClear() is still false after the delete.
        DatabaseHelper mDbHelper = new DatabaseHelper(this._context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Define 'where' part of query.
        String selection = "hourlieAttachmentId = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {String.valueOf(this._hourlieAttachmentId)};
        // Issue SQL statement.
        db.delete("HourlieAttachment", selection, selectionArgs);
        db.close();

    }

    /**
     * This deletes by the parent id, not by the object's own id, so only setHourlieId or the
     * three-argument constructor is needed first. For example, with parent id 3 and attachment
     * rows 10 and 11 under it, both rows are deleted.
     */
    public void removeForParent() {

        DatabaseHelper mDbHelper = new DatabaseHelper(this._context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Define 'where' part of query.
        String selection = "hourlieAttachmentHourlieId = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {String.valueOf(this._hourlieAttachmentHourlieId)};
        // Issue SQL statement.
        db.delete("HourlieAttachment", selection, selectionArgs);
        db.close();

    }

    /**
     * This does the same parent-wide delete on the caller's handle, which stays open, so it can be
     * followed by add(db) calls on the same connection.
     */
    public void removeForParent(SQLiteDatabase db) {
        // Define 'where' part of query.
        String selection = "hourlieAttachmentHourlieId = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {String.valueOf(this._hourlieAttachmentHourlieId)};
        // Issue SQL statement.
        db.delete("HourlieAttachment", selection, selectionArgs);
    }

    /**
     * This deletes by id on the caller's handle, which is left open.
     */
    @Override
    public void remove(SQLiteDatabase db) {
        // Define 'where' part of query.
        String selection = "hourlieAttachmentId = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {String.valueOf(this._hourlieAttachmentId)};
        // Issue SQL statement.
        db.delete("HourlieAttachment", selection, selectionArgs);
    }

    @Override
    public void update() {

    }


    /**
     * The null selection matches every row, so all attachments are deleted, whatever their parent.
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
        db.delete("HourlieAttachment", selection, selectionArgs);
        db.close();
    }

    /**
     * The parent id comes from the argument, not from this object's fields, so any instance that
     * holds a Context can run the lookup. No sort order is given, so the ids come back in whatever
     * order SQLite returns them.
     */
    public ArrayList<Integer> getIdsForParent(Integer parentid) {

        DatabaseHelper mDbHelper = new DatabaseHelper(this._context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        ArrayList<Integer> ids = new ArrayList<>();

        // Define a projection that specifies which columns from the database you will actually use after this query.
        String[] projection = {
                "hourlieAttachmentHourlieId",
                "hourlieAttachmentId"
        };
        String selection = "hourlieAttachmentHourlieId = ?";
        String[] selectionArgs = {String.valueOf(parentid)};

        Cursor cursor = db.query(
                "HourlieAttachment",     // The table to query
                projection,               // The columns to return
                selection,                // The columns for the WHERE clause
                selectionArgs,            // The values for the WHERE clause
                null,                     // don't group the rows
                null,                     // don't filter by row groups
                null                 // The sort order
        );

        // With no matching rows, the cursor starts after the last row, the loop never runs, and an
        // empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            // The id is read as a long and then cast to int. A value above the int range wraps
            // around; for example, 2147483648 becomes -2147483648.
            ids.add((int) cursor.getLong(cursor.getColumnIndexOrThrow("hourlieAttachmentId")));
            cursor.moveToNext();
        }

        cursor.close();
        // The cursor is closed before the database that produced it.
        db.close();
        return ids;
    }


    /**
     * All eight data fields are reset, including both keys. The Context is kept, so the object can
     * be reused with setId followed by load.
     */
    public void clear() {
        this._hourlieAttachmentId = null;
        this._hourlieAttachmentHourlieId = null;
        this._hourlieAttachmentType = null;
        this._hourlieAttachmentThumb = null;
        this._hourlieAttachmentMobile = null;
        this._hourlieAttachmentURL = null;
        this._hourlieAttachmentText = null;
        this._hourlieAttachmentService = null;
    }


}

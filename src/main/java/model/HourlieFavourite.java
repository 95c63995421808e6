package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

/**
 * Model for one row of the HourlieFavourite table, keyed by hourlieId, with hourlieIsActive stored
 * as an Integer.
 */
public class HourlieFavourite implements Model {
    private Context _context;
    private Integer _hourlieId = null;
    private Integer _hourlieIsActive = null;

    public HourlieFavourite(Context context) {
        this._context = context;
    }

    public HourlieFavourite(Context context, int id) {
        this._context = context;
        this._hourlieId = id;
    }

    /**
     * True only when both fields are null, as after _clear(). Setting either one makes the object
     * non-clear.
     */
    public Boolean isClear() {
       return this._hourlieId == null && this._hourlieIsActive == null ? true : false;
    }

    /**
     * Unboxes to int, so it throws NullPointerException while the id is null, for example after a
     * load() that found no row.
     */
    public int getId() {
        return this._hourlieId;
    }

    /**
     * Throws NullPointerException when the flag is null, as it is after _clear().
     */
    public int getIsActive() {
        return this._hourlieIsActive;
    }

    public void setId(Integer id) {
        this._hourlieId = id;
    }

    public void setIsActive(Integer active) {
        this._hourlieIsActive = active;
    }

    @Override
    public void add() {

        DatabaseHelper mDbHelper = new DatabaseHelper(this._context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        this._addValues(values);

        // Insert the new row
        db.insert("HourlieFavourite", null, values);
        db.close();
    }

    @Override
    public void add(SQLiteDatabase db) {
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        this._addValues(values);
        // Insert the new row
        db.insert("HourlieFavourite", null, values);
    }

    @Override
    public void load() {

        DatabaseHelper mDbHelper = new DatabaseHelper(this._context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database you will actually use after this query.
        String[] projection = {
                "hourlieId",
                "hourlieIsActive"
        };

        String selection = "hourlieId = ?";
        String[] selectionArgs = {String.valueOf(this._hourlieId)};

        // How you want the results sorted in the resulting Cursor
        String sortOrder = "hourlieId DESC";
        Cursor cursor = db.query(
                "HourlieFavourite",     // The table to query
                projection,               // The columns to return
                selection,                // The columns for the WHERE clause
                selectionArgs,            // The values for the WHERE clause
                null,                     // don't group the rows
                null,                     // don't filter by row groups
                sortOrder                 // The sort order
        );

        cursor.moveToFirst();

        // getCount() decides here, since moveToFirst() gives no row on an empty result. The
        // connection is closed on both branches.
        if(cursor != null && cursor.getCount() != 0) {
            this._hourlieId = cursor.getInt(cursor.getColumnIndexOrThrow("hourlieId"));
            this._hourlieIsActive = cursor.getInt(cursor.getColumnIndexOrThrow("hourlieIsActive"));
            cursor.close();
            db.close();
        } else {
            // No row exists for this id, so both fields are set to null, the id included.
            this._clear();
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }

    @Override
    public void remove() {
        DatabaseHelper mDbHelper = new DatabaseHelper(this._context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Define 'where' part of query.
        String selection = "hourlieId = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {String.valueOf(this._hourlieId)};
        // Issue SQL statement.
        db.delete("HourlieFavourite", selection, selectionArgs);
        db.close();
    }

    @Override
    public void remove(SQLiteDatabase db) {
        // Define 'where' part of query.
        String selection = "hourlieId = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {String.valueOf(this._hourlieId)};
        // Issue SQL statement.
        db.delete("HourlieFavourite", selection, selectionArgs);
    }

    @Override
    public void update() {
    }

    @Override
    public void removeAll() {

        DatabaseHelper mDbHelper = new DatabaseHelper(this._context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Define 'where' part of query.
        String selection = null;
        // Specify arguments in placeholder order.
        String[] selectionArgs = null;
        // Issue SQL statement.
        db.delete("HourlieFavourite", selection, selectionArgs);
        db.close();
    }

    /**
     * Shared by both add() variants so they always write the same columns. Null fields are stored
     * as SQL NULL.
     */
    protected void _addValues(ContentValues values) {
        values.put("hourlieId", _hourlieId);
        values.put("hourlieIsActive", this._hourlieIsActive);
    }

    protected void _clear() {
        this._hourlieId = null;
        this._hourlieIsActive = null;
    }
}

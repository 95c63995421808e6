package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import database.DatabaseHelper;

import java.util.ArrayList;

/**
 * Model for one row of the HourlieCategory table. The id and count are primitive ints, so they
 * default to 0 rather than null.
 */
public class HourlieCategory implements Model {

    private Context _context;

    private int _hourlieCategoryId;
    private String _hourlieCategoryName;
    private int _hourlieCategoryCount;

    public HourlieCategory(Context context) {
        this._context = context;
    }

    public HourlieCategory(Context context, int id) {
        this._context = context;
        this._hourlieCategoryId = id;
    }

    /**
     * Uses the name as the marker because the int id can never be null. A category built with only
     * an id stays clear until load() fills the name.
     */
    public boolean isClear() {
        return (this._hourlieCategoryName == null);
    }

    /**
     * Widens the stored int to long without changing the value.
     */
    public long getId() {
        return this._hourlieCategoryId;
    }

    public String getName() {
        return this._hourlieCategoryName;
    }

    public int getCount() {
        return this._hourlieCategoryCount;
    }

    public void setId(int id) {
        this._hourlieCategoryId = id;
    }

    public void setName(String name) {
        this._hourlieCategoryName = name;
    }

    public void setCount(int count) {
        this._hourlieCategoryCount = count;
    }


    @Override
    public void add() {

        DatabaseHelper mDbHelper = new DatabaseHelper(this._context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("hourlieCategoryId", this._hourlieCategoryId);
        values.put("hourlieCategoryName", this._hourlieCategoryName);
        values.put("hourlieCategoryCount", this._hourlieCategoryCount);

        // Insert the new row
        db.insert("HourlieCategory", null, values);
        db.close();

    }

    @Override
    public void add(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("hourlieCategoryId", this._hourlieCategoryId);
        values.put("hourlieCategoryName", this._hourlieCategoryName);
        values.put("hourlieCategoryCount", this._hourlieCategoryCount);
        // insert() returns -1 on failure. Here the failure is only logged, and the caller's
        // connection is left open.
        if (db.insert("HourlieCategory", null, values) == -1)
            Log.d("add()", "HourlieCategory add() error");
    }

    @Override
    public void load() {

        DatabaseHelper mDbHelper = new DatabaseHelper(this._context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database you will actually use after this query.
        String[] projection = {
                "hourlieCategoryId",
                "hourlieCategoryName",
                "hourlieCategoryCount"
        };

        String selection = "hourlieCategoryId = ?";
        String[] selectionArgs = {String.valueOf(this._hourlieCategoryId)};

        // How you want the results sorted in the resulting Cursor
        String sortOrder = "hourlieCategoryId DESC";
        Cursor cursor = db.query(
                "HourlieCategory",     // The table to query
                projection,               // The columns to return
                selection,                // The columns for the WHERE clause
                selectionArgs,            // The values for the WHERE clause
                null,                     // don't group the rows
                null,                     // don't filter by row groups
                sortOrder                 // The sort order
        );

        // Precondition: a row with this id must exist. With no match the cursor stays before the
        // first row, and the reads below throw CursorIndexOutOfBoundsException.
        cursor.moveToFirst();

        this._hourlieCategoryId = cursor.getInt(cursor.getColumnIndexOrThrow("hourlieCategoryId"));
        this._hourlieCategoryName = cursor.getString(cursor.getColumnIndexOrThrow("hourlieCategoryName"));
        this._hourlieCategoryCount = cursor.getInt(cursor.getColumnIndexOrThrow("hourlieCategoryCount"));

        cursor.close();
        db.close();

    }

    @Override
    public void remove() {

        DatabaseHelper mDbHelper = new DatabaseHelper(this._context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Define 'where' part of query.
        String selection = "hourlieCategoryId = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {String.valueOf(this._hourlieCategoryId)};
        // Issue SQL statement.
        db.delete("HourlieCategory", selection, selectionArgs);
        db.close();
    }

    @Override
    public void remove(SQLiteDatabase db) {

    }

    @Override
    public void update() {

        DatabaseHelper mDbHelper = new DatabaseHelper(this._context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // New values for all columns
        ContentValues values = new ContentValues();
        values.put("hourlieCategoryId", this._hourlieCategoryId);
        values.put("hourlieCategoryName", this._hourlieCategoryName);
        values.put("hourlieCategoryCount", this._hourlieCategoryCount);
        // Which row to update, based on the ID
        String selection = "hourlieCategoryId = ?";
        String[] selectionArgs = {String.valueOf(this._hourlieCategoryId)};
        // Writes every column, id included, over the row with the same id. It never inserts, so a
        // missing row just gives a count of 0.
        int count = db.update(
                "HourlieCategory",
                values,
                selection,
                selectionArgs);
        if (count == 0)
            Log.d("update()", "HourlieCategory update() error");
        db.close();
    }

    @Override
    public void removeAll() {

        DatabaseHelper mDbHelper = new DatabaseHelper(this._context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // A null where clause deletes all categories.
        db.delete("HourlieCategory", null, null);
        db.close();

    }

    /**
     * Same as removeAll() on a connection held by the caller, which stays open.
     */
    public void removeAll(SQLiteDatabase db) {
        db.delete("HourlieCategory", null, null);
    }

    public ArrayList<Integer> getIds() {

        DatabaseHelper mDbHelper = new DatabaseHelper(this._context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        ArrayList<Integer> hourlieCategorieIds = new ArrayList<>();

        // Define a projection that specifies which columns from the database you will actually use after this query.
        String[] projection = {
                "hourlieCategoryId"
        };

        String selection = null;
        String[] selectionArgs = null;

        // How you want the results sorted in the resulting Cursor
        String sortOrder = "hourlieCategoryCount DESC";
        // Highest hourlieCategoryCount comes first, and ties have no defined order.
        Cursor cursor = db.query(
                "HourlieCategory",     // The table to query
                projection,               // The columns to return
                selection,                // The columns for the WHERE clause
                selectionArgs,            // The values for the WHERE clause
                null,                           // don't group the rows
                null,                 // don't filter by row groups
                sortOrder                       // The sort order
        );

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            // Narrowed from long to int, so an id past 2147483647 wraps to a negative number.
            hourlieCategorieIds.add((int) cursor.getLong(cursor.getColumnIndexOrThrow("hourlieCategoryId")));
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return hourlieCategorieIds;
    }

    /**
     * Returns the categories in the same order as getIds().
     */
    public ArrayList<HourlieCategory> getAll() {
        DatabaseHelper mDbHelper = new DatabaseHelper(_context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        ArrayList<HourlieCategory> hourlieCategories = new ArrayList<>();
        String[] projection = {
                "hourlieCategoryId",
                "hourlieCategoryName",
                "hourlieCategoryCount"
        };

        String sortOrder = "hourlieCategoryCount DESC";
        Cursor cursor = db.query(
                "HourlieCategory", // The table to query
                projection,
                null,           // The columns for the WHERE clause
                null,        // The values for the WHERE clause
                null,             // don't group the rows
                null,            // don't filter by row groups
                sortOrder       // The sort order
        );

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            int id = (cursor.getInt(cursor.getColumnIndexOrThrow("hourlieCategoryId")));
            HourlieCategory hourliecategory = new HourlieCategory(_context, id);
            // Each element runs its own load() on a new connection even though this row already
            // holds the columns. So n categories cost n + 1 queries.
            hourliecategory.load();
            hourlieCategories.add(hourliecategory);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return hourlieCategories;
    }

}

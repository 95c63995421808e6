/*
 * Keeps search terms and their counts in the SavedSearch table, with the term acting as the key.
 * load fills the count for the current term, or sets both fields to null through _clear when the
 * term is absent. remove deletes the term's rows, and update deletes them and inserts the current
 * term and count. getAll returns the highest counts first, at most limit rows. Overloads without a
 * SQLiteDatabase open and close their own connection through DatabaseHelper.
 */
package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

import java.util.ArrayList;

public class SavedSearch implements Model {
    /**
     * load, remove and update all match on this value; isClear reports empty while it is null.
     */
    private String _searchTerm;
    private Integer _searchCount;
    private Context _context;

    public SavedSearch(Context context) { _context = context; }

    // Helpers
    // ---------------------------------------------------------------------------------------------
    public boolean isClear() {
        return _searchTerm == null;
    }

    public String getSearchTerm() { return _searchTerm; }

    public void setSearchTerm(String searchTerm) { _searchTerm = searchTerm; }


    public Integer getSearchCount() { return _searchCount; }

    public void setSearchCount(Integer count) { _searchCount = count; }


    // Model Implementation
    // ---------------------------------------------------------------------------------------------
    public void add() {
        DatabaseHelper dbhelper = new DatabaseHelper(_context);
        SQLiteDatabase db       = dbhelper.getWritableDatabase();
        ContentValues values    = new ContentValues();

        // Inserts without checking for an existing row with the same term, so calling add twice
        // leaves two rows; update removes first.
        values.put("savedSearchTerm", _searchTerm);
        values.put("savedSearchCount", _searchCount);

        db.insert("SavedSearch", null, values);
        db.close();
    }


    public void add(SQLiteDatabase db) {
        ContentValues values = new ContentValues();

        values.put("savedSearchTerm", _searchTerm);
        values.put("savedSearchCount", _searchCount);

        db.insert("SavedSearch", null, values);
    }


    /**
     * The term must be set beforehand, since the query binds it as the only match value.
     */
    public void load() {
        DatabaseHelper dbhelper   = new DatabaseHelper(_context);
        SQLiteDatabase db         = dbhelper.getReadableDatabase();

        String[] columns          = {
            "savedSearchTerm",
            "savedSearchCount"
        };
        String where              = "savedSearchTerm = ?";
        String[] wherevalues      = {
            String.valueOf(_searchTerm)
        };
        String orderbyascending   = "savedSearchTerm DESC";

        Cursor cursor = db.query("SavedSearch", columns, where, wherevalues, null,
            null, orderbyascending);
        cursor.moveToFirst();

        // No matching term clears both fields, so isClear() returns true and the count reads null.
        if ((cursor == null) || (cursor.getCount() == 0)) {
            this._clear();
            if (cursor != null) { cursor.close(); }
            db.close();
            return;
        }

        _searchTerm = cursor.getString(
            cursor.getColumnIndexOrThrow("savedSearchTerm"));
        _searchCount = cursor.getInt(
            cursor.getColumnIndexOrThrow("savedSearchCount"));
        cursor.close();
        db.close();
    }


    /**
     * Wraps remove(SQLiteDatabase) in a connection that is opened and closed here.
     */
    public void remove() {
        DatabaseHelper dbhelper = new DatabaseHelper(_context);
        SQLiteDatabase db       = dbhelper.getWritableDatabase();

        remove(db);
        db.close();
    }


    /**
     * Deletes every row with the current term and leaves the caller's connection open.
     */
    public void remove(SQLiteDatabase db) {
        String where       = "savedSearchTerm = ?";
        String[] wherevals = {
            String.valueOf(_searchTerm)
        };

        db.delete("SavedSearch", where, wherevals);
    }


    /**
     * Deleting first and then inserting leaves one row for the term carrying the current count.
     * The two steps run on separate connections, one after the other.
     */
    public void update() {
        remove();
        add();
    }


    public void removeAll() {
        DatabaseHelper dbhelper = new DatabaseHelper(_context);
        SQLiteDatabase db       = dbhelper.getWritableDatabase();

        db.delete("SavedSearch", null, null);
        db.close();
    }


    /**
     * Reads every row in descending count order and copies the first rows into new objects, each
     * built directly from the cursor.
     */
    public ArrayList<SavedSearch> getAll(int limit) {
        DatabaseHelper dbhelper           = new DatabaseHelper(_context);
        SQLiteDatabase db                 = dbhelper.getReadableDatabase();
        ArrayList<SavedSearch> savedsearches = new ArrayList<SavedSearch>();

        String[] columns = {
            "savedSearchTerm",
            "savedSearchCount"
        };
        String orderby   = "savedSearchCount DESC";

        Cursor cursor = db.query("SavedSearch", columns, null, null, null, null,
            orderby);
        cursor.moveToFirst();

        int index = 0;

        // The limit is tested before each row is read. A limit of 0 or less returns an empty list,
        // and a limit of 3 over ten rows returns the three highest counts.
        while (!cursor.isAfterLast() && index < limit) {
            SavedSearch savedsearch = new SavedSearch(_context);

            savedsearch.setSearchTerm(
                cursor.getString(
                    cursor.getColumnIndexOrThrow("savedSearchTerm")));
            savedsearch.setSearchCount(
                cursor.getInt(
                    cursor.getColumnIndexOrThrow("savedSearchCount")));
            savedsearches.add(savedsearch);
            cursor.moveToNext();

            ++index;
        }

        cursor.close();
        db.close();
        return savedsearches;
    }


    /**
     * Sets both fields to null, the state isClear detects after a load that found nothing.
     */
    protected void _clear() {
        _searchTerm  = null;
        _searchCount = null;
    }
}

/*
 * Persists job categories, each an id, a name and a count, in the JobCategory table. An object is
 * identified by its category id: load, update and remove all bind that id as the WHERE argument,
 * and add and update write all three columns. getAll reads the ids of every category in descending
 * count order, then builds one object per id and calls its load. Each load opens its own
 * connection while the outer query's connection is still open. The add overloads and update log
 * through Log.d when SQLite reports that nothing was written.
 */
package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import database.DatabaseHelper;

import java.util.ArrayList;

public class JobCategory implements Model {

    private Context _context;

    /**
     * Primitive fields, so an unset category reads as id 0, a null name and count 0 rather than
     * null.
     */
    private long _jobCategoryId;
    private String _jobCategoryName;
    private int _jobCategoryCount;

    public JobCategory(Context context) {
        _context = context;
    }

    /**
     * Sets the id that load, update and remove look up; the name and count keep their defaults
     * until load runs.
     */
    public JobCategory(Context context, long categoryId) {
        _context = context;
        _jobCategoryId = categoryId;
    }

    public long getId() {
        return _jobCategoryId;
    }

    public String getName() {
        return _jobCategoryName;
    }

    public int getCount() {
        return _jobCategoryCount;
    }

    public void setId(long categoryId) {
        _jobCategoryId = categoryId;
    }

    public void setName(String categoryName) {
        _jobCategoryName = categoryName;
    }

    public void setCount(int categoryCount) {
        _jobCategoryCount = categoryCount;
    }

    /**
     * Writes the id, name and count as a new row on a connection opened and closed here. insert
     * returns -1 when the row cannot be written, and that is only logged.
     */
    @Override
    public void add() {
        DatabaseHelper _databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase _sqLiteDatabase = _databaseHelper.getWritableDatabase();
        ContentValues _contentValues = new ContentValues();

        _contentValues.put(
                "jobCategoryId",
                _jobCategoryId
        );
        _contentValues.put(
                "jobCategoryName",
                _jobCategoryName
        );
        _contentValues.put(
                "jobCategoryCount",
                _jobCategoryCount
        );

        long _result = _sqLiteDatabase.insert(
                "JobCategory",
                null,
                _contentValues
        );
        if (_result == -1) {
            Log.d("add()", "JobCategory add() error");
        }
        _sqLiteDatabase.close();
    }

    /**
     * The same insert on a connection the caller opened and still owns. It is not closed here, so
     * several categories can be added before the caller closes it.
     */
    @Override
    public void add(SQLiteDatabase _sqLiteDatabase) {
        ContentValues _contentValues = new ContentValues();

        _contentValues.put(
                "jobCategoryId",
                _jobCategoryId
        );
        _contentValues.put(
                "jobCategoryName",
                _jobCategoryName
        );
        _contentValues.put(
                "jobCategoryCount",
                _jobCategoryCount
        );

        long _result = _sqLiteDatabase.insert(
                "JobCategory",
                null,
                _contentValues
        );
        if (_result == -1) {
            Log.d("add()", "JobCategory add() error");
        }
    }

    /**
     * Reads the row with the current id and overwrites all three fields with its columns. The row
     * must exist, because the cursor is read right after moveToFirst with no count check.
     */
    @Override
    public void load() {
        DatabaseHelper _databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase _sqLiteDatabase = _databaseHelper.getReadableDatabase();

        String[] _projection = {
                "jobCategoryId",
                "jobCategoryName",
                "jobCategoryCount"
        };

        String _selection = "jobCategoryId = ?";
        String[] _selectionArgs = {String.valueOf(_jobCategoryId)};
        String _sortOrder = "jobCategoryId DESC";
        Cursor _cursor = _sqLiteDatabase.query(
                "JobCategory",
                _projection,
                _selection,
                _selectionArgs,
                null,
                null,
                _sortOrder
        );


        _cursor.moveToFirst();
        _jobCategoryId = _cursor.getLong(_cursor.getColumnIndexOrThrow("jobCategoryId"));
        _jobCategoryName = _cursor.getString(_cursor.getColumnIndexOrThrow("jobCategoryName"));
        _jobCategoryCount = _cursor.getInt(_cursor.getColumnIndexOrThrow("jobCategoryCount"));
        _cursor.close();

        _sqLiteDatabase.close();
    }

    @Override
    public void remove() {
        DatabaseHelper _databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase _sqLiteDatabase = _databaseHelper.getWritableDatabase();
        String _selection = "jobCategoryId = ?";
        String[] _selectionArgs = {String.valueOf(_jobCategoryId)};
        _sqLiteDatabase.delete(
                "JobCategory",
                _selection,
                _selectionArgs
        );
        _sqLiteDatabase.close();
    }

    @Override
    public void remove(SQLiteDatabase _sqLiteDatabase) {

    }

    /**
     * Rewrites the name and count of the row matching the current id; the id column is written
     * too, with the same value. update returns the number of changed rows, so 0 means no row had
     * this id, and that is logged under update().
     */
    @Override
    public void update() {
        DatabaseHelper _databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase _sqLiteDatabase = _databaseHelper.getWritableDatabase();
        ContentValues _contentValues = new ContentValues();

        _contentValues.put("jobCategoryId", _jobCategoryId);
        _contentValues.put("jobCategoryName", _jobCategoryName);
        _contentValues.put("jobCategoryCount", _jobCategoryCount);

        String _selection = "jobCategoryId = ?";
        String[] _selectionArgs = {String.valueOf(_jobCategoryId)};
        int _result = _sqLiteDatabase.update(
                "JobCategory",
                _contentValues,
                _selection,
                _selectionArgs
        );
        if (_result == 0) {
            Log.d("update()", "JobCategory update() error");
        }

        _sqLiteDatabase.close();
    }

    /**
     * Deletes every category row, whatever this object's fields hold.
     */
    @Override
    public void removeAll() {
        DatabaseHelper _databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase _sqLiteDatabase = _databaseHelper.getWritableDatabase();
        _sqLiteDatabase.delete("JobCategory", null, null);
        _sqLiteDatabase.close();
    }

    /**
     * Returns every category ordered by jobCategoryCount, highest first, so counts 3, 12 and 7
     * come back as 12, 7, 3. Only the id is taken from this cursor; the name and count come from
     * each new object's own load.
     */
    public ArrayList<JobCategory> getAll() {
        DatabaseHelper _databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase _sqLiteDatabase = _databaseHelper.getReadableDatabase();
        ArrayList<JobCategory> _jobCategories = new ArrayList<JobCategory>();

        String[] _projection = {
                "jobCategoryId",
                "jobCategoryName",
                "jobCategoryCount"
        };
        String _selection = null;
        String[] _selectionArgs = null;
        String _sortOrder = "jobCategoryCount DESC";
        Cursor _cursor = _sqLiteDatabase.query(
                "JobCategory",
                _projection,
                _selection,
                _selectionArgs,
                null,
                null,
                _sortOrder
        );

        _cursor.moveToFirst();
        while (!_cursor.isAfterLast()) {
            // This local shadows the field of the same name, so the instance running getAll keeps
            // its own id.
            long _jobCategoryId = _cursor.getLong(
                    _cursor.getColumnIndexOrThrow("jobCategoryId")
            );
            JobCategory _jobCategory = new JobCategory(_context, _jobCategoryId);
            _jobCategory.load();
            _jobCategories.add(_jobCategory);
            _cursor.moveToNext();
        }
        _cursor.close();
        // The outer connection is closed only after every per-row load has opened and closed its
        // own.
        _sqLiteDatabase.close();

        return _jobCategories;
    }
}

/*
 * Keeps favourite jobs in the JobFavourite table, each row a job id and an active flag. A caller
 * constructs the object with a job id and calls load to learn whether that job is stored; a miss
 * nulls both fields, which isClear detects. add and remove write or delete by the same id. Each
 * comes in one version that opens and closes its own connection and one that uses a caller's open
 * connection.
 */
package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

public class JobFavourite implements Model {

    private Context _context;

    /**
     * Boxed so that null marks a favourite that was never loaded or not found; the explicit null
     * initialisers match Java's defaults.
     */
    private Integer _jobId = null;
    private Integer _jobIsActive = null;

    public JobFavourite(Context context) {
        _context = context;
    }

    public JobFavourite(Context context, int id) {
        _context = context;
        _jobId = id;
    }

    /**
     * True only when both fields are null, as after the one-argument constructor or after a load
     * that found no row.
     */
    public Boolean isClear() {
        return _jobId == null && _jobIsActive == null ? true : false;
    }

    /**
     * Unboxes to int, so this getter and getIsActive throw NullPointerException on a clear object;
     * check isClear first.
     */
    public int getId() {
        return _jobId;
    }

    public int getIsActive() {
        return _jobIsActive;
    }

    public void setId(Integer id) {
        _jobId = id;
    }

    public void setIsActive(Integer isActive) {
        _jobIsActive = isActive;
    }

    @Override
    public void add() {
        DatabaseHelper _databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase _sqLiteDatabase = _databaseHelper.getWritableDatabase();
        ContentValues _contentValues = new ContentValues();
        _addValues(_contentValues);
        _sqLiteDatabase.insert(
                "JobFavourite",
                null,
                _contentValues
        );
        _sqLiteDatabase.close();
    }

    @Override
    public void add(SQLiteDatabase _sqLiteDatabase) {
        ContentValues _contentValues = new ContentValues();
        _addValues(_contentValues);
        _sqLiteDatabase.insert(
                "JobFavourite",
                null,
                _contentValues
        );
    }

    /**
     * Reads the row with the current id into both fields, or clears both, id included, when no row
     * matches. For example, new JobFavourite(ctx, 7).load() with no row 7 leaves isClear() true.
     */
    @Override
    public void load() {

        DatabaseHelper _databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase _sqLiteDatabase = _databaseHelper.getReadableDatabase();

        String[] _projection = {
                "jobId",
                "jobIsActive"
        };

        String _selection = "jobId = ?";
        String[] _selectionArgs = {String.valueOf(_jobId)};
        String _sortOrder = "jobId DESC";
        Cursor _cursor = _sqLiteDatabase.query(
                "JobFavourite",
                _projection,
                _selection,
                _selectionArgs,
                null,
                null,
                _sortOrder
        );

        _cursor.moveToFirst();
        if (_cursor != null && _cursor.getCount() != 0) {
            _jobId = _cursor.getInt(_cursor.getColumnIndexOrThrow("jobId"));
            _jobIsActive = _cursor.getInt(_cursor.getColumnIndexOrThrow("jobIsActive"));
            _cursor.close();
            _sqLiteDatabase.close();
        } else {
            _clear();
            _cursor.close();
            _sqLiteDatabase.close();
        }
    }

    @Override
    public void remove() {
        DatabaseHelper _databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase _sqLiteDatabase = _databaseHelper.getWritableDatabase();
        String _selection = "jobId = ?";
        String[] _selectionArgs = {String.valueOf(_jobId)};
        _sqLiteDatabase.delete(
                "JobFavourite",
                _selection,
                _selectionArgs
        );
        _sqLiteDatabase.close();
    }

    /**
     * Deletes by the current id on the caller's connection and leaves that connection open.
     */
    @Override
    public void remove(SQLiteDatabase _sqLiteDatabase) {
        String _selection = "jobId = ?";
        String[] _selectionArgs = {String.valueOf(_jobId)};
        _sqLiteDatabase.delete(
                "JobFavourite",
                _selection,
                _selectionArgs
        );
    }

    @Override
    public void update() {

    }

    @Override
    public void removeAll() {
        DatabaseHelper _databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase _sqLiteDatabase = _databaseHelper.getWritableDatabase();
        _sqLiteDatabase.delete("JobFavourite", null, null);
        _sqLiteDatabase.close();
    }

    /**
     * Writes both fields under their column names. Both add overloads use it, so they insert the
     * same columns.
     */
    protected void _addValues(ContentValues _contentValues) {
        _contentValues.put("jobId", _jobId);
        _contentValues.put("jobIsActive", _jobIsActive);
    }

    protected void _clear() {
        _jobId = null;
        _jobIsActive = null;
    }
}

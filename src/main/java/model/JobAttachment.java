/*
 * Stores the name and URL of files attached to a job in the JobAttachment table, keyed by the
 * parent job's id rather than by an id of their own. Rows are inserted one object at a time with
 * add. They are read or deleted as a group for one job through getAll and the remove overloads
 * that take a job id. getAll builds a fresh JobAttachment for each row, so the returned objects
 * share only the Context with the instance that ran the query.
 */
package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

import java.util.ArrayList;

public class JobAttachment implements Model {

    private Context _context;

    /**
     * Held as a long but set only through setParentId, which takes an Integer. It is written to
     * the parentJobId column, which getAll and the job-id deletes match against.
     */
    private long _parentJobId;
    private String _jobAttachmentName;
    private String _jobAttachmentUrl;

    public JobAttachment(Context context) {
        _context = context;
    }

    public long getParentId() {
        return _parentJobId;
    }

    /**
     * Unboxes the argument, so a null parentId throws NullPointerException; the int value then
     * widens to long.
     */
    public void setParentId(Integer parentId) {
        _parentJobId = parentId.intValue();
    }

    public String getName() {
        return _jobAttachmentName;
    }

    public void setName(String name) {
        _jobAttachmentName = name;
    }

    public String getUrl() {
        return _jobAttachmentUrl;
    }

    public void setUrl(String url) {
        _jobAttachmentUrl = url;
    }

    @Override
    public void add() {
        DatabaseHelper _databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase _sqLiteDatabase = _databaseHelper.getWritableDatabase();
        ContentValues _contentValues = new ContentValues();
        _contentValues.put("parentJobId", _parentJobId);
        _contentValues.put("jobAttachmentName", _jobAttachmentName);
        _contentValues.put("jobAttachmentUrl", _jobAttachmentUrl);
        _sqLiteDatabase.insert(
                "JobAttachment",
                null,
                _contentValues
        );
        _sqLiteDatabase.close();
    }

    /**
     * Inserts on a caller-owned connection and does not close it; the insert result is not
     * checked.
     */
    @Override
    public void add(SQLiteDatabase _sqLiteDatabase) {
        ContentValues _contentValues = new ContentValues();
        _contentValues.put("parentJobId", _parentJobId);
        _contentValues.put("jobAttachmentName", _jobAttachmentName);
        _contentValues.put("jobAttachmentUrl", _jobAttachmentUrl);
        _sqLiteDatabase.insert(
                "JobAttachment",
                null,
                _contentValues
        );
    }

    @Override
    public void load() {

    }

    @Override
    public void remove() {

    }

    @Override
    public void remove(SQLiteDatabase _sqLiteDatabase) {
    }

    /**
     * Deletes every attachment row of the given job, whatever this object's own parent id is, on a
     * connection opened and closed here.
     */
    public void remove(Integer jobId) {
        DatabaseHelper _databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase _sqLiteDatabase = _databaseHelper.getWritableDatabase();
        String _selection = "parentJobId = ?";
        String[] _selectionArgs = {String.valueOf(jobId)};
        _sqLiteDatabase.delete(
                "JobAttachment",
                _selection,
                _selectionArgs
        );
        _sqLiteDatabase.close();
    }

    /**
     * The same delete on a caller-supplied connection, which is left open for the caller.
     */
    public void remove(Integer jobId, SQLiteDatabase _sqLiteDatabase) {
        String _selection = "parentJobId = ?";
        String[] _selectionArgs = {String.valueOf(jobId)};
        _sqLiteDatabase.delete(
                "JobAttachment",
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
        _sqLiteDatabase.delete("JobAttachment", null, null);
        _sqLiteDatabase.close();
    }

    /**
     * Returns every attachment of one job as new objects, or an empty list when none match. On an
     * empty cursor moveToFirst leaves it after the last row, so the loop body never runs.
     */
    public ArrayList<JobAttachment> getAll(Integer jobId) {
        DatabaseHelper _databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase _sqLiteDatabase = _databaseHelper.getReadableDatabase();
        ArrayList<JobAttachment> _jobAttachments = new ArrayList<JobAttachment>();

        String[] _projection = {
                "parentJobId",
                "jobAttachmentName",
                "jobAttachmentUrl"
        };
        String _selection = "parentJobId = ?";
        String[] _selectionArgs = {String.valueOf(jobId)};
        String _sortOrder = "parentJobId DESC";
        Cursor _cursor = _sqLiteDatabase.query(
                "JobAttachment",
                _projection,
                _selection,
                _selectionArgs,
                null,
                null,
                _sortOrder
        );
        _cursor.moveToFirst();

        while (!_cursor.isAfterLast()) {
            JobAttachment _jobAttachment = new JobAttachment(_context);
            // getInt is autoboxed to the Integer that setParentId expects.
            _jobAttachment.setParentId(_cursor.getInt(
                    _cursor.getColumnIndexOrThrow("parentJobId")
            ));
            _jobAttachment.setName(_cursor.getString(
                    _cursor.getColumnIndexOrThrow("jobAttachmentName")
            ));
            _jobAttachment.setUrl(_cursor.getString(
                    _cursor.getColumnIndexOrThrow("jobAttachmentUrl")
            ));
            _jobAttachments.add(_jobAttachment);
            _cursor.moveToNext();
        }
        _cursor.close();
        _sqLiteDatabase.close();

        return _jobAttachments;
    }
}

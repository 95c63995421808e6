/*
 * Maps rows of the JobSubCategory table to objects and back; each row holds a category id, a
 * sub-category id, a name and a count. add writes the current fields, and load fills them from the
 * row whose sub-category id matches. getAll lists the sub-categories of one category in two
 * stages: its own query supplies only the ids, and each id is then passed to load on a new object.
 * Methods without a SQLiteDatabase parameter open a connection through DatabaseHelper and close it
 * before returning. The overloads that take one use the caller's connection and leave it open.
 */
package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

import java.util.ArrayList;

public class JobSubCategory implements Model {
    /**
     * Used only to build a DatabaseHelper in the methods that open their own connection; the
     * SQLiteDatabase overloads never read it.
     */
    private Context _context;
    private Integer _jobCategoryId;
    private Integer _jobSubCategoryId;
    private String _jobSubCategoryName;
    private Integer _jobSubCategoryCount;

    public JobSubCategory(Context context) { _context = context; }

    /**
     * Sets only the id, which is what load matches on; the other fields stay null until load runs.
     */
    public JobSubCategory(Context context, Integer subcategoryid) {
        _context = context;
        _jobSubCategoryId = subcategoryid;
    }


    // Helpers
    // ---------------------------------------------------------------------------------------------
    public Integer getCategoryId()            { return _jobCategoryId; }

    public Integer getSubCategoryId()         { return _jobSubCategoryId; }

    public String getSubCategoryName()        { return _jobSubCategoryName; }

    public Integer getSubCategoryCount()      { return _jobSubCategoryCount; }

    public void setCategoryId(Integer categoryid)            { _jobCategoryId = categoryid; }

    public void setSubCategoryId(Integer subcategoryid)      { _jobSubCategoryId = subcategoryid; }

    public void setSubCategoryName(String subcategoryname)   { _jobSubCategoryName = subcategoryname; }

    public void setSubCategoryCount(Integer subcategorycnt)  { _jobSubCategoryCount = subcategorycnt; }


    // Model implementation
    // ---------------------------------------------------------------------------------------------
    public void add() {
        DatabaseHelper dbhelper = new DatabaseHelper(_context);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        // Every field is written, including the sub-category id, so the row keeps whatever id this
        // object holds. ContentValues stores null for an unset field, so it reaches the table as
        // NULL.
        values.put("jobCategoryId", _jobCategoryId);
        values.put("jobSubCategoryId", _jobSubCategoryId);
        values.put("jobSubCategoryName", _jobSubCategoryName);
        values.put("jobSubCategoryCount", _jobSubCategoryCount);

        db.insert("JobSubCategory", null, values);
        db.close();
    }


    /**
     * Does the same insert as add() on a connection the caller owns. It neither opens nor closes
     * that connection, so several rows can be written through it in turn.
     */
    public void add(SQLiteDatabase db) {
        ContentValues values = new ContentValues();

        values.put("jobCategoryId", _jobCategoryId);
        values.put("jobSubCategoryId", _jobSubCategoryId);
        values.put("jobSubCategoryName", _jobSubCategoryName);
        values.put("jobSubCategoryCount", _jobSubCategoryCount);

        db.insert("JobSubCategory", null, values);
    }

    public void load() {
        DatabaseHelper dbhelper   = new DatabaseHelper(_context);
        SQLiteDatabase db         = dbhelper.getReadableDatabase();

        String[] columns          = {
            "jobCategoryId",
            "jobSubCategoryId",
            "jobSubCategoryName",
            "jobSubCategoryCount"
        };
        // The id is bound as text through String.valueOf, so a null id binds the string "null".
        String where              = "jobSubCategoryId = ?";
        String[] wherevalues      = {
            String.valueOf(_jobSubCategoryId)
        };
        String orderbyascending   = "jobSubCategoryId DESC";

        Cursor cursor = db.query("JobSubCategory", columns, where, wherevalues, null,
            null, orderbyascending);
        // The finally block closes both the cursor and the database even when a
        // getColumnIndexOrThrow call throws because a column is missing.
        try {
            cursor.moveToFirst();

            // Assumes the record exists
            _jobCategoryId      = cursor.getInt(cursor.getColumnIndexOrThrow("jobCategoryId"));
            _jobSubCategoryId   = cursor.getInt(cursor.getColumnIndexOrThrow("jobSubCategoryId"));
            _jobSubCategoryName = cursor.getString(cursor.getColumnIndexOrThrow("jobSubCategoryName"));
            _jobSubCategoryCount = cursor.getInt(cursor.getColumnIndexOrThrow("jobSubCategoryCount"));
        } finally {
            cursor.close();
            db.close();
        }
    }


    public void remove() { }


    public void remove(SQLiteDatabase db) { }


    public void update() { }


    public void removeAll() {
        DatabaseHelper dbhelper = new DatabaseHelper(_context);
        SQLiteDatabase db       = dbhelper.getWritableDatabase();

        db.delete("JobSubCategory", null, null);
        db.close();
    }


    /**
     * Does not close the given SQLiteDatabase.
     */
    public void removeAll(SQLiteDatabase db) {
        db.delete("JobSubCategory", null, null);
    }


    /**
     * Runs one query here plus one query per matching row inside load, each on its own connection.
     * With three sub-categories under the category, this means four queries. The list follows
     * descending sub-category id, for example 7, 4, 2.
     */
    public ArrayList<JobSubCategory> getAll(Integer parentid) {
        DatabaseHelper dbhelper   = new DatabaseHelper(_context);
        SQLiteDatabase db         = dbhelper.getReadableDatabase();
        ArrayList<JobSubCategory> s = new ArrayList<JobSubCategory>();

        String[] columns          = {
            "jobCategoryId",
            "jobSubCategoryId",
            "jobSubCategoryName",
            "jobSubCategoryCount"
        };
        String where              = "jobCategoryId = ?";
        String[] wherevalues      = {
            String.valueOf(parentid)
        };
        String orderbyascending   = "jobSubCategoryId DESC";

        Cursor cursor = db.query("JobSubCategory", columns, where, wherevalues, null,
            null, orderbyascending);

        for (
            cursor.moveToFirst();
            !cursor.isAfterLast();
            cursor.moveToNext()
        ) {
            // Only the id is taken from this row. load matches on sub-category id alone, so the
            // loaded fields come from the first row with that id, not necessarily from the row the
            // cursor is on.
            Integer searchid = cursor.getInt(
                cursor.getColumnIndexOrThrow("jobSubCategoryId"));
            JobSubCategory searcher = new JobSubCategory(_context, searchid);
            searcher.load();
            s.add(searcher);
        }

        // Closed only after the loop, because the cursor is walked across all the nested load
        // calls.
        cursor.close();
        db.close();
        return s;
    }
}

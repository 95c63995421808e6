/*
 * Maps rows of the ProposalItem table; each row is a description and a net rate attached to a
 * parent proposal through proposalParentId. Items have no id of their own, so lookup and removal
 * work by parent id. remove(Integer) deletes all items of one parent, and getAll(Integer) rebuilds
 * them as new objects read straight from the cursor. Overloads that take a SQLiteDatabase reuse
 * the caller's connection and leave it open; the others open and close their own.
 */
package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

import java.util.ArrayList;

public class ProposalItem implements Model {
    private Context _context;
    /**
     * The only key the delete and query methods use, so all items sharing it are handled as one
     * group.
     */
    private Integer _proposalParentId;
    private String _proposalItemDescription;
    private Float _proposalNetRate;

    public ProposalItem(Context context) { _context = context; }

    /** Helpers
     * ---------------------------------------------------------------------------------------------
     */
    public Integer getParentId() { return _proposalParentId; }

    public String getDescription() { return _proposalItemDescription; }

    public Float getNetRate() { return _proposalNetRate; }

    public void setParentId(Integer parentid) { _proposalParentId = parentid; }

    public void setDescription(String description) { _proposalItemDescription = description; }


    public void setNetRate(Float netrate) { _proposalNetRate = netrate; }


    // Model Implementation
    // ---------------------------------------------------------------------------------------------
    public void add() {
        DatabaseHelper dbhelper = new DatabaseHelper(_context);
        SQLiteDatabase db       = dbhelper.getWritableDatabase();
        ContentValues values    = new ContentValues();

        // An item added with a null parent id is stored with NULL there. An equality test against
        // a bound value never matches NULL, so getAll and remove(Integer) cannot reach such an
        // item.
        values.put("proposalParentId",        _proposalParentId);
        values.put("proposalItemDescription", _proposalItemDescription);
        values.put("proposalNetRate",         _proposalNetRate);

        db.insert("ProposalItem", null, values);
        db.close();
    }


    /**
     * Does the same insert as add() through the caller's connection, which stays open for further
     * writes.
     */
    public void add(SQLiteDatabase db) {
        ContentValues values = new ContentValues();

        values.put("proposalParentId",        _proposalParentId);
        values.put("proposalItemDescription", _proposalItemDescription);
        values.put("proposalNetRate",         _proposalNetRate);

        db.insert("ProposalItem", null, values);
    }


    public void load() { }


    public void remove() { }


    public void remove(SQLiteDatabase db) { }


    /**
     * Deletes every item of the given parent in one statement, for example all items of proposal
     * 12; the object's own fields are not used.
     */
    public void remove(Integer parentid) {
        DatabaseHelper dbhelper = new DatabaseHelper(_context);
        SQLiteDatabase db       = dbhelper.getWritableDatabase();
        String where            = "proposalParentId = ?";
        String[] wherevalues    = { String.valueOf(parentid) };

        db.delete("ProposalItem", where, wherevalues);
        db.close();
    }


    /**
     * Runs the same delete on a caller-owned connection, which is not closed here.
     */
    public void remove(Integer parentid, SQLiteDatabase db) {
        String where         = "proposalParentId = ?";
        String[] wherevalues = { String.valueOf(parentid) };

        db.delete("ProposalItem", where, wherevalues);
    }


    public void update() { }


    public void removeAll() {
        DatabaseHelper dbhelper = new DatabaseHelper(_context);
        SQLiteDatabase db       = dbhelper.getWritableDatabase();

        db.delete("ProposalItem", null, null);
        db.close();
    }


    /**
     * Builds a fresh object from each row instead of loading items one by one, so the whole list
     * costs a single query.
     */
    public ArrayList<ProposalItem> getAll(Integer parentid) {
        DatabaseHelper dbhelper       = new DatabaseHelper(_context);
        SQLiteDatabase db             = dbhelper.getReadableDatabase();
        ArrayList<ProposalItem> items = new ArrayList<ProposalItem>();

        String[] columns = {
            "proposalParentId",
            "proposalItemDescription",
            "proposalNetRate"
        };
        String where     = "proposalParentId = ?";
        String[] whereval = { String.valueOf(parentid) };
        // Every returned row has the same parent id, so this ordering leaves the order of the
        // items to the database.
        String orderby    = "proposalParentId DESC";

        Cursor cursor = db.query("ProposalItem", columns, where, whereval, null, null, orderby);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and an empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            ProposalItem item = new ProposalItem(_context);

            item.setParentId(cursor.getInt(cursor.getColumnIndexOrThrow("proposalParentId")));
            item.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("proposalItemDescription"))
            );
            item.setNetRate(cursor.getFloat(cursor.getColumnIndexOrThrow("proposalNetRate"))
            );

            items.add(item);
            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        return items;
    }
}

/*
 * Maps one row of the Proposal table, keyed by proposalId, holding job, sender, recipient, status,
 * amount, deposit, unit, quantity and creation time. Both add overloads take their column values
 * from _addValues, so they always write the same columns. load fills the fields from the row with
 * the current id. If no row matches, _clear resets every field to null, and isClear then reports
 * true. remove deletes by id and removeAll empties the table; overloads without a SQLiteDatabase
 * open and close their own connection through DatabaseHelper.
 */
package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

public class Proposal implements Model {
    private Context _context;
    private Integer _proposalId;
    private Integer _proposalJobId;
    private Integer _proposalSenderId;
    private Integer _proposalRecepientId;
    private String _proposalStatus;
    private Float _proposalAmount;
    private Float _proposalDeposit;
    private String _proposalUnit;
    private Integer _proposalQuantity;
    /**
     * Kept as a String exactly as read from and written to proposalCreatedAt; nothing here parses
     * or formats it.
     */
    private String _proposalCreatedAt;


    public Proposal(Context context) { _context = context; }
    /**
     * Sets only the id; call load afterwards to fill the other fields from the stored row.
     */
    public Proposal(Context context, Integer id) {
        _context = context;
        _proposalId = id;
    }

    // Helper methods
    // ---------------------------------------------------------------------------------------------
    public Boolean isClear() { return _proposalId == null ? true : false; }


    /**
     * A null id is the state isClear tests. It holds after the one-argument constructor and after
     * _clear runs on a load that found nothing.
     */
    public Integer getId() { return _proposalId; }
    public void setId(Integer id) { _proposalId = id; }


    public Integer getJobId() { return _proposalJobId; }
    public void setJobId(Integer id) { _proposalJobId = id; }


    public Integer getSenderId() { return _proposalSenderId; }
    public void setSenderId(Integer id) { _proposalSenderId = id; }


    public Integer getRecepientId() { return _proposalRecepientId; }
    public void setRecepientId(Integer id) { _proposalRecepientId = id; }


    public String getStatus() { return _proposalStatus; }
    public void setStatus(String status) { _proposalStatus = status; }


    public Float getAmount() { return _proposalAmount; }
    public void setAmount(Float amount) { _proposalAmount = amount; }


    public Float getDeposit() { return _proposalDeposit; }
    public void setDeposit(Float deposit) { _proposalDeposit = deposit; }


    public String getUnit() { return _proposalUnit; }
    public void setUnit(String unit) { _proposalUnit = unit; }


    public String getCreatedAt() { return _proposalCreatedAt; }
    public void setCreatedAt(String createdat) { _proposalCreatedAt = createdat; }


    public Integer getQuantity() { return _proposalQuantity; }
    public void setQuantity(Integer quantity) { _proposalQuantity = quantity; }


    // Model implementation
    // ---------------------------------------------------------------------------------------------
    public void add() {
        DatabaseHelper dbhelper = new DatabaseHelper(_context);
        SQLiteDatabase db       = dbhelper.getWritableDatabase();
        ContentValues values    = new ContentValues();

        // Filled by _addValues, which includes proposalId itself, so the stored id is the one held
        // by this object.
        _addValues(values);

        db.insert("Proposal", null, values);
        db.close();
    }


    // Uses an already open database and leaves it open
    public void add(SQLiteDatabase db) {
        ContentValues values = new ContentValues();

        _addValues(values);

        db.insert("Proposal", null, values);
    }


    /**
     * Matches on proposalId only, so the id must be set first, either through the two-argument
     * constructor or through setId.
     */
    public void load() {
        DatabaseHelper dbhelper = new DatabaseHelper(_context);
        SQLiteDatabase db       = dbhelper.getReadableDatabase();

        String[] columns = {
            "proposalId",
            "proposalJobId",
            "proposalSenderId",
            "proposalRecepientId",
            "proposalStatus",
            "proposalAmount",
            "proposalDeposit",
            "proposalUnit",
            "proposalCreatedAt",
            "proposalQuantity"
        };
        String where       = "proposalId = ?";
        String[] wherevals = {
            String.valueOf(_proposalId)
        };
        String orderby     = "proposalId DESC";

        Cursor cursor = db.query("Proposal", columns, where, wherevals, null, null,
            orderby);
        cursor.moveToFirst();

        // An empty result means no proposal has this id. All fields, the id included, are cleared
        // so a caller can check isClear() rather than read stale values.
        if ((cursor == null) || (cursor.getCount() == 0)) {
            this._clear();
            cursor.close();
            db.close();
            return;
        }

        // Each Cursor getter returns a primitive that is boxed into its field, so after a
        // successful load none of these fields is null.
        _proposalId          = cursor.getInt(cursor.getColumnIndexOrThrow("proposalId"));
        _proposalJobId       = cursor.getInt(cursor.getColumnIndexOrThrow("proposalJobId"));
        _proposalSenderId    = cursor.getInt(cursor.getColumnIndexOrThrow("proposalSenderId"));
        _proposalRecepientId = cursor.getInt(cursor.getColumnIndexOrThrow("proposalRecepientId"));
        _proposalStatus      = cursor.getString(cursor.getColumnIndexOrThrow("proposalStatus"));
        _proposalAmount      = cursor.getFloat(cursor.getColumnIndexOrThrow("proposalAmount"));
        _proposalDeposit     = cursor.getFloat(cursor.getColumnIndexOrThrow("proposalDeposit"));
        _proposalUnit        = cursor.getString(cursor.getColumnIndexOrThrow("proposalUnit"));
        _proposalCreatedAt   = cursor.getString(cursor.getColumnIndexOrThrow("proposalCreatedAt"));
        _proposalQuantity    = cursor.getInt(cursor.getColumnIndexOrThrow("proposalQuantity"));

        cursor.close();
        db.close();
    }


    /**
     * Deletes the rows with this object's id on its own connection. The one-argument overload
     * below runs the same delete on a caller's connection and leaves it open.
     */
    public void remove() {
        DatabaseHelper dbhelper = new DatabaseHelper(_context);
        SQLiteDatabase db       = dbhelper.getWritableDatabase();
        String where       = "proposalId = ?";
        String[] wherevals = { String.valueOf(_proposalId) };

        db.delete("Proposal", where, wherevals);
        db.close();
    }


    /**
     * Uses the same id match as remove(); the object's fields are left as they were after the
     * delete.
     */
    public void remove(SQLiteDatabase db) {
        String where       = "proposalId = ?";
        String[] wherevals = { String.valueOf(_proposalId) };

        db.delete("Proposal", where, wherevals);
    }


    public void update() { }


    /**
     * Deletes every row of the Proposal table regardless of this object's fields.
     */
    public void removeAll() {
        DatabaseHelper dbhelper = new DatabaseHelper(_context);
        SQLiteDatabase db       = dbhelper.getWritableDatabase();

        db.delete("Proposal", null, null);
        db.close();
    }


    // Utils
    // ---------------------------------------------------------------------------------------------
    protected void _addValues(ContentValues values) {
        // Called before each insert. ContentValues.put accepts null for the boxed types, so unset
        // fields are stored as NULL.
        values.put("proposalId",          _proposalId);
        values.put("proposalJobId",       _proposalJobId);
        values.put("proposalSenderId",    _proposalSenderId);
        values.put("proposalRecepientId", _proposalRecepientId);
        values.put("proposalStatus",      _proposalStatus);
        values.put("proposalAmount",      _proposalAmount);
        values.put("proposalDeposit",     _proposalDeposit);
        values.put("proposalUnit",        _proposalUnit);
        values.put("proposalCreatedAt",   _proposalCreatedAt);
        values.put("proposalQuantity",    _proposalQuantity);
    }


    /**
     * Resets every field except _context. This leaves the object as if it had been built with only
     * a Context, the state isClear detects through the null id.
     */
    protected void _clear() {
        _proposalId          = null;
        _proposalJobId       = null;
        _proposalSenderId    = null;
        _proposalRecepientId = null;
        _proposalStatus      = null;
        _proposalAmount      = null;
        _proposalDeposit     = null;
        _proposalUnit        = null;
        _proposalCreatedAt   = null;
        _proposalQuantity    = null;
    }
}

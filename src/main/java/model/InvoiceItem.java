/*
 * Maps rows of the SQLite table "InvoiceItem" onto objects with nine column fields, where each row
 * belongs to a parent identified by invoiceItemParentId. Single items are written with add.
 * Reading and deleting work on a whole parent at once: getAll builds a fresh InvoiceItem for every
 * row with a given parent id, and the remove overloads taking a parent id delete all of them.
 * Variants without a database argument open and close their own connection through DatabaseHelper,
 * while those taking an SQLiteDatabase leave the caller's connection open.
 */
package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

import java.util.ArrayList;

public class InvoiceItem implements Model {
    /**
     * Used to open connections and handed on to every item that getAll creates.
     */
    private Context _context;
    private Integer _invoiceItemId;
    /**
     * Links the item to its parent; getAll and the parent-id remove overloads select on this
     * column.
     */
    private Integer _invoiceItemParentId;
    private String _invoiceItemDescription;
    private Integer _invoiceItemCount;
    private String _invoiceItemUnit;
    private Float _invoiceItemNetRate;
    private Float _invoiceItemNetAmount;
    private String _invoiceItemStartAt;
    private String _invoiceItemEndAt;


    public InvoiceItem(Context context) {
        _context = context;
    }

    public Integer getItemId() {
        return this._invoiceItemId;
    }
    public Integer getParentId() {
        return this._invoiceItemParentId;
    }
    public String getDescription() {
        return this._invoiceItemDescription;
    }
    public Integer getCount() {
        return this._invoiceItemCount;
    }
    public String getUnit() {
        return this._invoiceItemUnit;
    }
    public Float getNetRate() {
        return this._invoiceItemNetRate;
    }
    public Float getNetAmount() {
        return this._invoiceItemNetAmount;
    }
    public String getStartAt() {
        return this._invoiceItemStartAt;
    }
    public String getEndAt() {
        return this._invoiceItemEndAt;
    }

    public void setItemId(Integer itemId) {
        this._invoiceItemId = itemId;
    }
    public void setParentId(Integer parentId) {
        this._invoiceItemParentId = parentId;
    }
    public void setDescription(String description) {
        this._invoiceItemDescription = description;
    }
    public void setCount(Integer count) {
        this._invoiceItemCount = count;
    }
    public void setUnit(String unit) {
        this._invoiceItemUnit = unit;
    }
    /**
     * Stores the net rate, which getNetRate returns and add writes to invoiceItemNetRate.
     */
    public void setRate(Float rate) {
        this._invoiceItemNetRate = rate;
    }
    /**
     * Stores the net amount, which getNetAmount returns and add writes to invoiceItemNetAmount.
     */
    public void setAmount(Float amount) {
        this._invoiceItemNetAmount = amount;
    }
    public void setStartAt(String startAt) {
        this._invoiceItemStartAt = startAt;
    }
    public void setEndAt(String endAt) {
        this._invoiceItemEndAt = endAt;
    }

    /**
     * Opens a writable connection, inserts one row built from all nine fields and closes it; the
     * item id is written as held, null included. The column list matches add(SQLiteDatabase), so a
     * new column must be added to both and to getAll.
     */
    @Override
    public void add() {
        DatabaseHelper databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues data = new ContentValues();

        data.put("invoiceItemId", this._invoiceItemId);
        data.put("invoiceItemParentId", this._invoiceItemParentId);
        data.put("invoiceItemDescription", this._invoiceItemDescription);
        data.put("invoiceItemCount", this._invoiceItemCount);
        data.put("invoiceItemUnit", this._invoiceItemUnit);
        data.put("invoiceItemNetRate", this._invoiceItemNetRate);
        data.put("invoiceItemNetAmount", this._invoiceItemNetAmount);
        data.put("invoiceItemStartAt", this._invoiceItemStartAt);
        data.put("invoiceItemEndAt", this._invoiceItemEndAt);

        db.insert("InvoiceItem", null, data);
        db.close();
    }

    /**
     * Writes the same row as add() on the caller's connection, which is left open for further
     * inserts and must be closed by the caller.
     */
    @Override
    public void add(SQLiteDatabase db) {
        ContentValues data = new ContentValues();

        data.put("invoiceItemId", this._invoiceItemId);
        data.put("invoiceItemParentId", this._invoiceItemParentId);
        data.put("invoiceItemDescription", this._invoiceItemDescription);
        data.put("invoiceItemCount", this._invoiceItemCount);
        data.put("invoiceItemUnit", this._invoiceItemUnit);
        data.put("invoiceItemNetRate", this._invoiceItemNetRate);
        data.put("invoiceItemNetAmount", this._invoiceItemNetAmount);
        data.put("invoiceItemStartAt", this._invoiceItemStartAt);
        data.put("invoiceItemEndAt", this._invoiceItemEndAt);

        db.insert("InvoiceItem", null, data);
    }

    @Override
    public void load() {

    }

    @Override
    public void update() {

    }

    @Override
    public void remove() {

    }

    @Override
    public void remove(SQLiteDatabase db) {

    }

    /**
     * Deletes every item whose parent id matches, on a self-opened connection. This object's own
     * fields play no part, so any InvoiceItem with a context can do this; a parent with no items
     * deletes nothing.
     */
    public void remove(Integer parentId) {
        DatabaseHelper databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        String where = "invoiceItemParentId = ?";
        String[] whereValues = {String.valueOf(parentId)};
        db.delete("InvoiceItem", where, whereValues);
        db.close();
    }

    /**
     * Same delete on the caller's connection, which is left open so the caller can make other
     * writes through it.
     */
    public void remove(Integer parentId, SQLiteDatabase db) {
        String where = "invoiceItemParentId = ?";
        String[] whereValues = {String.valueOf(parentId)};
        db.delete("InvoiceItem", where, whereValues);
    }

    /**
     * Empties the InvoiceItem table for all parents.
     */
    @Override
    public void removeAll() {
        DatabaseHelper databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.delete("InvoiceItem", null, null);
        db.close();
    }

    /**
     * Returns a new list with one InvoiceItem per row for the given parent id, or an empty list
     * when there are none. Neither this object nor its fields are part of the result.
     */
    public ArrayList<InvoiceItem> getAll(Integer parentId) {
        DatabaseHelper databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        ArrayList<InvoiceItem> invoiceItems = new ArrayList<InvoiceItem>();
        InvoiceItem item = null;

        String[] projection = {
                "invoiceItemId",
                "invoiceItemParentId",
                "invoiceItemDescription",
                "invoiceItemCount",
                "invoiceItemUnit",
                "invoiceItemNetRate",
                "invoiceItemNetAmount",
                "invoiceItemStartAt",
                "invoiceItemEndAt"
        };
        String selection = "invoiceItemParentId = ?";
        String[] selectionArgs = { String.valueOf(parentId) };
        // Every returned row has the same parent id, so this ordering leaves the order among them
        // to SQLite.
        String sortOrder = "invoiceItemParentId DESC";
        Cursor cur = db.query("InvoiceItem", projection, selection, selectionArgs, null, null, sortOrder);
        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop below
        // does not run.
        cur.moveToFirst();

        while (!cur.isAfterLast()) {
            // A new object per row, so list entries never share fields; each one reuses this
            // object's context.
            item = new InvoiceItem(_context);
            item.setItemId(cur.getInt(cur.getColumnIndexOrThrow("invoiceItemId")));
            item.setParentId(cur.getInt(cur.getColumnIndexOrThrow("invoiceItemParentId")));
            item.setDescription(cur.getString(cur.getColumnIndexOrThrow("invoiceItemDescription")));
            item.setCount(cur.getInt(cur.getColumnIndexOrThrow("invoiceItemCount")));
            item.setUnit(cur.getString(cur.getColumnIndexOrThrow("invoiceItemUnit")));
            item.setRate(cur.getFloat(cur.getColumnIndexOrThrow("invoiceItemNetRate")));
            item.setAmount(cur.getFloat(cur.getColumnIndexOrThrow("invoiceItemNetAmount")));
            item.setStartAt(cur.getString(cur.getColumnIndexOrThrow("invoiceItemStartAt")));
            item.setEndAt(cur.getString(cur.getColumnIndexOrThrow("invoiceItemEndAt")));
            invoiceItems.add(item);
            cur.moveToNext();
        }

        // Closed only after the loop, because every read above needs the cursor open.
        cur.close();
        db.close();
        return invoiceItems;
    }
}

/*
 * Maps one row of the SQLite table "Invoice" onto an object whose twelve fields mirror its
 * columns, with the id field as the key for reading and deleting. Callers fill the fields through
 * the setters and call add to insert them. To read a row back, they set the id and call load,
 * which copies the stored row into the fields. Methods without a database argument open their own
 * connection through DatabaseHelper and close it before returning, while the overloads taking an
 * SQLiteDatabase use the caller's connection and leave it open.
 */
package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

public class Invoice implements Model {
    /**
     * Used only to build a DatabaseHelper in the methods that open their own connection; it is
     * kept for the object's whole lifetime.
     */
    private Context _context;

    /**
     * Key used by load and both remove methods; it is bound as text through String.valueOf, so a
     * null id is sent as the string "null".
     */
    private Integer _invoiceId;
    private Integer _invoiceJobId;
    private Integer _invoiceSenderId;
    private Integer _invoiceRecipientId;
    private String _invoiceStatus;
    private Float _invoiceAmount;
    private Float _invoiceVat;
    private String _invoiceFundedAt;
    private String _invoiceApprovedAt;
    private String _invoiceCreatedAt;
    private String _invoiceReference;
    private Float _invoiceEscrowAmount;

    public Invoice(Context context) {
        _context = context;
    }
    /**
     * Sets only the id, which is the one field load needs before it runs.
     */
    public Invoice(Context context, Integer id) {
        _context = context;
        _invoiceId = id;
    }

    /**
     * True whenever no id is held, which is also the state load leaves behind when no row matches,
     * so callers can test it after load to see whether anything was found.
     */
    public Boolean isClear() {
        return this._invoiceId == null ? true : false;
    }

    public Integer getId() {
        return this._invoiceId;
    }
    public Integer getJobId() {
        return this._invoiceJobId;
    }
    public Integer getSenderId() {
        return this._invoiceSenderId;
    }
    public Integer getRecepientId() {
        return this._invoiceRecipientId;
    }
    public String getStatus() {
        return this._invoiceStatus;
    }
    public Float getAmount() {
        return this._invoiceAmount;
    }
    public Float getVat() {
        return this._invoiceVat;
    }
    public String getFundedAt() {
        return this._invoiceFundedAt;
    }
    public String getApprovedAt() {
        return this._invoiceApprovedAt;
    }
    public String getCreatedAt() {
        return this._invoiceCreatedAt;
    }
    public String getReference() {
        return this._invoiceReference;
    }
    public Float getEscrowAmount() {
        return this._invoiceEscrowAmount;
    }

    public void setId(Integer id) {
        this._invoiceId = id;
    }
    public void setJobId(Integer id) {
        this._invoiceJobId = id;
    }
    public void setSenderId(Integer id) {
        this._invoiceSenderId = id;
    }
    public void setReceipientId(Integer id) {
        this._invoiceRecipientId = id;
    }
    public void setStatus(String status) {
        this._invoiceStatus = status;
    }
    public void setAmount(Float amount) {
        this._invoiceAmount = amount;
    }
    public void setVat(Float vat) {
        this._invoiceVat = vat;
    }
    public void setFundedAt(String fundedAt) {
        this._invoiceFundedAt = fundedAt;
    }
    public void setApprovedAt(String approvedAt) {
        this._invoiceApprovedAt = approvedAt;
    }
    public void setCreatedAt(String createdAt) {
        this._invoiceCreatedAt = createdAt;
    }
    public void setReference(String reference) {
        this._invoiceReference = reference;
    }
    public void setEscrowAmount(Float escrowAmount) {
        this._invoiceEscrowAmount = escrowAmount;
    }

    /**
     * Opens a writable connection, inserts all twelve fields as one row and closes the connection;
     * the id is written as held, so whatever this object has, null included, goes into invoiceId.
     */
    @Override
    public void add() {
        DatabaseHelper databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues data = new ContentValues();

        _addValues(data);

        db.insert("Invoice", null, data);
        db.close();
    }

    /**
     * Writes the same row as add(), but on a connection owned by the caller, which stays open so
     * several rows can go through one connection; the caller must close it.
     */
    @Override
    public void add(SQLiteDatabase db) {
        ContentValues data = new ContentValues();

        _addValues(data);

        db.insert("Invoice", null, data);
    }

    /**
     * Copies the row whose invoiceId equals the held id into every field, so the id must be set
     * first; if no row matches, every field, the id included, is reset to null.
     */
    @Override
    public void load() {
        DatabaseHelper databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        String[] projection = {
                "invoiceId",
                "invoiceJobId",
                "invoiceSenderId",
                "invoiceRecipientId",
                "invoiceStatus",
                "invoiceAmount",
                "invoiceVat",
                "invoiceFundedAt",
                "invoiceApprovedAt",
                "invoiceCreatedAt",
                "invoiceReference",
                "invoiceEscrowAmount"
        };
        String selection = "invoiceId = ?";
        String[] selectionArgs = { String.valueOf(this._invoiceId) };
        String sortOrder = "invoiceId DESC";
        Cursor cur = db.query("Invoice", projection, selection, selectionArgs, null, null, sortOrder);
        // Only the first result row is read, even if several rows share the id.
        cur.moveToFirst();

        // A count of zero means no row had this id; otherwise the reads below overwrite every
        // column field with the stored values.
        if ( (cur != null) && (cur.getCount() != 0) ) {
            this._invoiceId = cur.getInt(cur.getColumnIndexOrThrow("invoiceId"));
            this._invoiceJobId = cur.getInt(cur.getColumnIndexOrThrow("invoiceJobId"));
            this._invoiceSenderId = cur.getInt(cur.getColumnIndexOrThrow("invoiceSenderId"));
            this._invoiceRecipientId = cur.getInt(cur.getColumnIndexOrThrow("invoiceRecipientId"));
            this._invoiceStatus = cur.getString(cur.getColumnIndexOrThrow("invoiceStatus"));
            this._invoiceAmount = cur.getFloat(cur.getColumnIndexOrThrow("invoiceAmount"));
            this._invoiceVat = cur.getFloat(cur.getColumnIndexOrThrow("invoiceVat"));
            this._invoiceFundedAt = cur.getString(cur.getColumnIndexOrThrow("invoiceFundedAt"));
            this._invoiceApprovedAt = cur.getString(cur.getColumnIndexOrThrow("invoiceApprovedAt"));
            this._invoiceCreatedAt = cur.getString(cur.getColumnIndexOrThrow("invoiceCreatedAt"));
            this._invoiceReference = cur.getString(cur.getColumnIndexOrThrow("invoiceReference"));
            this._invoiceEscrowAmount = cur.getFloat(cur.getColumnIndexOrThrow("invoiceEscrowAmount"));
            cur.close();
            db.close();
        }
        else {
            // Wipes values left from an earlier load or from setters, so the object reflects "not
            // found", and isClear then returns true.
            _clear();
            cur.close();
            db.close();
        }
    }

    @Override
    public void update() {

    }

    /**
     * Deletes rows matching the held id on a self-opened connection; the fields are not touched,
     * so they still hold the deleted values afterwards.
     */
    @Override
    public void remove() {
        DatabaseHelper databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        String where = "invoiceId = ?";
        String[] whereValues = {String.valueOf(this._invoiceId)};
        db.delete("Invoice", where, whereValues);
        db.close();
    }

    /**
     * Same delete on the caller's connection, which stays open.
     */
    @Override
    public void remove(SQLiteDatabase db) {

        String where = "invoiceId = ?";
        String[] whereValues = {String.valueOf(this._invoiceId)};
        db.delete("Invoice", where, whereValues);
    }

    /**
     * Empties the whole Invoice table regardless of the held id.
     */
    @Override
    public void removeAll() {
        DatabaseHelper databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.delete("Invoice", null, null);
        db.close();
    }

    /**
     * Shared by both add overloads so they write identical rows; each field goes under its column
     * name, and null fields are stored as SQL NULL. A new column must be added here, to _clear and
     * to the projection and reads in load.
     */
    protected void _addValues(ContentValues data) {
        data.put("invoiceId", _invoiceId);
        data.put("invoiceJobId", _invoiceJobId);
        data.put("invoiceSenderId", _invoiceSenderId);
        data.put("invoiceRecipientId", _invoiceRecipientId);
        data.put("invoiceStatus", _invoiceStatus);
        data.put("invoiceAmount", _invoiceAmount);
        data.put("invoiceVat", _invoiceVat);
        data.put("invoiceFundedAt", _invoiceFundedAt);
        data.put("invoiceApprovedAt", _invoiceApprovedAt);
        data.put("invoiceCreatedAt", _invoiceCreatedAt);
        data.put("invoiceReference", _invoiceReference);
        data.put("invoiceEscrowAmount", _invoiceEscrowAmount);
    }

    /**
     * Nulls all twelve column fields but keeps the context, so the same object can be given a new
     * id with setId and loaded again.
     */
    protected void _clear() {
        this._invoiceId = null;
        this._invoiceJobId = null;
        this._invoiceSenderId = null;
        this._invoiceRecipientId = null;
        this._invoiceStatus = null;
        this._invoiceAmount = null;
        this._invoiceVat = null;
        this._invoiceFundedAt = null;
        this._invoiceApprovedAt = null;
        this._invoiceCreatedAt = null;
        this._invoiceReference = null;
        this._invoiceEscrowAmount = null;
    }
}

/*
 * Keeps one notification in memory and stores it in the "UserNotification" SQLite table through
 * DatabaseHelper. add writes the fields through _addValues, load fills them back from the row with
 * the same notificationId, and remove deletes that row. Unlike User, the reset in _clear sets
 * every field to null, and isClear looks only at whether the id is null. getAll walks the whole
 * table and returns the ids, newest first. Each method without a database argument opens and
 * closes its own handle; each overload that takes one leaves it open for the caller.
 */
package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

import java.util.ArrayList;

/**
 * Fields are boxed types so that null can mean "not set"; _clear relies on this.
 */
public class UserNotification implements Model {
    private Context _context;
    private Integer _id;
    private String _message;
    private String _creationDate;
    private String _type;
    private Integer _read;
    private String _entityType;
    private Integer _entityId;

    /**
     * Every field starts null, so isClear returns true until an id is set or loaded.
     */
    public UserNotification(Context context) {
        this._clear();
        this._context = context;
    }

    public UserNotification(Context context, Integer id) {
        // _clear sets _id to null, so it has to run before the id is assigned, or the given id
        // would be wiped.
        this._clear();
        this._context = context;
        this._id = id;
    }

    /**
     * Is the object empty?
     *
     * @return Boolean
     */
    public Boolean isClear() {

        // Checks the id alone: an object with a message but no id counts as clear, and one with
        // only an id does not.
        if(_id == null) {
            return true;
        }
        else {
            return false;
        }

    }

    /**
     * Get notification id
     *
     * @return Integer
     */
    public Integer getId() {
        return this._id;
    }

    /**
     * Get notification message
     *
     * @return String
     */
    public String getMessage() {
        return this._message;
    }

    /**
     * Get creation date
     *
     * @return String
     */
    public String getCreationDate() {
        return this._creationDate;
    }

    /**
     * Get type
     *
     * @return String
     */
    public String getType() {
        return this._type;
    }

    /**
     * Get read status
     *
     * @return Integer
     */
    public Integer getRead() {
        return this._read;
    }

    /**
     * Get entity type
     *
     * @return String
     */
    public String getEntityType() {
        return this._entityType;
    }

    /**
     * Get entity id
     *
     * @return Integer
     */
    public Integer getEntityId() {
        return this._entityId;
    }

    /**
     * Set notification id
     *
     * @param id
     */
    public void setId(Integer id) {
         this._id = id;
    }

    /**
     * Set message
     */
    public void setMessage(String message) {
        this._message = message;
    }

    public void setCreationDate(String creationdate) {
        this._creationDate = creationdate;
    }

    public void setType(String type) {
        this._type = type;
    }

    public void setRead(Integer read) {
        this._read = read;
    }

    public void setEntityType(String type) {
        this._entityType = type;
    }

    public void setEntityId(Integer id) {
        this._entityId = id;
    }

    @Override
    public void add() {
        DatabaseHelper db_helper = new DatabaseHelper(_context);
        SQLiteDatabase db = db_helper.getWritableDatabase();

        ContentValues values = new ContentValues();

        this._addValues(values);

        db.insert("UserNotification", null, values);

        db.close();
    }

    @Override
    public void add(SQLiteDatabase db) {
        ContentValues values = new ContentValues();

        this._addValues(values);

        db.insert("UserNotification", null, values);
    }

    @Override
    public void load() {
        DatabaseHelper db_helper = new DatabaseHelper(this._context);
        // Opened without a try, so a failure to open the database throws out of load, unlike
        // User.load, which resets and returns.
        SQLiteDatabase db = db_helper.getReadableDatabase();

        String[] projection = {
                "notificationId",
                "notificationMessage",
                "notificationCreationDate",
                "notificationType",
                "notificationRead",
                "notificationEntityType",
                "notificationEntityId"
        };

        String selection = "notificationId = ?";

        // A null _id is bound as the string "null"; for example, load on an object that was never
        // given an id is sent that value as its argument.
        String[] selectionArgs = { String.valueOf(this._id) };

        String sortOrder = "notificationId DESC";

        Cursor cursor = db.query("UserNotification", projection, selection, selectionArgs, null, null, sortOrder);

        // If nothing matches, this move fails without throwing, and the getCount check below takes
        // the reset branch.
        cursor.moveToFirst();

        if(cursor != null && cursor.getCount() != 0){
            // Fills every field from the row, the id included.
            this._id =  cursor.getInt(cursor.getColumnIndexOrThrow("notificationId"));

            this._message =  cursor.getString(cursor.getColumnIndexOrThrow("notificationMessage"));

            this._creationDate =  cursor.getString(cursor.getColumnIndexOrThrow("notificationCreationDate"));

            this._type =  cursor.getString(cursor.getColumnIndexOrThrow("notificationType"));

            this._read =  cursor.getInt(cursor.getColumnIndexOrThrow("notificationRead"));

            this._entityType =  cursor.getString(cursor.getColumnIndexOrThrow("notificationEntityType"));

            this._entityId =  cursor.getInt(cursor.getColumnIndexOrThrow("notificationEntityId"));

            cursor.close();
            db.close();
        }
        else{
            // No matching row: all fields become null, including _id, so isClear returns true
            // after a failed load.
            this._clear();
            cursor.close();
            db.close();
        }
    }


    @Override
    public void remove() {

        DatabaseHelper db_helper = new DatabaseHelper(_context);
        SQLiteDatabase db = db_helper.getWritableDatabase();

        String selection = "notificationId = ?";

        String[] selectionArgs = { String.valueOf(_id) };

        db.delete("UserNotification", selection, selectionArgs);

        db.close();
    }

    @Override
    public void remove(SQLiteDatabase db) {
        // Same delete as remove(), but through the caller's handle, which stays open.
        String selection = "notificationId = ?";

        String[] selectionArgs = { String.valueOf(_id) };

        db.delete("UserNotification", selection, selectionArgs);
    }

    @Override
    public void update() {

    }

    @Override
    public void removeAll() {
        DatabaseHelper db_helper = new DatabaseHelper(_context);
        SQLiteDatabase db = db_helper.getWritableDatabase();

        // Deletes every row of the UserNotification table, whatever this object's id.
        db.delete("UserNotification", null, null);

        db.close();
    }

    /**
     * Get all notifications ids
     *
     * @return ArrayList
     */
    public ArrayList<Integer> getAll() {
        DatabaseHelper db_helper = new DatabaseHelper(_context);
        SQLiteDatabase db = db_helper.getWritableDatabase();

        ArrayList<Integer> notifications = new ArrayList<>();

        String[] projection = {
                "notificationId",
                "notificationMessage",
                "notificationCreationDate",
                "notificationType",
                "notificationRead",
                "notificationEntityType",
                "notificationEntityId"
        };


        // Descending id order sets the order of the returned list; rows with ids 3, 7 and 5 give
        // [7, 5, 3].
        String sortOrder = "notificationId DESC";

        Cursor cursor = db.query("UserNotification", projection, null, null, null, null, sortOrder);

        // On an empty table the cursor is already past its end, so the loop does not run and an
        // empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Integer noficiation_id = cursor.getInt(cursor.getColumnIndexOrThrow("notificationId"));
            // Each row gets its own UserNotification, which load fills from a separate read of the
            // same row, while only its id is added to the list.
            UserNotification notification = new UserNotification(this._context,noficiation_id);
            notification.load();
            notifications.add(noficiation_id);
            cursor.moveToNext();
        }

        cursor.close();
        db.close();

        return notifications;
    }

    protected void _addValues(ContentValues values) {
        // The id is written explicitly, and fields still null from _clear go in as SQL NULL
        // values.
        values.put("notificationId",this._id);
        values.put("notificationMessage",this._message);
        values.put("notificationCreationDate",this._creationDate);
        values.put("notificationType",this._type);
        values.put("notificationRead",this._read);
        values.put("notificationEntityType",this._entityType);
        values.put("notificationEntityId",this._entityId);
    }

    protected void _clear() {
        this._id = null;
        this._message = null;
        this._creationDate = null;
        this._type = null;
        this._read = null;
        this._entityType = null;
        this._entityId = null;
    }
}

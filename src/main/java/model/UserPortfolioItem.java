/*
 * Stores and reads portfolio entries, each tied to a user id, in the "UserPortfolioItem" SQLite
 * table through DatabaseHelper. Rows carry no key of their own, so the working paths go by user
 * id: remove(Integer) deletes all of a user's rows, and getAll(Integer) builds a new object for
 * each of that user's rows. Both add methods write the same five columns directly rather than
 * through a shared helper. Methods without a database argument open and close their own handle,
 * and those that take one leave it open for the caller.
 */
package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

import java.util.ArrayList;

public class UserPortfolioItem implements Model{
    private Context _context;
    private Integer _userId;
    private String _itemName;
    private String _itemUrl;
    private String _thumbUrl;
    private Integer _isImage;

    /**
     * No field is set here, so every getter returns null until a setter or getAll fills it.
     */
    public UserPortfolioItem(Context context){
         this._context = context;
    }

    //////////////////////////////////////////////////////////////////////////////////
    // GETTERS


    public Integer getUserId() {
        return _userId;
    }

    public String getItemName() {
        return _itemName;
    }

    public String getItemUrl() {
        return _itemUrl;
    }

    public String getThumbUrl() {
        return _thumbUrl;
    }

    public Integer getIsImage() {
        return _isImage;
    }

    ////////////////////////////////////////////
    // SETTERS

    public void setUserId(Integer userId) {
       this._userId = userId;
    }

    public void setItemName(String itemName) {
        this._itemName = itemName;
    }

    public void setItemUrl(String itemUrl) {
        this._itemUrl = itemUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this._thumbUrl = thumbUrl;
    }

    public void setIsImage(Integer isImage) {
       this._isImage = isImage;
    }

    /////////////////////////////////////////////////////
    // DATABASE OPERATIONS

    @Override
    public void add() {

        DatabaseHelper db_helper = new DatabaseHelper(_context);
        SQLiteDatabase db = db_helper.getWritableDatabase();

        ContentValues values = new ContentValues();

        // The same five puts appear in add(SQLiteDatabase) and match the projection in getAll; a
        // new column must be added in all three places.
        values.put("userId", this._userId);
        values.put("itemName", this._itemName);
        values.put("itemUrl", this._itemUrl);
        values.put("thumbUrl", this._thumbUrl);
        values.put("isImage", this._isImage);

        db.insert("UserPortfolioItem", null, values);

        db.close();
    }

    @Override
    public void add(SQLiteDatabase db) {
        // Uses the caller's open handle and does not close it.
        ContentValues values = new ContentValues();

        values.put("userId", this._userId);
        values.put("itemName", this._itemName);
        values.put("itemUrl", this._itemUrl);
        values.put("thumbUrl", this._thumbUrl);
        values.put("isImage", this._isImage);

        db.insert("UserPortfolioItem", null, values);
    }

    @Override
    public void load() {

    }

    @Override
    public void remove() {

    }

    @Override
    public void remove(SQLiteDatabase db) {

    }

    /**
     * Deletes every portfolio row for the given user, not a single item; a null userid is bound as
     * the string "null".
     */
    public void remove(Integer userid) {

        DatabaseHelper db_helper = new DatabaseHelper(_context);
        SQLiteDatabase db = db_helper.getWritableDatabase();

        String selection = "userId = ?";

        String[] selectionArgs = { String.valueOf(userid) };

        db.delete("UserPortfolioItem", selection, selectionArgs);

        db.close();
    }

    /**
     * Same delete through the caller's handle, which stays open after the call.
     */
    public void remove(Integer userid,SQLiteDatabase db) {
        String selection = "userId = ?";

        String[] selectionArgs = { String.valueOf(userid) };

        db.delete("UserPortfolioItem", selection, selectionArgs);

    }

    @Override
    public void update() {

    }

    @Override
    public void removeAll() {

        DatabaseHelper db_helper = new DatabaseHelper(_context);
        SQLiteDatabase db = db_helper.getWritableDatabase();

        // Deletes every row of the UserPortfolioItem table for all users.
        db.delete("UserPortfolioItem", null, null);

        db.close();
    }


    public ArrayList<UserPortfolioItem> getAll(Integer userId){
        DatabaseHelper db_helper = new DatabaseHelper(_context);
        SQLiteDatabase db = db_helper.getReadableDatabase();

        ArrayList<UserPortfolioItem> itemArrayList = new ArrayList<>();

        String[] projection = {
                "userId",
                "itemName",
                "itemUrl",
                "thumbUrl",
                "isImage"
        };

        String selection = "userId = ?";

        String[] selectionArgs = { String.valueOf(userId) };

        // Every matched row shares the same userId, so this clause does not fix the order of one
        // user's items.
        String sortOrder = "userId DESC";

        Cursor cursor = db.query("UserPortfolioItem", projection, selection, selectionArgs, null, null, sortOrder);

        // For a user with no items the cursor is already past its end, so the loop is skipped and
        // an empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            // Each row becomes a separate object sharing this object's Context, so the returned
            // items can call the database methods themselves.
            UserPortfolioItem item = new UserPortfolioItem(this._context);
            item.setUserId( cursor.getInt(cursor.getColumnIndexOrThrow("userId")) );

            item.setItemName(cursor.getString(cursor.getColumnIndexOrThrow("itemName")));

            item.setItemUrl(cursor.getString(cursor.getColumnIndexOrThrow("itemUrl")));

            item.setThumbUrl(cursor.getString(cursor.getColumnIndexOrThrow("thumbUrl")));

            item.setIsImage( cursor.getInt(cursor.getColumnIndexOrThrow("isImage")) );

            itemArrayList.add(item);

            cursor.moveToNext();
        }

        // Cursor and handle are closed only after every row has been copied into the list, which
        // stays usable afterwards.
        cursor.close();
        db.close();

        return itemArrayList;
    }


}

/*
 * Holds one attachment of a stream message and writes it to, or reads it from, the
 * StreamMessageAttachment table, where the parent message's id sits in the streamMessageId column.
 * Attachments are added one row at a time, listed per parent through getAll, and deleted per
 * parent or all at once. There is no per-attachment key, so rows can only be selected or removed
 * by their parent id.
 */
package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

import java.util.ArrayList;

public class StreamMessageAttachment implements Model {
    /**
     * Id of the owning stream message; it is the only column used to select or delete attachment
     * rows.
     */
    private Integer _parentId;
    private String _attachmentType;
    private String _attachmentName;
    private String _attachmentUrl;
    private Context _context;

    public StreamMessageAttachment(Context context) {
        _context = context;
    }

    public Integer getParentId() { return _parentId; }
    public String getAttachmentType() { return _attachmentType; }
    public String getAttachmentName() { return _attachmentName; }
    public String getAttachemntUrl() { return _attachmentUrl; }

    public void setParentId(Integer id) { _parentId = id; }
    public void setAttachmentType(String type) { _attachmentType = type; }
    public void setAttachmentName(String name) { _attachmentName = name; }
    public void setAttachmentUrl(String url) { _attachmentUrl = url; }

    /**
     * Opens and closes its own writable connection; adding several attachments with the same
     * parent gives one separate row each.
     */
    public void add(){
        DatabaseHelper databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("streamMessageId", _parentId);
        values.put("attachmentType", _attachmentType);
        values.put("attachmentName", _attachmentName);
        values.put("attachmentUrl", _attachmentUrl);
        db.insert("StreamMessageAttachment", null, values);
        db.close();
    }
    /**
     * Same insert as add(), on a connection the caller opens and closes, so several rows can share
     * it.
     */
    public void add(SQLiteDatabase db){
        ContentValues values = new ContentValues();
        values.put("streamMessageId", _parentId);
        values.put("attachmentType", _attachmentType);
        values.put("attachmentName", _attachmentName);
        values.put("attachmentUrl", _attachmentUrl);
        db.insert("StreamMessageAttachment", null, values);
    }
    public void load(){

    }
    public void remove(){

    }
    public void remove(SQLiteDatabase db){

    }
    /**
     * Deletes all attachments of the given message in one statement; a message with none leaves
     * the table unchanged.
     */
    public void remove(Integer parentid){
        DatabaseHelper databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String selection = "streamMessageId = ?";
        String[] selectionArgs = { String.valueOf(parentid) };
        db.delete("StreamMessageAttachment",selection, selectionArgs);
        db.close();
    }
    /**
     * Same delete as remove(Integer), on a connection owned by the caller.
     */
    public void remove(Integer parentid, SQLiteDatabase db){
        String selection = "streamMessageId = ?";
        String[] selectionArgs = { String.valueOf(parentid) };
        db.delete("StreamMessageAttachment",selection, selectionArgs);
    }
    public void update(){

    }
    /**
     * Deletes every attachment row of every message.
     */
    public void removeAll(){
        DatabaseHelper databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.delete("StreamMessageAttachment", null, null);
        db.close();
    }

    /**
     * Builds a fresh object for each row whose streamMessageId equals parentId and returns them in
     * a list, which is empty when the message has none. Since every matching row shares that
     * parent id, the descending sort on it leaves their order among themselves undefined.
     */
    public ArrayList<StreamMessageAttachment> getAll(Integer parentId){
        DatabaseHelper databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        ArrayList<StreamMessageAttachment> attachments = new ArrayList<>();
        String[] projection = {
                "streamMessageId",
                "attachmentType",
                "attachmentName",
                "attachmentUrl"
        };
        String selection = "streamMessageId = ?";
        String[] selectionArgs = { String.valueOf(parentId) };
        String sortOrder =
                "streamMessageId DESC";
        Cursor cursor = db.query(
                "StreamMessageAttachment",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            StreamMessageAttachment attachment = new StreamMessageAttachment(_context);
            attachment.setParentId(cursor.getInt(cursor.getColumnIndexOrThrow("streamMessageId")));
            attachment.setAttachmentType(cursor.getString(cursor.getColumnIndexOrThrow("attachmentType")));
            attachment.setAttachmentName(cursor.getString(cursor.getColumnIndexOrThrow("attachmentName")));
            attachment.setAttachmentUrl(cursor.getString(cursor.getColumnIndexOrThrow("attachmentUrl")));
            attachments.add(attachment);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return attachments;
    }

}

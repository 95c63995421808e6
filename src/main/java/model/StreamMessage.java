/*
 * Holds one stream message as nullable wrapper fields and copies it to and from the StreamMessage
 * table of the SQLite database reached through DatabaseHelper. _addValues and load map each data
 * field to the column with the same name minus the leading underscore, remove deletes by the
 * message id, and getStreamMessages lists ids newest first. The id is the key for load and remove,
 * so it must be set, through the second constructor or setStreamMessageId, before those calls.
 * Methods with no database parameter open and close their own connection, while the overloads that
 * take an SQLiteDatabase leave it open for the caller.
 */
package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

import java.util.ArrayList;

/**
 * Every value field is a boxed type so that null can mean unset; _clear resets them all to null,
 * and isClear looks only at the id.
 */
public class StreamMessage implements Model {

    /**
     * Key of the row in the StreamMessage table; load and remove select by it, and null here is
     * what isClear treats as an empty object.
     */
    private Integer _streamMessageId;
    private Integer _streamMessageAuthorId;
    /**
     * This flag and the has-attachments, allows-feedback and allows-reply fields are plain
     * Integers written to the database unchanged; nothing in this class limits them to 0 or 1.
     */
    private Integer _streamMessageIsSystem;
    private Integer _streamMessageHasAttachments;
    private Integer _streamMessageDataId;
    /**
     * Amounts are Float here and are read back with getFloat, so they keep only single precision
     * after a round trip through the table.
     */
    private Float _streamMessageDataAmount;
    private Float _streamMessageDataDeposit;
    private Integer _streamMessageDataRating;
    private String _streamMessageType;
    private String _streamMessageEvent;
    private String _streamMessageText;
    private String _streamMessageCreatedAt;
    private String _streamMessageTitle;
    private String _streamMessageComment;
    private String _streamMessageCurrency;
    private String _streamMessageDataUnit;
    private Integer _streamMessageDataAllowsFeedback;
    private Integer _streamMessageDataAllowsReply;
    private String _streamMessageDataState;
    private String _streamMessageDataReply;
    private Integer _streamId;
    /**
     * Used to build a DatabaseHelper in the methods that open their own connection and passed on
     * to objects this class creates; the overloads taking a database do not use it.
     */
    private Context _context;

    public Integer getStreamMessageId() {
        return _streamMessageId;
    }
    public void setStreamMessageId(Integer _streamMessageId) {
        this._streamMessageId = _streamMessageId;
    }
    public String getStreamMessageType() {
        return _streamMessageType;
    }
    public void setStreamMessageType(String _streamMessageType) {
        this._streamMessageType = _streamMessageType;
    }
    public String getStreamMessageEvent() {
        return _streamMessageEvent;
    }
    public void setStreamMessageEvent(String _streamMessageEvent) {
        this._streamMessageEvent = _streamMessageEvent;
    }
    public String getStreamMessageText() {
        return _streamMessageText;
    }
    public void setStreamMessageText(String _streamMessageText) {
        this._streamMessageText = _streamMessageText;
    }
    public String getStreamMessageCreatedAt() {
        return _streamMessageCreatedAt;
    }
    public void setStreamMessageCreatedAt(String _streamMessageCreatedAt) {
        this._streamMessageCreatedAt = _streamMessageCreatedAt;
    }
    public String getStreamMessageTitle() {
        return _streamMessageTitle;
    }
    public void setStreamMessageTitle(String _streamMessageTitle) {
        this._streamMessageTitle = _streamMessageTitle;
    }

    public Integer getStreamId(){return _streamId;}
    public void setStreamId(Integer streamId){ _streamId = streamId;}

    public Integer getAuthorId(){return _streamMessageAuthorId;}
    public void setAuthorId(Integer streamMessageAuthorId){ _streamMessageAuthorId = streamMessageAuthorId;}

    public Integer messageIsSystem(){return _streamMessageIsSystem;}
    public void setMessageIsSystem(Integer streamMessageIsSystem){ _streamMessageIsSystem = streamMessageIsSystem;}

    public String messageComment(){return _streamMessageComment;}
    public void setMessageComment(String streamMessageComment){ _streamMessageComment = streamMessageComment;}

    public String messageCurrency(){return _streamMessageCurrency;}
    public void setMessageCurrency(String streamMessageCurrency){ _streamMessageCurrency = streamMessageCurrency;}

    public Integer messageHasAttachments(){return _streamMessageHasAttachments;}
    public void setMessageHasAttachments(Integer streamMessageHasAttachments){ _streamMessageHasAttachments = streamMessageHasAttachments;}

    public Integer messageDataId(){return _streamMessageDataId;}
    public void setMessageDataId(Integer streamDataId){ _streamMessageDataId = streamDataId;}

    public Float messageDataAmount(){return _streamMessageDataAmount;}
    public void setMessageDataAmount(Float amount){ _streamMessageDataAmount = amount;}

    public String messageDataState(){return _streamMessageDataState;}
    public void setMessageDataState(String dataState){ _streamMessageDataState = dataState;}

    public Integer messageDataRating(){return _streamMessageDataRating;}
    public void setMessageDataRating(Integer dataRating){ _streamMessageDataRating = dataRating;}

    public Float messageDataDeposit(){return _streamMessageDataDeposit;}
    public void setMessageDataDeposit(Float dataDeposit){ _streamMessageDataDeposit = dataDeposit;}

    public String messageDataUnit(){return _streamMessageDataUnit;}
    public void setMessageDataUnit(String dataUnit){ _streamMessageDataUnit = dataUnit;}

    public Integer messageDataAllowsFeedback(){return _streamMessageDataAllowsFeedback;}
    public void setMessageDataAllowsFeedback(Integer dataAllowsFeedback){ _streamMessageDataAllowsFeedback = dataAllowsFeedback;}

    public String messageDataReply(){return _streamMessageDataReply;}
    public void setMessageDataReply(String reply){ _streamMessageDataReply = reply;}

    public Integer messageDataAllowsReply(){return _streamMessageDataAllowsReply;}
    public void setMessageDataAllowsReply(Integer reply){ _streamMessageDataAllowsReply = reply;}


    /**
     * Starts with every field null, so isClear returns true until an id is set or loaded.
     */
    public StreamMessage(Context context) {
        _clear();
        _context = context;
    }

    /**
     * Sets only the id; call load afterwards to fill the other fields from the row with that id.
     */
    public StreamMessage(Context context, Integer id) {
        _clear();
        _context = context;
        _streamMessageId = id;
    }

    /**
     * Builds a single-line dump of all data fields ending in a newline; null fields appear as the
     * text null through string concatenation.
     */
    public String getDescription(){
        return "id: " + _streamMessageId +
                " streamMessageType: " + _streamMessageType +
                " streamMessageEvent: " + _streamMessageEvent +
                " streamMessageText: " + _streamMessageText +
                " streamMessageCreatedAt: " + _streamMessageCreatedAt +
                " streamMessageTitle: " + _streamMessageTitle +
                " streamId:" + _streamId +
                " streamMessageAuthorId:" + _streamMessageAuthorId +
                " streamMessageIsSystem:" + _streamMessageIsSystem +
                " streamMessageComment:" + _streamMessageComment +
                " streamMessageCurrency:" + _streamMessageCurrency +
                " streamMessageHasAttachments:" + _streamMessageHasAttachments +
                " streamMessageDataId:" + _streamMessageDataId +
                " streamMessageDataAmount:" + _streamMessageDataAmount +
                " streamMessageDataState:" + _streamMessageDataState +
                " streamMessageDataRating:" + _streamMessageDataRating +
                " streamMessageDataDeposit:" + _streamMessageDataDeposit +
                " streamMessageDataUnit:" + _streamMessageDataUnit +
                " streamMessageDataAllowsFeedback:" + _streamMessageDataAllowsFeedback +
                " streamMessageDataReply: " + _streamMessageDataReply +
                " streamMessageDataAllowsReply: " + _streamMessageDataAllowsReply +
                "\n";
    }

    /**
     * True when the id is null, which holds after the first constructor and after a load that
     * finds no row, since both go through _clear.
     */
    public Boolean isClear(){
        return _streamMessageId == null ? true : false;
    }

    /**
     * Opens a writable connection, inserts the fields as one new row and closes it.
     * SQLiteDatabase.insert returns -1 rather than throwing when the insert fails, and that result
     * is discarded, so the caller gets no signal either way.
     */
    public void add() {
        DatabaseHelper databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        _addValues(values);
        db.insert("StreamMessage", null, values);
        db.close();
    }
    /**
     * Same insert as add(), but on a connection the caller owns: it is neither opened nor closed
     * here, so several inserts can share one connection, for example inside a caller's
     * transaction.
     */
    public void add(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        _addValues(values);
        db.insert("StreamMessage", null, values);
    }

    /**
     * Replaces every data field with the row whose id equals _streamMessageId, or clears every
     * field, the id included, when no such row exists.
     */
    public void load(){
        DatabaseHelper databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        String[] projection = {
                "streamMessageId",
                "streamMessageType",
                "streamMessageEvent",
                "streamMessageText",
                "streamMessageCreatedAt",
                "streamMessageTitle",
                "streamId",
                "streamMessageAuthorId",
                "streamMessageIsSystem",
                "streamMessageComment",
                "streamMessageCurrency",
                "streamMessageHasAttachments",
                "streamMessageDataId",
                "streamMessageDataAmount",
                "streamMessageDataState",
                "streamMessageDataRating",
                "streamMessageDataDeposit",
                "streamMessageDataUnit",
                "streamMessageDataAllowsFeedback",
                "streamMessageDataReply",
                "streamMessageDataAllowsReply"
        };
        // The id is bound as a query argument rather than pasted into the SQL; String.valueOf
        // turns a null id into the text "null".
        String selection = "streamMessageId = ?";
        String[] selectionArgs = { String.valueOf(_streamMessageId) };
        String sortOrder =
                "streamMessageId DESC";

        Cursor cursor = db.query(
                "StreamMessage",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );
        cursor.moveToFirst();

        // When no row matched, _clear wipes the id as well, so isClear() then returns true and a
        // further load() would bind a null id.
        if(cursor == null || cursor.getCount() == 0){
            _clear();
            cursor.close();
            db.close();
            return;
        }
        else {
            // getInt and getFloat return primitives, so a NULL in a numeric column comes back as a
            // number and not as null; only the String fields can still be null after a successful
            // load.
            _streamMessageId = cursor.getInt(cursor.getColumnIndexOrThrow("streamMessageId"));
            _streamMessageType = cursor.getString(cursor.getColumnIndexOrThrow("streamMessageType"));
            _streamMessageEvent = cursor.getString(cursor.getColumnIndexOrThrow("streamMessageEvent"));
            _streamMessageText = cursor.getString(cursor.getColumnIndexOrThrow("streamMessageText"));
            _streamMessageCreatedAt = cursor.getString(cursor.getColumnIndexOrThrow("streamMessageCreatedAt"));
            _streamMessageTitle = cursor.getString(cursor.getColumnIndexOrThrow("streamMessageTitle"));
            _streamId = cursor.getInt(cursor.getColumnIndexOrThrow("streamId"));
            _streamMessageAuthorId = cursor.getInt(cursor.getColumnIndexOrThrow("streamMessageAuthorId"));
            _streamMessageIsSystem = cursor.getInt(cursor.getColumnIndexOrThrow("streamMessageIsSystem"));
            _streamMessageComment = cursor.getString(cursor.getColumnIndexOrThrow("streamMessageComment"));
            _streamMessageCurrency = cursor.getString(cursor.getColumnIndexOrThrow("streamMessageCurrency"));
            _streamMessageHasAttachments = cursor.getInt(cursor.getColumnIndexOrThrow("streamMessageHasAttachments"));
            _streamMessageDataId = cursor.getInt(cursor.getColumnIndexOrThrow("streamMessageDataId"));
            _streamMessageDataAmount = cursor.getFloat(cursor.getColumnIndexOrThrow("streamMessageDataAmount"));
            _streamMessageDataState = cursor.getString(cursor.getColumnIndexOrThrow("streamMessageDataState"));
            _streamMessageDataRating = cursor.getInt(cursor.getColumnIndexOrThrow("streamMessageDataRating"));
            _streamMessageDataDeposit = cursor.getFloat(cursor.getColumnIndexOrThrow("streamMessageDataDeposit"));
            _streamMessageDataUnit = cursor.getString(cursor.getColumnIndexOrThrow("streamMessageDataUnit"));
            _streamMessageDataAllowsFeedback = cursor.getInt(cursor.getColumnIndexOrThrow("streamMessageDataAllowsFeedback"));
            _streamMessageDataReply = cursor.getString(cursor.getColumnIndexOrThrow("streamMessageDataReply"));
            _streamMessageDataAllowsReply = cursor.getInt(cursor.getColumnIndexOrThrow("streamMessageDataAllowsReply"));

            cursor.close();
            db.close();
        }
    }
    /**
     * Deletes the row with the current id through its own connection; the object's fields are left
     * as they were, so isClear() stays false afterwards if an id was set.
     */
    public void remove(){
        DatabaseHelper databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String selection = "streamMessageId = ?";
        String[] selectionArgs = { String.valueOf(_streamMessageId) };
        db.delete("StreamMessage",selection, selectionArgs);
        db.close();
    }
    /**
     * Same delete as remove(), on a connection the caller opens and closes.
     */
    public void remove(SQLiteDatabase db){
        String selection = "streamMessageId = ?";
        String[] selectionArgs = { String.valueOf(_streamMessageId) };
        db.delete("StreamMessage",selection, selectionArgs);
    }
    public void update() {

    }
    /**
     * Deletes every row of the StreamMessage table, whatever this object's id is.
     */
    public void removeAll() {
        DatabaseHelper databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.delete("StreamMessage", null, null);
        db.close();
    }

    /**
     * Returns at most limit message ids, highest id first because of the descending sort on
     * streamMessageId. With 5 rows and limit 3, the counter reaches 4 on the fourth row and the
     * loop stops, giving 3 ids; limit 0 gives an empty list. limit must not be null, since the
     * comparison with counter unboxes it.
     */
    public ArrayList<Integer> getStreamMessages(Integer limit) {

        DatabaseHelper databaseHelper = new DatabaseHelper(_context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Integer counter = 0;

        ArrayList<Integer> streammessages = new ArrayList<>();
        String[] projection = {
                "streamMessageId",
                "streamMessageType",
                "streamMessageEvent",
                "streamMessageText",
                "streamMessageCreatedAt",
                "streamMessageTitle",
                "streamId",
                "streamMessageAuthorId",
                "streamMessageIsSystem",
                "streamMessageComment",
                "streamMessageCurrency",
                "streamMessageHasAttachments",
                "streamMessageDataId",
                "streamMessageDataAmount",
                "streamMessageDataState",
                "streamMessageDataRating",
                "streamMessageDataDeposit",
                "streamMessageDataUnit",
                "streamMessageDataAllowsFeedback",
                "streamMessageDataReply",
                "streamMessageDataAllowsReply"
        };
        String sortOrder =
                "streamMessageId DESC";

        Cursor cursor = db.query(
                "StreamMessage",
                projection,
                null,
                null,
                null,
                null,
                sortOrder
        );
        // On an empty result moveToFirst leaves isAfterLast true, so the loop body never runs and
        // an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Counting before the check means the row numbered limit + 1 ends the loop before its
            // id is read.
            counter += 1;
            if(counter > limit){ break; }
            Integer id = cursor.getInt(cursor.getColumnIndexOrThrow("streamMessageId"));
            Hourlie hourlie = new Hourlie(_context, id);
            hourlie.load();
            streammessages.add(id);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return streammessages;
    }

    /**
     * Writes each data field under its column name; ContentValues keeps a null field as SQL NULL,
     * and the id is written as well, so add stores whatever id the object holds. Any new field has
     * to be added here, in both projections, in load, in _clear and in getDescription together.
     */
    protected void _addValues(ContentValues values){
        values.put("streamMessageId", _streamMessageId);
        values.put("streamMessageType", _streamMessageType);
        values.put("streamMessageEvent", _streamMessageEvent);
        values.put("streamMessageText", _streamMessageText);
        values.put("streamMessageCreatedAt", _streamMessageCreatedAt);
        values.put("streamMessageTitle", _streamMessageTitle);
        values.put("streamId", _streamId);
        values.put("streamMessageAuthorId", _streamMessageAuthorId);
        values.put("streamMessageIsSystem", _streamMessageIsSystem);
        values.put("streamMessageComment", _streamMessageComment);
        values.put("streamMessageCurrency", _streamMessageCurrency);
        values.put("streamMessageHasAttachments", _streamMessageHasAttachments);
        values.put("streamMessageDataId", _streamMessageDataId);
        values.put("streamMessageDataAmount", _streamMessageDataAmount);
        values.put("streamMessageDataState", _streamMessageDataState);
        values.put("streamMessageDataRating", _streamMessageDataRating);
        values.put("streamMessageDataDeposit", _streamMessageDataDeposit);
        values.put("streamMessageDataUnit", _streamMessageDataUnit);
        values.put("streamMessageDataAllowsFeedback", _streamMessageDataAllowsFeedback);
        values.put("streamMessageDataReply", _streamMessageDataReply);
        values.put("streamMessageDataAllowsReply", _streamMessageDataAllowsReply);
    }

    /**
     * Resets all data fields to null but keeps _context, so the object can still make database
     * calls afterwards.
     */
    protected void _clear(){
        _streamMessageId = null;
        _streamMessageType = null;
        _streamMessageEvent = null;
        _streamMessageText = null;
        _streamMessageCreatedAt = null;
        _streamMessageTitle = null;
        _streamId = null;
        _streamMessageAuthorId = null;
        _streamMessageIsSystem = null;
        _streamMessageComment = null;
        _streamMessageCurrency = null;
        _streamMessageHasAttachments = null;
        _streamMessageDataId = null;
        _streamMessageDataAmount = null;
        _streamMessageDataState = null;
        _streamMessageDataRating = null;
        _streamMessageDataDeposit = null;
        _streamMessageDataUnit = null;
        _streamMessageDataAllowsFeedback = null;
        _streamMessageDataReply = null;
        _streamMessageDataAllowsReply = null;
    }
}

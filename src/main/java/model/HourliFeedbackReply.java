/*
 * Stores and reads the reply comments filed under one hourlie review in the SQLite table
 * HourlieReviewReply, using connections that DatabaseHelper opens. Each no-argument add and remove
 * opens a writable database, hands it to the overload that takes an SQLiteDatabase, then closes
 * it. A caller that already holds an open database can use those overloads directly to group
 * several writes on one connection. Reads go through a single query, so load and getAll always see
 * the same rows.
 */
package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

import java.util.ArrayList;

/**
 * Reply comment of an hourlie review (table HourlieReviewReply), the hourlie twin of
 * UserReviewReply. The parent review id is the only key, so load, remove and getAll cover all
 * replies of one review.
 */
public class HourliFeedbackReply implements Model {
	private Context _context;
	private Integer _hourlieReviewParentId;
	private String _reviewComment;
	private String _reviewCreatedAt;
	
	/**
	 * Comment and date stay null until they are set or loaded, so an add straight after
	 * construction writes nulls into those two columns.
	 */
	public HourliFeedbackReply(Context context, Integer hourlieReviewParentId){
		_context = context;
		_hourlieReviewParentId = hourlieReviewParentId;
	}
	
	public Integer getReviewParentId(){
		return _hourlieReviewParentId;
	}
	
	public String getComment(){
		return _reviewComment;
	}
	
	public String getCreatedAt(){
		return _reviewCreatedAt;
	}
	
	public void setComment(String reviewComment){
		_reviewComment = reviewComment;
	}
	
	public void setCreatedAt(String reviewCreatedAt){
		_reviewCreatedAt = reviewCreatedAt;
	}

	@Override
	public void add() {
		DatabaseHelper dbHelper = new DatabaseHelper(_context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		add(db);
		db.close();
	}
	
	@Override
	public void add(SQLiteDatabase db){
		ContentValues values = new ContentValues();
		values.put("hourlieReviewParentId", _hourlieReviewParentId);
		values.put("reviewComment", _reviewComment);
		values.put("reviewCreatedAt", _reviewCreatedAt);
		db.insert("HourlieReviewReply", null, values);
	}

	/**
	 * Reads the first reply of the parent; as in UserReviewReply, with none the fields keep their
	 * values.
	 */
	@Override
	public void load() {
		DatabaseHelper dbHelper = new DatabaseHelper(_context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Same selection as getAll, so load reads the row that getAll would put first.
		Cursor cursor = _query(db);
		// moveToFirst is false on an empty result, which leaves the fields untouched.
		if (cursor.moveToFirst()) {
			_reviewComment = cursor.getString(cursor.getColumnIndexOrThrow("reviewComment"));
			_reviewCreatedAt = cursor.getString(cursor.getColumnIndexOrThrow("reviewCreatedAt"));
		}
		cursor.close();
		db.close();
	}

	/**
	 * Deletes all replies under this parent.
	 */
	@Override
	public void remove() {
		DatabaseHelper dbHelper = new DatabaseHelper(_context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		remove(db);
		db.close();
	}
	
	@Override
	public void remove(SQLiteDatabase db){
		// String.valueOf turns a null parent id into the text "null", which becomes the bound
		// argument.
		String[] selectionArgs = { String.valueOf(_hourlieReviewParentId) };
		db.delete("HourlieReviewReply", "hourlieReviewParentId = ?", selectionArgs);
	}

	@Override
	public void update(){
	}
	
	@Override
	public void removeAll(){
		// Unlike remove, this has no selection, so it deletes the replies of every parent, not
		// just this one.
		DatabaseHelper dbHelper = new DatabaseHelper(_context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("HourlieReviewReply", null, null);
		db.close();
	}
	
	/**
	 * As UserReviewReply.getAll: one element per reply of the parent.
	 */
	public ArrayList<HourliFeedbackReply> getAll(){
		DatabaseHelper dbHelper = new DatabaseHelper(_context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ArrayList<HourliFeedbackReply> replies = new ArrayList<HourliFeedbackReply>();
		Cursor cursor = _query(db);
		// A new cursor sits before its first row, so moveToNext visits every row in turn; with no
		// rows the list comes back empty.
		while (cursor.moveToNext()) {
			// Each copy gets this object's context and parent id; only the comment and the date
			// come from the row.
			HourliFeedbackReply reply = new HourliFeedbackReply(_context, _hourlieReviewParentId);
			reply.setComment(cursor.getString(cursor.getColumnIndexOrThrow("reviewComment")));
			reply.setCreatedAt(cursor.getString(cursor.getColumnIndexOrThrow("reviewCreatedAt")));
			replies.add(reply);
		}
		cursor.close();
		db.close();
		return replies;
	}
	
	private Cursor _query(SQLiteDatabase db){
		String[] projection = { "reviewComment", "reviewCreatedAt" };
		String[] selectionArgs = { String.valueOf(_hourlieReviewParentId) };
		// No ORDER BY is given (the last argument is null), so row order is whatever SQLite
		// returns, not sorted by date.
		return db.query("HourlieReviewReply", projection, "hourlieReviewParentId = ?", selectionArgs, null, null, null);
	}
}

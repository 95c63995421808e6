package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

import java.util.ArrayList;

/**
 * Model for storing reply comments within user reviews.
 *
 */
public class UserReviewReply implements Model {
	// Attributes
	private Context _context;
	
	/**
	 * The parent id is both the link to a review and the only lookup key. No reply has its own id,
	 * so every query and delete here covers all replies of one parent.
	 */
	private Integer _userReviewParentId;
	private String _reviewComment;
	private String _reviewCreatedAt;
	
	// Constructors
	public UserReviewReply(Context context){
		_context = context;
	}
	
	/**
	 * The parent id alone is enough for load(), remove() and getAll().
	 */
	public UserReviewReply(Context context, Integer userReviewParentId){
		_context = context;
		_userReviewParentId = userReviewParentId;
	}
	
	// Getters
	public Integer getReviewParentId(){
		return _userReviewParentId;
	}
	
	public String getComment(){
		return _reviewComment;
	}
	
	public String getCreatedAt(){
		return _reviewCreatedAt;
	}
	
	// Setters
	public void setReviewParentId(Integer userReviewParentId){
		_userReviewParentId = userReviewParentId;
	}
	
	public void setComment(String reviewComment){
		_reviewComment = reviewComment;
	}
	
	public void setCreatedAt(String reviewCreatedAt){
		_reviewCreatedAt = reviewCreatedAt;
	}

	/**
	 * Opens its own writable database and closes it after one insert.
	 */
	@Override
	public void add() {
		// Get database
		DatabaseHelper dbHelper = new DatabaseHelper(_context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Create values to be placed into the database
		ContentValues values = new ContentValues();
		_addValues(values);
		
		// Insert into table
		db.insert("UserReviewReply",
				null,
				values);
		
		// Close database
		db.close();
	}
	
	/**
	 * Caller owns the database and must close it.
	 */
	@Override
	public void add(SQLiteDatabase db){
		// Create values to be placed into the database
		ContentValues values = new ContentValues();
		_addValues(values);
		
		// Insert into table
		db.insert("UserReviewReply",
				null,
				values);
	}

	/**
	 * Reads only the first matching row. With no match the fields keep their values, and the
	 * cursor and database are still closed.
	 */
	@Override
	public void load() {
		// Get database
		DatabaseHelper dbHelper = new DatabaseHelper(_context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// Columns to be returned from query
		String[] projection = {
				"userReviewParentId",
				"reviewComment",
				"reviewCreatedAt"
		};
		
		// Filter results
		String selection = "userReviewParentId = ?";
		
		// String.valueOf turns a null parent id into the text "null".
		String[] selectionArgs = { String.valueOf(_userReviewParentId) };
		
		// Sort results
		String sortOrder = "userReviewParentId DESC";
		
		// Query
		Cursor cursor = db.query("UserReviewReply",
				projection,
				selection,
				selectionArgs,
				null, // Group by columns
				null, // Filter by row groups
				sortOrder);
		
		// Load model
		try {
			if (cursor.moveToFirst()) { // Moves to first row in query result
				_userReviewParentId = cursor.getInt(
						cursor.getColumnIndexOrThrow("userReviewParentId"));
				
				_reviewComment = cursor.getString(
						cursor.getColumnIndexOrThrow("reviewComment"));
				
				_reviewCreatedAt = cursor.getString(
						cursor.getColumnIndexOrThrow("reviewCreatedAt"));
			}
		} finally {
			// Close cursor and database
			cursor.close();
			db.close();
		}
	}

	/**
	 * Deletes all replies under this parent, not a single reply.
	 */
	@Override
	public void remove() {
		// Get database
		DatabaseHelper dbHelper = new DatabaseHelper(_context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Define 'where' part of query
		String selection = "userReviewParentId = ?";
		
		// Specify arguments in placeholder order
		String[] selectionArgs = { String.valueOf(_userReviewParentId) };
		
		// Remove from table
		db.delete("UserReviewReply",
				selection,
				selectionArgs);
		
		// Close database
		db.close();
	}
	
	@Override
	public void remove(SQLiteDatabase db){
		// Define 'where' part of query
		String selection = "userReviewParentId = ?";
		
		// Specify arguments in placeholder order
		String[] selectionArgs = { String.valueOf(_userReviewParentId) };
		
		// Remove from table
		db.delete("UserReviewReply",
				selection,
				selectionArgs);
	}

	@Override
	public void update(){
	}
	
	/**
	 * Empties the whole table whatever this model holds.
	 */
	@Override
	public void removeAll(){
		// Get database
		DatabaseHelper dbHelper = new DatabaseHelper(_context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Remove from table
		db.delete("UserReviewReply",
				null,
				null);
		
		// Close database
		db.close();
	}
	
	/**
	 * Returns one element per matching row, and an empty result gives
	 * an empty list.
	 */
	public ArrayList<UserReviewReply> getAll(){
		// Get database
		DatabaseHelper dbHelper = new DatabaseHelper(_context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// Array for storing all
		ArrayList<UserReviewReply> userReviewReplyArray = new ArrayList<UserReviewReply>();
		
		// Columns to be returned from query
		String[] projection = {
				"userReviewParentId",
				"reviewComment",
				"reviewCreatedAt"
		};
		
		// Filter results
		String selection = "userReviewParentId = ?";
		
		String[] selectionArgs = { String.valueOf(_userReviewParentId) };
		
		// Sort results
		String sortOrder = "userReviewParentId DESC";
		
		// Query
		Cursor cursor = db.query("UserReviewReply",
				projection,
				selection,
				selectionArgs,
				null, // Group by columns
				null, // Filter by row groups
				sortOrder);
		
		// Load a model from each row
		cursor.moveToFirst(); // Moves to first row in query result
		// isAfterLast is true after moveToFirst on an empty cursor, which skips the loop.
		while(!cursor.isAfterLast()){
			Integer userReviewParentId = cursor.getInt(
					cursor.getColumnIndexOrThrow("userReviewParentId"));

			// Load reply and add to array
			UserReviewReply reviewReply = new UserReviewReply(_context,
					userReviewParentId);

			reviewReply.setComment(cursor.getString(
					cursor.getColumnIndexOrThrow("reviewComment")));
			reviewReply.setCreatedAt(cursor.getString(
					cursor.getColumnIndexOrThrow("reviewCreatedAt")));
			userReviewReplyArray.add(reviewReply);
			cursor.moveToNext();
		}
		
		// Close cursor and database
		cursor.close();
		db.close();
		
		return userReviewReplyArray;
	}
	
	/**
	 * Only three columns are written, with no separate reply id.
	 */
	protected void _addValues(ContentValues values){
		values.put("userReviewParentId",
				_userReviewParentId);
		
		values.put("reviewComment",
				_reviewComment);
		
		values.put("reviewCreatedAt",
				_reviewCreatedAt);
	}
	
	protected void _clear(){
		_userReviewParentId = null;
		_reviewComment = null;
		_reviewCreatedAt = null;
	}
}

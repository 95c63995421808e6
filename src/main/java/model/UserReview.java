package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

/**
 * Modeling of user reviews to be stored in SQLite.
 *
 */
public class UserReview implements Model {
	// Attributes
	private Context _context;
	
	private Integer _userReviewId;
	private Integer _reviewUserId;
	private Integer _userParentId;
	private Float _reviewRating;
	private String _reviewComment;
	private String _reviewCreatedAt;
	
	// Constructors
	public UserReview(Context context){
		_context = context;
	}
	
	/**
	 * The id is the only field load() and remove() read, so this constructor is enough for either
	 * call.
	 */
	public UserReview(Context context, Integer userReviewId){
		_context = context;
		_userReviewId = userReviewId;
	}
	
	// Getters
	public Integer getReviewId(){
		return _userReviewId;
	}
	
	public Integer getReviewUserId(){
		return _reviewUserId;
	}
	
	public Integer getUserParentId(){
		return _userParentId;
	}
	
	public Float getReviewRating(){
		return _reviewRating;
	}
	
	public String getReviewComment(){
		return _reviewComment;
	}
	
	public String getReviewCreatedAt(){
		return _reviewCreatedAt;
	}
	
	// Setters
	public void setReviewId(Integer userReviewId){
		_userReviewId = userReviewId;
	}
	
	public void setReviewUserId(Integer reviewUserId){
		_reviewUserId = reviewUserId;
	}
	
	public void setUserParentId(Integer userParentId){
		_userParentId = userParentId;
	}
	
	public void setReviewRating(Float reviewRating){
		_reviewRating = reviewRating;
	}
	
	public void setReviewComment(String reviewComment){
		_reviewComment = reviewComment;
	}
	
	public void setReviewCreatedAt(String reviewCreatedAt){
		_reviewCreatedAt = reviewCreatedAt;
	}
	
	/**
	 * Opens its own writable database and closes it after one insert. The insert's return value is
	 * not read here.
	 */
	@Override
	public void add(){
		// Get database
		DatabaseHelper dbHelper = new DatabaseHelper(_context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Create values to be placed into the database
		ContentValues values = new ContentValues();
		_addValues(values);
		
		// Insert into table
		db.insert("UserReview",
				null,
				values);
		
		// Close database
		db.close();
	}
	
	/**
	 * Writes through the caller's database and leaves it open, so several models can share one
	 * connection the caller closes.
	 */
	@Override
	public void add(SQLiteDatabase db){
		// Create values to be placed into the database
		ContentValues values = new ContentValues();
		_addValues(values);
		
		// Insert into table
		db.insert("UserReview",
				null,
				values);
	}
	
	@Override
	public void update(){
	}
	
	/**
	 * Replaces every field with the row whose userReviewId matches. When no row matches, the whole
	 * model is cleared, id included.
	 */
	@Override
	public void load(){
		// Get database
		DatabaseHelper dbHelper = new DatabaseHelper(_context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// Columns to be returned from query
		String[] projection = {
				"userReviewId",
				"reviewUserId",
				"userParentId",
				"reviewRating",
				"reviewComment",
				"reviewCreatedAt"
		};
		
		// Filter results
		String selection = "userReviewId = ?";
		
		// String.valueOf turns a null id into the text "null" rather than binding SQL NULL.
		String[] selectionArgs = { String.valueOf(_userReviewId) };
		
		// Sort results
		String sortOrder = "userReviewId DESC";
		
		// Query
		Cursor cursor = db.query("UserReview",
				projection,
				selection,
				selectionArgs,
				null, // Group by columns
				null, // Filter by row groups
				sortOrder);
		
		// Load model
		cursor.moveToFirst();
		if(cursor != null && cursor.getCount() != 0){
			_userReviewId = cursor.getInt(
					cursor.getColumnIndexOrThrow("userReviewId"));
			
			_reviewUserId = cursor.getInt(
					cursor.getColumnIndexOrThrow("reviewUserId"));
			
			_userParentId = cursor.getInt(
					cursor.getColumnIndexOrThrow("userParentId"));
			
			_reviewRating = cursor.getFloat(
					cursor.getColumnIndexOrThrow("reviewRating"));
			
			_reviewComment = cursor.getString(
					cursor.getColumnIndexOrThrow("reviewComment"));
			
			_reviewCreatedAt = cursor.getString(
					cursor.getColumnIndexOrThrow("reviewCreatedAt"));

			// Close database
			cursor.close();
			db.close();
		} else{  // Clear model and close database
			// After this the id is null too, so a following load() or remove() binds "null" as the
			// key.
			_clear();
			cursor.close();
			db.close();
		}
	}
	
	/**
	 * Deletes every row carrying this id and uses no other field.
	 */
	@Override
	public void remove(){
		// Get database
		DatabaseHelper dbHelper = new DatabaseHelper(_context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Define 'where' part of query
		String selection = "userReviewId = ?";
		
		// Specify arguments in placeholder order
		String[] selectionArgs = { String.valueOf(_userReviewId) };
		
		// Remove from table
		db.delete("UserReview",
				selection,
				selectionArgs);
		
		// Close database
		db.close();
	}
	
	/**
	 * Same delete as remove(), but the caller owns the database and must close it.
	 */
	@Override
	public void remove(SQLiteDatabase db){
		// Define 'where' part of query
		String selection = "userReviewId = ?";
		
		// Specify arguments in placeholder order
		String[] selectionArgs = { String.valueOf(_userReviewId) };
		
		// Remove from table
		db.delete("UserReview",
				selection,
				selectionArgs);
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
		db.delete("UserReview",
				null,
				null);
		
		// Close database
		db.close();
	}
	
	/**
	 * Keys must match the column names read back in load(). Null fields are stored as SQL NULL.
	 */
	protected void _addValues(ContentValues values){
		values.put("userReviewId",
				_userReviewId);
		
		values.put("reviewUserId",
				_reviewUserId);
		
		values.put("userParentId",
				_userParentId);
		
		values.put("reviewRating",
				_reviewRating);
		
		values.put("reviewComment",
				_reviewComment);
		
		values.put("reviewCreatedAt",
				_reviewCreatedAt);
	}
	
	/**
	 * Leaves _context set so the model can still reach the database.
	 */
	protected void _clear(){
		_userReviewId = null;
		_reviewUserId = null;
		_userParentId = null;
		_reviewRating = null;
		_reviewComment = null;
		_reviewCreatedAt = null;
	}
}

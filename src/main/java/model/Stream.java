package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

/**
 * One instance mirrors one row of the Stream table, keyed by streamId. Integer, Float and String
 * fields use null for "not set", and the flags follow the 0/1 meanings given on their getters.
 */
public class Stream implements Model
{
	private Context _context;
	private Integer _streamId;
	private String _streamStatus;
	private String _streamFolder;
	private Integer _isStreamStarred;
	private Integer _streamJobId;
	private Integer _streamHourlieId;
	private String _streamProposalStatus;
	private String _streamClarificationStatus;
	private String _streamTitle;
	private String _streamDescription;
	private String _streamCurrency;
	private Integer _streamLastMessageId;
	private String _streamReadAt;
	private String _streamCreatedAt;
	private String _streamUpdatedAt;
	private Integer _streamParticipantId;
	private String _streamLastMessage;
	private Float _streamEscrowAmount;
	private Integer _streamSeller;
	private Integer _streamPermissionInvoice;
	private Integer _streamPermissionProposal;
	private Integer _streamPermissionDeposit;
	
	
	/**
	 * The context is used only by the overloads that open their own database: add(), load(),
	 * remove() and removeAll().
	 */
	public Stream(Context context) 
	{
		_context = context;
	}
	/**
	 * Sets the id that load() and remove() use as their key.
	 */
	public Stream(Context context, Integer streamid) 
	{
		_context = context;
		_streamId = streamid;
	}
	/**
	 * Checks if stream object is empty
	 * @return true if empty and false otherwise
	 */
	public Boolean isClear()
	{
		// Only the id decides emptiness; other fields may still hold values.
		if(_streamId == null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	/**
	 * Getter for the stream id
	 * @return stream id
	 */
	public Integer getId()
	{
		return _streamId;
	}
	/**
	 * Getter for the stream status
	 * @return stream status
	 */
	public String  getStatus()
	{
		return _streamStatus;
	}
	/**
	 * Getter for the stream folder
	 * @return stream folder
	 */
	public String  getFolder()
	{
		return _streamFolder;
	}
	/**
	 * Getter for whether the stream is starred or not
	 * @return 0 not starred, 1 is starred
	 */
	public Integer getStarred()
	{
		return _isStreamStarred;
	}
	/**
	 * Getter for the job id associated with the stream
	 * @return job id
	 */
	public Integer getJobId()
	{
		return _streamJobId;
	}
	/**
	 * Getter for the hourlie id associated with the stream
	 * @return hourlie id
	 */
	public Integer getHourlieId()
	{
		return _streamHourlieId;
	}
	/**
	 * Getter for the stream proposal status
	 * @return stream proposal status
	 */
	public String getProposalStatus()
	{
		return _streamProposalStatus;
	}
	/**
	 * Getter for the stream clarification status
	 * @return stream clarification status
	 */
	public String getClarificationStatus()
	{
		return _streamClarificationStatus;
	}
	/**
	 * Getter for the title of the stream
	 * @return the stream title
	 */
	public String getTitle()
	{
		return _streamTitle;
	}
	/**
	 * Getter for the description of the stream
	 * @return the stream description
	 */
	public String getDescription()
	{
		return _streamDescription;
	}
	/**
	 * Getter for the stream currency
	 * @return the stream currency
	 */
	public String getCurrency()
	{
		return _streamCurrency;
	}
	/**
	 * Getter for the last message id of the stream
	 * @return last message id
	 */
	public Integer getLastMessageId()
	{
		return _streamLastMessageId;
	}
	/**
	 * Getter for the time the stream was read
	 * @return stream read time
	 */
	public String getReadAt()
	{
		return _streamReadAt;
	}
	/**
	 * Getter for the time the stream was created
	 * @return the time stream was created
	 */
	public String getCreatedAt()
	{
		return _streamCreatedAt;
	}
	/**
	 * Getter for the time the stream was updated
	 * @return the time stream was updated
	 */
	public String getUpdatedAt()
	{
		return _streamUpdatedAt;
	}
	/**
	 * Getter for the stream participant id
	 * @return stream participant id
	 */
	public Integer getParticipantId()
	{
		return _streamParticipantId;
	}
	/**
	 * Getter for the last message of the stream
	 * @return the last message of the stream
	 */
	public String getLastMessage()
	{
		return _streamLastMessage;
	}
	/**
	 * Getter for the escrow amount of the stream
	 * @return the escrow amount of the stream
	 */
	public Float getEscrowAmount()
	{
		return _streamEscrowAmount;
	}
	/**
	 * Getter for whether the user is buyer or seller on the stream
	 * @return 0 buyer, 1 is seller
	 */
	public Integer getSeller()
	{
		return _streamSeller;
	}
	/**
	 * Getter for the invoice permission on the stream
	 * @return the invoice permission
	 */
	public Integer getInvoicePermission()
	{
		return _streamPermissionInvoice;
	}
	/**
	 * Getter for the proposal permission on the stream
	 * @return the proposal permission
	 */
	public Integer getProposalPermission()
	{
		return _streamPermissionProposal;
	}
	/**
	 * Getter for the deposit permission on the stream
	 * @return the deposit permission
	 */
	public Integer getDepositPermission()
	{
		return _streamPermissionDeposit;
	}
	/**
	 * Setter for the stream id
	 * @param id - stream id
	 */
	public void setId(Integer id)
	{
		_streamId = id;
	}
	/**
	 * Setter for the stream status
	 * @param status - stream status
	 */
	public void setStatus(String status)
	{
		_streamStatus = status;
	}
	/**
	 * Setter for the stream folder
	 * @param folder - stream folder
	 */
	public void setFolder(String folder)
	{
		_streamFolder = folder;
	}
	/**
	 * Setter for whether or not the stream is marked as starred
	 * @param starred - 0 as unstarred and 1 is starred
	 */
	public void setStarred(Integer starred)
	{
		_isStreamStarred = starred;
	}
	/**
	 * Setter for the job id of the stream
	 * @param jobid - job id
	 */
	public void setJobId(Integer jobid)
	{
		_streamJobId = jobid;
	}
	/**
	 * Setter for the hourlie id of the stream
	 * @param hourlieid - the hourlie id
	 */
	public void setHourlieId(Integer hourlieid)
	{
		_streamHourlieId = hourlieid;
	}
	/**
	 * Setter for the proposal status of the stream
	 * @param status - proposal status
	 */
	public void setProposalStatus(String status)
	{
		_streamProposalStatus = status;
	}
	/**
	 * Setter for the clarification status of the stream
	 * @param status - clarification status
	 */
	public void setClarification(String status)
	{
		_streamClarificationStatus = status;
	}
	/**
	 * Setter for the title of the stream
	 * @param title - title of the stream
	 */
	public void setTitle(String title)
	{
		_streamTitle = title;
	}
	/**
	 * Setter for the description of the stream
	 * @param description - description of the stream
	 */
	public void setDescription(String description)
	{
		_streamDescription = description;
	}
	/**
	 * Setter for the currency of the stream
	 * @param currency - currency of the stream
	 */
	public void setCurrency(String currency)
	{
		_streamCurrency = currency;
	}
	/**
	 * Setter for last message id of the stream
	 * @param id - last message id of the stream
	 */
	public void setLastMessageId(Integer id)
	{
		_streamLastMessageId = id;
	}
	/**
	 * Setter for read at time of the stream
	 * @param readat - read at time of the stream
	 */
	public void setReadAt(String readat)
	{
		_streamReadAt = readat;
	}
	/**
	 * Setter for the create at time of the stream
	 * @param createdat - the create at time of the stream
	 */
	public void setCreatedAt(String createdat)
	{
		_streamCreatedAt = createdat;
	}
	/**
	 * Setter for the update at time of the stream
	 * @param createdat - the update at time of the stream
	 */
	public void setUpdatedAt(String createdat)
	{
		_streamUpdatedAt = createdat;
	}
	/**
	 * Setter for the participant id of the stream
	 * @param participantid - the participant id of the stream
	 */
	public void setParticipantId(Integer participantid)
	{
		_streamParticipantId = participantid;
	}
	/**
	 * Setter for the last message of the stream
	 * @param lastmessage - the last message of the stream
	 */
	public void setLastMessage(String lastmessage)
	{
		_streamLastMessage = lastmessage;
	}
	/**
	 * Setter for the escrow amount of the stream
	 * @param escrowamount - the escrow amount of the stream
	 */
	public void setEscrowAmount(Float escrowamount)
	{
		_streamEscrowAmount = escrowamount;
	}
	/**
	 * Setter for whether the user is buyer or seller on the stream
	 * @param isseller - 0 buyer, 1 is seller
	 */
	public void setIsSeller(Integer isseller)
	{
		_streamSeller = isseller;
	}
	/**
	 * Setter for the user's invoice permission on the stream
	 * @param permission - invoice permission
	 */
	public void setInvoicePermission(Integer permission)
	{
		_streamPermissionInvoice = permission;
	}
	/**
	 * Setter for the user's proposal permission on the stream
	 * @param permission - proposal permission
	 */
	public void setProposalPermission(Integer permission)
	{
		_streamPermissionProposal = permission;
	}
	/**
	 * Setter for the user's deposit permission on the stream
	 * @param permission - deposit permission
	 */
	public void setDepositPermission(Integer permission)
	{
		_streamPermissionDeposit = permission;
	}
	
	public String toString() 
	{
		StringBuilder sb = new StringBuilder();
		// Shows only the title. A null title is appended as the text "null".
		sb.append(getTitle()).append("\n");
		return sb.toString();
	}
	public void add()
	{
		// Each call builds a new helper and opens the writable database, then closes it after the
		// single insert.
		DatabaseHelper db = new DatabaseHelper(_context);
		SQLiteDatabase dbase = db.getWritableDatabase();
		ContentValues values = new ContentValues();
		_addValues(values);
		// insert reports failure by returning -1 rather than throwing. The result is not checked
		// here, so the caller gets no sign of a failed insert.
		dbase.insert("Stream", null, values);
		dbase.close();
	}
	/**
	 * Inserts into a database the caller owns and leaves it open, so several rows can be added
	 * over one connection.
	 */
	public void add(SQLiteDatabase dbase)
	{
		ContentValues values = new ContentValues();
		_addValues(values);
		dbase.insert("Stream", null, values);
	}
	/**
	 * Reads the row whose streamId equals this object's id into its fields, using a database the
	 * caller has opened. That database is left open for the caller to close.
	 */
	public void load(SQLiteDatabase dbase)
	{
		// These names must match the keys written by _addValues and the names read below.
		// getColumnIndexOrThrow throws IllegalArgumentException for any name missing from this
		// projection.
		String[] projection = 
		{
			    "streamId",
			    "streamStatus",
			    "streamFolder",
			    "isStreamStarred",
			    "streamJobId",
			    "streamHourlieId",
			    "streamProposalStatus",
			    "streamClarificationStatus",
			    "streamTitle",
			    "streamDescription",
			    "streamCurrency",
			    "streamLastMessageId",
			    "streamReadAt",
			    "streamCreatedAt",
			    "streamUpdatedAt",
			    "streamParticipantId",
			    "streamLastMessage",
			    "streamEscrowAmount",
			    "streamSeller",
			    "streamPermissionInvoice",
			    "streamPermissionProposal",
			    "streamPermissionDeposit",
		};
		
		String selection = "streamId = ?";
		// The id is bound as text. String.valueOf turns a null id into the text "null".
		String[] selectionArgs = { String.valueOf(_streamId) };
	
		// Every matching row has the same streamId, so this order does not choose between them;
		// only the first row is read.
		String sortOrder = 
			    "streamId DESC";
	
		Cursor cursor = dbase.query(
			"Stream",
		    projection,    
		    selection,              
		    selectionArgs,                  
		    null,                   
		    null,                   
		    sortOrder               
		);

		cursor.moveToFirst();

		if(cursor != null && cursor.getCount() != 0)
		{
			// Cursor.getInt and getFloat return 0 for a NULL column, so an integer or the escrow
			// amount stored as null comes back as 0 after a load, not null. Only the String fields
			// keep null.
			_streamId = cursor.getInt(cursor.getColumnIndexOrThrow("streamId"));
			_streamStatus = cursor.getString(cursor.getColumnIndexOrThrow("streamStatus"));
			_streamFolder = cursor.getString(cursor.getColumnIndexOrThrow("streamFolder"));
			_isStreamStarred = cursor.getInt(cursor.getColumnIndexOrThrow("isStreamStarred"));
			_streamJobId = cursor.getInt(cursor.getColumnIndexOrThrow("streamJobId"));
			_streamHourlieId = cursor.getInt(cursor.getColumnIndexOrThrow("streamHourlieId"));
			
			_streamProposalStatus = cursor.getString(cursor.getColumnIndexOrThrow("streamProposalStatus"));
			_streamClarificationStatus = cursor.getString(cursor.getColumnIndexOrThrow("streamClarificationStatus"));
			_streamTitle = cursor.getString(cursor.getColumnIndexOrThrow("streamTitle"));
			_streamDescription = cursor.getString(cursor.getColumnIndexOrThrow("streamDescription"));
			_streamCurrency = cursor.getString(cursor.getColumnIndexOrThrow("streamCurrency"));
			
			_streamLastMessageId = cursor.getInt(cursor.getColumnIndexOrThrow("streamLastMessageId"));
			_streamReadAt = cursor.getString(cursor.getColumnIndexOrThrow("streamReadAt"));
			_streamCreatedAt = cursor.getString(cursor.getColumnIndexOrThrow("streamCreatedAt"));
			_streamUpdatedAt = cursor.getString(cursor.getColumnIndexOrThrow("streamUpdatedAt"));
			
			_streamParticipantId = cursor.getInt(cursor.getColumnIndexOrThrow("streamParticipantId"));
			_streamLastMessage = cursor.getString(cursor.getColumnIndexOrThrow("streamLastMessage"));
			_streamEscrowAmount = cursor.getFloat(cursor.getColumnIndexOrThrow("streamEscrowAmount"));
			_streamSeller = cursor.getInt(cursor.getColumnIndexOrThrow("streamSeller"));
			
			_streamPermissionInvoice = cursor.getInt(cursor.getColumnIndexOrThrow("streamPermissionInvoice"));
			_streamPermissionProposal = cursor.getInt(cursor.getColumnIndexOrThrow("streamPermissionProposal"));
			_streamPermissionDeposit = cursor.getInt(cursor.getColumnIndexOrThrow("streamPermissionDeposit"));
		}
		else
		{
			// No row has this id, so every field is set to null, the id included. isClear()
			// returns true afterwards and the id this object was asked to load is gone.
			_clear();
		}
		cursor.close();
	}
	/**
	 * Same read as load(dbase), but it opens its own readable database and closes it on both the
	 * found and the not-found branch.
	 */
	public void load()
	{
		//Creating a instance of our class, so that we can use the methods
		DatabaseHelper db = new DatabaseHelper(_context);
		
		//Retrieving the database for reading
		SQLiteDatabase dbase = db.getReadableDatabase();
		
		//Specifying which columns (I am interested in)
		String[] projection = 
		{
			    "streamId",
			    "streamStatus",
			    "streamFolder",
			    "isStreamStarred",
			    "streamJobId",
			    "streamHourlieId",
			    "streamProposalStatus",
			    "streamClarificationStatus",
			    "streamTitle",
			    "streamDescription",
			    "streamCurrency",
			    "streamLastMessageId",
			    "streamReadAt",
			    "streamCreatedAt",
			    "streamUpdatedAt",
			    "streamParticipantId",
			    "streamLastMessage",
			    "streamEscrowAmount",
			    "streamSeller",
			    "streamPermissionInvoice",
			    "streamPermissionProposal",
			    "streamPermissionDeposit",
		};

		
				
		//What is the WHERE clause, return all rows with this Id
		String selection = "streamId = ?";
		String[] selectionArgs = { String.valueOf(_streamId) };
		
		//How to go the rows
		String sortOrder = 
			    "streamId DESC";
		
		
		//Querying the specific table from dbase. 
		//Basically making a "SELECT projection FROM table WHERE selection ORDER BY sortOrder"
		Cursor cursor = dbase.query(
		    "Stream",                 // The table to query
		    projection,               // The array of columns to return (pass null to get all)
		    selection,                // The columns for the WHERE clause
		    selectionArgs,            // The values for the WHERE clause
		    null,                     // don't group the rows
		    null,                     // don't filter by row groups
		    sortOrder                 // The sort order
		);
		cursor.moveToFirst();
		
		if(cursor != null && cursor.getCount() != 0)
		{
			// As in load(dbase), a NULL integer or escrow column is read back as 0, while a NULL
			// string stays null.
			_streamId = cursor.getInt(cursor.getColumnIndexOrThrow("streamId"));
			_streamStatus = cursor.getString(cursor.getColumnIndexOrThrow("streamStatus"));
			_streamFolder = cursor.getString(cursor.getColumnIndexOrThrow("streamFolder"));
			_isStreamStarred = cursor.getInt(cursor.getColumnIndexOrThrow("isStreamStarred"));
			_streamJobId = cursor.getInt(cursor.getColumnIndexOrThrow("streamJobId"));
			_streamHourlieId = cursor.getInt(cursor.getColumnIndexOrThrow("streamHourlieId"));
			
			_streamProposalStatus = cursor.getString(cursor.getColumnIndexOrThrow("streamProposalStatus"));
			_streamClarificationStatus = cursor.getString(cursor.getColumnIndexOrThrow("streamClarificationStatus"));
			_streamTitle = cursor.getString(cursor.getColumnIndexOrThrow("streamTitle"));
			_streamDescription = cursor.getString(cursor.getColumnIndexOrThrow("streamDescription"));
			_streamCurrency = cursor.getString(cursor.getColumnIndexOrThrow("streamCurrency"));
			
			_streamLastMessageId = cursor.getInt(cursor.getColumnIndexOrThrow("streamLastMessageId"));
			_streamReadAt = cursor.getString(cursor.getColumnIndexOrThrow("streamReadAt"));
			_streamCreatedAt = cursor.getString(cursor.getColumnIndexOrThrow("streamCreatedAt"));
			_streamUpdatedAt = cursor.getString(cursor.getColumnIndexOrThrow("streamUpdatedAt"));
			
			_streamParticipantId = cursor.getInt(cursor.getColumnIndexOrThrow("streamParticipantId"));
			_streamLastMessage = cursor.getString(cursor.getColumnIndexOrThrow("streamLastMessage"));
			_streamEscrowAmount = cursor.getFloat(cursor.getColumnIndexOrThrow("streamEscrowAmount"));
			_streamSeller = cursor.getInt(cursor.getColumnIndexOrThrow("streamSeller"));
			
			_streamPermissionInvoice = cursor.getInt(cursor.getColumnIndexOrThrow("streamPermissionInvoice"));
			_streamPermissionProposal = cursor.getInt(cursor.getColumnIndexOrThrow("streamPermissionProposal"));
			_streamPermissionDeposit = cursor.getInt(cursor.getColumnIndexOrThrow("streamPermissionDeposit"));
			
			
			dbase.close();
		}
		else
		{
			// With no matching row the object is cleared, which also drops the id it was asked to
			// load.
			_clear();
			dbase.close();
		}
		cursor.close();
	}
	/**
	 * Deletes every row with this object's id, opening and closing its own database. The fields of
	 * this object are left as they were.
	 */
	public void remove()
	{
		//Creating a instance of our class, so that we can use the methods
		DatabaseHelper db = new DatabaseHelper(_context);
				
		//Retrieves the database, which is writable
		SQLiteDatabase dbase = db.getWritableDatabase();
						
		//What is the WHERE clause, basically which rows are affected
		String selection = "streamId = ?";
						
		//What are the different values for the ? in the WHERE clause.
		String[] selectionArgs = { String.valueOf(_streamId) };	
		
		//Dbase is the database you want to delete from, "Stream" is the table name, 
		//selection is the WHERE clause, and selectionArgs-s are the specifc values for the ?.
		dbase.delete("Stream", selection, selectionArgs);
		dbase.close();
	}
	/**
	 * Same delete as remove(), but on a database the caller owns, which stays open afterwards.
	 */
	public void remove(SQLiteDatabase dbase)
	{
		
		//What is the WHERE clause, basically which rows are affected
		String selection = "streamId = ?";
						
		//What are the different values for the ? in the WHERE clause.
		String[] selectionArgs = { String.valueOf(_streamId) };	
		
		//Dbase is the database you want to delete from, "Stream" is the table name, 
		//selection is the WHERE clause, and selectionArgs-s are the specifc values for the ?.
		dbase.delete("Stream", selection, selectionArgs);
	}
	public void update()
	{
	}
	/**
	 * Deletes every row in the Stream table whatever this object's id is, because a null where
	 * clause matches all rows.
	 */
	public void removeAll()
	{
		DatabaseHelper db = new DatabaseHelper(_context);
		SQLiteDatabase dbase = db.getWritableDatabase();
		dbase.delete("Stream", null, null);
		dbase.close();
	}
	/**
	 * Fills values with one entry per column. A null field is stored as SQL NULL. The keys must
	 * stay in step with the projection used by load().
	 */
	protected void _addValues(ContentValues values)
	{
		values.put("streamId", _streamId);
		values.put("streamStatus", _streamStatus);
		values.put("streamFolder", _streamFolder);
		values.put("isStreamStarred", _isStreamStarred);
		values.put("streamJobId", _streamJobId);
		values.put("streamHourlieId", _streamHourlieId);
		
		values.put("streamProposalStatus", _streamProposalStatus);
		values.put("streamClarificationStatus", _streamClarificationStatus);
		values.put("streamTitle", _streamTitle);
		values.put("streamDescription", _streamDescription);
		values.put("streamCurrency", _streamCurrency);
		
		values.put("streamLastMessageId", _streamLastMessageId);
		values.put("streamReadAt", _streamReadAt);
		values.put("streamCreatedAt", _streamCreatedAt);
		values.put("streamUpdatedAt", _streamUpdatedAt);
		
		values.put("streamParticipantId", _streamParticipantId);
		values.put("streamLastMessage", _streamLastMessage);
		values.put("streamEscrowAmount", _streamEscrowAmount);
		values.put("streamSeller", _streamSeller);
		
		values.put("streamPermissionInvoice", _streamPermissionInvoice);
		values.put("streamPermissionProposal", _streamPermissionProposal);
		values.put("streamPermissionDeposit", _streamPermissionDeposit);
	}
	/**
	 * Sets every field to null, the id included, which makes isClear() return true.
	 */
	protected void _clear()
	{
		_streamId = null;
		_streamStatus = null;
		_streamFolder = null;
		_isStreamStarred = null;
		_streamJobId = null;
		_streamHourlieId = null;
		
		_streamProposalStatus = null;
		_streamClarificationStatus = null;
		_streamTitle = null;
		_streamDescription = null;
		_streamCurrency = null;
		
		_streamLastMessageId = null;
		_streamReadAt = null;
		_streamCreatedAt = null;
		_streamUpdatedAt = null;
		
		_streamParticipantId = null;
		_streamLastMessage = null;
		_streamEscrowAmount = null;
		_streamSeller = null;
		
		_streamPermissionInvoice = null;
		_streamPermissionProposal = null;
		_streamPermissionDeposit = null;
	}
	
}

/*
 * Stores stream and stream-message JSON responses in the local SQLite database, choosing the
 * parser by the request tag passed to parse. Stream payloads go through _parseStreams and
 * _createStream. Message payloads go through _parseStreamMessages and _createStreamMessage, and
 * setCurrentStreamId must be called first to name the parent stream. Each batch runs in one
 * transaction that is committed only if every item parses, so a JSONException or a missing parent
 * stream rolls the whole batch back. The id lists and nextUrl are kept in fields across calls, and
 * callers read them through the getters.
 */
package api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

import exception.ParentStreamDoesntExistException;

import java.util.ArrayList;

import model.Stream;
import model.StreamMessage;
import model.StreamMessageAttachment;

import notifications.StreamNotifications;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Utilities;

public class StreamParser implements ApiParser {
	
	// context
	private Context _context;
	
	// vars
	
	private Integer _currentStreamId;
	/**
	 * Ids of every stream seen in list responses. Nothing in this class clears the list, so it
	 * keeps growing across calls on the same instance.
	 */
	private ArrayList<Integer> _currentStreamList;
	/**
	 * Ids of every message seen in message responses. Like the stream list, it keeps growing
	 * across calls.
	 */
	private ArrayList<Integer> _currentStreamMessageList;
	/**
	 * Paging link from the most recent list response. Single-stream responses leave it unchanged.
	 */
	private String _nextUrl;
	
	public StreamParser(Context context) {
		super();
		
		_context = context;
		
		_currentStreamList = new ArrayList<Integer>();
		_currentStreamMessageList = new ArrayList<Integer>();
		_nextUrl = null;
		
	}
	
	public void setCurrentStreamId(Integer id) {
		
		// Parent stream used by _parseStreamMessages. While it is null, message parsing returns
		// null without opening the database.
		_currentStreamId = id;
		
	}
	
	public ArrayList<Integer> getCurrentStreamList() {
		
		// Hands back a copy so callers cannot change the parser's own list.
		return new ArrayList<Integer>(_currentStreamList);
		
	}
	
	public ArrayList<Integer> getCurrentStreamMessageList() {
		
		return new ArrayList<Integer>(_currentStreamMessageList);
		
	}
	
	public String getNextUrl() {
		
		return _nextUrl;
		
	}
	
	@Override
	public synchronized Boolean parse(String tag, String jsonstring) {
		
		// An unrecognised tag falls through every branch and returns null. The
		// acknowledgement-only tags below return true without reading the body.
		Boolean result = null;
		
		if (tag.equals(StreamNotifications.streamListDownloadTag)) {
			
			// A list response carries an array under data. A single view carries one object under
			// data.
			result = _parseStreams(jsonstring, true);
			
		} else if (tag.equals(StreamNotifications.streamViewTag)) {
			
			result = _parseStreams(jsonstring, false);
			
		} else if (tag.equals(StreamNotifications.streamMessageListTag)) {
			
			result = _parseStreamMessages(jsonstring);
			
		} else if (tag.equals(StreamNotifications.streamMessageCountTag)) {
			
			// for now?
			result = true;
			
		} else if (tag.equals(StreamNotifications.streamNewCountTag)) {
			
			// for now?
			result = true;
			
		} else if (tag.equals(StreamNotifications.streamReadTag)) {
			
			// for now?
			result = true;
			
		} else if (tag.equals(StreamNotifications.streamStarredTag)) {
			
			// for now?
			result = true;
			
		} else if (tag.equals(StreamNotifications.streamArchivedTag)) {
			
			// for now?
			result = true;
			
		} else if (tag.equals(StreamNotifications.streamSendMessageTag)) {
			
			//  for now?
			result = true;
			
		}
		
		return result;
		
	}
	
	/**
	 * Returns true once the data is committed, and null if the database cannot be opened, data is
	 * missing or the JSON is malformed.
	 */
	protected synchronized Boolean _parseStreams(String jsonstring, boolean isarray) {
		
		Boolean result = null;
		
		SQLiteDatabase db = null;
		
		try {
			
			DatabaseHelper helper = new DatabaseHelper(_context);
			db = helper.getWritableDatabase();
			
		} catch (Exception e) {
			// The database could not be opened, so nothing has been started and there is nothing
			// to close.
			return result;
		}
		
		try {
			
			// get list of streams
			JSONObject object = new JSONObject(jsonstring);
			
			if (isarray) {
				
				JSONArray data = Utilities.getSafeJSONArray(object, "data");
				// A missing array returns before any transaction is begun, so closing the database
				// is enough.
				if (data == null) { db.close(); return result; }
				
				_nextUrl = Utilities.getSafeString(object, "nextUrl");
				
				db.beginTransaction();
				for (int i = 0; i < data.length(); i++) {
					
					JSONObject streamobject = data.getJSONObject(i);
					
					Integer streamid = Utilities.getSafeInteger(streamobject, "id");
					
					// The id is recorded whether or not _createStream stores a row. A row with a
					// missing or 0 id is skipped there, but its id is still added here.
					_currentStreamList.add(streamid);
					
					_createStream(streamobject, db);
					
				}
				
				
			} else {
				// This transaction starts before data is checked, so the null path below must end
				// it. Ending it without setTransactionSuccessful leaves nothing written.
				db.beginTransaction();
				
				JSONObject data = Utilities.getSafeJSONObject(object, "data");
				if (data == null) { db.endTransaction(); db.close(); return result; }
				
				_createStream(data, db);
				
			}
			
			// Commits every stream written in this call together. If this line is never reached,
			// endTransaction rolls the rows back.
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			
			result = true;
			
		} catch (JSONException e) {
			// The check is needed because the exception can come from new JSONObject, before any
			// transaction has begun.
			if (db.inTransaction()) db.endTransaction();
			db.close();
			return result;
		}
		
		return result;
		
		
	}
	
	/**
	 * Needs setCurrentStreamId first, and that parent stream must already be stored. One message
	 * whose parent is missing aborts and rolls back the whole batch.
	 */
	protected Boolean _parseStreamMessages(String jsonstring) {
		
		Boolean result = null;
		
		if (_currentStreamId == null) return result;
		
		SQLiteDatabase db = null;
		
		try {
			
			DatabaseHelper helper = new DatabaseHelper(_context);
			db = helper.getWritableDatabase();
			
		} catch (Exception e) {
			return result;
		}
		
		try {
			
			// get list of stream messages
			JSONObject object = new JSONObject(jsonstring);
			
			JSONArray data = Utilities.getSafeJSONArray(object, "data");
			if (data == null) { db.close(); return result; }
			
			// The paging link is replaced only after the data array is found.
			_nextUrl = Utilities.getSafeString(object, "nextUrl");
			
			db.beginTransaction();
			for (int i = 0; i < data.length(); i++) {
				
				JSONObject streammessageobject = data.getJSONObject(i);
				
				Integer streammessageid = Utilities.getSafeInteger(streammessageobject, "id");
				
				_currentStreamMessageList.add(streammessageid);
				
				// Every message in the batch is attached to _currentStreamId, whatever the message
				// JSON says.
				_createStreamMessage(_currentStreamId, streammessageobject, db);
				
			}
			
			db.setTransactionSuccessful();
			db.endTransaction();
			try { db.close(); } catch (Exception e) {}
			
			result = true;
			
		} catch (JSONException | ParentStreamDoesntExistException e) {
			// Catches a missing parent as well as bad JSON, so either one undoes every message
			// written earlier in the loop.
			if (db.inTransaction()) db.endTransaction();
			db.close();
			return result;
		}
		
		return result;
		
		
	}
	
	
	/**
	 * Replaces one message row by deleting it and inserting it again, with fields taken from the
	 * JSON. Returns null for a null object or an id of 0. Throws if the parent stream is not in
	 * the database.
	 */
	protected Boolean _createStreamMessage(Integer parentId, JSONObject object, SQLiteDatabase db) throws ParentStreamDoesntExistException {
		
		Boolean result = null;
		
		if (object == null) return result;
		
		Integer id = Utilities.getSafeInteger(object, "id", 0);
		if (id == 0) return result;
		
		// check parent ...
		Stream p = new Stream(_context, parentId);
		// The parent is read through the same connection, so streams written earlier in the open
		// transaction are visible.
		p.load(db);
		if (p.isClear()) {
			// The parent's id and currency are copied onto the message below, so a message cannot
			// be stored without its parent.
			throw new ParentStreamDoesntExistException();
		}
		
		StreamMessage s = new StreamMessage(_context, id);
		
		if (db == null) {
			// A null db selects the model methods that take no connection. The parse methods in
			// this class always pass an open connection.
			s.remove();
		} else {
			s.remove(db);
		}
		
		s.setStreamMessageCreatedAt(Utilities.getSafeString(object, "created_at", ""));
		s.setStreamMessageEvent(Utilities.getSafeString(object, "event", ""));
		s.setStreamMessageText(Utilities.getSafeString(object, "event_text", ""));
		s.setStreamMessageTitle(Utilities.getSafeString(object, "event_title", ""));
		s.setStreamMessageType(Utilities.getSafeString(object, "type", ""));
		s.setStreamId(p.getId());
		
		s.setAuthorId(Utilities.getSafeInteger(object, "author_id", 0));
		s.setMessageIsSystem(Utilities.getSafeInteger(object, "is_system", 0));
		s.setMessageComment(Utilities.getSafeString(object, "comment", ""));
		// The message takes its currency from the parent stream, not from the message JSON.
		s.setMessageCurrency(p.getCurrency());
		
		JSONArray attachments = Utilities.getSafeJSONArray(object, "attachments");
		if (attachments == null || attachments.length() == 0) {
			s.setMessageHasAttachments(0);
		} else {
			int length = attachments.length();
			// Inside this branch length is always above 0, so the flag is always 1.
			s.setMessageHasAttachments(length > 0 ? 1 : 0);
			
			StreamMessageAttachment sa = new StreamMessageAttachment(_context);
			
			if (db == null) {
				// Old attachment rows for this message are deleted before the new ones are added,
				// so a repeated download does not create duplicates.
				sa.remove(s.getStreamMessageId());
			} else {
				sa.remove(s.getStreamMessageId(), db);
			}
			
			for (int i = 0; i < length; i++) {
				
				JSONObject attachment = Utilities.getSafeJSONObjectFromArray(attachments, i);
				
				// Array entries that are not objects are skipped without affecting the rest.
				if (attachment != null) {
					
					StreamMessageAttachment a = new StreamMessageAttachment(_context);
					a.setParentId(s.getStreamMessageId());
					
					a.setAttachmentType(Utilities.getSafeString(attachment, "type"));
					a.setAttachmentName(Utilities.getSafeString(attachment, "name"));
					a.setAttachmentUrl(Utilities.getSafeString(attachment, "url"));
					
					if (db == null) {
						a.add();
					} else {
						a.add(db);
					}
					
				}
				
			}
			
		}
		
		// now check for permissions ...
		
		JSONObject permissions = Utilities.getSafeJSONObject(object, "permissions");
		if (permissions != null) {
			
			s.setMessageDataAllowsReply(Utilities.getSafeInteger(permissions, "allow_reply", 0));
			s.setMessageDataAllowsFeedback(Utilities.getSafeInteger(permissions, "allow_feedback", 0));
			
		} else {
			
			// With no permissions object, both reply and feedback are turned off.
			s.setMessageDataAllowsReply(0);
			s.setMessageDataAllowsFeedback(0);
			
		}
		
		// now try for data object ...
		
		JSONObject data = Utilities.getSafeJSONObject(object, "data");
		
		// set default data details ...
		s.setMessageDataId(0);
		// These defaults are set first so that a type that does not fill a field, or a message
		// with no data object, still stores neutral values.
		s.setMessageDataAmount(0.0f);
		s.setMessageDataState("");
		s.setMessageDataRating(0);
		s.setMessageDataDeposit(0.0f);
		s.setMessageDataUnit("");
		s.setMessageDataReply("");
		
		if (data != null) {
			s.setMessageDataId(Utilities.getSafeInteger(data, "id", 0));
			
			// Each type reads only the fields it uses. The fallback titles apply only when
			// event_title was absent or empty.
			if (s.getStreamMessageType().equals("deposit_request")) {
				
				s.setMessageDataAmount(Utilities.getSafeFloat(data, "amount"));
				s.setMessageDataState(Utilities.getSafeString(data, "state"));
				
				if (s.getStreamMessageTitle().equals("")) {
					s.setStreamMessageTitle("Deposit Request");
				}
				
			} else if (s.getStreamMessageType().equals("refund_request") || s.getStreamMessageType().equals("credit_note")) {
				
				s.setMessageDataAmount(Utilities.getSafeFloat(data, "amount"));
				s.setMessageDataState(Utilities.getSafeString(data, "state"));
				
				if (s.getStreamMessageTitle().equals("")) {
					s.setStreamMessageTitle("Refund");
				}
				
			} else if (s.getStreamMessageType().equals("feedback")) {
				
				s.setMessageDataRating(Utilities.getSafeInteger(data, "rating", 0));
				
				JSONArray replies = Utilities.getSafeJSONArray(data, "replies");
				if (replies != null && replies.length() > 0) {
					
					// Only the first reply's comment is kept. For example, with two replies only
					// replies[0].comment is stored.
					JSONObject replyobject = Utilities.getSafeJSONObjectFromArray(replies, 0);
					if (replyobject != null) {
						
						s.setMessageDataReply(Utilities.getSafeString(replyobject, "comment"));
						
					}
					
				}
				
				
			} else if (s.getStreamMessageType().equals("proposal")) {
				
				s.setMessageDataAmount(Utilities.getSafeFloat(data, "amount"));
				s.setMessageDataState(Utilities.getSafeString(data, "state"));
				s.setMessageDataDeposit(Utilities.getSafeFloat(data, "deposit"));
				s.setMessageDataUnit(Utilities.getSafeString(data, "unit"));
				
				if (s.getStreamMessageTitle().equals("")) {
					s.setStreamMessageTitle("Proposal");
				}
				
			} else if (s.getStreamMessageType().equals("invoice")) {
				
				s.setMessageDataAmount(Utilities.getSafeFloat(data, "amount"));
				s.setMessageDataState(Utilities.getSafeString(data, "state"));
				
				if (s.getStreamMessageTitle().equals("")) {
					s.setStreamMessageTitle("Invoice");
				}
				
			}
			
		}
		
		
		
		if (db == null) {
			// The message is written last, after every field and attachment has been set.
			s.add();
		} else {
			s.add(db);
		}
		
		result = true;
		
		return result;
		
	}
	
	
	/**
	 * Replaces one stream row by deleting it and inserting it again. Returns null when the object
	 * is null or the id is missing or 0.
	 */
	protected Boolean _createStream(JSONObject object, SQLiteDatabase db) {
		
		Boolean result = null;
		
		if (object == null) return result;
		
		Integer id = Utilities.getSafeInteger(object, "id", 0);
		if (id == 0) return result;
		
		Stream s = new Stream(_context, id);
		
		if (db == null) {
			s.remove();
		} else {
			s.remove(db);
		}
		
		s.setStatus(Utilities.getSafeString(object, "status", ""));
		s.setFolder(Utilities.getSafeString(object, "folder", ""));
		// Boolean flags are stored as 1 or 0. For example, is_starred true becomes 1, and false
		// becomes 0.
		s.setStarred(Utilities.getSafeBoolean(object, "is_starred").equals(true) ? 1 : 0);
		s.setJobId(Utilities.getSafeInteger(object, "job_id", 0));
		s.setHourlieId(Utilities.getSafeInteger(object, "hourlie_id", 0));
		s.setProposalStatus(Utilities.getSafeString(object, "proposal_status", ""));
		s.setClarification(Utilities.getSafeString(object, "clarification_status", ""));
		s.setTitle(Utilities.getSafeString(object, "title", ""));
		s.setDescription(Utilities.getSafeString(object, "description", ""));
		s.setCurrency(Utilities.getSafeString(object, "currency", ""));
		s.setLastMessageId(Utilities.getSafeInteger(object, "last_message_id", 0));
		s.setReadAt(Utilities.getSafeString(object, "read_at", ""));
		s.setCreatedAt(Utilities.getSafeString(object, "created_at", ""));
		s.setUpdatedAt(Utilities.getSafeString(object, "updated_at", ""));
		s.setParticipantId(Utilities.getSafeInteger(object, "participant_id", 0));
		s.setLastMessage(Utilities.getSafeString(object, "last_message", ""));
		s.setEscrowAmount(Utilities.getSafeFloat(object, "escrow", 0.0f));
		s.setIsSeller(Utilities.getSafeBoolean(object, "is_seller").equals(true) ? 1 : 0);
		
		// All three permissions start off, so a stream with no permissions object stores 0 for
		// each.
		s.setInvoicePermission(0);
		s.setProposalPermission(0);
		s.setDepositPermission(0);
		
		JSONObject permissions = Utilities.getSafeJSONObject(object, "permissions");
		if (permissions != null) {
			
			// Each permission is the enabled flag of its own nested object, read with a default of
			// false.
			JSONObject proposalobject = Utilities.getSafeJSONObject(permissions, "StreamProposalAttachment");
			JSONObject invoiceobject = Utilities.getSafeJSONObject(permissions, "StreamInvoiceAttachment");
			JSONObject depositobject = Utilities.getSafeJSONObject(permissions, "StreamRequestDepositAttachment");
			
			s.setInvoicePermission(Utilities.getSafeBoolean(invoiceobject, "enabled", false).equals(true) ? 1 : 0);
			s.setProposalPermission(Utilities.getSafeBoolean(proposalobject, "enabled", false).equals(true) ? 1 : 0);
			s.setDepositPermission(Utilities.getSafeBoolean(depositobject, "enabled", false).equals(true) ? 1 : 0);
			
			
		}
		
		if (db == null) {
			s.add();
		} else {
			s.add(db);
		}
		
		result = true;
		
		return result;
		
	}
	
}

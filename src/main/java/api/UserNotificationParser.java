/*
 * Turns a notifications response body into rows in the local database. parse dispatches on the
 * request tag: the list tag is parsed and stored, the new-count tag needs no storing and returns
 * true, and any other tag returns null, which callers treat as failure. _parseNotifications reads
 * the "data" array and writes every entry through _createNotification inside one transaction, so
 * either all entries are stored or none are.
 */
package api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

import model.UserNotification;

import notifications.UserNotificationsNotifications;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Utilities;

/**
 * The Class : UserNotificationParser.java.
 */
public class UserNotificationParser implements ApiParser {

	private Context _context;

	public UserNotificationParser(Context context) {
		_context = context;
	}

	@Override
	public synchronized Boolean parse(String tag, String response) {

		if (tag.equals(UserNotificationsNotifications.userNotificationsTag)) {
			return _parseNotifications(response);
		} else if (tag.equals(UserNotificationsNotifications.userNewNotificationsTag)) {
			return true;
		}
		return null;
	}

	/**
	 * Used to parse the notifications response and store it in the database.
	 * 
	 * @param data
	 * @return true on success, null on failure
	 */
	protected Boolean _parseNotifications(String data) {

		DatabaseHelper dbHelper;
		SQLiteDatabase db = null;
		try {
			dbHelper = new DatabaseHelper(_context);
			// If the database cannot be opened, the result is null and nothing is parsed.
			db = dbHelper.getWritableDatabase();

		} catch (Exception e) {

			return null;
		}

		try {

			JSONObject jResponse = new JSONObject(data);
			JSONArray queryAr = utilities.Utilities.getSafeJSONArray(jResponse, "data");

			db.beginTransaction();
			for (int i = 0; i < queryAr.length(); i++) {
				JSONObject obj = queryAr.getJSONObject(i);
				Boolean response = _createNotification(obj, db);
				// One entry without a usable id stops the batch: the transaction ends without
				// being marked successful, so the entries this loop already added are rolled back.
				if (response == null) {
					db.endTransaction();
					db.close();
					return null;
				}
			}

			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();

			// return true
			return true;

		} catch (JSONException e) {
			// The transaction is ended, which rolls it back, only if one was begun; an error
			// before beginTransaction leaves none open.
			if (db.inTransaction()) {
				db.endTransaction();
			}
			db.close();
			e.printStackTrace();
		} catch (Exception e) {
			if (db.inTransaction()) {
				db.endTransaction();
			}
			db.close();
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Creates and stores a notification from its JSON object.
	 * 
	 * @param streamObject
	 * @return true if stored, null otherwise
	 */
	protected Boolean _createNotification(JSONObject streamObject, SQLiteDatabase db) {

		if (streamObject != null) {

			Integer notificationId = Utilities.getSafeInteger(streamObject, "id", 0);
			// A missing id or an id of 0 makes this entry fail, and so the whole batch.
			if (notificationId != 0) {
				UserNotification notification = new UserNotification(_context, notificationId);

				notification.setMessage(Utilities.getSafeString(streamObject, "text"));
				notification.setCreationDate(Utilities.getSafeString(streamObject, "create_dt"));
				notification.setType(Utilities.getSafeString(streamObject, "type"));
				notification.setRead(Utilities.getSafeInteger(streamObject, "is_read"));
				notification.setEntityType("");
				notification.setEntityId(0);
				JSONObject details = Utilities.getSafeJSONObject(streamObject, "details");
				// Links are chosen in order. A nonzero streamId gives a stream. Otherwise a type
				// containing star_ in any case gives a user whose id is the top-level initiator
				// field. Otherwise the two job types give a job from the details reference_id.
				// Example: type "STAR_given" with no streamId links to the initiator user. With no
				// details, or no match, the link stays "" and 0.
				if (details != null) {
					Integer streamIdIn = Utilities.getSafeInteger(details, "streamId");
					if (streamIdIn != null && streamIdIn != 0) {
						notification.setEntityType("stream");
						notification.setEntityId(streamIdIn);
					} else if (notification.getType().toLowerCase()
							.contains("star_".toLowerCase())) {
						int inId = Utilities.getSafeInteger((streamObject), "initiator", 0);
						notification.setEntityType("user");
						notification.setEntityId(inId);
					} else if (notification.getType().equals("job_invite_to_bid")
							|| notification.getType().equals("job_updated_by_user")) {

						int intJobId = Utilities.getSafeInteger((details), "reference_id", 0);
						notification.setEntityType("job");
						notification.setEntityId(intJobId);
					}
				}
				// With no database given, the notification stores itself; with one, the row joins
				// the caller's transaction.
				if (db == null) {
					notification.add();
				} else {
					notification.add(db);
				}
			} else {

				return null;

			}

			return true;
		}
		return null;
	}

}

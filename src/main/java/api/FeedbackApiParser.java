/*
 * Parses JSON responses for hourlie feedback and user reviews and stores each review, with its
 * replies, in the local SQLite database. parse picks the handler by request tag. Each review-page
 * handler opens a writable database and saves the page's "nextUrl". It then appends every item's
 * id to _currentReviewsList and rewrites each review inside one transaction. The id list grows
 * across calls until clearCurrentReviewsList is called. parse is synchronized, so calls on one
 * instance do not interleave their updates to _nextUrl and the list.
 */
package api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

import java.util.ArrayList;

import model.HourliFeedbackReply;
import model.HourlieFeedback;
import model.UserReview;
import model.UserReviewReply;

import notifications.FeedbackNotifications;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.Utilities;

public class FeedbackApiParser implements ApiParser
{

	/**
	 * Paging link from the last page that had a "data" array; a page without that array leaves it
	 * unchanged.
	 */
	protected String						_nextUrl;
	/**
	 * Ids from every parsed page, in arrival order, shared by both review handlers.
	 */
	protected ArrayList<Integer>			_currentReviewsList;
	/**
	 * Stored as the parent id on every review this parser writes.
	 */
	protected Integer						_parentId;
	protected Context						_context;

	public FeedbackApiParser(Context context, Integer parentId)
	{
		_context = context;
		_currentReviewsList = new ArrayList<Integer>();
		_parentId = parentId;
	}

	public ArrayList<Integer> getCurrentReviewsList()
	{
		// Returns a copy, so callers cannot change the accumulated list.
		return new ArrayList<Integer>(_currentReviewsList);
	}

	public void clearCurrentReviewsList()
	{
		_currentReviewsList.clear();
	}

	public String getNextUrl()
	{
		return _nextUrl;
	}

	@Override
	public synchronized Boolean parse(String tag, String jsonstring)
	{
		// Two tags return true without parsing anything; any tag not named here returns null.
		return tag.equals(FeedbackNotifications.hourlieReviewsDownloadTag) ? _parseReviews(jsonstring)
				: tag.equals(FeedbackNotifications.feedbackStreamReplyTag) ? Boolean.valueOf(true) : tag.equals(
						FeedbackNotifications.userPostedFeedbackTag) ? Boolean.valueOf(true) : tag
						.equals(FeedbackNotifications.userReviewsDownloadTag) ? _parseUserReviews(jsonstring) : null;
	}

	protected Boolean _parseReviews(String jsonstring)
	{
		SQLiteDatabase db;
		try
		{
			DatabaseHelper helper = new DatabaseHelper(_context);
			db = helper.getWritableDatabase();
		}
		catch (Exception e)
		{
			// A database that cannot be opened gives null, the same result as a parse failure, and
			// nothing is recorded.
			return null;
		}

		try
		{
			JSONObject object = new JSONObject(jsonstring);
			JSONArray data = Utilities.getSafeJSONArray(object, "data");
			// Without a "data" array the database is closed and null is returned.
			if (data != null)
			{
				_nextUrl = Utilities.getSafeString(object, "nextUrl");
				db.beginTransaction();
				for (int i = 0; i < data.length(); i++)
				{
					JSONObject jobobject = data.getJSONObject(i);
					Integer reviewid = Utilities.getSafeInteger(jobobject, "id");
					// The id is listed before _createReviews runs, so an item whose id is 0 is
					// still listed even though no row is written for it.
					_currentReviewsList.add(reviewid);
					_createReviews(jobobject, db);
				}
				// The commit happens only after every item is written. A JSONException part way
				// through ends the transaction without it, rolling back the whole page, but ids
				// already added to the list stay.
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				return true;
			}
			db.close();
		}
		catch (JSONException e)
		{
			// The exception can come from new JSONObject before any transaction has begun, hence
			// the check.
			if (db.inTransaction())
				db.endTransaction();
			db.close();
		}
		return null;
	}

	/**
	 * Same flow as _parseReviews but stores user reviews; it shares _nextUrl and
	 * _currentReviewsList with it.
	 */
	protected Boolean _parseUserReviews(String jsonstring)
	{
		SQLiteDatabase db;
		try
		{
			DatabaseHelper helper = new DatabaseHelper(_context);
			db = helper.getWritableDatabase();
		}
		catch (Exception e)
		{
			return null;
		}

		try
		{
			JSONObject object = new JSONObject(jsonstring);
			JSONArray data = Utilities.getSafeJSONArray(object, "data");
			if (data != null)
			{
				_nextUrl = Utilities.getSafeString(object, "nextUrl");
				db.beginTransaction();
				for (int i = 0; i < data.length(); i++)
				{
					JSONObject jobobject = data.getJSONObject(i);
					Integer reviewid = Utilities.getSafeInteger(jobobject, "id");
					_currentReviewsList.add(reviewid);
					_createUserReviews(jobobject, db);
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				return true;
			}
			db.close();
		}
		catch (JSONException e)
		{
			if (db.inTransaction())
				db.endTransaction();
			db.close();
		}
		return null;
	}

	/**
	 * Replaces the stored review by removing then re-adding it; a null db makes the models use
	 * their own database access. Returns true once stored, or null for a null object or an id that
	 * is missing or 0.
	 */
	protected Boolean _createUserReviews(JSONObject object, SQLiteDatabase db)
	{
		if (object != null)
		{
			Integer id = Utilities.getSafeInteger(object, "id", 0);
			if (id != 0)
			{
				UserReview r = new UserReview(_context, id);

				if (db == null)
					r.remove();
				else
					r.remove(db);
				r.setReviewUserId(Utilities.getSafeInteger(object, "user_id", 0));
				r.setUserParentId(_parentId);
				r.setReviewRating(Utilities.getSafeFloat(object, "rating", 0.0f));
				r.setReviewComment(Utilities.getSafeString(object, "comment", ""));
				r.setReviewCreatedAt(Utilities.getSafeString(object, "created_at", ""));
				if (db == null)
					r.add();
				else
					r.add(db);

				JSONArray array = Utilities.getSafeJSONArray(object, "replies");
				// All stored replies for this review id are removed first, so replies are
				// replaced, not appended.
				UserReviewReply hr = new UserReviewReply(_context, id);
				if (db == null)
					hr.remove();
				else
					hr.remove(db);
				try
				{
					for (int i = 0; array != null && i < array.length(); i++)
					{
						JSONObject o = array.getJSONObject(i);
						UserReviewReply h = new UserReviewReply(_context, id);
						h.setComment(Utilities.getSafeString(o, "comment", ""));
						h.setCreatedAt(Utilities.getSafeString(o, "created_at", ""));
						if (db == null)
							h.add();
						else
							h.add(db);

					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				return true;
			}
		}
		return null;
	}

	/**
	 * Same flow as _createUserReviews for hourlie feedback, linked to _parentId as the hourlie
	 * parent.
	 */
	protected Boolean _createReviews(JSONObject object, SQLiteDatabase db)
	{
		if (object != null)
		{
			Integer id = Utilities.getSafeInteger(object, "id", 0);
			if (id != 0)
			{
				HourlieFeedback r = new HourlieFeedback(_context, id);

				if (db == null)
					r.remove();
				else
					r.remove(db);
				r.setReviewUserId(Utilities.getSafeInteger(object, "user_id", 0));
				r.setHourlieParentId(_parentId);
				r.setReviewRating(Utilities.getSafeFloat(object, "rating", 0.0f));
				r.setReviewComment(Utilities.getSafeString(object, "comment", ""));
				r.setReviewCreatedAt(Utilities.getSafeString(object, "created_at", ""));
				if (db == null)
					r.add();
				else
					r.add(db);

				JSONArray array = Utilities.getSafeJSONArray(object, "replies");
				HourliFeedbackReply hr = new HourliFeedbackReply(_context, id);
				if (db == null)
					hr.remove();
				else
					hr.remove(db);
				try
				{
					for (int i = 0; array != null && i < array.length(); i++)
					{
						JSONObject o = array.getJSONObject(i);
						HourliFeedbackReply h = new HourliFeedbackReply(_context, id);
						h.setComment(Utilities.getSafeString(o, "comment", ""));
						h.setCreatedAt(Utilities.getSafeString(o, "created_at", ""));
						if (db == null)
							h.add();
						else
							h.add(db);

					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				return true;
			}
		}
		return null;
	}

}

/*
 * Parses JSON responses for hourlie requests and stores the results in the local SQLite database
 * through the model classes. `parse` picks a handler by request tag and returns true on success,
 * or null on failure or an unknown tag. List and single-hourlie responses go through
 * `_createHourlie`, which deletes and rewrites the hourlie row and its attachments. The pause,
 * star and is-starred handlers act on `_currentHourlieId`, so `setCurrentHourlieId` must be called
 * before those tags are parsed. `_allCount` is static and shared by every instance. The category
 * parse reads it to decide whether to write the All row, so the count response should be parsed
 * first.
 */
package api;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import config.Constants;

import database.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;

import model.Hourlie;
import model.HourlieAttachment;
import model.HourlieCategory;
import model.HourlieFavourite;

import notifications.HourlieNotifications;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;

import utilities.Utilities;

public class HourlieParser implements ApiParser {

	/**
	 * Target of the pause, star and is-starred responses, whose bodies carry no id; it stays null
	 * until `setCurrentHourlieId` is called.
	 */
	protected Integer _currentHourlieId;
	
	/**
	 * Ids from the latest list parse, in response order. The getter returns this same list object,
	 * so a caller holding it sees it cleared and refilled by later parses.
	 */
	private ArrayList<Integer> _hourlieList = null;
	protected String _nextUrl;
	protected boolean _isPickList = false;
	
	/**
	 * Static, so a count parsed by one parser is what any other instance uses when it writes the
	 * All category; it stays 0 until a count response arrives.
	 */
	private static Integer _allCount = 0;
	
	private Context _context = null;
	
	public HourlieParser(Context context) {
		
		_context = context;
		
		_hourlieList = new ArrayList<Integer>();
		_isPickList = false;
	}
	
	public void setIsPickList(boolean isPickList) {
		_isPickList = isPickList;
	}
	
	public Integer getAllCount() {
		return _allCount;
	}
	
	public ArrayList<Integer> getHourlieList() {
		return _hourlieList;
	}
	
	public String getNextUrl() {
		return _nextUrl;
	}
	
	public void setCurrentHourlieId(Integer id) {
		_currentHourlieId = id;
	}
	
	/**
	 * The first matching tag wins. The posted-image and posted-hourlie tags need no body handling
	 * and return true. Any other tag yields null. The method locks the instance, so calls on one
	 * parser run one at a time.
	 */
	@Override
	synchronized public Boolean parse(String tag, String jsonstring) {
		
		return tag.equals(HourlieNotifications.hourlieManagerAllCountTag) ? _parseAllCount(jsonstring) : 
			   tag.equals(HourlieNotifications.hourlieCategoryDownloadTag) ? _parseHourlieCategories(jsonstring) :
			   tag.equals(HourlieNotifications.hourlieDownloadTag) ? _parseHourlie(jsonstring) :
		       tag.equals(HourlieNotifications.hourlieHomeListTag) ? _parseHourlies(jsonstring) :
		       tag.equals(HourlieNotifications.hourlieListTag) ? _parseHourlies(jsonstring) :
		       tag.equals(HourlieNotifications.hourlieIsStarredTag) ? _parseIsStarred(jsonstring) :
		       tag.equals(HourlieNotifications.hourlieStarredTag) ? _parseStar(jsonstring) :
		       tag.equals(HourlieNotifications.hourlieReviewsAndRatingTag) ? _parseReviewsAndRating(jsonstring) :
		       tag.equals(HourlieNotifications.hourliePausedTag) ? _parsePause(jsonstring) :
		       tag.equals(HourlieNotifications.hourliePostImageTag) ? Boolean.valueOf(true) :
		       tag.equals(HourlieNotifications.hourliePostedTag) ? Boolean.valueOf(true) :
		       null;
	}
	
	/**
	 * A missing "count" key gives 0; malformed JSON leaves `ret` null.
	 */
	protected Boolean _parseAllCount(String jsonstring) {
		
		Boolean ret = null;
		
		try {
			
			JSONObject jObj = new JSONObject(jsonstring);
			_allCount = Utilities.getSafeInteger(jObj, "count", 0);
			
			ret = true;
			
		} catch (JSONException e) { }
		
		return ret;
	}
	
	protected Boolean _parseHourlieCategories(String jsonstring) {
		
		SQLiteDatabase db = null;
		
		try {
			
			DatabaseHelper dbHelper = new DatabaseHelper(_context);
			db = dbHelper.getWritableDatabase();
			
		} catch (Exception e) {
			
			// Returns before anything is written if the database cannot be opened.
			return null;
		}
		
		try {
			
			// Deleting the old categories and inserting the new ones share one transaction. Any
			// exception skips `setTransactionSuccessful`, so the old category rows remain.
			db.beginTransaction();
			
			new HourlieCategory(_context).removeAll(db);
			
			JSONObject hourlieCategoriesObject = new JSONObject(jsonstring);
			
			JSONArray data = Utilities.getSafeJSONArray(hourlieCategoriesObject, "data");
			String categoryId = "";
			String categoryName = "";
			String categoryCount = "";
			
			for (int i = 0; i < data.length(); i++) {
				
				JSONObject c = data.getJSONObject(i);
				
				// `getString` throws when a key is absent, and `parseInt` throws on non-numeric
				// text; both reach the catch below and roll back. Example:
				// {"id":"5","name":"Design","count":"12"} becomes category 5, named Design, with
				// count 12.
				categoryId = c.getString("id");
				categoryName = c.getString("name");
				categoryCount = c.getString("count");
				
				HourlieCategory hourlieCategory = new HourlieCategory(_context, Integer.parseInt(categoryId));
				hourlieCategory.setName(categoryName);
				hourlieCategory.setCount(Integer.parseInt(categoryCount));
				
				hourlieCategory.add(db);
			}
			
			// The All row is written inside the same transaction, after the server categories.
			_addAllCategory(db);
			
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			
			return true;
			
		} catch (Exception e) {
			
			// Ending without marking success rolls back the removal and inserts.
			db.endTransaction();
			db.close();
			e.printStackTrace();
			
			return null;
		}
	}
	
	protected Boolean _parseHourlies(String jsonstring) {
		
		SQLiteDatabase db = null;
		
		try {
			
			DatabaseHelper dbHelper = new DatabaseHelper(_context);
			db = dbHelper.getWritableDatabase();
			
		} catch (Exception e) {
			
			return null;
		}
		
		// The list is cleared before parsing. On failure it keeps the ids added before the failing
		// item.
		_hourlieList.clear();
		
		try {
			
			JSONObject jObj = new JSONObject(jsonstring);
			
			JSONArray hourlies = Utilities.getSafeJSONArray(jObj, "data");
			// `_nextUrl` is set before the transaction starts, so it still changes when the rest
			// of the page fails.
			_nextUrl = Utilities.getSafeString(jObj, "nextUrl");
			
			// One transaction covers the whole page. A null from `_createHourlie` (a null object
			// or id 0) rolls back every item of the page.
			db.beginTransaction();
			
			for (int i = 0; i < hourlies.length(); i++) {
			
				JSONObject h = hourlies.getJSONObject(i);
				
				if (_createHourlie(h, db) == null) {
					
					db.endTransaction();
					db.close();
					return null;
				}
				
				Integer hourlieId = Utilities.getSafeInteger(h, "id", 0);
				_hourlieList.add(hourlieId);
			}

			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			
			return true;
			
		} catch (JSONException e) {
			
			// `new JSONObject` can throw before `beginTransaction`, so the transaction is ended
			// only if one is open.
			if (db.inTransaction()) db.endTransaction();
			db.close();
			e.printStackTrace();
			
		} catch (Exception e) {
			
			if (db.inTransaction()) db.endTransaction();
			db.close();
			e.printStackTrace();
		}
		
		return null;
	}
	
	protected Boolean _parseHourlie(String jsonstring) {

		try {
			
			JSONObject jObj = new JSONObject(jsonstring);
			JSONObject hObj = Utilities.getSafeJSONObject(jObj, "data");
			
			// Passing a null database makes the model and attachment calls use their own database
			// access, with no transaction around the remove and add steps.
			return _createHourlie(hObj, null);
			
		} catch (JSONException e) {			}
		
		return null;
	}
	
	protected Boolean _parsePause(String jsonstring) {
		
		try {
			
			JSONObject jObj = new JSONObject(jsonstring);
			Boolean active = Utilities.getSafeBoolean(jObj, "active");
			
			Hourlie hourlie = new Hourlie(_context, _currentHourlieId);
			hourlie.load();
			// Comparing the Boolean to a literal unboxes it, so a null flag throws
			// NullPointerException and the method returns null.
			hourlie.setHourliePublished(active == false ? 0 : 1);
			hourlie.update();
			
			return true;
			
		} catch (JSONException e) {		} 
		  catch (Exception e) {		}
		
		return null;
	}
	
	protected Boolean _parseStar(String jsonstring) {
		
		try {
			
			JSONObject jObj = new JSONObject(jsonstring);
			Boolean active = Utilities.getSafeBoolean(jObj, "active");
			
			// The favourite row for the current id is replaced: removed, then re-added with active
			// 1 or 0. A null `active` throws on `equals` and yields null.
			HourlieFavourite hourlieFavourite = new HourlieFavourite(_context, _currentHourlieId);
			hourlieFavourite.remove();
			hourlieFavourite.setId(_currentHourlieId);
			hourlieFavourite.setIsActive(active.equals(true) ? 1 : 0);
			hourlieFavourite.add();
			
			return true;
			
		} catch (JSONException e) {		} 
		  catch (Exception e) {		}
		
		return null;
	}
	
	/**
	 * Only ever marks the hourlie as a favourite, and only when the logged-in user's id is in
	 * "starred_by". An existing favourite is never cleared here. An empty list or a logged-out
	 * session returns true without writing.
	 */
	protected Boolean _parseIsStarred(String jsonstring) {
		
		try {
			
			JSONObject jObj = new JSONObject(jsonstring);
			JSONObject hourlie = Utilities.getSafeJSONObject(jObj, "data");
			
			JSONArray starred_by = Utilities.getSafeJSONArray(hourlie, "starred_by");
			
			if (starred_by == null || starred_by.length() == 0) 
				return true;
			
			SessionManager sessionManager = new SessionManager(_context);
			HashMap<String, String> user = sessionManager.getUserDetails();
			Integer userId = null;
		
			if (sessionManager.isLoggedIn()) {
				
				// The stored userId is parsed as an integer; text that is not a number throws and
				// the method returns null.
				userId = Integer.parseInt(user.get("userId"));
			}			
			
			if (userId == null) 
				return true;
			
			// Example: starred_by [3, 17] with user id "17" writes an active favourite for
			// `_currentHourlieId` at index 1, then the loop stops.
			for (int i = 0; i < starred_by.length(); i++) {
				
				Integer id = starred_by.getInt(i);
				
				if (userId.equals(id)) {
					
					HourlieFavourite hourlieFavourite = new HourlieFavourite(_context, _currentHourlieId);
					hourlieFavourite.remove();
					hourlieFavourite.setId(_currentHourlieId);
					hourlieFavourite.setIsActive(1);
					hourlieFavourite.add();
					break;
				}
			}
			
			return true;
			
		} catch (JSONException e) {		} 
		  catch (Exception e) {		}
		
		return null;
	}
	
	/**
	 * Updates only the review count, and only when `load` finds the row; no row is created for an
	 * hourlie that is not stored locally.
	 */
	public Boolean _parseReviewsAndRating(String jsonstring) {
		
		try {
			
			JSONObject jObj = new JSONObject(jsonstring);
			JSONObject rObj = Utilities.getSafeJSONObject(jObj, "data");
			
			Integer hourlieId = Utilities.getSafeInteger(rObj, "id");
			Integer reviewsCount = Utilities.getSafeInteger(rObj, "reviews_count");
			
			Hourlie hourlie = new Hourlie(_context, hourlieId);
			hourlie.load();
			
			if (hourlie.isClear() == false) {
				
				hourlie.setHourlieReviewCount(reviewsCount);
				hourlie.update();
			}
			
			return true;
			
		} catch (JSONException e) {			} 
		  catch (Exception e) {			}
		
		return null;
	}
	
	/**
	 * The All category uses the id from `Constants`, with `_allCount` as its count. It is written
	 * only when the count is above 0, so it stays absent until a count response has been parsed.
	 */
	protected void _addAllCategory(SQLiteDatabase db) {
		
		HourlieCategory hourlieCategory = new HourlieCategory(_context, Constants.ALL_HOURLIES_CATEGORY_ID);
		hourlieCategory.setName("All");
		hourlieCategory.setCount(_allCount);
		
		if (_allCount > 0) {
			
			hourlieCategory.add(db);
		}
	}
	
	/**
	 * Returns null for a null object or a missing or zero id, and true otherwise. The row is
	 * removed and rewritten, so a repeated download replaces the stored copy. A null `db` uses the
	 * model's own access; otherwise the caller's transaction is used.
	 */
	protected Boolean _createHourlie(JSONObject h, SQLiteDatabase db) { 
		
		if (h == null) 
			return null;
		
		Integer hourlieId = Utilities.getSafeInteger(h, "id", 0);
		
		if (hourlieId == 0) 
			return null;
		
		Hourlie hourlie = new Hourlie(_context, hourlieId);
		
		if (db == null) {
			
			hourlie.remove();
			
		} else {
			
			hourlie.remove(db);
		}
		
		hourlie.setCategoryId(Utilities.getSafeInteger(h, "category_id", 0));
		hourlie.setMemberId(Utilities.getSafeInteger(h, "user_id", 0));
		hourlie.setCurrency(Utilities.getSafeString(h, "currency", ""));
		hourlie.setCreatedAt(Utilities.getSafeString(h, "created_at", ""));
		hourlie.setPrice(Utilities.getSafeFloat(h, "price"));
		hourlie.setRequirements(Utilities.getSafeString(h, "requirements", ""));
		hourlie.setTitle(Utilities.getSafeString(h, "title", ""));
		hourlie.setDescription(Utilities.getSafeString(h, "description", ""));
		hourlie.setDeliveryDays(Utilities.getSafeInteger(h, "delivery_days", 0));
		hourlie.setHourlieRating(Utilities.getSafeFloat(h, "rating", 0F));
		hourlie.setSales(Utilities.getSafeInteger(h, "sales", 0));
		hourlie.setFeatured(Utilities.getSafeInteger(h, "featured", 0));
		
		// The first image supplies the thumbnail from "mobile" and the full image from "url". Both
		// default to empty strings when there are no images.
		JSONArray images = Utilities.getSafeJSONArray(h, "images");
		
		hourlie.setThumbURL("");
		hourlie.setImageURL("");
		
		if (images != null && images.length() > 0) {
			
			hourlie.setThumbURL(Utilities.getSafeString(Utilities.getSafeJSONObjectFromArray(images, 0), "mobile", ""));
			hourlie.setImageURL(Utilities.getSafeString(Utilities.getSafeJSONObjectFromArray(images, 0), "url", ""));
		}
		
		JSONArray videos = Utilities.getSafeJSONArray(h, "videos");
		
		// The video flag is 1 only when "videos" is non-empty; the video URL comes from the first
		// entry.
		hourlie.setHasVideo(0);
		
		if (videos != null && videos.length() > 0) {
			
			hourlie.setHasVideo(1);
			hourlie.setVideoURL(Utilities.getSafeString(Utilities.getSafeJSONObjectFromArray(videos, 0), "url", ""));
		}
		
		JSONArray quotes = Utilities.getSafeJSONArray(h, "quotes");
		
		if (quotes != null && quotes.length() > 0) {
			
			hourlie.setQuote(Utilities.getSafeString(Utilities.getSafeJSONObjectFromArray(quotes, 0), "text", ""));
			
		} else {
			
			hourlie.setQuote("");
		}
		
		// Per-currency prices come from the "price" object's EUR, GBP and USD keys; when it is
		// absent or empty, all three are 0.
		JSONObject price = Utilities.getSafeJSONObject(h, "price");
		
		if (price != null && price.length() > 0) {
			
			hourlie.setHourlieInEUR(Utilities.getSafeFloat(price, "EUR"));
			hourlie.setHourlieInGBP(Utilities.getSafeFloat(price, "GBP"));
			hourlie.setHourlieInUSD(Utilities.getSafeFloat(price, "USD"));
			
		} else {
			
			hourlie.setHourlieInEUR(0F);
			hourlie.setHourlieInGBP(0F);
			hourlie.setHourlieInUSD(0F);
		}
		
		// Attachments are rewritten before the hourlie row itself is added.
		_createHourlieAttachments(h, hourlie, db);
		
		// A response without "published" counts as published.
		Boolean ispublished = Utilities.getSafeBoolean(h, "published", true);
		
		hourlie.setHourliePublished(ispublished == true ? 1 : 0);
		
		if (db == null) {
			
			hourlie.add();	
			
		} else {

			hourlie.add(db);
		}
		
		return true;
	}
	
	/**
	 * Deletes every attachment of this hourlie, then writes the images, embedded items, videos and
	 * quotes in that order. Each item is removed by its own id and then added, so duplicates in
	 * one response collapse into one row.
	 */
	private void _createHourlieAttachments(JSONObject h, Hourlie hourlie, SQLiteDatabase db) {
		
		if (db == null) {

			HourlieAttachment hourlieAttachment = new HourlieAttachment(_context, 0, hourlie.getId());
			hourlieAttachment.removeForParent();
			
		} else {
			
			HourlieAttachment hourlieAttachment = new HourlieAttachment(_context, 0, hourlie.getId());
			hourlieAttachment.removeForParent(db);
		}

		JSONArray images = Utilities.getSafeJSONArray(h, "images");
		
		if (images != null && images.length() > 0) {
			
			Integer id = 0;
			String thumb = "";
			String mobile = "";
			String url = "";
			
			for (int i = 0; i < images.length(); i++) {
				
				// Each field re-fetches the i-th object; a missing id becomes 0.
				id = Utilities.getSafeInteger(Utilities.getSafeJSONObjectFromArray(images, i), "id", 0);
				thumb = Utilities.getSafeString(Utilities.getSafeJSONObjectFromArray(images, i), "thumb", "");
				mobile = Utilities.getSafeString(Utilities.getSafeJSONObjectFromArray(images, i), "mobile", "");
				url = Utilities.getSafeString(Utilities.getSafeJSONObjectFromArray(images, i), "url", "");
				
				HourlieAttachment hourlieAttachment = new HourlieAttachment(_context, id, hourlie.getId());
				
				hourlieAttachment.setType(HourlieAttachment.ATTACHMENT_TYPE_IMAGE);
				hourlieAttachment.setThumb(thumb);
				hourlieAttachment.setMobile(mobile);
				hourlieAttachment.setURL(url);
				
				if (db == null) {
					
					hourlieAttachment.remove();
					hourlieAttachment.add();
					
				} else {
					
					hourlieAttachment.remove(db);
					hourlieAttachment.add(db);
				}
			}
		}
		
		JSONArray embedded = Utilities.getSafeJSONArray(h, "embedded");
		
		if (embedded != null && embedded.length() > 0) {
			
			Integer id = 0;
			String thumb = "";
			String mobile = "";
			String url = "";
			String service = "";
			
			for (int i = 0; i < embedded.length(); i++) {
				
				id = Utilities.getSafeInteger(Utilities.getSafeJSONObjectFromArray(embedded, i), "id", 0);
				thumb = Utilities.getSafeString(Utilities.getSafeJSONObjectFromArray(embedded, i), "thumb", "");
				mobile = Utilities.getSafeString(Utilities.getSafeJSONObjectFromArray(embedded, i), "mobile", "");
				url = Utilities.getSafeString(Utilities.getSafeJSONObjectFromArray(embedded, i), "url", "");
				service = Utilities.getSafeString(Utilities.getSafeJSONObjectFromArray(embedded, i), "service", "");
				
				HourlieAttachment hourlieAttachment = new HourlieAttachment(_context, id, hourlie.getId());
				
				hourlieAttachment.setType(HourlieAttachment.ATTACHMENT_TYPE_EMBEDDED);
				hourlieAttachment.setThumb(thumb);
				hourlieAttachment.setMobile(mobile);
				hourlieAttachment.setURL(url);
				hourlieAttachment.setService(service);
				
				if (db == null) {
					
					hourlieAttachment.remove();
					hourlieAttachment.add();
					
				} else {
					
					hourlieAttachment.remove(db);
					hourlieAttachment.add(db);
				}
			}
		}
		
		// Videos differ from the other kinds. Each is loaded by id first and written only when no
		// row is found, so an existing row with that id is kept unchanged.
		JSONArray videos = Utilities.getSafeJSONArray(h, "videos");
		
		if (videos != null && videos.length() > 0) {
			
			Integer id = 0;
			String thumb = "";
			String mobile = "";
			String url = "";
			
			for (int i = 0; i < videos.length(); i++) {
				
				id = Utilities.getSafeInteger(Utilities.getSafeJSONObjectFromArray(videos, i), "id", 0);
				thumb = Utilities.getSafeString(Utilities.getSafeJSONObjectFromArray(videos, i), "thumb", "");
				mobile = Utilities.getSafeString(Utilities.getSafeJSONObjectFromArray(videos, i), "mobile", "");
				url = Utilities.getSafeString(Utilities.getSafeJSONObjectFromArray(videos, i), "url", "");
				
				HourlieAttachment hourlieAttachment = new HourlieAttachment(_context, id, hourlie.getId());
				if (db == null) {
					hourlieAttachment.load();
				} else {
					hourlieAttachment.load(db);
				}
			
				if (hourlieAttachment.isClear()) {
					
					// The miss cleared both ids, so they are set again for the row that is written.
					hourlieAttachment.setId(id);
					hourlieAttachment.setHourlieId(hourlie.getId());
					hourlieAttachment.setType(HourlieAttachment.ATTACHMENT_TYPE_VIDEO);
					hourlieAttachment.setThumb(thumb);
					hourlieAttachment.setMobile(mobile);
					hourlieAttachment.setURL(url);
				
					// Write errors for one video are swallowed, so the remaining videos, the
					// quotes and the hourlie row still get written.
					try {
						
						if (db == null) {
	
							hourlieAttachment.remove();
							hourlieAttachment.add();
							
						} else {
							
							hourlieAttachment.remove(db);
							hourlieAttachment.add(db);
						}
						
					} catch (SQLException e) { } 
					  catch (Exception e) { }
				}
			}
		}
		
		// Quotes also carry "text". The first quote's text is also copied to the hourlie's own
		// quote field in `_createHourlie`.
		JSONArray quotes = Utilities.getSafeJSONArray(h, "quotes");
		
		if (quotes != null && quotes.length() > 0) {
			
			Integer id = 0;
			String thumb = "";
			String mobile = "";
			String url = "";
			String text = "";
			
			for (int i = 0; i < quotes.length(); i++) {
				
				id = Utilities.getSafeInteger(Utilities.getSafeJSONObjectFromArray(quotes, i), "id", 0);
				thumb = Utilities.getSafeString(Utilities.getSafeJSONObjectFromArray(quotes, i), "thumb", "");
				mobile = Utilities.getSafeString(Utilities.getSafeJSONObjectFromArray(quotes, i), "mobile", "");
				url = Utilities.getSafeString(Utilities.getSafeJSONObjectFromArray(quotes, i), "url", "");
				text = Utilities.getSafeString(Utilities.getSafeJSONObjectFromArray(quotes, i), "text", "");
				
				HourlieAttachment hourlieAttachment = new HourlieAttachment(_context, id, hourlie.getId());
				
				hourlieAttachment.setType(HourlieAttachment.ATTACHMENT_TYPE_QUOTE);
				hourlieAttachment.setThumb(thumb);
				hourlieAttachment.setMobile(mobile);
				hourlieAttachment.setText(text);
				hourlieAttachment.setURL(url);
				
				if (db == null) {
					
					hourlieAttachment.remove();
					hourlieAttachment.add();
					
				} else {
					
					hourlieAttachment.remove(db);
					hourlieAttachment.add(db);
				}
			}
		}
	}
}

/*
 * Turns JSON responses from the job API into local database rows and in-memory state, with parse
 * choosing a handler by the request tag. Job, job-list and category handlers delete existing rows
 * before adding new ones, so a repeated response replaces data instead of duplicating it. List
 * parsing also records each job id and the next page URL. The all-jobs count from one response is
 * read later when categories are written. Star handlers key the favourite row by the id passed to
 * setCurrentJobId, so that call must come first. Every handler returns true on success and null on
 * failure.
 */
package api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import config.Constants;

import database.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;

import model.Job;
import model.JobAttachment;
import model.JobCategory;
import model.JobFavourite;
import model.JobSubCategory;

import notifications.JobNotifications;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;

import utilities.Utilities;

public class JobParser implements ApiParser {

	public JobParser(Context c) {
		_context = c;
		_currentJobList = new ArrayList<Integer>();
	}

	public Integer getAllCount() {
		return _allCount;
	}

	/**
	 * Returns a copy so callers cannot change the list that _parseJobs keeps appending to; nothing
	 * in this class ever clears it.
	 */
	public ArrayList<Integer> getCurrentJobList() {
		return new ArrayList<Integer>(_currentJobList);
	}

	public String getNextUrl() {
		return _nextUrl;
	}

	public void setCurrentJobId(Integer id) {
		_currentJobId = id;
	}

	/**
	 * The posted, paused and image-posted tags need no parsing and report success at once. An
	 * unknown tag returns null, the same value as a failed parse. Being synchronized, calls on one
	 * instance run one at a time.
	 */
	@Override
	public synchronized Boolean parse(String tag, String json) {

		return tag.equals(JobNotifications.jobManagerJobTag) ? 
				_parseJob(json) :

			(tag.equals(JobNotifications.jobManagerAllCountTag) ? 
					_parseAllCount(json) : 

				(tag.equals(JobNotifications.jobManagerJobListTag) ? 
						_parseJobs(json) :

					(tag.equals(JobNotifications.jobCategoryManagerCategoryTag) ? 
							_parseJobCategories(json) :

						(tag.equals(JobNotifications.jobStarredTag) ? 
								_parseStar(json) :

							(tag.equals(JobNotifications.jobIsStarredTag) ? 
									_parseIsStarred(json) :

								(tag.equals(JobNotifications.jobPostedTag) ? 
										Boolean.valueOf(true) : 

									(tag.equals(JobNotifications.jobPausedTag) ? 
											Boolean.valueOf(true) :

										(tag.equals(JobNotifications.jobImagePostedTag) ? 
												Boolean.valueOf(true) : 

												null))

								))))));


	}

	/**
	 * Reads data.starred_by, a list of user ids. If the logged-in user's id is in it, the
	 * favourite row for _currentJobId is rewritten as active and true returns at once. When the
	 * list is empty, the user is logged out or the id is absent, the existing favourite row is
	 * left alone and true is still returned. A parse error or any other exception gives null.
	 */
	protected Boolean _parseIsStarred(String json) {
		Boolean ret = null;

		try {

			JSONObject obj  = new JSONObject(json);
			JSONObject data = Utilities.getSafeJSONObject(obj, "data");
			JSONArray starred_by = Utilities.getSafeJSONArray(data, "starred_by");

			if(starred_by != null && starred_by.length() != 0) {

				Integer userId = null;
				SessionManager session = new SessionManager(_context);
				HashMap<String, String> user = session.getUserDetails();
				if(session.isLoggedIn()) {
					// A missing or non-numeric stored id makes parseInt throw, and the Exception
					// catch turns that into a null result.
					userId = Integer.parseInt(user.get("userId"));
				}
				
				if(userId != null) {
					for(int i=0;i<starred_by.length();i++) {
						Integer otherUserId = starred_by.getInt(i);
						if(userId.equals(otherUserId)) {
							JobFavourite jf = new JobFavourite(_context, _currentJobId);
							// Removing before adding keeps a single favourite row per job id.
							jf.remove();
							jf.setId(_currentJobId);
							jf.setIsActive(1);
							jf.add();
							return true;
						}
					}
				}
			}

			ret = true;
		}
		catch(JSONException e) {

		}
		catch(Exception e) {

		}

		return ret;
	}

	/**
	 * Rewrites the favourite row for _currentJobId with isActive 1 or 0 from the top-level
	 * "active" flag, so unstarring keeps a row marked inactive instead of deleting it. A null flag
	 * throws when unboxed in the comparison, and the catch then yields null.
	 */
	protected Boolean _parseStar(String json) {
		Boolean ret = null;

		try {

			JSONObject obj  = new JSONObject(json);
			Boolean active = Utilities.getSafeBoolean(obj, "active");

			JobFavourite jf = new JobFavourite(_context, _currentJobId);
			jf.remove();
			jf.setId(_currentJobId);
			jf.setIsActive(active == true ? 1 : 0);
			jf.add();

			ret = true;
		}
		catch(JSONException e) {

		}
		catch(Exception e) {

		}

		return ret;
	}

	/**
	 * Passing no database makes _createJob write through each model's own connection.
	 */
	protected Boolean _parseJob(String json) {
		Boolean ret = null;

		try {

			JSONObject json_object  = new JSONObject(json);
			JSONObject json_data    = Utilities.getSafeJSONObject(json_object, "data");			

			ret = _createJob(json_data, null);

		}
		catch(JSONException e) {

		}

		return ret;
	}

	/**
	 * The count defaults to 0 when missing. It goes into a static field, so _addAllCategory sees
	 * it even from another JobParser instance. If this response arrives after the category
	 * response, the "All" row was built from the previous value.
	 */
	protected Boolean _parseAllCount(String json) {
		Boolean ret = null;

		try {

			JSONObject json_object  = new JSONObject(json);
			Integer count = Utilities.getSafeInteger(json_object, "count", 0);

			_allCount = count;

			ret = true;
		}
		catch(JSONException e) {

		}

		return ret;

	}

	/**
	 * Writes every job in the list inside one transaction on one writable database. A
	 * JSONException partway through ends the transaction without setTransactionSuccessful, which
	 * discards the rows written so far. Ids already appended to _currentJobList stay in it.
	 */
	protected Boolean _parseJobs(String json) {
		Boolean ret = null;

		SQLiteDatabase db;

		try {
			DatabaseHelper dbhelp = new DatabaseHelper(_context);
			db = dbhelp.getWritableDatabase();
		}
		catch(Exception e) {
			// If the database cannot be opened, null is returned before any JSON is read.
			return ret;
		}

		try {
			JSONObject json_object = new JSONObject(json);

			JSONArray json_data    = Utilities.getSafeJSONArray(json_object, "data");

			if(json_data != null) {

				// _nextUrl changes only when a data array is present; otherwise the previous
				// page's URL is kept.
				_nextUrl = Utilities.getSafeString(json_object, "nextUrl");

				db.beginTransaction();

				for(int i=0;i<json_data.length();i++) {
					JSONObject json_inner_data = json_data.getJSONObject(i);
					Integer job_id = Utilities.getSafeInteger(json_inner_data, "id");
					// The id is recorded even when _createJob then skips the entry for having id
					// 0.
					_currentJobList.add(job_id);
					_createJob(json_inner_data, db);
				}

				db.setTransactionSuccessful();
				db.endTransaction();
				db.close(); //close db

				ret = true;
			}

		}
		catch(JSONException e) {

		}
		finally {
			if(db.isOpen()) {
				if(db.inTransaction()) {
					db.endTransaction();
				}
				db.close(); //close db
			}
		}

		return ret;

	}

	/**
	 * The removeAll calls on both category models run before the JSON is parsed, so they take
	 * effect even when parsing then fails.
	 */
	protected Boolean _parseJobCategories(String json) {
		Boolean ret = null;

		SQLiteDatabase db;

		try {
			JobCategory jcat = new JobCategory(_context);		
			jcat.removeAll();
			JobSubCategory jsubcat = new JobSubCategory(_context);
			jsubcat.removeAll();

			DatabaseHelper dbhelp = new DatabaseHelper(_context);
			db = dbhelp.getWritableDatabase();
		}
		catch(Exception e) {
			return ret;
		}

		
		try {
			JSONObject json_object = new JSONObject(json);
			JSONArray json_array   = Utilities.getSafeJSONArray(json_object, "data");

			// Returns null when there is no data array; the finally block still closes the
			// database.
			if(json_array == null) {
				return ret;
			}

			db.beginTransaction();

			for(int i=0;i<json_array.length();i++) {

				JSONObject json_item   = json_array.getJSONObject(i);
				String categoryid      = json_item.getString("id");
				String categoryname    = json_item.getString("name");
				// A non-numeric count throws NumberFormatException. That is not a JSONException,
				// so it leaves this method after the finally block has ended the transaction and
				// closed the database.
				int categorycount      = Integer.parseInt(json_item.getString("count"));

				JobCategory jobcategory = new JobCategory(_context, Long.parseLong(categoryid));
				jobcategory.setName(categoryname);
				jobcategory.setCount(categorycount);

				// A category with count 0 is not stored, but its subcategories below are still
				// added.
				if(categorycount > 0) {
					jobcategory.add(db);
				}

				JSONArray subcategories = Utilities.getSafeJSONArray(json_item, "categories");

				for(int j=0;subcategories != null && j<subcategories.length();j++) {
					JSONObject json_subitem = subcategories.getJSONObject(j);
					Integer category_id     = Integer.parseInt(categoryid);
					Integer subcategory_id  = Integer.parseInt(json_subitem.getString("id"));
					String subcategory_name = json_subitem.getString("name");
					Integer subcategory_count = Integer.parseInt(json_subitem.getString("count"));

					JobSubCategory jobsubcategory = new JobSubCategory(_context, subcategory_id);
					jobsubcategory.setCategoryId(category_id);
					jobsubcategory.setSubCategoryName(subcategory_name);
					jobsubcategory.setSubCategoryCount(subcategory_count);

					jobsubcategory.add(db);
				}
			}

			// The "All" row joins the same transaction and uses _allCount, which only
			// _parseAllCount sets.
			_addAllCategory(db);

			db.setTransactionSuccessful();
			db.endTransaction();

			db.close(); //close db

			ret = true;
		}
		catch(JSONException e) {

			e.printStackTrace();
		}
		finally {
			if(db.isOpen()) {
				if(db.inTransaction()) {
					db.endTransaction();
				}
				db.close(); //close db
			}
		}

		return ret;
	}

	protected void _addAllCategory(SQLiteDatabase db) {
		JobCategory jobcategory = new JobCategory(_context, Constants.ALL_JOBS_CATEGORY_ID);
		jobcategory.setName("All");
		jobcategory.setCount(_allCount);

		if(_allCount > 0) {
			jobcategory.add(db);
		}

	}

	/**
	 * Without a database each model uses its own connection; with one, every delete and insert
	 * joins the caller's transaction. A null object or an id that is missing or 0 returns null
	 * with nothing written. Otherwise the old job row is removed, rebuilt from the JSON and added,
	 * and the method returns true.
	 */
	protected Boolean _createJob(JSONObject json, SQLiteDatabase db) throws JSONException {
		Boolean ret = null;

		if(json == null) {
			return ret;
		}
		
		Integer id = Utilities.getSafeInteger(json, "id", 0);
		
		if(id == 0) {
			return ret;
		}

		Job job = new Job(_context, id);
		
		if(db == null) {
			job.remove();
		}
		else {
			job.remove(db);
		}

		job.setCategoryId(Utilities.getSafeInteger(json, "category_id", 0));
		job.setUserId(Utilities.getSafeInteger(json, "user_id", 0));

		String jobIsUrgent = Utilities.getSafeString(json, "is_urgent");
		// Only the string "true" sets the urgent flag to 1; any other value gives 0.
		if(jobIsUrgent.equals("true")) {
			job.setJobIsUrgent(1);
		}
		else {
			job.setJobIsUrgent(0);
		}
		job.setJobTitle(Utilities.getSafeString(json, "title", ""));
		job.setJobCurrency(Utilities.getSafeString(json, "currency", ""));
		job.setJobUnit(Utilities.getSafeString(json, "unit", ""));

		JSONObject json_location = Utilities.getSafeJSONObject(json, "location");

		// With no location object the job is "Remote". With no city it falls back to the country,
		// or "Remote" if that is missing too. With both, city "Leeds" and country "UK" give
		// "Leeds, UK". A city with no country gives "Leeds, ".
		if(json_location == null) {
			job.setJobLocation("Remote");
		}
		else {
			String jobLocationCity = Utilities.getSafeString(json_location, "city", null);
			if(jobLocationCity == null) {
				job.setJobLocation(Utilities.getSafeString(json_location, "country", "Remote"));
			}
			else {
				String jobLocation = Utilities.getSafeString(json_location, "city", "") + ", " + Utilities.getSafeString(json_location, "country", "");
				job.setJobLocation(jobLocation);
			}
		}

		job.setJobEndsAt(Utilities.getSafeString(json, "ends_at", ""));
		job.setJobCreatedAt(Utilities.getSafeString(json, "created_at", ""));
		job.setJobUpdatedAt(Utilities.getSafeString(json, "updated_at", ""));

		JSONObject json_price = Utilities.getSafeJSONObject(json, "price");
		job.setJobInEUR(Utilities.getSafeFloat(json_price, "EUR"));
		job.setJobInGBP(Utilities.getSafeFloat(json_price, "GBP"));
		job.setJobInUSD(Utilities.getSafeFloat(json_price, "USD"));

		job.setJobUrl(Utilities.getSafeString(json, "html_url", ""));
		job.setJobProposalsReceived(Utilities.getSafeInteger(json, "proposal_count", 0));
		job.setJobDescription(Utilities.getSafeString(json, "description", ""));
		job.setJobActive(Utilities.getSafeInteger(json, "active", 0));
		
		String jobPublished = Utilities.getSafeString(json, "published", "");
		// As with urgency, only the string "true" counts as published.
		job.setJobPublished((jobPublished.equals("true") ? 1 : 0));
		
		JSONObject json_status = Utilities.getSafeJSONObject(json, "status");
		// A job without a status object gets id 0 and an empty label.
		if(json_status == null) {
			job.setJobStatusId(0);
			job.setJobStatus("");
		}
		else {
			job.setJobStatusId(Utilities.getSafeInteger(json_status, "id", 0));
			job.setJobStatus(Utilities.getSafeString(json_status, "label", ""));
		}
		
		JSONArray json_attachments = Utilities.getSafeJSONArray(json, "attachments");
		// Without an attachments array, the flag is set to 0 and any earlier attachment rows are
		// left in place. Only when the array is present are the old rows removed and replaced. An
		// entry for which getSafeJSONObjectFromArray returns null is skipped.
		if(json_attachments == null) {
			job.setJobHasAttachments(0);
		}
		else {

			int attachmentCount = json_attachments.length();
			job.setJobHasAttachments((attachmentCount > 0 ? 1 : 0));

			JobAttachment attachmentHelper = new JobAttachment(_context);
			
			if(db == null) {
				attachmentHelper.remove(job.getJobId());
			}
			else {
				attachmentHelper.remove(job.getJobId(), db);
			}

			for(int i=0;i<attachmentCount;i++) {

				JSONObject json_attachment = Utilities.getSafeJSONObjectFromArray(json_attachments, i);

				if(json_attachment != null) {
					JobAttachment attachment = new JobAttachment(_context);
					attachment.setParentId(job.getJobId());
					attachment.setName(Utilities.getSafeString(json_attachment, "name"));
					attachment.setUrl(Utilities.getSafeString(json_attachment, "url"));
					
					if(db == null) {
						attachment.add();
					}
					else {
						attachment.add(db);
					}
				}
			}

		}

		// The job row is added last, after its attachments.
		if(db == null) {
			job.add();
		}
		else {
			job.add(db);
		}

		return true;
	}

	protected Context _context;

	/**
	 * This field is static, so every JobParser shares it. It is 0 until a count response is
	 * parsed.
	 */
	protected static Integer _allCount = 0; //count for our category 'All'
	protected String _nextUrl;
	protected ArrayList<Integer> _currentJobList;

	/**
	 * Stays null until setCurrentJobId is called. The star handlers write their favourite rows
	 * under it.
	 */
	protected Integer _currentJobId;


}

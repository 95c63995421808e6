package api;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import config.Constants;

import environment.EnvironmentManager;

import exception.IllegalEnvironmentException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import notifications.JobNotifications;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;

import utilities.HttpClientBuilder;
import utilities.NetworkManager;
import utilities.ObservingService;
import utilities.QueryStringBuilder;
import utilities.Utilities;

/**
 * Each call below builds one request and hands it to execute(), and an Android AsyncTask runs only
 * once per instance. Use a fresh JobManager for every request, and carry state such as the
 * next-page URL across with getNextUrl and setNextUrl.
 */
public class JobManager extends AsyncTask<RequestAttributes, Void, RequestNotification> implements ApiManager {

	/**
	 * Job status codes 0 to 13. Every value is distinct, so changing one changes which status any
	 * comparison against it matches.
	 */
	public static final Integer JobStatusUnderModeration		= 0;
	public static final Integer JobStatusReceivingProposals		= 1;
	public static final Integer JobStatusReceivedProposals		= 2;
	public static final Integer JobStatusAcceptedProposals		= 3;
	public static final Integer JobStatusAwarded				= 4;
	public static final Integer JobStatusCompleted				= 5;
	public static final Integer JobStatusCancelled				= 6;
	public static final Integer JobStatusPaused					= 7;
	public static final Integer JobStatusExpired				= 8;
	public static final Integer JobStatusRejected				= 9;
	public static final Integer JobStatusArchived				= 10;
	public static final Integer JobStatusExpiredRecProposals	= 11;
	public static final Integer JobStatusExpiredAccProposals	= 12;
	public static final Integer JobStatusRemoved				= 13;
	
	protected Context _context;
	/**
	 * Read from the session only by the methods that sign their request, and sent by
	 * doInBackground. It stays null for unsigned calls on a fresh instance.
	 */
	protected String _cookie;
	/**
	 * Overwritten by every successful job-list response. retrieveJobListNext appends "&" and more
	 * parameters to it, so it must already hold a query string.
	 */
	protected String _nextUrl;
	
	/**
	 * Public constructor. It expects the following parameters:
	 * 
	 * @param context		current android context to be passed in.
	 */
	public JobManager(Context context) {
		_context = context;
		
		// Empty rather than null, so getNextUrl has a string to return before any list response
		// arrives.
		_nextUrl = "";
	}
	
	/**
	 * get the next url for setting up the next page of the listing
	 * 
	 * @return		the url String of the next page
	 */
	public String getNextUrl() {
		return _nextUrl;
	}
	
	/**
	 * set the url for the next page if it is ever required
	 * 
	 * @param nextUrl
	 */
	public void setNextUrl(String nextUrl) {
		// Lets a new instance continue paging from the URL an earlier, already-executed instance
		// received.
		_nextUrl = nextUrl;
	}
	
	/**
	 * get a single job from the server. OPTIONALLY SIGNED
	 * 
	 * @param jobId Integer
	 */
	public void getJob(Integer jobId) {
		// Optionally signed: with no session the cookie is null and the request is still sent.
		SessionManager sessionManager = new SessionManager(_context);
		HashMap<String, String> sessionMap = sessionManager.getUserDetails();
		_cookie = sessionMap.get("cookieId");
		
		try {
			
			QueryStringBuilder qsb = new QueryStringBuilder();
			qsb.add("currencies", "EUR,USD,GBP");
			qsb.add("app_id", EnvironmentManager.getInstance().appId());
			qsb.add("app_key", EnvironmentManager.getInstance().appKey());

			// For jobId 42 this gives environment + "/v1/job/42?" followed by the encoded
			// currencies, app_id and app_key.
			String apiGetJobUri = EnvironmentManager.getInstance().enviroment() +
				"/v1/job" +
				"/" +
				String.valueOf(jobId) +
				"?" +
				qsb.toString();
			
			RequestAttributes requestAttributes = new RequestAttributes(apiGetJobUri, JobNotifications.jobManagerJobTag);
			requestAttributes.setMethod(Constants.HTTP_GET_METHOD);
			requestAttributes.addValue("jobId", jobId);
			
			// A second execute() on this instance throws IllegalStateException, so no further call
			// here may follow it.
			execute(requestAttributes);
		} catch (UnsupportedEncodingException e) {
			// failed to add url parmeters becuause the encoding was wrong
		} catch (IllegalEnvironmentException e) {
			// failed to get the api url because the environment was set illegally
		}
	}

	/**
	 * get a number corresponding to all of the jobs on the server
	 */
	public void getAllJobCount() {
		// No cookie is loaded, so this request goes out unsigned.
		try {
			
			QueryStringBuilder qsb = new QueryStringBuilder();
			qsb.add("sort", "all");
			qsb.add("currencies", "EUR,USD,GBP");
			qsb.add("app_id", EnvironmentManager.getInstance().appId());
			qsb.add("app_key", EnvironmentManager.getInstance().appKey());
		
			String apiJobsUri = EnvironmentManager.getInstance().enviroment() +
				"/v1/job" +
				"?" +
				qsb.toString();
			
			RequestAttributes requestAttributes = new RequestAttributes(apiJobsUri, JobNotifications.jobManagerAllCountTag);
			requestAttributes.setMethod(Constants.HTTP_GET_METHOD);
			
			execute(requestAttributes);
		} catch (UnsupportedEncodingException e) {
			// failed to add url parmeters because the encoding was wrong
		} catch (IllegalEnvironmentException e) {
			// failed to get the api url because the environment was set illegally
		}
	}
	
	/**
	 * pause a job
	 * 
	 * @param jobId Integer job id
	 */
	public void pauseJob(Integer jobId) {
		SessionManager sessionManager = new SessionManager(_context);
		HashMap<String, String> sessionMap = sessionManager.getUserDetails();
		_cookie = sessionMap.get("cookieId");
		
		try {
			
			QueryStringBuilder qsb = new QueryStringBuilder();
			qsb.add("app_id", EnvironmentManager.getInstance().appId());
			qsb.add("app_key", EnvironmentManager.getInstance().appKey());

			String apiGetJobUri = EnvironmentManager.getInstance().enviroment() +
				"/v1/job" +
				"/" +
				String.valueOf(jobId) +
				"/activate" +
				"?" +
				qsb.toString();
			
			RequestAttributes requestAttributes = new RequestAttributes(apiGetJobUri, JobNotifications.jobPausedTag);
			requestAttributes.setMethod(Constants.HTTP_POST_METHOD);
			requestAttributes.addValue("jobId", jobId);
			
			execute(requestAttributes);
		} catch (UnsupportedEncodingException e) {
			// failed to add url parmeters becuause the encoding was wrong
		} catch (IllegalEnvironmentException e) {
			// failed to get the api url because the environment was set illegally
		}
	}
	
	/**
	 * get whether or not the specific user has starred the job in question
	 * 
	 * @param jobId Integer job id
	 */
	public void getJobStarred(Integer jobId) {
		// _cookie is not loaded here, so the request carries no session cookie.
		try {
			
			QueryStringBuilder qsb = new QueryStringBuilder();
			qsb.add("a", "starred_by");
			qsb.add("currencies", "EUR,USD,GBP");
			qsb.add("app_id", EnvironmentManager.getInstance().appId());
			qsb.add("app_key", EnvironmentManager.getInstance().appKey());

			String apiGetJobUri = EnvironmentManager.getInstance().enviroment() +
					"/v1/job" +
					"/" +
					String.valueOf(jobId) +
					"?" +
					qsb.toString();
			
			RequestAttributes requestAttributes = new RequestAttributes(apiGetJobUri, JobNotifications.jobIsStarredTag);
			requestAttributes.setMethod(Constants.HTTP_GET_METHOD);
			requestAttributes.addValue("jobId", jobId);
			
			execute(requestAttributes);
		} catch (UnsupportedEncodingException e) {
			// failed to add url parmeters becuause the encoding was wrong
		} catch (IllegalEnvironmentException e) {
			// failed to get the api url because the environment was set illegally
		}
	}
	
	/**
	 * star a job for a user
	 * 
	 * @param jobId Integer job id
	 */
	public void starJob(Integer jobId) {
		SessionManager sessionManager = new SessionManager(_context);
		HashMap<String, String> sessionMap = sessionManager.getUserDetails();
		_cookie = sessionMap.get("cookieId");
		
		try {
			
			QueryStringBuilder qsb = new QueryStringBuilder();
			qsb.add("app_id", EnvironmentManager.getInstance().appId());
			qsb.add("app_key", EnvironmentManager.getInstance().appKey());

			String apiGetJobUri = EnvironmentManager.getInstance().enviroment() +
				"/v1/job" +
				"/" +
				String.valueOf(jobId) +
				"/star" +
				"?" +
				qsb.toString();
			
			RequestAttributes requestAttributes = new RequestAttributes(apiGetJobUri, JobNotifications.jobStarredTag);
			requestAttributes.setMethod(Constants.HTTP_POST_METHOD);
			requestAttributes.addValue("jobId", jobId);
			
			execute(requestAttributes);
		} catch (UnsupportedEncodingException e) {
			// failed to add url parmeters becuause the encoding was wrong
		} catch (IllegalEnvironmentException e) {
			// failed to get the api url because the environment was set illegally
		}
	}
	
	public void archiveJob(Integer jobId) {}
	
	/**
	 * post a new job to the server
	 * 
	 * @param title String job title
	 * @param description String description string
	 * @param categoryId Integer category id
	 * @param currencyName String name of the currency
	 * @param price Integer price for the job
	 * @param unit String name of the unit for the quantity
	 */
	public void postJob(String title, String description, Integer categoryId, String currencyName, Integer price, String unit, Boolean remote) {
		SessionManager sessionManager = new SessionManager(_context);
		HashMap<String, String> sessionMap = sessionManager.getUserDetails();
		_cookie = sessionMap.get("cookieId");
		
		try {
			
			QueryStringBuilder qsb = new QueryStringBuilder();
			qsb.add("app_id", EnvironmentManager.getInstance().appId());
			qsb.add("app_key", EnvironmentManager.getInstance().appKey());

			String apiGetJobsUri = EnvironmentManager.getInstance().enviroment() +
				"/v1/job" +
				"?" +
				qsb.toString();
			
			RequestAttributes requestAttributes = new RequestAttributes(apiGetJobsUri, JobNotifications.jobPostedTag);
			requestAttributes.setMethod(Constants.HTTP_POST_METHOD);
			requestAttributes.addPair("title", title);
			requestAttributes.addPair("category_id", String.valueOf(categoryId));
			requestAttributes.addPair("currency", currencyName);
			// A null or non-positive price leaves the field out of the request entirely.
			if (price != null && price > 0) {
				requestAttributes.addPair("price", price.toString());
			}
			requestAttributes.addPair("unit", unit);
			requestAttributes.addPair("description", description);
			// true is sent as "0" and false as "1". A null remote throws NullPointerException on
			// unboxing, and neither catch handles it.
			requestAttributes.addPair("local", remote ? "0" : "1");
			
			execute(requestAttributes);
		} catch (UnsupportedEncodingException e) {
			// failed to add url parmeters becuause the encoding was wrong
		} catch (IllegalEnvironmentException e) {
			// failed to get the api url because the environment was set illegally
		}
	}

	/**
	 * post a new image for a specific job
	 * 
	 * @param jobId Integer corresponding to the job for the image
	 * @param uri Android URI of the image
	 */
	public void postImage(Integer jobId, Uri uri) {
		SessionManager sessionManager = new SessionManager(_context);
		HashMap<String, String> sessionMap = sessionManager.getUserDetails();
		_cookie = sessionMap.get("cookieId");
		
		QueryStringBuilder qsb = new QueryStringBuilder();
		try {
			
			qsb.add("app_id", EnvironmentManager.getInstance().appId());
			qsb.add("app_key", EnvironmentManager.getInstance().appKey());

			String apiGetJobsUri = EnvironmentManager.getInstance().enviroment() +
				"/v1/job" +
				"/" +
				String.valueOf(jobId) +
				"/attach" +
				"?" +
				qsb.toString();

			RequestAttributes requestAttributes = new RequestAttributes(apiGetJobsUri, JobNotifications.jobImagePostedTag);
			requestAttributes.setMethod(Constants.HTTP_POST_METHOD);
			// Only the URI is stored. doInBackground finds no "path" value and so takes the URI
			// branch.
			requestAttributes.addValue("uri", uri);
			requestAttributes.addValue("jobId", jobId);
			
			execute(requestAttributes);
		} catch (UnsupportedEncodingException e) {
			// failed to add url parmeters becuause the encoding was wrong
		} catch (IllegalEnvironmentException e) {
			// failed to get the api url because the environment was set illegally
		}
	}

	/**
	 * post a new image for a specific job
	 * 
	 * @param jobId Integer corresponding to the job for the image
	 * @param path String of the image location (or null if a URI is used instead)
	 */
	public void postImage(Integer jobId, String path) {
		SessionManager sessionManager = new SessionManager(_context);
		HashMap<String, String> sessionMap = sessionManager.getUserDetails();
		_cookie = sessionMap.get("cookieId");
		
		QueryStringBuilder qsb = new QueryStringBuilder();
		try {
			
			qsb.add("app_id", EnvironmentManager.getInstance().appId());
			qsb.add("app_key", EnvironmentManager.getInstance().appKey());

			String apiGetJobsUri = EnvironmentManager.getInstance().enviroment() +
				"/v1/job" +
				"/" +
				String.valueOf(jobId) +
				"/attach" +
				"?" +
				qsb.toString();

			RequestAttributes requestAttributes = new RequestAttributes(apiGetJobsUri, JobNotifications.jobImagePostedTag);
			requestAttributes.setMethod(Constants.HTTP_POST_METHOD);
			// A non-null path takes priority in doInBackground. If path is null, the "uri" value
			// is read instead, and this overload never sets one.
			requestAttributes.addValue("path", path);
			requestAttributes.addValue("jobId", jobId);
			
			execute(requestAttributes);
		} catch (UnsupportedEncodingException e) {
			// failed to add url parmeters becuause the encoding was wrong
		} catch (IllegalEnvironmentException e) {
			// failed to get the api url because the environment was set illegally
		}
	}
	
	public void postVideo(Integer jobId, String path) {}
	
	public void getJobCountForUser(Integer userId) {}
	
	public void inviteUsersForJob(Integer jobId, ArrayList<String> emails) {}
	
	/**
	 * retrieve the first page of the list jobs
	 */
	public void retrieveJobListFirst() {
		
		try {
			
			QueryStringBuilder qsb = new QueryStringBuilder();
			qsb.add("currencies", "EUR,USD,GBP");
			qsb.add("app_id", EnvironmentManager.getInstance().appId());
			qsb.add("app_key", EnvironmentManager.getInstance().appKey());
		
			String apiJobsUri = EnvironmentManager.getInstance().enviroment() +
				"/v1/job" +
				"?" +
				qsb.toString();
			
			RequestAttributes requestAttributes = new RequestAttributes(apiJobsUri, JobNotifications.jobManagerJobListTag);
			requestAttributes.setMethod(Constants.HTTP_GET_METHOD);
			
			execute(requestAttributes);
		} catch (UnsupportedEncodingException e) {
			// failed to add url parmeters because the encoding was wrong
		} catch (IllegalEnvironmentException e) {
			// failed to get the api url because the environment was set illegally
		}
	}

	/**
	 * retrieve the next page of the jobs list
	 */
	public void retrieveJobListNext() {
		
		try {
			
			QueryStringBuilder qsb = new QueryStringBuilder();
			qsb.add("app_id", EnvironmentManager.getInstance().appId());
			qsb.add("app_key", EnvironmentManager.getInstance().appKey());
		
			// With _nextUrl of X?p=2 this becomes X?p=2&app_id=...&app_key=... . Left at its
			// initial "", the URL is just "&app_id=...".
			String apiJobsUri = _nextUrl +
				"&" +
				qsb.toString();
			
			RequestAttributes requestAttributes = new RequestAttributes(apiJobsUri, JobNotifications.jobManagerJobListTag);
			requestAttributes.setMethod(Constants.HTTP_GET_METHOD);
			
			execute(requestAttributes);
		} catch (UnsupportedEncodingException e) {
			// failed to add url parmeters because the encoding was wrong
		} catch (IllegalEnvironmentException e) {
			// failed to get the api url because the environment was set illegally
		}
	}

	/**
	 * retrieve the first page of the list jobs with a search term
	 * 
	 * @param searchTerm String
	 */
	public void retrieveJobListFirstWithSearchTerm(String searchTerm) {
		
		try {
			
			QueryStringBuilder qsb = new QueryStringBuilder();
			qsb.add("f[q]", searchTerm);
			qsb.add("currencies", "EUR,USD,GBP");
			qsb.add("app_id", EnvironmentManager.getInstance().appId());
			qsb.add("app_key", EnvironmentManager.getInstance().appKey());
		
			String apiJobsUri = EnvironmentManager.getInstance().enviroment() +
				"/v1/job" +
				"?" +
				qsb.toString();
			
			RequestAttributes requestAttributes = new RequestAttributes(apiJobsUri, JobNotifications.jobManagerJobListTag);
			requestAttributes.setMethod(Constants.HTTP_GET_METHOD);
			
			execute(requestAttributes);
		} catch (UnsupportedEncodingException e) {
			// failed to add url parmeters because the encoding was wrong
		} catch (IllegalEnvironmentException e) {
			// failed to get the api url because the environment was set illegally
		}
	}

	/**
	 * retrieve the list of jobs for a category
	 * 
	 * @param categoryId Integer id of the category
	 */
	public void retrieveJobListFirstForCategoryId(Integer categoryId) {
		
		try {
			
			QueryStringBuilder qsb = new QueryStringBuilder();
			// A null categoryId throws NullPointerException here, and it is not caught.
			qsb.add("f[cat]", categoryId.toString());
			qsb.add("currencies", "EUR,USD,GBP");
			qsb.add("app_id", EnvironmentManager.getInstance().appId());
			qsb.add("app_key", EnvironmentManager.getInstance().appKey());
		
			String apiJobsUri = EnvironmentManager.getInstance().enviroment() +
				"/v1/job" +
				"?" +
				qsb.toString();
			
			RequestAttributes requestAttributes = new RequestAttributes(apiJobsUri, JobNotifications.jobManagerJobListTag);
			requestAttributes.setMethod(Constants.HTTP_GET_METHOD);
			
			execute(requestAttributes);
		} catch (UnsupportedEncodingException e) {
			// failed to add url parmeters because the encoding was wrong
		} catch (IllegalEnvironmentException e) {
			// failed to get the api url because the environment was set illegally
		}
	}
	
	/**
	 * retrieve the first page of a jobs list for a specific user
	 * 
	 * @param userId User id Integer
	 */
	public void retrieveJobListFirstWithUserId(Integer userId) {
		
		try {
			
			QueryStringBuilder qsb = new QueryStringBuilder();
			// A null userId throws NullPointerException here, and it is not caught.
			qsb.add("f[user_id]", userId.toString());
			qsb.add("currencies", "EUR,USD,GBP");
			qsb.add("app_id", EnvironmentManager.getInstance().appId());
			qsb.add("app_key", EnvironmentManager.getInstance().appKey());
		
			String apiJobsUri = EnvironmentManager.getInstance().enviroment() +
				"/v1/job" +
				"?" +
				qsb.toString();
			
			RequestAttributes requestAttributes = new RequestAttributes(apiJobsUri, JobNotifications.jobManagerJobListTag);
			requestAttributes.setMethod(Constants.HTTP_GET_METHOD);
			
			execute(requestAttributes);
		} catch (UnsupportedEncodingException e) {
			// failed to add url parmeters because the encoding was wrong
		} catch (IllegalEnvironmentException e) {
			// failed to get the api url because the environment was set illegally
		}
	}
	
	/**
	 * retrieve the first page of a jobs list which has search filters applied
	 * 
	 * @param searchFilter int corresponding to the pre-defined search filter
	 */
	public void retrieveJobListFirstWithSearchFilter(Integer searchFilter)
		throws ArrayIndexOutOfBoundsException {

		// Index 0 selects "all", 1 "urgent", 2 "openforproposal".
		String[] searchFilters = {"all", "urgent", "openforproposal"};

		try {
			
			QueryStringBuilder qsb = new QueryStringBuilder();
			// An index outside 0 to 2 throws ArrayIndexOutOfBoundsException before any request is
			// made, and a null index fails on unboxing.
			qsb.add("sort", searchFilters[searchFilter]);
			qsb.add("currencies", "EUR,USD,GBP");
			qsb.add("app_id", EnvironmentManager.getInstance().appId());
			qsb.add("app_key", EnvironmentManager.getInstance().appKey());
		
			String apiJobsUri = EnvironmentManager.getInstance().enviroment() +
				"/v1/job" +
				"?" +
				qsb.toString();
			
			RequestAttributes requestAttributes = new RequestAttributes(apiJobsUri, JobNotifications.jobManagerJobListTag);
			requestAttributes.setMethod(Constants.HTTP_GET_METHOD);
			
			execute(requestAttributes);
		} catch (UnsupportedEncodingException e) {
			// failed to add url parmeters because the encoding was wrong
		} catch (IllegalEnvironmentException e) {
			// failed to get the api url because the environment was set illegally
		}
	}
	
	/**
	 * retrieve the first page of a jobs list which has search filters applied
	 * 
	 * @param searchFilter string corresponding to the pre-defined search filter
	 */
	public void retrieveJobListFirstWithSearchFilter(String searchFilter) {

		try {
			
			QueryStringBuilder qsb = new QueryStringBuilder();
			qsb.add("sort", searchFilter);
			qsb.add("currencies", "EUR,USD,GBP");
			qsb.add("app_id", EnvironmentManager.getInstance().appId());
			qsb.add("app_key", EnvironmentManager.getInstance().appKey());
		
			String apiJobsUri = EnvironmentManager.getInstance().enviroment() +
				"/v1/job" +
				"?" +
				qsb.toString();
			
			RequestAttributes requestAttributes = new RequestAttributes(apiJobsUri, JobNotifications.jobManagerJobListTag);
			requestAttributes.setMethod(Constants.HTTP_GET_METHOD);
			
			execute(requestAttributes);
		} catch (UnsupportedEncodingException e) {
			// failed to add url parmeters because the encoding was wrong
		} catch (IllegalEnvironmentException e) {
			// failed to get the api url because the environment was set illegally
		}
	}
	
	/**
	 * retrieve the first page of a jobs list which has search filters applied
	 * 
	 * @param searchFilter string corresponding to the pre-defined search filter
	 * @param searchTerm String search term to look for in the text of the job
	 */
	public void retrieveJobListFirstWithSearchFilterAndTerm(String searchFilter, String searchTerm) {

		try {
			
			QueryStringBuilder qsb = new QueryStringBuilder();
			qsb.add("sort", searchFilter);
			qsb.add("f[q]", searchTerm);
			qsb.add("currencies", "EUR,USD,GBP");
			qsb.add("app_id", EnvironmentManager.getInstance().appId());
			qsb.add("app_key", EnvironmentManager.getInstance().appKey());
		
			String apiJobsUri = EnvironmentManager.getInstance().enviroment() +
				"/v1/job" +
				"?" +
				qsb.toString();
			
			RequestAttributes requestAttributes = new RequestAttributes(apiJobsUri, JobNotifications.jobManagerJobListTag);
			requestAttributes.setMethod(Constants.HTTP_GET_METHOD);
			
			execute(requestAttributes);
		} catch (UnsupportedEncodingException e) {
			// failed to add url parmeters because the encoding was wrong
		} catch (IllegalEnvironmentException e) {
			// failed to get the api url because the environment was set illegally
		}
	}
	
	/**
	 * get the current user's jobs. MUST BE LOGGED IN
	 */
	public void retrieveJobListFirstWithMyJobs() {
		SessionManager sessionManager = new SessionManager(_context);
		HashMap<String, String> sessionMap = sessionManager.getUserDetails();
		_cookie = sessionMap.get("cookieId");
		
		String stringUserId = sessionMap.get("userId");
		// Requires a logged-in session. A missing or non-numeric userId makes parseInt throw
		// NumberFormatException.
		Integer userId = Integer.parseInt(stringUserId);
		
		// Runs on this same instance, so the cookie loaded above goes out with the request.
		retrieveJobListFirstWithUserId(userId);
	}
	
	/**
	 * get the current user's favourite jobs. MUST BE LOGGED IN
	 */
	public void retrieveJobListFirstWithMyFavourites() {
		SessionManager sessionManager = new SessionManager(_context);
		HashMap<String, String> sessionMap = sessionManager.getUserDetails();
		_cookie = sessionMap.get("cookieId");
		
		try {
			
			QueryStringBuilder qsb = new QueryStringBuilder();
			qsb.add("f[favourites]", "1");
			qsb.add("app_id", EnvironmentManager.getInstance().appId());
			qsb.add("app_key", EnvironmentManager.getInstance().appKey());

			String jobsUri = EnvironmentManager.getInstance().enviroment() +
					"/v1/job" +
					"?" +
					qsb.toString();
			
			RequestAttributes requestAttributes = new RequestAttributes(jobsUri, JobNotifications.jobManagerJobListTag);
			requestAttributes.setMethod(Constants.HTTP_GET_METHOD);
			
			execute(requestAttributes);
		} catch (UnsupportedEncodingException e) {
			// failed to add url parmeters because the encoding was wrong
		} catch (IllegalEnvironmentException e) {
			// failed to get the api url because the environment was set illegally
		}
	}

	public void retrieveJobStarsForId(Integer jobId) {	}
	
	/*
	 * The Asynchronous handlers for the above methods 
	 */
	@Override
	protected void onPreExecute() {
	}
	
	@Override
	protected RequestNotification doInBackground(RequestAttributes... attributes) {
		RequestNotification requestNotification = null;
		HttpClientBuilder httpClientBuilder;
		
		// Only the first attribute set is used; any further arguments are ignored.
		RequestAttributes requestAttributes = attributes[0];
		String tag = requestAttributes.getTag();

		/*
		 * test if there is a network
		 */
		if (! NetworkManager.getInstance().isNetworkAvailable(_context)) {
			// This posts the failure from the worker thread. The method then returns null, so
			// onPostExecute posts nothing further.
			postFailNotification(tag, "offline");
		} else {
			
			httpClientBuilder = new HttpClientBuilder(requestAttributes.getMethod(), requestAttributes);
			// if there is a COOKIE id then set that as the request header
			httpClientBuilder.setCookie(_cookie);
		
			HttpResponse httpResponse = null;
			
			// Image uploads are sent as multipart requests; every other tag uses a plain request
			// with the stored method.
			if (tag.equals(JobNotifications.jobImagePostedTag)) {
				String  path = (String)requestAttributes.getValue("path"); 

				// The file path wins whenever it is set; otherwise the stored Uri is uploaded.
				if (path != null) {
					httpResponse =
							httpClientBuilder.makeMultiPartEntityRequest(requestAttributes.getUrl(), path, "filename", null);
				} else {
					httpResponse =
							httpClientBuilder.makeMultiPartEntityRequest(requestAttributes.getUrl(), (Uri)requestAttributes.getValue("uri"), "filename", null);
				}
			} else {
				httpResponse = httpClientBuilder.makeRequest(requestAttributes.getUrl());
			}
			
			// A null response yields a null result, and the fail notification is posted instead.
			if (httpResponse != null) {
				requestNotification = parseResult(httpResponse, requestAttributes);
			} else {
				postFailNotification(requestAttributes.getTag(), null);
			}
		}
		
		return requestNotification;
	}
	
	@Override
	protected void onPostExecute(RequestNotification requestNotification) {
		/*
		 * send the notification out to those who are interested in
		 * the result
		 */
		if (requestNotification != null) {
			// Notifications that reach this point are posted on the main thread. Failures posted
			// inside doInBackground and parseResult are posted on the worker thread instead.
			ObservingService.getInstance().postNotification(requestNotification);
		}
	}
	
	/**
	 * Parses the result of the HTTP request and creates a notification
	 * which is then posted to the observing service notifications centre.
	 * @param httpResponse containing the result of the request
	 * @return RequestNotification a notification object containing the result of the request
	 */
	@Override
	public RequestNotification parseResult(HttpResponse httpResponse, RequestAttributes requestAttributes) {
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		RequestNotification requestNotification = new RequestNotification();
		
		String jsonString = Utilities.extractJsonAsString(httpResponse.getEntity());
		String tag = requestAttributes.getTag();
		
		requestNotification.setStatusCode(statusCode);
		
		// an empty body is only accepted for a successful image upload
		if (jsonString == null
				&& (statusCode != Constants.STATUS_CODE_OK
				|| !tag.equals(JobNotifications.jobImagePostedTag))
				) {
			// The failure is posted directly, and null is returned so onPostExecute does not post
			// a second notification.
			postFailNotification(requestAttributes.getTag(), null);
			requestNotification = null;
		} else {
	
			JobParser jobParser = new JobParser(_context);
			Boolean apiParsed = false;
			
			// Null for tags whose request never stored a jobId, such as list and count requests.
			Integer currentJobId = (Integer)requestAttributes.getValue("jobId");
			if (tag.equals(JobNotifications.jobStarredTag) || tag.equals(JobNotifications.jobIsStarredTag)) {
				jobParser.setCurrentJobId(currentJobId);
			}
			
			// Parsing runs for every accepted status, including 400. For a successful image upload
			// the body passed in may be null.
			apiParsed = jobParser.parse(requestAttributes.getTag(), jsonString);
			
			if (statusCode == Constants.STATUS_CODE_BAD_REQUEST) {
				/*
				 * bad request. we need to create a bad notification
				 */
				if (requestAttributes.getTag().equals(JobNotifications.jobPostedTag)) {
					// Only a rejected job post gets the bad notification along with a server error
					// message.
					requestNotification.setRequestName(badNotification(requestAttributes.getTag()));
					String error = _getError(jsonString);
					
					if (error == null) {
						postFailNotification(requestAttributes.getTag(), null);
						requestNotification = null;
					} else {
						requestNotification.addValueForKey("error", error);
					}
				} else {
					// For other tags the notification is named with the raw tag rather than a
					// success, fail or bad name.
					requestNotification.setRequestName(requestAttributes.getTag());
				}
			} else if (statusCode == Constants.STATUS_CODE_OK) {
				// Only a null result from parse counts as a parse failure. A false result still
				// takes the success branch.
				if (apiParsed == null) {
					/*
					 * parsing fail. we need to create a fail notification
					 */
					requestNotification.setRequestName(failNotification(requestAttributes.getTag()));
				} else {
					
					requestNotification.setRequestName(successNotification(requestAttributes.getTag()));
					
					if (tag.equals(JobNotifications.jobManagerJobTag)) {
						requestNotification.addValueForKey("jobId", (Integer)requestAttributes.getValue("jobId"));
					} else if (tag.equals(JobNotifications.jobManagerAllCountTag)) {
						requestNotification.addValueForKey("allCount", jobParser.getAllCount());
					} else if (tag.equals(JobNotifications.jobManagerJobListTag)) {
						requestNotification.addValueForKey("currentJobList", jobParser.getCurrentJobList());
						requestNotification.addValueForKey("count", _getCount(jsonString));
						
						// Overwritten on each list page, including the first, so after the last
						// page it holds whatever the parser returns for that page.
						_nextUrl = jobParser.getNextUrl();
					} else if (tag.equals(JobNotifications.jobPausedTag)) {
						requestNotification.addValueForKey("jobId", (Integer)requestAttributes.getValue("jobId"));
					} else if (tag.equals(JobNotifications.jobStarredTag)) {
						requestNotification.addValueForKey("jobId", currentJobId);
					} else if (tag.equals(JobNotifications.jobIsStarredTag)) {
						requestNotification.addValueForKey("jobId", currentJobId);
					} else if (tag.equals(JobNotifications.jobPostedTag)) {
						// A new job's id comes from the response body, because the request carried
						// no jobId.
						requestNotification.addValueForKey("jobId", Utilities.getSafeInteger(jsonString, "id"));
					} else if (tag.equals(JobNotifications.jobImagePostedTag)) {
						requestNotification.addValueForKey("jobId", (Integer)requestAttributes.getValue("jobId"));
					}
				}
			} else {
				/*
				 * other error. we need to create a fail notification
				 */
				postFailNotification(requestAttributes.getTag(), null);
				// Null stops onPostExecute from posting again after the fail notification above.
				requestNotification = null;
			}
		}
		
		return requestNotification;
	}

	@Override
	public void postFailNotification(String tag, String errorMessage) {
		// Posted at once on the calling thread. An unknown tag gives a notification with a null
		// name.
		RequestNotification requestNotification = new RequestNotification();
		requestNotification.setRequestName(failNotification(tag));
		if (errorMessage != null) {
			requestNotification.addValueForKey("error", errorMessage);
		}
		ObservingService.getInstance().postNotification(requestNotification);
	}

	@Override
	public String successNotification(String tag) {
		// Returns null for any tag not listed here.
		String notification = null;
		
		if (tag.equals(JobNotifications.jobManagerJobTag)) {
			notification = JobNotifications.jobManagerJobNotification;
		} else if (tag.equals(JobNotifications.jobManagerAllCountTag)) {
			notification = JobNotifications.jobManagerJobAllCountNotification;
		} else if (tag.equals(JobNotifications.jobManagerJobListTag)) {
			notification = JobNotifications.jobManagerJobListNotification;
		} else if (tag.equals(JobNotifications.jobPausedTag)) {
			notification = JobNotifications.jobPausedCompleteNotification;
		} else if (tag.equals(JobNotifications.jobStarredTag)) {
			notification = JobNotifications.jobStarredCompleteNotification;
		} else if (tag.equals(JobNotifications.jobIsStarredTag)) {
			notification = JobNotifications.jobIsStarredCompleteNotification;
		} else if (tag.equals(JobNotifications.jobPostedTag)) {
			notification = JobNotifications.jobPostedCompleteNotification;
		} else if (tag.equals(JobNotifications.jobImagePostedTag)) {
			notification = JobNotifications.jobImagePostedCompleteNotification;
		}
		
		return notification;
	}

	@Override
	public String failNotification(String tag) {
		String notification = null;
		
		if (tag.equals(JobNotifications.jobManagerJobTag)) {
			notification = JobNotifications.jobManagerJobFailNotification;
		} else if (tag.equals(JobNotifications.jobManagerAllCountTag)) {
			notification = JobNotifications.jobManagerJobAllCountFailNotification;
		} else if (tag.equals(JobNotifications.jobManagerJobListTag)) {
			notification = JobNotifications.jobManagerJobListFailNotification;
		} else if (tag.equals(JobNotifications.jobPausedTag)) {
			notification = JobNotifications.jobPausedFailNotification;
		} else if (tag.equals(JobNotifications.jobStarredTag)) {
			notification = JobNotifications.jobStarredFailNotification;
		} else if (tag.equals(JobNotifications.jobIsStarredTag)) {
			notification = JobNotifications.jobIsStarredFailNotification;
		} else if (tag.equals(JobNotifications.jobPostedTag)) {
			notification = JobNotifications.jobPostedFailNotification;
		} else if (tag.equals(JobNotifications.jobImagePostedTag)) {
			notification = JobNotifications.jobImagePostedFailNotification;
		}
		
		return notification;
	}

	@Override
	public String badNotification(String tag) {
		// Only job posting has a bad-request notification; every other tag maps to null.
		String notification = null;
		
		if (tag.equals(JobNotifications.jobPostedTag)) {
			notification = JobNotifications.jobPostedBadNotification;
		}
		
		return notification;
	}

	/**
	 * get the count for search results
	 * @param jsonString
	 * @return Integer count in the result
	 */
	protected Integer _getCount(String jsonString) {
		Integer count = null;
		
		// Any failure, including a missing or unparsable body, yields null instead of stopping the
		// notification.
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			count = Utilities.getSafeInteger(jsonObject, "count", 0);
		} catch (JSONException e) {
			count = null;
		} catch (Exception e) {
			count = null;
		}
		
		return count;
	}
	
	/**
	 * get the first error message from an invalid form submission
	 * 
	 * @param jsonString String containing the returned error message
	 * @return String message to go to the user
	 */
	protected String _getError(String jsonString) {
		String error = null;
		
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			jsonObject = Utilities.getSafeJSONObject(jsonObject, "errors");
			
			// there is a set of errors. take the first message of the first key
			Iterator<?> keys = jsonObject.keys();
			// Only the first key the iterator returns is used. An empty errors object leaves the
			// result null.
			while (keys.hasNext()) {
				String key = (String) keys.next();
				
				JSONArray jsonArray = Utilities.getSafeJSONArray(jsonObject, key);
				// An empty array for that key throws JSONException, which also yields null.
				error = jsonArray.getString(0);
				break;
			}
		} catch (JSONException e) {
			error = null;
		} catch (Exception e) {
			error = null;
		}
		
		return error;
	}
}

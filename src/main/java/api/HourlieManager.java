/*
 * Builds requests to the "/v1/hourlie" API of the configured environment, runs one of them in the
 * background through AsyncTask, and turns the answer into a named notification posted on
 * ObservingService. Each public request method reads the environment's app id and key, builds a
 * query string, and packs the URL, HTTP method, a tag and extra values into RequestAttributes
 * before calling execute; several first copy the session cookie into _cookie. doInBackground
 * checks the network, sends a plain or multipart request, and hands the response to parseResult,
 * which runs HourlieParser and uses the tag to choose the success, fail or bad notification name
 * and its payload. The tag is what links each request builder to its branch in the result
 * handling. An AsyncTask instance runs only once, so each instance serves a single request.
 */
package api;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import config.Constants;

import environment.EnvironmentManager;

import exception.IllegalEnvironmentException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import model.HourlieCategory;

import notifications.HourlieNotifications;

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
 * The type arguments mean one RequestAttributes goes in, no progress is published, and a
 * RequestNotification comes out to onPostExecute. A second execute on the same instance throws
 * IllegalStateException, so a new manager is needed for every request, including the next page of
 * a list.
 */
public class HourlieManager extends AsyncTask<RequestAttributes, Void, RequestNotification> implements ApiManager {
	
	// Variables.
	protected Context _context;
	/**
	 * Written by parseResult after each list response, on the worker thread. Because this instance
	 * cannot execute again, paging onward means reading it with getNextUrl and handing it to a
	 * fresh instance through setNextUrl before retrieveHourlieListNext.
	 */
	private String _nextUrl;
	/**
	 * Session cookie copied by the builders that act for the logged-in user, always before
	 * execute; doInBackground passes it to the HTTP client. Builders that never set it leave it
	 * null for their request.
	 */
	private String _cookie;
	protected JSONObject _json;
	
	// Constructor.
	public HourlieManager(Context context) {
		this._context = context;
	}
	
	// Public methods.
	public String getNextUrl() {
		return this._nextUrl;
	}
	
	public void setNextUrl(String nextUrl) {
		this._nextUrl = nextUrl;
	}
    
    /**
     * Fetches one hourlie with prices in three currencies. The id travels in the attributes so
     * parseResult can return it in the download notification. If the encoding or environment
     * lookup throws, the empty catch blocks mean no request runs and no notification is posted;
     * the other builders follow the same catch pattern.
     */
    public void getHourlie(Integer hourlieId) {
    	HashMap<String, String> user = new SessionManager(this._context).getUserDetails();
    	String cookieId = user.get("cookieId");
		this._cookie = cookieId;
    	try {
			QueryStringBuilder parameters = new QueryStringBuilder();
				parameters.add("currencies", "EUR,USD,GBP");
				parameters.add("app_id", EnvironmentManager.getInstance().appId());
				parameters.add("app_key", EnvironmentManager.getInstance().appKey());
			String url = EnvironmentManager.getInstance().enviroment() + "/v1/hourlie" + "/" + hourlieId + "?" + parameters.toString();
			RequestAttributes attributes = new RequestAttributes(url, HourlieNotifications.hourlieDownloadTag);
				attributes.setMethod(Constants.HTTP_GET_METHOD);
				attributes.addValue("hourlieId", hourlieId);
    		this.execute(attributes);
    	} catch (UnsupportedEncodingException exception) {
    	} catch (IllegalEnvironmentException exception) {
    	}
    }
	
	/**
	 * Uses the "all" sort with no filters; on success parseResult takes the total from the parser
	 * and returns it as "allCount".
	 */
	public void getAllHourlieCount() {
		try {
			QueryStringBuilder parameters = new QueryStringBuilder();
				parameters.add("sort", "all");
				parameters.add("currencies", "EUR,USD,GBP");
				parameters.add("app_id", EnvironmentManager.getInstance().appId());
				parameters.add("app_key", EnvironmentManager.getInstance().appKey());
			String url = EnvironmentManager.getInstance().enviroment() + "/v1/hourlie" + "?" + parameters.toString();
			RequestAttributes attributes = new RequestAttributes(url, HourlieNotifications.hourlieManagerAllCountTag);
				attributes.setMethod(Constants.HTTP_GET_METHOD);
			this.execute(attributes);
		} catch (UnsupportedEncodingException exception) {
    	} catch (IllegalEnvironmentException exception) {
    	}
    }
    
    /**
     * Chooses a random stored category so repeated calls can show different lists. Example: with
     * ids [4, 9, 12], nextInt(3) returns 0 to 2; if it returns 1, category 9 is requested.
     */
    public void getShuffleHourlies() {
    	// Get hourlie category ids.
    	HourlieCategory hourlieCategory = new HourlieCategory(this._context);
    	ArrayList<Integer> hourlieCategoryIds = hourlieCategory.getIds();
    	// Get a random category id.
    	Random rand = new Random();
    	Integer categoryId;
    	try {
    		if(hourlieCategoryIds.size() > 0) {
    			categoryId = hourlieCategoryIds.get(rand.nextInt(hourlieCategoryIds.size()));
    		} else {
    			categoryId = Constants.ALL_HOURLIES_CATEGORY_ID;
    		}
    		this.retrieveHourlieListForCategoryId(categoryId);
    	} catch(Exception exception) {
    		this.retrieveHourlieListFirst();
    	}
    }
    
    /**
     * Requests the "top-picks" sort under the home list tag. Its result therefore carries the home
     * list notification name, not the general list name, and parseResult does not store a next URL
     * for it.
     */
    public void getHomeHourlies() {
    	try {
			QueryStringBuilder parameters = new QueryStringBuilder();
				parameters.add("sort", "top-picks");
				parameters.add("currencies", "EUR,USD,GBP");
				parameters.add("app_id", EnvironmentManager.getInstance().appId());
				parameters.add("app_key", EnvironmentManager.getInstance().appKey());
			String url = EnvironmentManager.getInstance().enviroment() + "/v1/hourlie" + "?" + parameters.toString();
			RequestAttributes attributes = new RequestAttributes(url, HourlieNotifications.hourlieHomeListTag);
				attributes.setMethod(Constants.HTTP_GET_METHOD);
    		this.execute(attributes);
    	} catch (UnsupportedEncodingException exception) {
    	} catch (IllegalEnvironmentException exception) {
    	}
    }
	
	// Hourlie action methods.
    public void pauseHourlie(Integer hourlieId) {
		SessionManager session = new SessionManager(this._context);
    	HashMap<String, String> user = session.getUserDetails();
    	String cookieId = user.get("cookieId");
		this._cookie = cookieId;
    	try {
			QueryStringBuilder parameters = new QueryStringBuilder();
				parameters.add("app_id", EnvironmentManager.getInstance().appId());
				parameters.add("app_key", EnvironmentManager.getInstance().appKey());
			String url = EnvironmentManager.getInstance().enviroment() + "/v1/hourlie" + "/" + hourlieId + "/" + "activate" +"?" + parameters.toString();
			RequestAttributes attributes = new RequestAttributes(url, HourlieNotifications.hourliePausedTag);
				attributes.setMethod(Constants.HTTP_POST_METHOD);
				attributes.addValue("hourlieId", hourlieId);
    		this.execute(attributes);
    	} catch (UnsupportedEncodingException exception) {
    	} catch (IllegalEnvironmentException exception) {
    	}
	}
    
    /**
     * Asks only for the "starred_by" attribute. No cookie is copied here, so _cookie is null for
     * this request.
     */
    public void getHourlieStarred(Integer hourlieId) {
    	try {
			QueryStringBuilder parameters = new QueryStringBuilder();
				parameters.add("a", "starred_by");
				parameters.add("currencies", "EUR,USD,GBP");
				parameters.add("app_id", EnvironmentManager.getInstance().appId());
				parameters.add("app_key", EnvironmentManager.getInstance().appKey());
			String url = EnvironmentManager.getInstance().enviroment() + "/v1/hourlie" + "/" + hourlieId + "?" + parameters.toString();
			RequestAttributes attributes = new RequestAttributes(url, HourlieNotifications.hourlieIsStarredTag);
				attributes.setMethod(Constants.HTTP_GET_METHOD);
				attributes.addValue("hourlieId", hourlieId);
    		this.execute(attributes);
    	} catch (UnsupportedEncodingException exception) {
    	} catch (IllegalEnvironmentException exception) {
    	}
    }
    
    /**
     * POSTs to the hourlie's "star" path with the session cookie; the id is given to the parser
     * and echoed back in the notification, as for pausing.
     */
    public void starHourlie(Integer hourlieId) {
		SessionManager session = new SessionManager(this._context);
    	HashMap<String, String> user = session.getUserDetails();
    	String cookieId = user.get("cookieId");
		this._cookie = cookieId;
    	try {
			QueryStringBuilder parameters = new QueryStringBuilder();
				parameters.add("app_id", EnvironmentManager.getInstance().appId());
				parameters.add("app_key", EnvironmentManager.getInstance().appKey());
			String url = EnvironmentManager.getInstance().enviroment() + "/v1/hourlie" + "/" + hourlieId + "/" + "star" +"?" + parameters.toString();
			RequestAttributes attributes = new RequestAttributes(url, HourlieNotifications.hourlieStarredTag);
				attributes.setMethod(Constants.HTTP_POST_METHOD);
				attributes.addValue("hourlieId", hourlieId);
    		this.execute(attributes);
    	} catch (UnsupportedEncodingException exception) {
    	} catch (IllegalEnvironmentException exception) {
    	}
	}

	/**
	 * Requests the review count, rating and id attributes. The id is returned from the attributes
	 * in the notification, not read from the response.
	 */
	public void retrieveReviewCountAndRating(Integer hourlieId) {
		try {
			QueryStringBuilder parameters = new QueryStringBuilder();
				parameters.add("a", "reviews_count,rating, id");
				parameters.add("app_id", EnvironmentManager.getInstance().appId());
				parameters.add("app_key", EnvironmentManager.getInstance().appKey());
			String url = EnvironmentManager.getInstance().enviroment() + "/v1/hourlie" + "/" + hourlieId + "?" + parameters.toString();
			RequestAttributes attributes = new RequestAttributes(url, HourlieNotifications.hourlieReviewsAndRatingTag);
				attributes.setMethod(Constants.HTTP_GET_METHOD);
				attributes.addValue("hourlieId", hourlieId);
			this.execute(attributes);
    	} catch (UnsupportedEncodingException exception) {
    	} catch (IllegalEnvironmentException exception) {
    	}	
	}
	
	/**
	 * Sends the listing's fields as form pairs in a POST body with the session cookie. A 400
	 * answer is reported under the bad notification with the server's first error message; a
	 * success returns the new hourlie's id read from the response's "id" field.
	 */
	public void postHourlie(String title, String description, String tags, String currency, Integer categoryId,Integer deliveryDays, Integer price, Integer duration, String requirements, Boolean remote) {
		SessionManager session = new SessionManager(this._context);
    	HashMap<String, String> user = session.getUserDetails();
    	String cookieId = user.get("cookieId");
		this._cookie = cookieId;
		try {
			QueryStringBuilder parameters = new QueryStringBuilder();
				parameters.add("app_id", EnvironmentManager.getInstance().appId());
				parameters.add("app_key", EnvironmentManager.getInstance().appKey());
			String url = EnvironmentManager.getInstance().enviroment() + "/v1/hourlie" + "?" + parameters.toString();
			RequestAttributes attributes = new RequestAttributes(url, HourlieNotifications.hourliePostedTag);
				attributes.setMethod(Constants.HTTP_POST_METHOD);
				attributes.addPair("title", title);
				attributes.addPair("currency", currency);
				attributes.addPair("price", price.toString());
				attributes.addPair("description", description);
				attributes.addPair("category_id", categoryId.toString());
				// True is sent as "0" and false as "1". A null remote throws NullPointerException,
				// as do null numeric arguments on the toString calls.
				attributes.addPair("local", (remote.equals(true)) ? "0" : "1");
				attributes.addPair("tagList", tags);
				attributes.addPair("requirements", requirements);
				attributes.addPair("delivery_days", deliveryDays.toString());
				attributes.addPair("duration", duration.toString());
			this.execute(attributes);
		} catch (UnsupportedEncodingException exception) {
		} catch (IllegalEnvironmentException exception) {
		}
	}
	
	/**
	 * Resolves the given URI to a file path and uploads it through the multipart branch of
	 * doInBackground under the video tag.
	 */
	public void postVideo(Integer hourlieId, Uri videoURI) {
		SessionManager session = new SessionManager(this._context);
    	HashMap<String, String> user = session.getUserDetails();
		String cookieId = user.get("cookieId");
		this._cookie = cookieId;
		String videoPath;
		if(videoURI != null && (videoURI.getScheme().equals("content"))) {
			Context applicationContext = this._context;
			ContentResolver cr = applicationContext.getContentResolver();
			String[] filePathColumn = {MediaStore.Images.Media.DATA};
			Cursor cursor = cr.query(videoURI, filePathColumn, null, null, null);
			// With no row for the URI there is no path to upload, so the failure is reported and
			// no request is made.
			if(!cursor.moveToFirst()) {
				cursor.close();
				this.postFailNotification(HourlieNotifications.hourliePostVideoTag, null);
				return;
			}
			// The projection holds only the DATA column, so it is at index 0.
			int columnIndex = 0;
			videoPath = cursor.getString(columnIndex); 
			cursor.close();
		} else {
			videoPath = videoURI.getPath();
		}
		QueryStringBuilder parameters = new QueryStringBuilder();
		try {
				parameters.add("app_id", EnvironmentManager.getInstance().appId());
				parameters.add("app_key", EnvironmentManager.getInstance().appKey());
			// Video uploads go to the same "image" endpoint as postImage; only the tag differs,
			// and the tag picks the video notification names.
			String url = EnvironmentManager.getInstance().enviroment() + "/v1/hourlie" + "/" + hourlieId + "/" + "image" + "?" + parameters.toString();
			RequestAttributes attributes = new RequestAttributes(url, HourlieNotifications.hourliePostVideoTag);
			attributes.setMethod(Constants.HTTP_POST_METHOD);
				// Storing "path" and no "uri" makes doInBackground send the file by path.
				attributes.addValue("path", videoPath);
				attributes.addValue("hourlieId", hourlieId);
			this.execute(attributes);
		} catch (UnsupportedEncodingException exception) {
		} catch (IllegalEnvironmentException exception) {
		}
	}
	
	/**
	 * Keeps the URI unresolved under "uri", with no "path", so doInBackground takes the URI branch
	 * of the multipart request.
	 */
	public void postImage(Integer hourlieId, Uri videoURI) {
		SessionManager session = new SessionManager(this._context);
    	HashMap<String, String> user = session.getUserDetails();
    	String cookieId = user.get("cookieId");
		this._cookie = cookieId;
		QueryStringBuilder parameters = new QueryStringBuilder();
		try {
				parameters.add("app_id", EnvironmentManager.getInstance().appId());
				parameters.add("app_key", EnvironmentManager.getInstance().appKey());
			String url = EnvironmentManager.getInstance().enviroment() + "/v1/hourlie" + "/" + hourlieId + "/" + "image" + "?" + parameters.toString();
			RequestAttributes attributes = new RequestAttributes(url, HourlieNotifications.hourliePostImageTag);
				attributes.setMethod(Constants.HTTP_POST_METHOD);
				attributes.addValue("uri", videoURI);
				attributes.addValue("hourlieId", hourlieId);
			this.execute(attributes);
		} catch (UnsupportedEncodingException exception) {
		} catch (IllegalEnvironmentException exception) {
		}
	}
	
	/**
	 * Same endpoint and tag as the URI overload, but stores a file path, so doInBackground takes
	 * the path branch.
	 */
	public void postImage(Integer hourlieId, String videoPath) {
		SessionManager session = new SessionManager(this._context);
    	HashMap<String, String> user = session.getUserDetails();
    	String cookieId = user.get("cookieId");
		this._cookie = cookieId;
		QueryStringBuilder parameters = new QueryStringBuilder();
		try {
				parameters.add("app_id", EnvironmentManager.getInstance().appId());
				parameters.add("app_key", EnvironmentManager.getInstance().appKey());
			String url = EnvironmentManager.getInstance().enviroment() + "/v1/hourlie" + "/" + hourlieId + "/" + "image" + "?" + parameters.toString();
			RequestAttributes attributes = new RequestAttributes(url, HourlieNotifications.hourliePostImageTag);
				attributes.setMethod(Constants.HTTP_POST_METHOD);
				attributes.addValue("path", videoPath);
				attributes.addValue("hourlieId", hourlieId);
			this.execute(attributes);
		} catch (UnsupportedEncodingException exception) {
		} catch (IllegalEnvironmentException exception) {
		}
	}
	
	// Hourlie search methods.
	public void retrieveHourlieListFirst() {
		try {
			QueryStringBuilder parameters = new QueryStringBuilder();
				parameters.add("currencies", "EUR,USD,GBP");
				parameters.add("app_id", EnvironmentManager.getInstance().appId());
				parameters.add("app_key", EnvironmentManager.getInstance().appKey());
			String url = EnvironmentManager.getInstance().enviroment() + "/v1/hourlie" + "?" +  parameters.toString();
			RequestAttributes attributes = new RequestAttributes(url, HourlieNotifications.hourlieListTag);
				attributes.setMethod(Constants.HTTP_GET_METHOD);
    		this.execute(attributes);
    	} catch (UnsupportedEncodingException exception) {
		} catch (IllegalEnvironmentException exception) {
		}
	}

	/**
	 * Sends the session cookie and appends the credentials with "&", which expects the stored URL
	 * to carry a query string already. The URL has to arrive through setNextUrl, because this
	 * instance has not executed yet and so has parsed nothing.
	 */
	public void retrieveHourlieListNext() {
		SessionManager session = new SessionManager(this._context);
    	HashMap<String, String> user = session.getUserDetails();
    	String cookieId = user.get("cookieId");
		this._cookie = cookieId;
		try {
			QueryStringBuilder parameters = new QueryStringBuilder();
				parameters.add("app_id", EnvironmentManager.getInstance().appId());
				parameters.add("app_key", EnvironmentManager.getInstance().appKey());
			String url = this._nextUrl + "&" + parameters.toString();
			RequestAttributes attributes = new RequestAttributes(url, HourlieNotifications.hourlieListTag);
				attributes.setMethod(Constants.HTTP_GET_METHOD);
			this.execute(attributes);
		} catch (UnsupportedEncodingException exception) {
		} catch (IllegalEnvironmentException exception) {
		}
		
	}

	/**
	 * Adds each filter only when it is given: null or empty strings and a null or zero category
	 * are left out, so a call with all nulls matches retrieveHourlieListFirst. minPrice is a
	 * bucket index, not an amount.
	 */
	public void retrieveHourlieListForFilters(String searchTERM, Integer categoryID, Integer minPrice, String countryCODE, String sort) {
		try {
			QueryStringBuilder parameters = new QueryStringBuilder();
			if(searchTERM != null && !searchTERM.equals("")) {
				parameters.add("f[q]", searchTERM);
			}
			if(categoryID != null && categoryID != 0) {
				parameters.add("f[cat]", categoryID.toString());
			}
			if(countryCODE != null && !countryCODE.equals("")) {
				parameters.add("f[country]", countryCODE);
			}
			if(sort != null && !sort.equals("")) {
				parameters.add("sort", sort);
			}
			// Buckets are 0 for 0 to 30, 1 for 30 to 45, 2 for 45 to 90, 3 for 90 to 150 and 4 for
			// 150 to 9999; e.g. 2 adds min_price=45 and max_price=90. A null or any other value
			// adds no price bounds. Adjacent buckets share their edge value.
			if(minPrice != null) {
				switch(minPrice) {
				case 0:
					parameters.add("min_price", 0);
					parameters.add("max_price", 30);
					break;
				case 1:
					parameters.add("min_price", 30);
					parameters.add("max_price", 45);
					break;
				case 2:
					parameters.add("min_price", 45);
					parameters.add("max_price", 90);
					break;
				case 3:
					parameters.add("min_price", 90);
					parameters.add("max_price", 150);
					break;
				case 4:
					parameters.add("min_price", 150);
					parameters.add("max_price", 9999);
					break;
				}
			}
				parameters.add("currencies", "EUR,USD,GBP");
				parameters.add("app_id", EnvironmentManager.getInstance().appId());
				parameters.add("app_key", EnvironmentManager.getInstance().appKey());
			String url = EnvironmentManager.getInstance().enviroment() + "/v1/hourlie" + "?" +  parameters.toString();
			RequestAttributes attributes = new RequestAttributes(url, HourlieNotifications.hourlieListTag);
				attributes.setMethod(Constants.HTTP_GET_METHOD);
			this.execute(attributes);
    	} catch (UnsupportedEncodingException exception) {
    	} catch (IllegalEnvironmentException exception) {
    	}
	}

	/**
	 * Unlike retrieveHourlieListForFilters, the term is added with no null or empty check.
	 */
	public void retrieveHourlieListWithSearchTerm(String searchTERM) {
		try {
			QueryStringBuilder parameters = new QueryStringBuilder();
				parameters.add("f[q]", searchTERM);
				parameters.add("currencies", "EUR,USD,GBP");
				parameters.add("app_id", EnvironmentManager.getInstance().appId());
				parameters.add("app_key", EnvironmentManager.getInstance().appKey());
			String url = EnvironmentManager.getInstance().enviroment() + "/v1/hourlie" + "?" +  parameters.toString();
			RequestAttributes attributes = new RequestAttributes(url, HourlieNotifications.hourlieListTag);
				attributes.setMethod(Constants.HTTP_GET_METHOD);
			this.execute(attributes);
    	} catch (UnsupportedEncodingException exception) {
		} catch (IllegalEnvironmentException exception) {
		}
	}
	
	/**
	 * The all-categories id needs no filter, so it delegates to the first page; any other id is
	 * sent as f[cat].
	 */
	public void retrieveHourlieListForCategoryId(Integer categoryId) {
		if(categoryId == Constants.ALL_HOURLIES_CATEGORY_ID) {
			this.retrieveHourlieListFirst();
		} else {
			try {
				QueryStringBuilder parameters = new QueryStringBuilder();
					parameters.add("f[cat]", categoryId.toString());
					parameters.add("currencies", "EUR,USD,GBP");
					parameters.add("app_id", EnvironmentManager.getInstance().appId());
					parameters.add("app_key", EnvironmentManager.getInstance().appKey());
				String url = EnvironmentManager.getInstance().enviroment() + "/v1/hourlie" + "?" +  parameters.toString();
				RequestAttributes attributes = new RequestAttributes(url, HourlieNotifications.hourlieListTag);
					attributes.setMethod(Constants.HTTP_GET_METHOD);
				this.execute(attributes);
			} catch (UnsupportedEncodingException exception) {
			} catch (IllegalEnvironmentException exception) {
			}
		}
	}
	
	/**
	 * Lists one user's hourlies, asking for the default attributes plus active and published. A
	 * null userId throws NullPointerException at toString and no request is made.
	 */
	public void retrieveHourlieListWithUserId(Integer userId) {
		try {
			QueryStringBuilder parameters = new QueryStringBuilder();
				parameters.add("a", "-defaults-,active,published");
			    parameters.add("f[user_id]", userId.toString());
			    parameters.add("currencies", "EUR,USD,GBP");
				parameters.add("app_id", EnvironmentManager.getInstance().appId());
				parameters.add("app_key", EnvironmentManager.getInstance().appKey());
			String url = EnvironmentManager.getInstance().enviroment() + "/v1/hourlie" + "?" +  parameters.toString();
			RequestAttributes attributes = new RequestAttributes(url, HourlieNotifications.hourlieListTag);
				attributes.setMethod(Constants.HTTP_GET_METHOD);
			this.execute(attributes);
    	} catch (UnsupportedEncodingException exception) {
		} catch (IllegalEnvironmentException exception) {
		}
	}
	
	/**
	 * Maps 0, 1 and 2 to "all", "urgent" and "openforproposal", so 1 sorts by "urgent". Any other
	 * index throws ArrayIndexOutOfBoundsException, which the catch blocks do not handle, and a
	 * null throws NullPointerException on unboxing; either way no request is sent.
	 */
	public void retrieveHourlieListWithSearchFilter(Integer searchFILTER) throws ArrayIndexOutOfBoundsException {
		String[] filters = {"all", "urgent", "openforproposal"};
		try {
			QueryStringBuilder parameters = new QueryStringBuilder();
				parameters.add("sort", filters[searchFILTER]);
				parameters.add("currencies", "EUR,USD,GBP");
				parameters.add("app_id", EnvironmentManager.getInstance().appId());
				parameters.add("app_key", EnvironmentManager.getInstance().appKey());
			String url = EnvironmentManager.getInstance().enviroment() + "/v1/hourlie" + "?" +  parameters.toString();
			RequestAttributes attributes = new RequestAttributes(url, HourlieNotifications.hourlieListTag);
				attributes.setMethod(Constants.HTTP_GET_METHOD);
			this.execute(attributes);
    	} catch (UnsupportedEncodingException exception) {
    	} catch (IllegalEnvironmentException exception) {
    	}
	}
	
	/**
	 * Passes the sort value through as given, with no mapping or check.
	 */
	public void retrieveHourlieListWithSearchFilter(String searchFILTER) {
		try {
			QueryStringBuilder parameters = new QueryStringBuilder();
		    parameters.add("sort", searchFILTER);
		    parameters.add("currencies", "EUR,USD,GBP");
			parameters.add("app_id", EnvironmentManager.getInstance().appId());
			parameters.add("app_key", EnvironmentManager.getInstance().appKey());
			String url = EnvironmentManager.getInstance().enviroment() + "/v1/hourlie" + "?" +  parameters.toString();
			RequestAttributes attributes = new RequestAttributes(url, HourlieNotifications.hourlieListTag);
			attributes.setMethod(Constants.HTTP_GET_METHOD);
			this.execute(attributes);
    	} catch (UnsupportedEncodingException exception) {
    	} catch (IllegalEnvironmentException exception) {
    	}
	}

	/**
	 * Combines a sort with a search term; neither is checked for null or empty.
	 */
	public void retrieveHourlieListWithSearchFilterAndTerm(String searchFILTER, String searchTERM) {
		try {
			QueryStringBuilder parameters = new QueryStringBuilder();
			    parameters.add("sort", searchFILTER);
		    	parameters.add("f[q]", searchTERM);
		    	parameters.add("currencies", "EUR,USD,GBP");
				parameters.add("app_id", EnvironmentManager.getInstance().appId());
				parameters.add("app_key", EnvironmentManager.getInstance().appKey());
			String url = EnvironmentManager.getInstance().enviroment() + "/v1/hourlie" + "?" +  parameters.toString();
			RequestAttributes attributes = new RequestAttributes(url, HourlieNotifications.hourlieListTag);
				attributes.setMethod(Constants.HTTP_GET_METHOD);
			this.execute(attributes);
    	} catch (UnsupportedEncodingException exception) {
		} catch (IllegalEnvironmentException exception) {
		}
	}
	
	/**
	 * Sends f[favourites]=1 together with the session cookie copied just above.
	 */
	public void retrieveHourlieListWithMyFavourites() {
		SessionManager session = new SessionManager(this._context);
    	HashMap<String, String> user = session.getUserDetails();
    	String cookieId = user.get("cookieId");
		this._cookie = cookieId;
		try {
			QueryStringBuilder parameters = new QueryStringBuilder();
			    parameters.add("f[favourites]", "1");
			    parameters.add("currencies", "EUR,USD,GBP"); 
				parameters.add("app_id", EnvironmentManager.getInstance().appId());
				parameters.add("app_key", EnvironmentManager.getInstance().appKey());
			String url = EnvironmentManager.getInstance().enviroment() + "/v1/hourlie" + "?" +  parameters.toString();
			RequestAttributes attributes = new RequestAttributes(url, HourlieNotifications.hourlieListTag);
				attributes.setMethod(Constants.HTTP_GET_METHOD);
			this.execute(attributes);	
	    } catch (UnsupportedEncodingException exception) {
		} catch (IllegalEnvironmentException exception) {
		    }
	}
	
	/**
	 * Reads the user id from the session and delegates to retrieveHourlieListWithUserId, which
	 * runs execute; the cookie is copied first so that request carries it. A missing userId makes
	 * parseInt throw NumberFormatException and nothing is sent.
	 */
	public void retrieveHourlieListWithMyHourlies() {
		SessionManager session = new SessionManager(this._context);
    	HashMap<String, String> user = session.getUserDetails();
    	String cookieId = user.get("cookieId");
		this._cookie = cookieId;
		user = new SessionManager(this._context).getUserDetails();
		this.retrieveHourlieListWithUserId(Integer.parseInt(user.get("userId")));
	}
	
	/**
	 * Runs on the worker thread and uses only the first attribute object. Failures posted from
	 * here go out directly on that thread, while a returned result is posted later from
	 * onPostExecute on the main thread.
	 */
	@Override
	protected RequestNotification doInBackground(RequestAttributes... urls) {
		RequestAttributes requestattributes = urls[0];
		String tag = requestattributes.getTag();
		// Offline requests post a fail notification with error "offline" and return null, so
		// onPostExecute posts nothing more.
		if(!NetworkManager.getInstance().isNetworkAvailable(this._context)) {
			this.postFailNotification(tag, "offline");
			return null;
		}
		HttpClientBuilder httpClient = new HttpClientBuilder(requestattributes.getMethod(), requestattributes);
			httpClient.setCookie(this._cookie);
		HttpResponse httpresponce = null;
		// Image and video uploads use a multipart request with the file in an "image" part; all
		// other tags send a plain request with the method stored in the attributes.
		if(tag.equals(HourlieNotifications.hourliePostImageTag) || tag.equals(HourlieNotifications.hourliePostVideoTag)) {
			// Uploads use a file path when one was given, otherwise the content URI.
			String path = (String)requestattributes.getValue("path");
			if(path != null) {
				String responseBODY = null;
				httpresponce = httpClient.makeMultiPartEntityRequest(requestattributes.getUrl(), path, "image", responseBODY);
			} else {
				Uri videoPath = (Uri)requestattributes.getValue("uri");
				String responseBODY = null;
				httpresponce = httpClient.makeMultiPartEntityRequest(requestattributes.getUrl(), videoPath, "image", responseBODY);
			}
		} else {
			httpresponce = httpClient.makeRequest(requestattributes.getUrl());
		}
		// A null response from the client posts the fail notification, as the offline case does.
		if (httpresponce == null) this.postFailNotification(requestattributes.getTag(), null);
		return (httpresponce == null) ? null : this.parseResult(httpresponce, requestattributes);
	}

	/**
	 * Runs on the main thread. A null result means a fail notification has already been posted
	 * directly, so skipping it avoids a second one.
	 */
	@Override
	protected void onPostExecute(RequestNotification result) {
		if(result != null) {
			ObservingService.getInstance().postNotification(result);
		}
	}
	
	/**
	 * Apart from thrown exceptions, every outcome ends in one notification: either returned for
	 * onPostExecute, or posted here as a failure with null returned.
	 */
	@Override
	public RequestNotification parseResult(HttpResponse httpresponce, RequestAttributes requestattributes) {
		Integer statuscode = httpresponce.getStatusLine().getStatusCode();
		RequestNotification requestnotification = new RequestNotification();
		String jsonstring = Utilities.extractJsonAsString(httpresponce.getEntity());
		String tag = requestattributes.getTag();
		requestnotification.setStatusCode(statuscode);
		// A missing body fails the request, except a 200 answer under the image tag, which is let
		// through and parsed with a null string. Example: an image upload answered 200 with no
		// body reaches the success branch if the parser returns a non-null result.
		if(jsonstring == null && !(statuscode.equals(Constants.STATUS_CODE_OK) && tag.equals(HourlieNotifications.hourliePostImageTag))) {
			this.postFailNotification(requestattributes.getTag(), null);
			requestnotification = null;
		} else {
			HourlieParser hp = new HourlieParser(this._context);
			// Null for tags whose builder stored no id.
			Integer hourlieId = (Integer)requestattributes.getValue("hourlieId");
			// For these three tags the parser is told which hourlie the response concerns before
			// it parses.
			if(tag.equals(HourlieNotifications.hourlieStarredTag)
			   || tag.equals(HourlieNotifications.hourlieIsStarredTag) 
			   || tag.equals(HourlieNotifications.hourliePausedTag)) {
				hp.setCurrentHourlieId(hourlieId);
			}
			// A null result marks a parse failure. It is checked only after the 400 case, so a 400
			// status decides the notification whatever the parser returned.
			Boolean parserresult = hp.parse(requestattributes.getTag(), jsonstring);	
			if(statuscode.equals(Constants.STATUS_CODE_BAD_REQUEST)) {
				// Only a posted listing has a bad notification; it carries the first error
				// message, e.g. "too short" from {"errors":{"title":["too short"]}}. A 400 for any
				// other tag uses the fail name and no payload.
				if(tag.equals(HourlieNotifications.hourliePostedTag)) {
					requestnotification.setRequestName(this.badNotification(requestattributes.getTag()));				
					String error = this._getError(jsonstring);
					// When no message can be extracted, the bad notification is dropped and a
					// plain failure is posted directly.
					if(error == null) {
						this.postFailNotification(requestattributes.getTag(), null);
						requestnotification = null;
					} else {
						requestnotification.addValueForKey("error", error);
					}
				} else {
					requestnotification.setRequestName(this.failNotification(requestattributes.getTag()));
				}
			} else if (parserresult == null) {
				requestnotification.setRequestName(this.failNotification(requestattributes.getTag()));	
			} else {
				// The payload depends on the tag; an unlisted tag still gets its success name but
				// no values.
				requestnotification.setRequestName(this.successNotification(requestattributes.getTag()));
				if(requestattributes.getTag().equals(HourlieNotifications.hourlieManagerAllCountTag)) {
					requestnotification.addValueForKey("allCount", hp.getAllCount());
				} else if (requestattributes.getTag().equals(HourlieNotifications.hourlieDownloadTag)) {
					requestnotification.addValueForKey("hourlieId", (Integer)requestattributes.getValue("hourlieId"));
				} else if (requestattributes.getTag().equals(HourlieNotifications.hourlieHomeListTag)) {
					ArrayList<Integer> hourlielist = hp.getHourlieList();
					requestnotification.addValueForKey("hourlieList", hourlielist);
				} else if (requestattributes.getTag().equals(HourlieNotifications.hourlieStarredTag)) {
					requestnotification.addValueForKey("hourlieId", hourlieId);
				} else if (requestattributes.getTag().equals(HourlieNotifications.hourliePausedTag)) {
					requestnotification.addValueForKey("hourlieId", hourlieId);
				} else if (tag.equals(HourlieNotifications.hourlieIsStarredTag)) {
					requestnotification.addValueForKey("hourlieId", hourlieId);
				} else if (tag.equals(HourlieNotifications.hourlieReviewsAndRatingTag)) {
					requestnotification.addValueForKey("hourlieId", hourlieId);
				} else if (tag.equals(HourlieNotifications.hourliePostedTag)) {
					// The new hourlie's id comes from the response body, since the builder had no
					// id to store.
					requestnotification.addValueForKey("hourlieId", Utilities.getSafeInteger(jsonstring, "id"));
				} else if (tag.equals(HourlieNotifications.hourliePostImageTag)) {
					requestnotification.addValueForKey("hourlieId", hourlieId);
				} else if (tag.equals(HourlieNotifications.hourliePostVideoTag)) {
					requestnotification.addValueForKey("hourlieId", hourlieId);
				} else if (requestattributes.getTag().equals(HourlieNotifications.hourlieListTag)) {
					ArrayList<Integer> hourlielist = hp.getHourlieList();
					requestnotification.addValueForKey("hourlieList", hourlielist);
					requestnotification.addValueForKey("count", this._getCount(jsonstring));
					/* *** STORE NEXT URL *** */
					this._nextUrl = hp.getNextUrl();
				}
			}
		}
		return requestnotification;
	}

	@Override
	public void postFailNotification(String tag, String error) {
		RequestNotification failNotification = new RequestNotification();
		failNotification.setRequestName(this.failNotification(tag));
		if(error != null) {
			failNotification.addValueForKey("error", error);
		}
		ObservingService.getInstance().postNotification(failNotification);	
	}

	@Override
	public String successNotification(String tag) {
		return	(tag.equals(HourlieNotifications.hourlieManagerAllCountTag)) 						? HourlieNotifications.hourlieManagerAllCountCompleteNotification :
				(tag.equals(HourlieNotifications.hourlieDownloadTag)) 								? HourlieNotifications.hourlieDownloadCompleteNotification : 
				(tag.equals(HourlieNotifications.hourlieHomeListTag)) 								? HourlieNotifications.hourlieHomeListCompleteNotification :
				(tag.equals(HourlieNotifications.hourlieStarredTag)) 								? HourlieNotifications.hourlieStarredCompleteNotification :
				(tag.equals(HourlieNotifications.hourlieIsStarredTag)) 								? HourlieNotifications.hourlieIsStarredCompleteNotification :
				(tag.equals(HourlieNotifications.hourlieReviewsAndRatingTag)) 						? HourlieNotifications.hourlieReviewsAndRatingCompleteNotification :
				(tag.equals(HourlieNotifications.hourlieListTag)) 									? HourlieNotifications.hourlieListCompleteNotification :
				(tag.equals(HourlieNotifications.hourliePausedTag)) 								? HourlieNotifications.hourliePausedCompleteNotification :
				(tag.equals(HourlieNotifications.hourliePostImageTag)) 								? HourlieNotifications.hourliePostImageCompleteNotification :
				(tag.equals(HourlieNotifications.hourliePostedTag)) 								? HourlieNotifications.hourliePostedCompleteNotification :
				(tag.equals(HourlieNotifications.hourliePostVideoTag)) 								? HourlieNotifications.hourliePostVideoCompleteNotification :
				null;
	}

	@Override
	public String failNotification(String tag) {
		return	(tag.equals(HourlieNotifications.hourlieManagerAllCountTag)) 						? HourlieNotifications.hourlieManagerAllCountFailedNotification :
			 	(tag.equals(HourlieNotifications.hourlieDownloadTag)) 								? HourlieNotifications.hourlieDownloadFailedNotification :
			 	(tag.equals(HourlieNotifications.hourlieHomeListTag)) 								? HourlieNotifications.hourlieHomeListFailedNotification :
			 	(tag.equals(HourlieNotifications.hourlieStarredTag)) 								? HourlieNotifications.hourlieStarredFailedNotification :
			 	(tag.equals(HourlieNotifications.hourlieIsStarredTag)) 								? HourlieNotifications.hourlieIsStarredFailedNotification :
			 	(tag.equals(HourlieNotifications.hourlieReviewsAndRatingTag)) 						? HourlieNotifications.hourlieReviewsAndRatingFailedNotification :
			 	(tag.equals(HourlieNotifications.hourlieListTag)) 									? HourlieNotifications.hourlieListFailedNotification :
			 	(tag.equals(HourlieNotifications.hourliePausedTag)) 								? HourlieNotifications.hourliePausedFailedNotification :
			 	(tag.equals(HourlieNotifications.hourliePostImageTag)) 								? HourlieNotifications.hourliePostImageFailedNotification :
			 	(tag.equals(HourlieNotifications.hourliePostedTag)) 								? HourlieNotifications.hourliePostedFailedNotification :
			 	(tag.equals(HourlieNotifications.hourliePostVideoTag)) 								? HourlieNotifications.hourliePostVideoFailedNotification : 
			 	null;
	}
	
	@Override
	public String badNotification(String tag) {
		return	(tag.equals(HourlieNotifications.hourliePostedTag)) 		  						? HourlieNotifications.hourliePostedBadNotification : 
			 	null;
	}
	
	/**
	 * Reads the first error message from either of two shapes: "errors" as an object of arrays
	 * keyed by field, or "errors" as a plain array. Any exception leaves null, which parseResult
	 * treats as a plain failure.
	 */
	protected String _getError(String jsonstring) {
		String error = null;
		try {
			JSONObject	json = new JSONObject(jsonstring);	
		    JSONObject	JsonObject = Utilities.getSafeJSONObject(json, "errors");
			if(JsonObject != null) {
				// Takes the first key the iterator returns, so with several failing fields only
				// one message is reported.
				String key = JsonObject.keys().next();
				/* *** GROUPS OF ERRORS(JSONARRAY) *** */
				JSONArray JsonArray = Utilities.getSafeJSONArray(JsonObject, key);
				/* *** ERROR (STRING) *** */
				error = JsonArray.getString(0); 
			} else {
				// Plain array shape, e.g. {"errors":["message"]} gives "message".
				JSONArray JsonArray = Utilities.getSafeJSONArray(json, "errors");
				error = JsonArray.getString(0); 
			}
		} catch(JSONException exception) {
		} catch(Exception exception) {
		}
		return error;
	}
	
	/**
	 * Reads "count" through Utilities.getSafeInteger with 0 as its third argument; count stays
	 * null only when the string fails to parse as JSON or another exception is thrown.
	 */
	protected Integer _getCount(String jsonstring) {
		Integer count = null;
		try {
			JSONObject	json = new JSONObject(jsonstring);
			count = Utilities.getSafeInteger(json,"count",0);
		} catch(JSONException exception) {
		} catch(Exception exception) {
		}
		return count;
	}
}

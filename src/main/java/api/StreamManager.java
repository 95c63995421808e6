/*
 * Builds and sends the stream REST calls (lists, messages, counts, view, read, send, archive,
 * star) and turns each reply into a notification posted through ObservingService. Each public
 * request method reads the session cookie into a field, composes a URL from the environment base,
 * "/v1/stream" and the app_id/app_key query, wraps it in RequestAttributes tagged with a
 * StreamNotifications tag, and calls execute. doInBackground then runs the HTTP call on a worker
 * thread. parseResult maps status code and tag to a request name and payload, and onPostExecute
 * posts that notification on the main thread. Because an AsyncTask can execute only once, each
 * instance serves a single request.
 */
package api;

import android.content.Context;
import android.os.AsyncTask;

import config.Constants;

import environment.EnvironmentManager;

import exception.IllegalEnvironmentException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import model.Stream;

import notifications.StreamNotifications;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;

import utilities.HttpClientBuilder;
import utilities.NetworkManager;
import utilities.ObservingService;
import utilities.QueryStringBuilder;
import utilities.Utilities;

/**
 * The tag stored in RequestAttributes drives everything after execute: it picks the multipart path
 * in doInBackground, the payload keys in parseResult and the names from successNotification,
 * failNotification and badNotification.
 */
public class StreamManager extends AsyncTask<RequestAttributes, Void, RequestNotification> 
	implements ApiManager
{
	/**
	 * Path segments appended after the stream id by readStream, archiveStream and starStream,
	 * giving URLs like base/v1/stream/42/archive.
	 */
	public     static String STREAM_READ_COMPONENT    = "read";
	public     static String STREAM_ARCHIVE_COMPONENT = "archive";
	public     static String STREAM_STAR_COMPONENT    = "star";

	/**
	 * Indexes into _listFilters, so their order must match that array; for example STREAM_STARRED
	 * (4) selects "f[starred]=1" and STREAM_ARCHIVED (5) selects "f[folder]=archive".
	 */
	public     static Integer STREAM_ALL        = 0;
	public     static Integer STREAM_DISCUSSION = 1;
	public     static Integer STREAM_PENDING    = 2;
	public     static Integer STREAM_PROGRESS   = 3;
	public     static Integer STREAM_STARRED    = 4;
	public     static Integer STREAM_ARCHIVED   = 5;

	/**
	 * Appended verbatim to the list URL, not through QueryStringBuilder. An index outside 0..5
	 * throws ArrayIndexOutOfBoundsException in retrieveStreamListForListIndex before anything is
	 * executed.
	 */
	private static String[] _listFilters = new String[] {
		"f[folder]=default",
		"f[status]=discussion",
		"f[proposal]=pending",
		"f[status]=progress",
		"f[starred]=1",
		"f[folder]=archive",
	};

	/**
	 * Stays null until doInBackground creates the client on the worker thread, so abort called
	 * before that point only cancels the task.
	 */
	private HttpClientBuilder _builder = null; // the builder handling the request
	private Context           _context;
	/**
	 * Filled from the session's "cookieId" by every request method just before execute, then
	 * handed to HttpClientBuilder in doInBackground.
	 */
	private String            _cookie;
	/**
	 * Empty on a new instance; parseResult overwrites it from the parser after a successful list
	 * download, and retrieveStreamListNext builds its URL from it.
	 */
	private String            _nextUrl;
	/**
	 * Echoed back as "listIndex" in the list notification so observers know which filter the
	 * returned streams belong to.
	 */
	private Integer           _listIndex;

	/**
	 * _nextUrl starts as "" and _listIndex as 0 (the default folder filter) until a list request
	 * sets them.
	 */
	public StreamManager(Context context) {
		super();

		_context   = context;
		_nextUrl   = "";
		_listIndex = 0;
	}

	public boolean abort() {
		// Stops the HTTP request held by _builder, if it has started, then cancels the task,
		// interrupting it if running.
		if (_builder != null) {
			_builder.abort();
		}
		// After cancel(true) AsyncTask delivers its result to onCancelled rather than
		// onPostExecute, so no success notification is posted; failure notifications posted
		// directly from doInBackground can still appear.
		this.cancel(true);
		// Returns true whether or not a request was in progress.
		return true;
	}

	public String getNextUrl() {
		return _nextUrl;
	}

	/**
	 * A fresh instance has an empty _nextUrl, so a caller paging on a new StreamManager must seed
	 * it here before calling retrieveStreamListNext.
	 */
	public void setNextUrl(String nextUrl) {
		_nextUrl = nextUrl;
	}

	/**
	 * Reads the locally stored stream, with no network call; only a permission value of exactly 1
	 * yields true. The invoice and deposit checks below work the same way.
	 */
	public boolean streamAllowsProposal(Integer streamId) {
		Stream stream = new Stream(_context, streamId);
		stream.load();
		return (stream.getProposalPermission() == 1);
	}

	public boolean streamAllowsInvoice(Integer streamId) {
		Stream stream = new Stream(_context, streamId);
		stream.load();
		return (stream.getInvoicePermission() == 1);
	}

	public boolean streamAllowsDeposit(Integer streamId) {
		Stream stream = new Stream(_context, streamId);
		stream.load();
		return (stream.getDepositPermission() == 1);
	}

	/**
	 * With a messagePath, path and text go in as values and doInBackground sends a multipart
	 * request; with a null path, the text goes in through addPair and the plain makeRequest path
	 * is used.
	 */
	public void sendMessage(Integer streamId, String messageText, String messagePath) {
		SessionManager sessions = new SessionManager(_context);
		// The session user-details map is expected to hold the cookie under "cookieId"; the cast
		// assumes it is a String.
		_cookie = (String) sessions.getUserDetails().get("cookieId");
		// If the environment lookup or query encoding throws, the exception is swallowed: execute
		// is never reached and no notification is posted. Every request method below behaves the
		// same way.
		try {
			QueryStringBuilder queryBuilder = new QueryStringBuilder();
			queryBuilder.add("app_id",  EnvironmentManager.getInstance().appId());
			queryBuilder.add("app_key", EnvironmentManager.getInstance().appKey());

			// compose url to send message to
			StringBuilder builder = new StringBuilder();
			// Produces base/v1/stream/{streamId}/message?{app params}; for stream 42 the path is
			// /v1/stream/42/message.
			builder.append(EnvironmentManager.getInstance().enviroment())
				.append("/v1/stream")
				.append("/")
				.append(streamId)
				.append("/")
				.append("message")
				.append("?")
				.append(queryBuilder.toString());

			// create the request for the server
			RequestAttributes attributes = 
				new RequestAttributes(builder.toString(), StreamNotifications.streamSendMessageTag);
			attributes.setMethod(Constants.HTTP_POST_METHOD);
			// Stored so parseResult can echo it as "streamId" in the send-message notification.
			attributes.addValue("streamId", streamId);

			if (messagePath != null) {
				attributes.addValue("path", messagePath);
				attributes.addValue("text", messageText);
			} else {
				attributes.addPair("text", messageText);
			}

			// Starts the background request; calling any request method a second time on the same
			// instance makes execute throw IllegalStateException.
			this.execute(attributes);
		} catch (UnsupportedEncodingException | IllegalEnvironmentException err) {
		}
	}

	/**
	 * GET of base/v1/stream/{streamId}; the reply is parsed by StreamParser and the notification
	 * carries the streamId back.
	 */
	public void viewStream(Integer streamId) {
		// Make sure we have a cookie for cookied requests
		SessionManager sessions = new SessionManager(_context);
		_cookie = (String) sessions.getUserDetails().get("cookieId");
		try {
			QueryStringBuilder queryBuilder = new QueryStringBuilder();
			queryBuilder.add("app_id",  EnvironmentManager.getInstance().appId());
			queryBuilder.add("app_key", EnvironmentManager.getInstance().appKey());

			// compose url to read message from
			StringBuilder builder = new StringBuilder();
			builder.append(EnvironmentManager.getInstance().enviroment())
				.append("/v1/stream")
				.append("/")
				.append(streamId)
				.append("?")
				.append(queryBuilder.toString());

			RequestAttributes attributes = 
				new RequestAttributes(builder.toString(), StreamNotifications.streamViewTag);
			attributes.setMethod(Constants.HTTP_GET_METHOD);
			attributes.addValue("streamId", streamId);

			this.execute(attributes);
		} catch (UnsupportedEncodingException | IllegalEnvironmentException err) {
		}
	}

	/**
	 * Asks for unread streams in the default folder; on success parseResult reads "count" from the
	 * body through _getCount and posts it as "newCount".
	 */
	public void getNewCount() {
		// Make sure we have a cookie for cookied requests
		SessionManager sessions = new SessionManager(_context);
		_cookie = (String) sessions.getUserDetails().get("cookieId");
		try {
			QueryStringBuilder queryBuilder = new QueryStringBuilder();
			// These two filters go before the app credentials, giving
			// base/v1/stream?f[folder]=default&f[unread]=1 followed by the app params.
			queryBuilder.add("f[folder]", "default");
			queryBuilder.add("f[unread]", "1");
			queryBuilder.add("app_id",    EnvironmentManager.getInstance().appId());
			queryBuilder.add("app_key",   EnvironmentManager.getInstance().appKey());

			// compose url for the API request
			StringBuilder builder = new StringBuilder();
			builder.append(EnvironmentManager.getInstance().enviroment())
				.append("/v1/stream")
				.append("?")
				.append(queryBuilder.toString());

			RequestAttributes attributes = 
				new RequestAttributes(builder.toString(), StreamNotifications.streamNewCountTag);
			attributes.setMethod(Constants.HTTP_GET_METHOD);

			this.execute(attributes);
		} catch (UnsupportedEncodingException | IllegalEnvironmentException err) {
		}
	}

	/**
	 * POST to base/v1/stream/{streamId}/archive; the streamId is echoed in the archived
	 * notification.
	 */
	public void archiveStream(Integer streamId) {
		// Make sure we have a cookie for cookied requests
		SessionManager sessions = new SessionManager(_context);
		_cookie = (String) sessions.getUserDetails().get("cookieId");
		try {
			QueryStringBuilder queryBuilder = new QueryStringBuilder();
			queryBuilder.add("app_id",  EnvironmentManager.getInstance().appId());
			queryBuilder.add("app_key", EnvironmentManager.getInstance().appKey());

			// compose url for the API request
			StringBuilder builder = new StringBuilder();
			builder.append(EnvironmentManager.getInstance().enviroment())
				.append("/v1/stream")
				.append("/")
				.append(streamId)
				.append("/")
				.append(STREAM_ARCHIVE_COMPONENT)
				.append("?")
				.append(queryBuilder.toString());

			RequestAttributes attributes = 
				new RequestAttributes(builder.toString(), StreamNotifications.streamArchivedTag);
			attributes.setMethod(Constants.HTTP_POST_METHOD);
			attributes.addValue("streamId", streamId);

			this.execute(attributes);
		} catch (UnsupportedEncodingException | IllegalEnvironmentException err) {
		}
	}

	/**
	 * POST to base/v1/stream/{streamId}/star; the streamId is echoed in the starred notification.
	 */
	public void starStream(Integer streamId) {
		// Make sure we have a cookie for cookied requests
		SessionManager sessions = new SessionManager(_context);
		_cookie = (String) sessions.getUserDetails().get("cookieId");
		try {
			QueryStringBuilder queryBuilder = new QueryStringBuilder();
			queryBuilder.add("app_id",  EnvironmentManager.getInstance().appId());
			queryBuilder.add("app_key", EnvironmentManager.getInstance().appKey());

			// compose url for the API request
			StringBuilder builder = new StringBuilder();
			builder.append(EnvironmentManager.getInstance().enviroment())
				.append("/v1/stream")
				.append("/")
				.append(streamId)
				.append("/")
				.append(STREAM_STAR_COMPONENT)
				.append("?")
				.append(queryBuilder.toString());

			RequestAttributes attributes = 
				new RequestAttributes(builder.toString(), StreamNotifications.streamStarredTag);
			attributes.setMethod(Constants.HTTP_POST_METHOD);
			attributes.addValue("streamId", streamId);

			this.execute(attributes);
		} catch (UnsupportedEncodingException | IllegalEnvironmentException err) {
		}
	}

	/**
	 * Sends the read for a stream to the API.
	 * 
	 * @param streamId     The id of the stream to read.
	 * @param ignoreRead boolean: Tells if send read even if nothing indicates its needed.
	 */
	public void readStream(Integer streamId, boolean ignoreRead) {
		// make sure we have not read the stream before
		Stream stream = new Stream(_context, streamId);
		// The local copy decides whether a read must be sent: readAt null, the text "null" or ""
		// counts as unread.
		stream.load();
		// Short-circuiting keeps getReadAt().equals from running on null: once readStream is true,
		// the following equals checks are skipped.
		boolean readStream = ignoreRead || (stream.getReadAt() == null);
        readStream         = readStream || (stream.getReadAt().equals("null"));
        readStream         = readStream || (stream.getReadAt().equals(""));
        // isClear always wins: even with ignoreRead true, a stream whose isClear is true sends
        // nothing. Otherwise a stream with any other non-empty readAt is skipped unless ignoreRead
        // is set.
        if (stream.isClear() || !readStream) return;

		// Make sure we have a cookie for cookied requests
		SessionManager sessions = new SessionManager(_context);
		_cookie = (String) sessions.getUserDetails().get("cookieId");
		try {
			QueryStringBuilder queryBuilder = new QueryStringBuilder();
			queryBuilder.add("app_id",  EnvironmentManager.getInstance().appId());
			queryBuilder.add("app_key", EnvironmentManager.getInstance().appKey());

			// compose url to read message from
			StringBuilder builder = new StringBuilder();
			builder.append(EnvironmentManager.getInstance().enviroment())
				.append("/v1/stream")
				.append("/")
				.append(streamId)
				.append("/")
				.append(STREAM_READ_COMPONENT)
				.append("?")
				.append(queryBuilder.toString());

			RequestAttributes attributes = 
				new RequestAttributes(builder.toString(), StreamNotifications.streamReadTag);
			attributes.setMethod(Constants.HTTP_POST_METHOD);
			attributes.addValue("streamId", streamId);

			this.execute(attributes);
		} catch (UnsupportedEncodingException | IllegalEnvironmentException err) {
		}
	}

	/*
	 * Retrieve the current list of streams associated to the current stream list index 
	 * calling the API.
	 */
	public void retrieveStreamListForListIndex(Integer listIndex) {
		// Make sure we have a cookie for cookied requests
		SessionManager sessions = new SessionManager(_context);
		_cookie = (String) sessions.getUserDetails().get("cookieId");
		try {
			QueryStringBuilder queryBuilder = new QueryStringBuilder();
			queryBuilder.add("app_id",  EnvironmentManager.getInstance().appId());
			queryBuilder.add("app_key", EnvironmentManager.getInstance().appKey());

			// compose url to read from the API Server
			StringBuilder builder = new StringBuilder();
			// For listIndex 1 this yields base/v1/stream?f[status]=discussion&{app params}; the
			// filter comes first and the credentials follow after "&".
			builder.append(EnvironmentManager.getInstance().enviroment())
				.append("/v1/stream")
				.append("?")
				.append(_listFilters[listIndex])
				.append("&")
				.append(queryBuilder.toString());

			RequestAttributes attributes = 
				new RequestAttributes(builder.toString(), StreamNotifications.streamListDownloadTag);
			attributes.setMethod(Constants.HTTP_GET_METHOD);

			// Set before execute so that parseResult, running on the worker thread, reports the
			// index this list was fetched for.
			_listIndex = listIndex;
			this.execute(attributes);
		} catch (UnsupportedEncodingException | IllegalEnvironmentException err) {
		} 
	}

	/*
	 * Retrieves next set of streams from API for current stream list index.
	 */
	public void retrieveStreamListNext(Integer listIndex) {
		// Make sure we have a cookie for cookied requests
		SessionManager sessions = new SessionManager(_context);
		_cookie = (String) sessions.getUserDetails().get("cookieId");
		try {
			QueryStringBuilder queryBuilder = new QueryStringBuilder();
			queryBuilder.add("app_id",  EnvironmentManager.getInstance().appId());
			queryBuilder.add("app_key", EnvironmentManager.getInstance().appKey());

			// compose url to read from the API Server
			StringBuilder builder = new StringBuilder();
			// Joins with "&", so _nextUrl must already carry a query string; it must have been set
			// by a prior list download on this instance or by setNextUrl.
			builder.append(_nextUrl)
				.append("&")
				.append(queryBuilder.toString());

			RequestAttributes attributes = 
				new RequestAttributes(builder.toString(), StreamNotifications.streamListDownloadTag);
			attributes.setMethod(Constants.HTTP_GET_METHOD);

			// The caller passes the index again because a new instance starts at 0; the value is
			// only echoed in the notification and not used to build the URL.
			_listIndex = listIndex;
			this.execute(attributes);
		} catch (UnsupportedEncodingException | IllegalEnvironmentException err) {
		}
	}

	/**
	 * Same URL as retrieveStreamMessages, but the message-count tag makes parseResult read count,
	 * page and pageCount instead of the message list.
	 */
	public void getStreamPageCount(Integer streamId) {
		// Make sure we have a cookie for cookied requests
		SessionManager sessions = new SessionManager(_context);
		_cookie = (String) sessions.getUserDetails().get("cookieId");
		try {
			QueryStringBuilder queryBuilder = new QueryStringBuilder();
			queryBuilder.add("app_id",  EnvironmentManager.getInstance().appId());
			queryBuilder.add("app_key", EnvironmentManager.getInstance().appKey());

			// compose url to request data from API
			StringBuilder builder = new StringBuilder();
			builder.append(EnvironmentManager.getInstance().enviroment())
				.append("/v1/stream")
				.append("/")
				.append(streamId)
				.append("/")
				.append("messages")
				.append("?")
				.append(queryBuilder.toString());

			RequestAttributes attributes = 
				new RequestAttributes(builder.toString(), StreamNotifications.streamMessageCountTag);
			attributes.setMethod(Constants.HTTP_GET_METHOD);
			// Stored as "parentId" because parseResult passes that key to
			// StreamParser.setCurrentStreamId.
			attributes.addValue("parentId", streamId);

			this.execute(attributes);
		} catch (UnsupportedEncodingException | IllegalEnvironmentException err2) {
		}
	}

	/*
	 * Begins the process of retrieving a stream's messages from the API Server
	 */
	public void retrieveStreamMessages(Integer streamId) {
		// Make sure we have a cookie for cookied requests
		SessionManager sessions = new SessionManager(_context);
		_cookie = (String) sessions.getUserDetails().get("cookieId");
		try {
			QueryStringBuilder queryBuilder = new QueryStringBuilder();
			queryBuilder.add("app_id",  EnvironmentManager.getInstance().appId());
			queryBuilder.add("app_key", EnvironmentManager.getInstance().appKey());

			// compose url to request data from API
			StringBuilder builder = new StringBuilder();
			builder.append(EnvironmentManager.getInstance().enviroment())
				.append("/v1/stream")
				.append("/")
				.append(streamId)
				.append("/")
				.append("messages")
				.append("?")
				.append(queryBuilder.toString());

			RequestAttributes attributes = 
				new RequestAttributes(builder.toString(), StreamNotifications.streamMessageListTag);
			attributes.setMethod(Constants.HTTP_GET_METHOD);
			attributes.addValue("parentId", streamId);

			this.execute(attributes);
		} catch (UnsupportedEncodingException | IllegalEnvironmentException err) {
		}
	}

	/*
	 * Begins the process of retrieving a stream's messages from the API Server for a specific page
	 */
	public void retrieveStreamMessagesForPage(Integer streamId, Integer page) {
		// Make sure we have a cookie for cookied requests
		SessionManager sessions = new SessionManager(_context);
		_cookie = (String) sessions.getUserDetails().get("cookieId");
		try {
			QueryStringBuilder queryBuilder = new QueryStringBuilder();
			// Added before the credentials, so for page 3 the query begins with page=3 and the app
			// params follow.
			queryBuilder.add("page", page);
			queryBuilder.add("app_id",  EnvironmentManager.getInstance().appId());
			queryBuilder.add("app_key", EnvironmentManager.getInstance().appKey());

			// compose url to request data from API
			StringBuilder builder = new StringBuilder();
			builder.append(EnvironmentManager.getInstance().enviroment())
				.append("/v1/stream")
				.append("/")
				.append(streamId)
				.append("/")
				.append("messages")
				.append("?")
				.append(queryBuilder.toString());

			RequestAttributes attributes = 
				new RequestAttributes(builder.toString(), StreamNotifications.streamMessageListTag);
			attributes.setMethod(Constants.HTTP_GET_METHOD);
			attributes.addValue("parentId", streamId);

			this.execute(attributes);
		} catch (UnsupportedEncodingException | IllegalEnvironmentException err) {
		}
	}

	/*
	 * Begins the process of retrieving a stream's messages from the API Server from a specified url
	 */
	public void retrieveStreamMessagesForUrl(String url, Integer streamId) {
		// Make sure we have a cookie for cookied requests
		SessionManager sessions = new SessionManager(_context);
		_cookie = (String) sessions.getUserDetails().get("cookieId");
		try {
			QueryStringBuilder queryBuilder = new QueryStringBuilder();
			queryBuilder.add("app_id",  EnvironmentManager.getInstance().appId());
			queryBuilder.add("app_key", EnvironmentManager.getInstance().appKey());

			// compose url to request data from API
			StringBuilder builder = new StringBuilder();
			// Appends "?" directly, so the given url must not already contain a query string,
			// unlike _nextUrl in retrieveStreamListNext.
			builder.append(url)
				.append("?")
				.append(queryBuilder.toString());

			RequestAttributes attributes = 
				new RequestAttributes(builder.toString(), StreamNotifications.streamMessageListTag);
			attributes.setMethod(Constants.HTTP_GET_METHOD);
			attributes.addValue("parentId", streamId);

			this.execute(attributes);
		} catch (UnsupportedEncodingException | IllegalEnvironmentException err) {
		}
	}

	/*
	 * Background task used to process an API request and return result. 
	 * 
	 * @params params The request info.
	 * 
	 * @Return RequestNotification The notification, or null when offline or no response
	 *     was received. Its request name tells if the operation was a success or not.
	 */
	@Override
	protected RequestNotification doInBackground(RequestAttributes... params) {	
		// Only the first parameter is used; every request method passes exactly one.
		RequestAttributes attributes = params[0];
		String            tag        = attributes.getTag();
		RequestNotification response = null;

		// When offline, nothing is sent: the fail notification is posted from this worker thread
		// and null is returned, so onPostExecute posts nothing more.
		if ( NetworkManager.getInstance().isNetworkAvailable(_context) ) {
			HttpClientBuilder builder  = 
				new HttpClientBuilder(attributes.getMethod(), attributes );
			builder.setCookie(_cookie);
			// Published so abort can stop the HTTP call once it is under way.
			_builder = builder;
			HttpResponse httpResponse = null;

			// Only sendMessage with a file sets "path", so every other tag falls through to
			// makeRequest.
			String path = (String) attributes.getValue("path");
			if (tag.equals(StreamNotifications.streamSendMessageTag) && (path != null)) {
				HashMap<String, Object> namedParams = new HashMap<String, Object>();
				namedParams.put("text", (String) attributes.getValue("text"));
				// Sends the file at path as the "file" part and the text as a named field, both to
				// the same message URL.
				httpResponse = builder.makeMultiPartEntityRequest(
						attributes.getUrl(), path, "file", namedParams);
			} else {
				httpResponse = builder.makeRequest(attributes.getUrl());
			}

			// With no HTTP response, null is returned and the fail notification is posted instead.
			if (httpResponse != null) {
				// Parsing happens here on the worker thread; the returned notification is posted
				// later by onPostExecute.
				response = parseResult(httpResponse, attributes);
			} else {
				postFailNotification(attributes.getTag(), null);
			}
		} else {
			postFailNotification(attributes.getTag(), "offline");			
		}

		return response;
	}

	/**
	 * Null, which comes from the offline, no-response or JSON-error paths, is skipped because
	 * those paths already posted their own fail notification.
	 */
	@Override
	protected void onPostExecute(RequestNotification notification) {
		if (notification != null) {
			ObservingService.getInstance().postNotification(notification);
		}
	}

	@Override
	public RequestNotification parseResult(HttpResponse httpResponse, RequestAttributes attrs) {
		// Only 200 and 400 bodies are handed to the parser; any other code, for example 500, gets
		// the tag's fail name with no payload.
		int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
		RequestNotification httpResponseNotification = new RequestNotification();
		String jsonBody = Utilities.extractJsonAsString(httpResponse.getEntity());
		String requestName = attrs.getTag();

		// Testing quality of server response
		httpResponseNotification.setStatusCode(httpStatusCode);
		if ((httpStatusCode != Constants.STATUS_CODE_BAD_REQUEST.intValue()) && 
				(httpStatusCode != Constants.STATUS_CODE_OK.intValue())) {
			httpResponseNotification.setRequestName( failNotification(attrs.getTag()) );
		} else {
			// Response returned by server was not a failure
			StreamParser parser = new StreamParser(_context);
			// Null for every request that did not store "parentId", that is all but the message
			// list and message count requests.
			parser.setCurrentStreamId( (Integer) attrs.getValue("parentId") );
			// Only a null result counts as a parse failure; any non-null Boolean, even FALSE,
			// leads to the success name below.
			Boolean parserSucceeded = parser.parse(attrs.getTag(), jsonBody);

			// On 400 the body has still been parsed. The name then comes from badNotification,
			// or from failNotification for tags that have no bad-request notification.
			if (httpStatusCode == Constants.STATUS_CODE_BAD_REQUEST.intValue()) {
				httpResponseNotification.setRequestName(attrs.getTag());
				// Only the send-message tag has a bad-request name; for every other tag this is
				// null and the fail name is used.
				String badName = badNotification(attrs.getTag());
				httpResponseNotification.setRequestName(
					(badName != null) ? badName : failNotification(attrs.getTag()));
			} else {
				// Testing was the server response successfully parsed
				if (parserSucceeded == null) {
					httpResponseNotification.setRequestName(failNotification(attrs.getTag()));
				} else {
					httpResponseNotification.setRequestName(successNotification(attrs.getTag()));

					// requestName equals attrs.getTag(), so each branch below adds the payload
					// keys that observers of that tag's success name expect.
					if (requestName.equals(StreamNotifications.streamListDownloadTag)) {
						httpResponseNotification.addValueForKey("currentStreamList", parser.getCurrentStreamList());
						httpResponseNotification.addValueForKey("listIndex",         _listIndex);
					 	// Written on the worker thread and read by the next retrieveStreamListNext
					 	// call on this instance.
					 	_nextUrl = parser.getNextUrl();
					} else if (requestName.equals(StreamNotifications.streamMessageListTag)) {
						try {
							// The body is parsed a second time, only to pull the paging links that
							// StreamParser does not expose.
							JSONObject jsonObject = new JSONObject(jsonBody);
							httpResponseNotification.addValueForKey("currentStreamMessageList", 
								parser.getCurrentStreamMessageList());
							httpResponseNotification.addValueForKey("nextUrl", 
								Utilities.getSafeString(jsonObject, "nextUrl") );
							httpResponseNotification.addValueForKey("previousUrl", 
								Utilities.getSafeString(jsonObject,"previousUrl") );
						} catch (JSONException err) {
							// On malformed JSON the fail name is posted right away and null is
							// returned, so onPostExecute skips its own post.
							postFailNotification(attrs.getTag(), null);
							httpResponseNotification = null;
						}
					} else if (requestName.equals(StreamNotifications.streamMessageCountTag)) {
						try {
							JSONObject jsonObject = new JSONObject(jsonBody);
							// All three page values are read from the top level of the reply body.
							httpResponseNotification.addValueForKey("count", 
								Utilities.getSafeInteger(jsonObject, "count") );
							httpResponseNotification.addValueForKey("page", 
								Utilities.getSafeInteger(jsonObject, "page") );
							httpResponseNotification.addValueForKey("pageCount", 
								Utilities.getSafeInteger(jsonObject,"pageCount") );
						} catch (JSONException err) {
							postFailNotification(attrs.getTag(), null);
							httpResponseNotification = null;
						}
					} else if (requestName.equals(StreamNotifications.streamViewTag)) {
						// The view, read, send, archive and star requests all answer with just the
						// streamId the request was built with.
						Integer streamId = (Integer) attrs.getValue("streamId");									
						httpResponseNotification.addValueForKey("streamId", streamId);
					} else if (requestName.equals(StreamNotifications.streamNewCountTag)) {
						// Null when the body cannot be parsed; that null is still posted under
						// "newCount".
						Integer newCount = _getCount(jsonBody);
						httpResponseNotification.addValueForKey("newCount", newCount);
					} else if (requestName.equals(StreamNotifications.streamReadTag)) {
						Integer streamId = (Integer) attrs.getValue("streamId");									
						httpResponseNotification.addValueForKey("streamId", streamId);
					} else if (requestName.equals(StreamNotifications.streamSendMessageTag)) {
						Integer streamId = (Integer) attrs.getValue("streamId");									
						httpResponseNotification.addValueForKey("streamId", streamId);
					} else if (requestName.equals(StreamNotifications.streamArchivedTag)) {
						Integer streamId = (Integer) attrs.getValue("streamId");									
						httpResponseNotification.addValueForKey("streamId", streamId);
					} else if (requestName.equals(StreamNotifications.streamStarredTag)) {
						Integer streamId = (Integer) attrs.getValue("streamId");									
						httpResponseNotification.addValueForKey("streamId", streamId);
					} 
				}
			}
		}

		return httpResponseNotification;
	}

	@Override
	public void postFailNotification(String tag, String reason) {
		// The reason is not used: the posted name depends only on the tag, and an unrecognised tag
		// posts null.
		ObservingService.getInstance().postNotification(failNotification(tag));
	}

	@Override
	public String successNotification(String tag) {
		// Maps each of the nine request tags to its completion name; any other tag gives null.
		return ((tag.equals(StreamNotifications.streamListDownloadTag)) ? 
				StreamNotifications.streamListCompleteNotification :
			(tag.equals(StreamNotifications.streamMessageListTag)) ? 
				StreamNotifications.streamMessageListCompleteNotification :
			(tag.equals(StreamNotifications.streamMessageCountTag)) ? 
				StreamNotifications.streamMessageCountCompleteNotification :
			(tag.equals(StreamNotifications.streamViewTag)) ? 
				StreamNotifications.streamViewCompleteNotification :
			(tag.equals(StreamNotifications.streamNewCountTag)) ? 
				StreamNotifications.streamNewCountCompleteNotification :
			(tag.equals(StreamNotifications.streamReadTag)) ? 
				StreamNotifications.streamReadCompleteNotification :
			(tag.equals(StreamNotifications.streamSendMessageTag)) ? 
				StreamNotifications.streamSendMessageCompleteNotification :
			(tag.equals(StreamNotifications.streamArchivedTag)) ? 
				StreamNotifications.streamArchivedCompleteNotification :
			(tag.equals(StreamNotifications.streamStarredTag)) ? 
					StreamNotifications.streamStarredCompleteNotification : null);
	}
	
	@Override
	public String failNotification(String tag) {
		// Mirrors successNotification with the failed names; any other tag gives null.
		return ((tag.equals(StreamNotifications.streamListDownloadTag)) ? 
				StreamNotifications.streamListFailedNotification :
			(tag.equals(StreamNotifications.streamMessageListTag)) ? 
				StreamNotifications.streamMessageListFailedNotification :
			(tag.equals(StreamNotifications.streamMessageCountTag)) ? 
				StreamNotifications.streamMessageCountFailedNotification :
			(tag.equals(StreamNotifications.streamViewTag)) ? 
				StreamNotifications.streamViewFailedNotification :
			(tag.equals(StreamNotifications.streamNewCountTag)) ? 
				StreamNotifications.streamNewCountFailedNotification :
			(tag.equals(StreamNotifications.streamReadTag)) ? 
				StreamNotifications.streamReadFailedNotification :
			(tag.equals(StreamNotifications.streamSendMessageTag)) ? 
				StreamNotifications.streamSendMessageFailedNotification :
			(tag.equals(StreamNotifications.streamArchivedTag)) ? 
				StreamNotifications.streamArchivedFailedNotification :
			(tag.equals(StreamNotifications.streamStarredTag)) ? 
				StreamNotifications.streamStarredFailedNotification : null);
	}
	
	@Override
	public String badNotification(String tag){
		// Only sending a message has a bad-request name; parseResult falls back to
		// failNotification for every other tag.
		return ((tag.equals(StreamNotifications.streamSendMessageTag)) ? 
				StreamNotifications.streamSendMessageBadNotification: null);
	}

	protected Integer _getCount(String jsonBody) {
		Integer newCount = null;
		try{ 
			JSONObject jsonObject = new JSONObject(jsonBody);
			// Passes 0 as the fallback for "count". If the body is not valid JSON or anything else
			// throws, both catches swallow it and null is returned.
			newCount              = Utilities.getSafeInteger(jsonObject, "count", 0);
		} catch (JSONException err) { 
		} catch (Exception e) {
		}
		
		return newCount;
	}
}

/*
 * Sends feedback requests to the API and reports each outcome through ObservingService. Each
 * public request method builds a URL from the environment base plus the app_id and app_key
 * credentials, wraps it in RequestAttributes with a tag and HTTP method, and starts this
 * AsyncTask. doInBackground checks connectivity, sends the request with the stored session cookie
 * and passes the response to parseResult, and onPostExecute posts the notification that
 * parseResult built. The tag chooses the parser and, through the three mapping methods, the
 * complete, failed or bad notification name. _cookie and _nextUrl are instance state shared
 * between the request methods and the background work.
 */
package api;

import android.content.Context;
import android.os.AsyncTask;

import config.Constants;

import environment.EnvironmentManager;

import exception.IllegalEnvironmentException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import notifications.FeedbackNotifications;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

import session.SessionManager;

import utilities.HttpClientBuilder;
import utilities.NetworkManager;
import utilities.ObservingService;
import utilities.QueryStringBuilder;
import utilities.Utilities;

/**
 * An AsyncTask instance can be executed only once, so each instance carries one request, and a
 * second request method call on the same instance fails inside execute.
 */
public class FeedbackApiManager extends AsyncTask<RequestAttributes, Void, RequestNotification> implements ApiManager {
	protected Context _context;
	/**
	 * Session cookie sent by doInBackground. Only postFeedback and replyToFeedback set it, so the
	 * GET methods send whatever value it already holds, which is null on a new instance.
	 */
	protected String _cookie;
	protected JSONObject _json;
	/**
	 * URL of the next page of reviews. parseResult replaces it after a successful review download,
	 * and getNextReviews and getNextUserReviews read it. It starts empty.
	 */
	protected String _nextUrl;

	public FeedbackApiManager(final Context context) {
		_context = context;
		_nextUrl = "";
	}

	public String getNextUrl() {
		return _nextUrl;
	}

	/**
	 * Lets a caller seed a fresh instance with the next-page URL read from an earlier one, since
	 * each instance runs only one request.
	 */
	public void setNextUrl(final String nextUrl) {
		_nextUrl = nextUrl;
	}

	@Override
	protected void onPreExecute() {

	}

	/**
	 * Post feedback on hourlie or employer
	 * 
	 * @param userId
	 * @param stream
	 * @param invoiceId
	 * @param review
	 * @param rating
	 */
	public void postFeedback(final Integer userId, final Integer stream, final Integer invoiceId, final String review, final Integer rating) {
		// we retrieve the session cookie from session manager
		final SessionManager manager = new SessionManager(_context);
		final HashMap<String, String> user = manager.getUserDetails();
		// The cookie is read here on the calling thread and sent later from the worker thread.
		_cookie = user.get("cookieId");
		QueryStringBuilder queryBuilder;
		// If encoding the query or resolving the environment throws, the empty catch blocks below
		// swallow it, so nothing is sent and no notification is posted.
		try {
			queryBuilder = new QueryStringBuilder();
			queryBuilder.add("app_id", EnvironmentManager.getInstance().appId());
			queryBuilder.add("app_key", EnvironmentManager.getInstance().appKey());
			// The URL is the environment base, then /v1/feedback, then ? and the credential query
			// string.
			final String url = new StringBuilder().append(EnvironmentManager.getInstance().enviroment()).append("/v1/feedback").append("?").append(queryBuilder.toString()).toString();
			final String tag = FeedbackNotifications.userPostedFeedbackTag;
			final RequestAttributes attributes = new RequestAttributes(url, tag);
			attributes.setMethod(Constants.HTTP_POST_METHOD);
			attributes.addValue("", 0);
			// Each Integer argument is converted with toString, so a null argument throws
			// NullPointerException here, before any request starts.
			attributes.addPair("to_id", userId.toString());
			attributes.addPair("proj_id", stream.toString());
			attributes.addPair("invoice_id", invoiceId.toString());
			attributes.addPair("comments", review);
			attributes.addPair("rating", rating.toString());

			// execute returns at once, and the request then runs on a worker thread.
			this.execute(attributes);
		} catch (final UnsupportedEncodingException e) {

		} catch (final IllegalEnvironmentException e) {
		}
	}

	/**
	 * Reply to feedback on hourlie or employer
	 * 
	 * @param streamId
	 * @param message
	 */
	public void replyToFeedback(final Integer streamId, final String message) {
		// we retrieve the session cookie from session manager
		final SessionManager manager = new SessionManager(_context);
		final HashMap<String, String> user = manager.getUserDetails();
		_cookie = user.get("cookieId");
		QueryStringBuilder queryBuilder;
		try {
			queryBuilder = new QueryStringBuilder();
			queryBuilder.add("app_id", EnvironmentManager.getInstance().appId());
			queryBuilder.add("app_key", EnvironmentManager.getInstance().appKey());
			// Example: streamId 7 gives the base, then /v1/feedback/7/reply?, then the credential
			// query.
			final String url = new StringBuilder().append(EnvironmentManager.getInstance().enviroment()).append("/v1/feedback").append("/").append(streamId).append("/").append("reply").append("?")
					.append(queryBuilder.toString()).toString();
			final String tag = FeedbackNotifications.feedbackStreamReplyTag;
			final RequestAttributes attributes = new RequestAttributes(url, tag);
			attributes.setMethod(Constants.HTTP_POST_METHOD);

			// The reply sends a single comment pair and, unlike postFeedback, stores no values in
			// the attributes.
			attributes.addPair("comment", message);

			this.execute(attributes);
		} catch (final UnsupportedEncodingException e) {

		} catch (final IllegalEnvironmentException e) {
		}

	}

	/**
	 * get Reviews for an hourlie
	 * 
	 * @param hourlieId
	 */
	public void getReviewsForHourlie(final Integer hourlieId) {
		QueryStringBuilder queryBuilder;
		try {
			queryBuilder = new QueryStringBuilder();
			queryBuilder.add("app_id", EnvironmentManager.getInstance().appId());
			queryBuilder.add("app_key", EnvironmentManager.getInstance().appKey());
			// Example: hourlieId 42 gives the base, then /v1/hourlie/42/feedback?, then the
			// credentials.
			final String url = new StringBuilder().append(EnvironmentManager.getInstance().enviroment()).append("/v1/hourlie").append("/").append(hourlieId).append("/").append("feedback").append("?")
					.append(queryBuilder.toString()).toString();
			final String tag = FeedbackNotifications.hourlieReviewsDownloadTag;
			final RequestAttributes attributes = new RequestAttributes(url, tag);
			attributes.setMethod(Constants.HTTP_GET_METHOD);
			// The id is kept in the attributes so that parseResult can build the parser for this
			// hourlie.
			attributes.addValue("hourlieId", hourlieId);
			this.execute(attributes);
		} catch (final UnsupportedEncodingException e) {

		} catch (final IllegalEnvironmentException e) {
		}
	}

	/**
	 * get next Reviews for an hourlie
	 * 
	 */
	public void getNextReviews() {
		QueryStringBuilder queryBuilder;
		try {
			queryBuilder = new QueryStringBuilder();
			queryBuilder.add("app_id", EnvironmentManager.getInstance().appId());
			queryBuilder.add("app_key", EnvironmentManager.getInstance().appKey());
			// Appends & and the credentials to the stored URL, so _nextUrl must already contain a
			// query part. With the initial empty value, the URL starts with &.
			final String url = new StringBuilder().append(_nextUrl).append("&").append(queryBuilder.toString()).toString();
			// Reuses the first-page tag, so the next page is parsed and announced exactly like the
			// first.
			final String tag = FeedbackNotifications.hourlieReviewsDownloadTag;
			final RequestAttributes attributes = new RequestAttributes(url, tag);
			attributes.setMethod(Constants.HTTP_GET_METHOD);

			this.execute(attributes);
		} catch (final UnsupportedEncodingException e) {

		} catch (final IllegalEnvironmentException e) {
		}
	}

	/**
	 * get Reviews for a user
	 * 
	 * @param userId
	 */
	public void getReviewsForUser(final Integer userId) {
		QueryStringBuilder queryBuilder;
		try {
			queryBuilder = new QueryStringBuilder();
			queryBuilder.add("app_id", EnvironmentManager.getInstance().appId());
			queryBuilder.add("app_key", EnvironmentManager.getInstance().appKey());
			// Example: userId 5 gives the base, then /v1/user/5/feedback?, then the credentials.
			final String url = new StringBuilder().append(EnvironmentManager.getInstance().enviroment()).append("/v1/user").append("/").append(userId).append("/").append("feedback").append("?")
					.append(queryBuilder.toString()).toString();
			final String tag = FeedbackNotifications.userReviewsDownloadTag;
			final RequestAttributes attributes = new RequestAttributes(url, tag);
			attributes.setMethod(Constants.HTTP_GET_METHOD);
			// The id is kept so that parseResult can build the parser for this user.
			attributes.addValue("userId", userId);
			this.execute(attributes);
		} catch (final UnsupportedEncodingException e) {

		} catch (final IllegalEnvironmentException e) {
		}
	}

	/**
	 * get next Reviews for a user
	 * 
	 */
	public void getNextUserReviews() {
		QueryStringBuilder queryBuilder;
		try {
			queryBuilder = new QueryStringBuilder();
			queryBuilder.add("app_id", EnvironmentManager.getInstance().appId());
			queryBuilder.add("app_key", EnvironmentManager.getInstance().appKey());
			// Works like getNextReviews but is tagged as a user review download. Both methods read
			// the single _nextUrl field.
			final String url = new StringBuilder().append(_nextUrl).append("&").append(queryBuilder.toString()).toString();
			final String tag = FeedbackNotifications.userReviewsDownloadTag;
			final RequestAttributes attributes = new RequestAttributes(url, tag);
			attributes.setMethod(Constants.HTTP_GET_METHOD);

			this.execute(attributes);
		} catch (final UnsupportedEncodingException e) {

		} catch (final IllegalEnvironmentException e) {
		}
	}

	@Override
	protected RequestNotification doInBackground(final RequestAttributes... params) {
		// Stays null when offline or when no response arrives. In those cases the fail
		// notification is posted here instead.
		RequestNotification requestnotification = null;
		// Only the first attributes object is used, and each request method passes exactly one.
		final RequestAttributes attributes = params[0];
		final boolean networkStatus = NetworkManager.getInstance().isNetworkAvailable(_context);
		if (!networkStatus) {
			// Posts the fail name from the worker thread. postFailNotification does not pass on
			// the offline text.
			this.postFailNotification(attributes.getTag(), "offline");

		} else {
			final HttpClientBuilder httpbuilder = new HttpClientBuilder(attributes.getMethod(), attributes);
			// For the GET methods on a new instance, _cookie is still null here.
			httpbuilder.setCookie(_cookie);

			final HttpResponse result = httpbuilder.makeRequest(attributes.getUrl());

			// A null response is handled like being offline: a fail notification with no error
			// text.
			if (result != null) {
				requestnotification = this.parseResult(result, attributes);
			} else {
				this.postFailNotification(attributes.getTag(), null);
			}
		}

		return requestnotification;
	}

	@Override
	protected void onPostExecute(final RequestNotification result) {
		// A null result means the failure was already posted from doInBackground.
		if (result != null) {
			ObservingService.getInstance().postNotification(result);
		}
	}

	@Override
	public RequestNotification parseResult(final HttpResponse result, final RequestAttributes attributes) {
		final int statuscode = result.getStatusLine().getStatusCode();
		RequestNotification requestnotification = new RequestNotification();
		final String jsonstring = Utilities.extractJsonAsString(result.getEntity());
		requestnotification.setStatusCode(statuscode);
		// Only 400 and 200 bodies are parsed, and any other status gives the fail name.
		if (statuscode == Constants.STATUS_CODE_BAD_REQUEST || statuscode == Constants.STATUS_CODE_OK) {
			// Each tag this class issues matches one of the four branches below, so hp is set for
			// those requests. Any other tag would leave hp null.
			FeedbackApiParser hp = null;
			if (attributes.getTag().equals(FeedbackNotifications.hourlieReviewsDownloadTag)) {
				hp = new FeedbackApiParser(_context, (Integer) attributes.getValue("hourlieId"));
			} else if (attributes.getTag().equals(FeedbackNotifications.userReviewsDownloadTag)) {
				hp = new FeedbackApiParser(_context, (Integer) attributes.getValue("userId"));
			} else if (attributes.getTag().equals(FeedbackNotifications.feedbackStreamReplyTag)) {
				hp = new FeedbackApiParser(_context, (Integer) attributes.getValue("streamId"));
			} else if (attributes.getTag().equals(FeedbackNotifications.userPostedFeedbackTag)) {
				hp = new FeedbackApiParser(_context, (Integer) attributes.getValue("streamId"));
			}

			// The parser runs for both 400 and 200, but its result only decides between success
			// and fail when the status is 200.
			final Boolean parsed = hp.parse(attributes.getTag(), jsonstring);
			if (statuscode == Constants.STATUS_CODE_BAD_REQUEST) {
				requestnotification.setRequestName(this.badNotification(attributes.getTag()));
				// Only the two POST requests attach a validation error taken from the body.
				if (attributes.getTag().equals(FeedbackNotifications.feedbackStreamReplyTag) || attributes.getTag().equals(FeedbackNotifications.userPostedFeedbackTag)) {
					requestnotification.addValueForKey("error", Utilities.getValidationError(jsonstring));
				}
			} else if (parsed == null) {
				// On a 200 status, a null parse result gives the fail name.
				requestnotification.setRequestName(this.failNotification(attributes.getTag()));
			} else {
				requestnotification.setRequestName(this.successNotification(attributes.getTag()));
				if (attributes.getTag().equals(FeedbackNotifications.hourlieReviewsDownloadTag) || attributes.getTag().equals(FeedbackNotifications.userReviewsDownloadTag)) {
					// Download responses carry the parsed review list under currentList.
					requestnotification.addValueForKey("currentList", hp.getCurrentReviewsList());

					// Stores the parser's next-page URL, which a caller can read with getNextUrl
					// to request the following page.
					_nextUrl = hp.getNextUrl();
				} else if (attributes.getTag().equals(FeedbackNotifications.feedbackStreamReplyTag)) {

				}
			}
		} else {
			requestnotification.setRequestName(this.failNotification(attributes.getTag()));
		}
		return requestnotification;
	}

	@Override
	public void postFailNotification(final String tag, final String error) {
		// Maps the tag to its fail name and posts only that name, so the error argument is not
		// included.
		final String failTag = this.failNotification(tag);
		ObservingService.getInstance().postNotification(failTag);
	}

	@Override
	public String successNotification(final String tag) {
		String successtag;
		if (tag.equals(FeedbackNotifications.hourlieReviewsDownloadTag)) {
			successtag = FeedbackNotifications.hourlieReviewsCompleteNotification;
		} else if (tag.equals(FeedbackNotifications.feedbackStreamReplyTag)) {
			successtag = FeedbackNotifications.feedbackStreamReplyCompleteNotification;
		} else if (tag.equals(FeedbackNotifications.userPostedFeedbackTag)) {
			successtag = FeedbackNotifications.userPostedFeedbackCompleteNotification;
		}

		else if (tag.equals(FeedbackNotifications.userReviewsDownloadTag)) {
			successtag = FeedbackNotifications.userReviewsCompleteNotification;
		} else {
			successtag = null;
		}
		return successtag;
	}

	@Override
	public String failNotification(final String tag) {
		String failtag;
		if (tag.equals(FeedbackNotifications.hourlieReviewsDownloadTag)) {
			failtag = FeedbackNotifications.hourlieReviewsFailedNotification;
		} else if (tag.equals(FeedbackNotifications.feedbackStreamReplyTag)) {
			failtag = FeedbackNotifications.feedbackStreamReplyFailedNotification;
		} else if (tag.equals(FeedbackNotifications.userPostedFeedbackTag)) {
			failtag = FeedbackNotifications.userPostedFeedbackFailedNotification;
		}

		else if (tag.equals(FeedbackNotifications.userReviewsDownloadTag)) {
			failtag = FeedbackNotifications.userReviewsFailedNotification;
		} else {
			failtag = null;
		}
		return failtag;
	}

	@Override
	public String badNotification(final String tag) {
		String badtag;
		if (tag.equals(FeedbackNotifications.hourlieReviewsDownloadTag)) {
			badtag = FeedbackNotifications.hourlieReviewsBadNotification;
		}

		else if (tag.equals(FeedbackNotifications.feedbackStreamReplyTag)) {
			badtag = FeedbackNotifications.feedbackStreamReplyBadNotification;
		}

		else if (tag.equals(FeedbackNotifications.userPostedFeedbackTag)) {
			badtag = FeedbackNotifications.userPostedFeedbackBadNotification;
		}

		else if (tag.equals(FeedbackNotifications.userReviewsDownloadTag)) {
			badtag = FeedbackNotifications.userReviewsBadNotification;
		} else {
			badtag = null;
		}
		return badtag;
	}
}

package api;

import android.content.Context;
import android.os.AsyncTask;

import config.Constants;

import environment.EnvironmentManager;

import exception.IllegalEnvironmentException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import notifications.DepositNotifications;

import org.apache.http.HttpResponse;

import session.SessionManager;

import utilities.HttpClientBuilder;
import utilities.NetworkManager;
import utilities.ObservingService;
import utilities.QueryStringBuilder;
import utilities.Utilities;

/**
 * Runs one deposit request per instance. AsyncTask allows execute only once, so a second create,
 * decline or cancel call on the same instance throws IllegalStateException. Use a new manager for
 * each request.
 */
public class DepositManager extends AsyncTask<RequestAttributes, Void, RequestNotification> implements ApiManager {
	protected Context _context;
	/**
	 * Session cookie is read from SessionManager on the calling thread and sent by doInBackground,
	 * so it must be assigned before execute is called.
	 */
	protected String _cookie;

	public DepositManager(final Context context) {
		_context = context;
	}

	/**
	 * Create deposit
	 * 
	 * @param memberID
	 * @param StreamID
	 * @param jobID
	 * @param amount
	 */
	public void createDeposit(final Integer memberID, final Integer StreamID, final Integer jobID, final Integer amount) {
		// Builds a POST to the environment base plus /v1/deposit, with app_id and app_key in the
		// query string and the amount and ids as request pairs. Every Integer argument is
		// converted with toString, so none may be null.
		final SessionManager manager = new SessionManager(_context);
		final HashMap<String, String> user = manager.getUserDetails();
		_cookie = user.get("cookieId");
		QueryStringBuilder queryBuilder;
		try {
			queryBuilder = new QueryStringBuilder();
			queryBuilder.add("app_id", EnvironmentManager.getInstance().appId());
			queryBuilder.add("app_key", EnvironmentManager.getInstance().appKey());
			final String url = new StringBuilder().append(EnvironmentManager.getInstance().enviroment()).append("/v1/deposit").append("?").append(queryBuilder.toString()).toString();
			final String tag = DepositNotifications.depositCreateTag;
			final RequestAttributes attributes = new RequestAttributes(url, tag);
			attributes.setMethod(Constants.HTTP_POST_METHOD);
			attributes.addPair("req_amt", amount.toString());
			attributes.addPair("client", memberID.toString());
			attributes.addPair("stream_id", StreamID.toString());
			attributes.addPair("job_id", jobID.toString());
			// Returns at once. The outcome arrives later as a notification named from
			// depositCreateTag, not as a return value.
			this.execute(attributes);
		} catch (final UnsupportedEncodingException e) {
			
		} catch (final IllegalEnvironmentException e) {
			
		}
	}

	/**
	 * Decline a deposit
	 * 
	 * @param DepositID
	 * @param StreamID
	 */
	public void declineDeposit(final Integer DepositID, final Integer StreamID) {
		final SessionManager manager = new SessionManager(_context);
		final HashMap<String, String> user = manager.getUserDetails();
		_cookie = user.get("cookieId");
		QueryStringBuilder queryBuilder;
		try {
			queryBuilder = new QueryStringBuilder();
			queryBuilder.add("app_id", EnvironmentManager.getInstance().appId());
			queryBuilder.add("app_key", EnvironmentManager.getInstance().appKey());
			// For DepositID 42 this gives the environment base followed by
			// /v1/deposit/42/decline?, then the app_id and app_key query.
			final String url = new StringBuilder().append(EnvironmentManager.getInstance().enviroment()).append("/v1/deposit").append("/").append(DepositID).append("/").append("decline").append("?")
					.append(queryBuilder.toString()).toString();
			final String tag = DepositNotifications.depositDeclineTag;
			final RequestAttributes attributes = new RequestAttributes(url, tag);
			attributes.setMethod(Constants.HTTP_POST_METHOD);
			// Stored as values so parseResult can read streamId back and attach it to the success
			// notification.
			attributes.addValue("depositId", DepositID);
			attributes.addValue("streamId", StreamID);
			this.execute(attributes);
		} catch (final UnsupportedEncodingException e) {
			
		} catch (final IllegalEnvironmentException e) {
			
		}
	}

	/**
	 * Cancel a deposit
	 * 
	 * @param DepositID
	 * @param StreamID
	 */
	public void cancelDeposit(final Integer DepositID, final Integer StreamID) {
		final SessionManager manager = new SessionManager(_context);
		final HashMap<String, String> user = manager.getUserDetails();
		_cookie = user.get("cookieId");
		QueryStringBuilder queryBuilder;
		try {
			queryBuilder = new QueryStringBuilder();
			queryBuilder.add("app_id", EnvironmentManager.getInstance().appId());
			queryBuilder.add("app_key", EnvironmentManager.getInstance().appKey());
			final String url = new StringBuilder().append(EnvironmentManager.getInstance().enviroment()).append("/v1/deposit").append("/").append(DepositID).append("/").append("cancel").append("?")
					.append(queryBuilder.toString()).toString();
			final String tag = DepositNotifications.depositCancelTag;
			final RequestAttributes attributes = new RequestAttributes(url, tag);
			attributes.setMethod(Constants.HTTP_POST_METHOD);
			attributes.addValue("depositId", DepositID);
			attributes.addValue("streamId", StreamID);
			this.execute(attributes);
		} catch (final UnsupportedEncodingException e) {
			
		} catch (final IllegalEnvironmentException e) {
			
		}
	}

	@Override
	protected RequestNotification doInBackground(final RequestAttributes... params) {
		RequestNotification requestnotification = null;
		// Each call to execute passes a single RequestAttributes, so only params[0] is used.
		final RequestAttributes attributes = params[0];
		final String tag = attributes.getTag();
		final boolean networkStatus = NetworkManager.getInstance().isNetworkAvailable(_context);
		// When offline, the fail notification is posted here and null is returned, so
		// onPostExecute posts nothing and observers see one notification.
		if (!networkStatus) {
			this.postFailNotification(tag, "offline");
		} else {
			final HttpClientBuilder httpbuilder = new HttpClientBuilder(attributes.getMethod(), attributes);
			httpbuilder.setCookie(_cookie);
			final HttpResponse result = httpbuilder.makeRequest(attributes.getUrl());
			// A null response leaves the result null, and the fail notification is posted instead.
			if (result != null) {
				requestnotification = this.parseResult(result, attributes);
			} else {
				this.postFailNotification(tag, null);
			}
		}

		return requestnotification;
	}

	@Override
	protected void onPostExecute(final RequestNotification result) {
		// Runs on the UI thread. A null result means the request was already reported or produced
		// nothing.
		if (result != null) {
			ObservingService.getInstance().postNotification(result);
		}
	}

	@Override
	public RequestNotification parseResult(final HttpResponse result, final RequestAttributes attributes) {
		// A 200 or 400 body goes to the parser. A 400 becomes the bad notification with the
		// validation error, and any other status becomes the fail notification. The status code is
		// set on every notification returned.
		final int statuscode = result.getStatusLine().getStatusCode();
		RequestNotification requestnotification = new RequestNotification();
		final String jsonstring = Utilities.extractJsonAsString(result.getEntity());
		final String tag = attributes.getTag();
		requestnotification.setStatusCode(statuscode);
		if (statuscode == Constants.STATUS_CODE_BAD_REQUEST || statuscode == Constants.STATUS_CODE_OK) {
			final DepositParser p = new DepositParser(_context);
			// DepositParser.parse always returns true, so a 200 always takes the success branch.
			final Boolean parsed = p.parse(attributes.getTag(), jsonstring);
			if (statuscode == Constants.STATUS_CODE_BAD_REQUEST) {
				requestnotification.setRequestName(this.badNotification(attributes.getTag()));
				requestnotification.addValueForKey("error", Utilities.getValidationError(jsonstring));
			} else if (statuscode != Constants.STATUS_CODE_OK) {
				this.postFailNotification(attributes.getTag(), null);
				requestnotification = null;
			} else if (parsed == null) {
				requestnotification.setRequestName(this.failNotification(attributes.getTag()));
			} else {
				requestnotification.setRequestName(this.successNotification(attributes.getTag()));

				// Every tag that successNotification maps passes this check, so each success
				// carries the streamId value from the request.
				if (tag.equals(DepositNotifications.depositCreateTag) || tag.equals(DepositNotifications.depositCancelTag) || tag.equals(DepositNotifications.depositApproveTag)
						|| tag.equals(DepositNotifications.depositDeclineTag)) {
					final Integer streamId = (Integer) attributes.getValue("streamId");
					requestnotification.addValueForKey("streamId", streamId);
				}
			}
		} else {
			requestnotification.setRequestName(this.failNotification(attributes.getTag()));
		}
		return requestnotification;
	}

	@Override
	public void postFailNotification(final String tag, final String error) {
		// Called from doInBackground as well, so this posts from the background thread rather than
		// the UI thread. The error key is added only when error is non-null.
		final String failTag = this.failNotification(tag);
		final RequestNotification requestnotification = new RequestNotification();
		requestnotification.setRequestName(failTag);
		if (error != null) {
			requestnotification.addValueForKey("error", error);
		}
		ObservingService.getInstance().postNotification(requestnotification);
	}

	@Override
	public String successNotification(final String tag) {
		String successtag;
		// Maps a request tag to its completion notification name. An unknown tag yields null.
		if (tag.equals(DepositNotifications.depositCreateTag)) {
			successtag = DepositNotifications.depositCreateCompleteNotification;
		} else if (tag.equals(DepositNotifications.depositCancelTag)) {
			successtag = DepositNotifications.depositCancelCompleteNotification;
		} else if (tag.equals(DepositNotifications.depositApproveTag)) {
			successtag = DepositNotifications.depositApproveCompleteNotification;
		} else if (tag.equals(DepositNotifications.depositDeclineTag)) {
			successtag = DepositNotifications.depositDeclineCompleteNotification;
		} else {
			successtag = null;
		}
		return successtag;
	}

	@Override
	public String failNotification(final String tag) {
		String failtag;
		// Same mapping for failures. An unknown tag yields null.
		if (tag.equals(DepositNotifications.depositCreateTag)) {
			failtag = DepositNotifications.depositCreateFailedNotification;
		} else if (tag.equals(DepositNotifications.depositCancelTag)) {
			failtag = DepositNotifications.depositCancelFailedNotification;
		} else if (tag.equals(DepositNotifications.depositApproveTag)) {
			failtag = DepositNotifications.depositApproveFailedNotification;
		} else if (tag.equals(DepositNotifications.depositDeclineTag)) {
			failtag = DepositNotifications.depositDeclineFailedNotification;
		} else {
			failtag = null;
		}
		return failtag;
	}

	@Override
	public String badNotification(final String tag) {
		String badtag;
		if (tag.equals(DepositNotifications.depositCreateTag)) {
			badtag = DepositNotifications.depositCreateBadNotification;
		} else if (tag.equals(DepositNotifications.depositApproveTag)) {
			badtag = DepositNotifications.depositCreateBadNotification;
		} else if (tag.equals(DepositNotifications.depositCancelTag)) {
			badtag = DepositNotifications.depositCancelBadNotification;
		} else if (tag.equals(DepositNotifications.depositDeclineTag)) {
			badtag = DepositNotifications.depositDeclineBadNotification;
		} else {
			badtag = null;
		}
		return badtag;
	}
}

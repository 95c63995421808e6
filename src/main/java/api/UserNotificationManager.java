/*
 * Sends one background GET to the current environment's notification endpoint: the notification
 * list, the read URL for one notification, or the count of new notifications. A public call clears
 * the locally stored notifications, builds the URL with the app id and key, and starts the task.
 * doInBackground checks the network, attaches the session cookie and sends the request, and
 * parseResult passes the body to UserNotificationParser and picks a success or failure name from
 * the request tag. Listeners get the results as RequestNotification posts on ObservingService. An
 * AsyncTask instance runs only once, so each instance can serve only one of the three calls.
 */
package api;

import android.content.Context;
import android.os.AsyncTask;

import config.Constants;

import environment.EnvironmentManager;

import exception.IllegalEnvironmentException;

import java.io.UnsupportedEncodingException;

import model.UserNotification;

import notifications.UserNotificationsNotifications;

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
 * The Class : UserNotificationManager.java.
 * 
 */
public class UserNotificationManager extends AsyncTask<RequestAttributes, Void, RequestNotification> implements
		ApiManager {

	/**
	 * Used for the local notification store, the network check, the session lookup and the parser,
	 * for the whole life of the task.
	 */
	private Context _context;

	public UserNotificationManager(Context context) {
		_context = context;
	}

	/**
	 * Call api for notifications.
	 */
	public void getNotifications() {
		// An encoding or environment failure is swallowed: no request is sent and no failure is
		// posted, so listeners hear nothing.
		try {

			UserNotification notification = new UserNotification(_context);
			// Every stored notification is deleted before the request is sent, so the store stays
			// empty until a list response is parsed and stored again.
			notification.removeAll();

			QueryStringBuilder builderMember = new QueryStringBuilder();
			builderMember.add("app_id", EnvironmentManager.getInstance().appId());
			builderMember.add("app_key", EnvironmentManager.getInstance().appKey());

			String globalUrl = EnvironmentManager.getInstance().enviroment() + "/v1/notification"
					+ "?" + builderMember.toString();
			String tag = UserNotificationsNotifications.userNotificationsTag;

			RequestAttributes atr = new RequestAttributes(globalUrl, tag);
			atr.setMethod(Constants.HTTP_GET_METHOD);

			// Starts doInBackground on a worker thread; calling any of these methods a second time
			// on the same instance makes AsyncTask throw instead of sending.
			execute(atr);

		} catch (UnsupportedEncodingException e) {

		} catch (IllegalEnvironmentException e) {

		}
	}

	/**
	 * Call api to read notifications.
	 * 
	 * @param notificationId
	 */
	public void readNotification(Integer notificationId) {
		try {

			UserNotification notification = new UserNotification(_context);
			// The store is cleared here too, although the parser does not store a read response.
			notification.removeAll();

			QueryStringBuilder builderMember = new QueryStringBuilder();
			builderMember.add("app_id", EnvironmentManager.getInstance().appId());
			builderMember.add("app_key", EnvironmentManager.getInstance().appKey());

			// Example: id 42 gives the environment base followed by /v1/notification/42/read and
			// the app id and key query.
			String globalUrl = EnvironmentManager.getInstance().enviroment() + "/v1/notification" + "/"
					+ notificationId + "/" + "read" + "?"
					+ builderMember.toString();

			String tag = UserNotificationsNotifications.userNotificationsFlipTag;

			RequestAttributes atr = new RequestAttributes(globalUrl, tag);
			atr.setMethod(Constants.HTTP_GET_METHOD);

			execute(atr);

		} catch (UnsupportedEncodingException e) {

		} catch (IllegalEnvironmentException e) {

		}
	}

	/**
	 * Call api to get newly created notifications.
	 */
	public void getNew() {
		try {

			UserNotification notification = new UserNotification(_context);
			notification.removeAll();

			QueryStringBuilder builderMember = new QueryStringBuilder();
			builderMember.add("app_id", EnvironmentManager.getInstance().appId());
			builderMember.add("app_key", EnvironmentManager.getInstance().appKey());

			String globalUrl = EnvironmentManager.getInstance().enviroment() + "/v1/notification" + "/"
					+ "countNew" + "?" + builderMember.toString();
			String tag = UserNotificationsNotifications.userNewNotificationsTag;

			RequestAttributes atr = new RequestAttributes(globalUrl, tag);
			atr.setMethod(Constants.HTTP_GET_METHOD);

			execute(atr);

		} catch (UnsupportedEncodingException e) {

		} catch (IllegalEnvironmentException e) {

		}
	}

	@Override
	protected RequestNotification doInBackground(RequestAttributes... params) {
		RequestAttributes attributes = params[0];

		// When offline, a failure carrying error "offline" is posted from this worker thread and
		// null is returned, so onPostExecute posts nothing more.
		if (!NetworkManager.getInstance().isNetworkAvailable(_context)) {
			postFailNotification(attributes.getTag(), "offline");
			return null;

		} else {

			HttpClientBuilder bu = new HttpClientBuilder(attributes.getMethod());
			SessionManager s = new SessionManager(_context);
			// The stored cookieId is sent as the request cookie, so the request runs under the
			// logged-in session.
			String sessionKey = (String) s.getUserDetails().get("cookieId");
			bu.setCookie(sessionKey);

			HttpResponse response = bu.makeRequest(attributes.getUrl());

			// With no response, the fail notification is posted here and null is returned.
			if (response == null) {
				postFailNotification(attributes.getTag(), null);
				return null;
			}

			RequestNotification notification = parseResult(response, attributes);

			return notification;
		}
	}

	@Override
	protected void onPostExecute(RequestNotification notification) {
		// Null means a failure was already posted in the background, so only real results are
		// posted here, on the UI thread.
		if (notification != null) {
			ObservingService.getInstance().postNotification(notification);
		}
	}

	@Override
	public RequestNotification parseResult(HttpResponse response, RequestAttributes request) {
		int statusCode = response.getStatusLine().getStatusCode();
		RequestNotification notification = new RequestNotification();

		String output = Utilities.extractJsonAsString(response.getEntity());
		notification.setStatusCode(statusCode);

		// With no readable body, the failure is posted at once and the null return keeps
		// onPostExecute silent.
		if (output == null) {
			postFailNotification(request.getTag(), null);
			return null;

		} else {
			// create a notification and post it based on the response.

			UserNotificationParser parser = new UserNotificationParser(_context);
			// The parser runs before the status check, so the body is parsed (and for the list tag
			// stored) whatever the status code; for the read tag it returns null.
			Boolean response2 = parser.parse(request.getTag(), output);

			// checking errors

			if (statusCode != Constants.STATUS_CODE_OK) {
				notification.setRequestName(failNotification(request.getTag()));

			} else if (response2 == null) {
				notification.setRequestName(failNotification(request.getTag()));

			} else {

				// Only the new-count request carries a value: body {"count":3} adds newCount 3, a
				// body without count adds 0, and a body that does not parse adds null.
				if (request.getTag().equals(UserNotificationsNotifications.userNewNotificationsTag)) {
					Integer newcount = _getCount(output);
					notification.addValueForKey("newCount", newcount);
				}

				// success
				notification.setRequestName(successNotification(request.getTag()));

			}
		}
		return notification;
	}

	@Override
	public void postFailNotification(String tag, String error) {
		RequestNotification notification = new RequestNotification();

		// The name comes from the tag; an error value is attached only when one is given, as with
		// "offline".
		notification.setRequestName(failNotification(tag));
		if (error != null) {
			notification.addValueForKey("error", error);
		}

		ObservingService.getInstance().postNotification(notification);
	}

	@Override
	public String successNotification(String tag) {
		String notificationName = null;
		// Only the list and new-count tags map to a name; the read tag and any other tag give
		// null, here and in failNotification.
		if (tag.equals(UserNotificationsNotifications.userNotificationsTag)) {
			notificationName = UserNotificationsNotifications.userNotificationsCompleteNotification;
		} else if (tag.equals(UserNotificationsNotifications.userNewNotificationsTag)) {
			notificationName = UserNotificationsNotifications.userNewNotificationsCompleteNotification;
		}
		return notificationName;
	}

	@Override
	public String failNotification(String tag) {
		String notificationName = null;
		if (tag.equals(UserNotificationsNotifications.userNotificationsTag)) {
			notificationName = UserNotificationsNotifications.userNotificationsFailedNotification;
		} else if (tag.equals(UserNotificationsNotifications.userNewNotificationsTag)) {
			notificationName = UserNotificationsNotifications.userNewNotificationsFailedNotification;
		}
		return notificationName;
	}

	@Override
	public String badNotification(String tag) {
		return null;
	}

	/**
	 * Any exception, from JSON or elsewhere, leaves the result null instead of failing the
	 * request.
	 */
	protected Integer _getCount(String data) {
		Integer co = null;
		try {
			JSONObject jResponse = new JSONObject(data);
			co = Utilities.getSafeInteger(jResponse, "count", 0);
		} catch (JSONException e) {

		} catch (Exception e) {
		}
		return co;
	}

}

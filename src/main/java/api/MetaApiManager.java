/*
 * Requests the meta testExpire endpoint on a background thread and maps its HTTP status to
 * notification names for the test-expire tag. testBuildDateExpiry builds the URL with the app id
 * and key and calls execute, so an instance runs once. When offline, doInBackground posts the
 * failure directly. Otherwise parseResult picks a name from the status code, and onPostExecute
 * posts whatever non-null notification doInBackground returns.
 */
package api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import config.Constants;

import environment.EnvironmentManager;

import exception.IllegalEnvironmentException;

import java.io.UnsupportedEncodingException;

import notifications.AppNotifications;

import org.apache.http.HttpResponse;

import utilities.HttpClientBuilder;
import utilities.NetworkManager;
import utilities.ObservingService;
import utilities.QueryStringBuilder;
import utilities.Utilities;

public class MetaApiManager extends AsyncTask<RequestAttributes, Void, RequestNotification> implements ApiManager {

	public MetaApiManager(Context c) {
		_context = c;
	}
	
	public void testBuildDateExpiry() {
		try {
			QueryStringBuilder builder = new QueryStringBuilder();
			builder.add("app_id", EnvironmentManager.getInstance().appId());
			builder.add("app_key", EnvironmentManager.getInstance().appKey());
			
			String requestUrl = EnvironmentManager.getInstance().enviroment() + 
					"/v1/meta" + 
					"/" + 
					"testExpire" +
					"?" + builder.toString();
			
			String tag = AppNotifications.testExpireTag;
			
			RequestAttributes request = new RequestAttributes(requestUrl, tag);
			request.setMethod(Constants.HTTP_GET_METHOD);
			
			execute(request);
			
		}
		catch(UnsupportedEncodingException e) {
			
		}
		catch(IllegalEnvironmentException e) {
			
		}
	}
	
	@Override
	protected RequestNotification doInBackground(RequestAttributes... attributes) {
		RequestNotification	rn = null;
		
		// Only the first request passed to execute is used.
		RequestAttributes ra = attributes[0];

		if(!NetworkManager.getInstance().isNetworkAvailable(_context)) {
			postFailNotification(ra.getTag(), "offline");
		}
		else {
			HttpClientBuilder clientBuilder = new HttpClientBuilder(ra.getMethod());

			HttpResponse response = clientBuilder.makeRequest(ra.getUrl());
			
			// Unlike the offline case, a null response posts no notification here.
			if(response != null) {
				rn = parseResult(response, ra);
			}
		}
		
		return rn;
		
	}

	@Override
	public RequestNotification parseResult(HttpResponse response,
			RequestAttributes requestAttributes) {
		
		int statusCode = response.getStatusLine().getStatusCode();
		RequestNotification rn = new RequestNotification();

		String json = Utilities.extractJsonAsString(response.getEntity());
		
		// The body is only logged; the outcome depends on the status code alone.
		Log.d("testExpiry", statusCode + " " + json);
		
		// An upgrade-required status counts as completion and adds a "status" value of
		// "upgrade-required" to tell it apart from a plain OK. Any status other than these two
		// takes the failed name.
		if(statusCode == Constants.STATUS_UPGRADE_REQUIRED) {
			rn.setRequestName(successNotification(requestAttributes.getTag()));
			rn.addValueForKey("status", "upgrade-required");
		}
		else if(statusCode == Constants.STATUS_CODE_OK) {
			rn.setRequestName(successNotification(requestAttributes.getTag()));
		}
		else {
			rn.setRequestName(failNotification(requestAttributes.getTag()));
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(final RequestNotification notification) {
		if(notification != null) {
			ObservingService.getInstance().postNotification(notification);
		}
		
	}

	@Override
	public void postFailNotification(String tag, String error) {
		// Builds a notification with the failed name and adds an "error" value only when one is
		// given, such as "offline" from doInBackground.
		RequestNotification rn = new RequestNotification();
		rn.setRequestName(failNotification(tag));
		if(error != null) {
			rn.addValueForKey("error", error);
		}
		ObservingService.getInstance().postNotification(rn);
	}

	@Override
	public String successNotification(String tag) {
		// Returns null for any tag other than the test-expire tag; failNotification below does the
		// same.
		return tag.equals(AppNotifications.testExpireTag) ? AppNotifications.testExpireCompleteNotification : null;
	}

	@Override
	public String badNotification(String tag) {
		return null;
	}

	@Override
	public String failNotification(String tag) {
		return tag.equals(AppNotifications.testExpireTag) ? AppNotifications.testExpireFailedNotification : null;
	}
	
	protected Context _context;
}

/*
 * Fetches locale information from the /v1/locale endpoint on a background thread and reports the
 * outcome as ObservingService notifications. retrieveLocaleInformation builds the URL with the app
 * id and key and calls execute, so, as an AsyncTask, an instance can run only once. doInBackground
 * makes the request, parseResult hands the body to LocaleParser, which keeps the values in its
 * static fields, and onPostExecute posts the result on the UI thread. The currency, country and
 * city fields here change only through their setters; the request does not fill them.
 */
package api;

import android.content.Context;
import android.os.AsyncTask;

import config.Constants;

import environment.EnvironmentManager;

import exception.IllegalEnvironmentException;

import java.io.UnsupportedEncodingException;

import notifications.LocaleNotifications;

import org.apache.http.HttpResponse;

import utilities.HttpClientBuilder;
import utilities.NetworkManager;
import utilities.ObservingService;
import utilities.QueryStringBuilder;
import utilities.Utilities;

public class LocaleManager extends AsyncTask<RequestAttributes, Void, RequestNotification> implements ApiManager {

	public LocaleManager(Context context) {
		_context = context;
	}

	public String getCurrency() {
		return _currency;
	}
	public void setCurrency(String s) {
		_currency = s;
	}
	public String getCountry() {
		return _country;
	}
	public void setCountry(String s) {
		_country = s;
	}
	public String getCity() {
		return _city;
	}
	public void setCity(String s) {
		_city = s;
	}

	public void retrieveLocaleInformation() {
		try {
			QueryStringBuilder builder = new QueryStringBuilder();
			builder.add("app_id", EnvironmentManager.getInstance().appId());
			builder.add("app_key", EnvironmentManager.getInstance().appKey());
			
			String requestUrl = EnvironmentManager.getInstance().enviroment() + 
					"/v1/locale" + 
					"?" + builder.toString();
			
			String tag = LocaleNotifications.localeTag;
			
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
	protected RequestNotification doInBackground(RequestAttributes...attributes) {
		RequestNotification rn = null;

		RequestAttributes ra = attributes[0];

		// When offline, the failure is posted straight from the background thread. It returns null
		// so that onPostExecute posts nothing more. A null response posts the failure the same way.
		if(!NetworkManager.getInstance().isNetworkAvailable(_context)) {
			postFailNotification(ra.getTag(), "offline");
		}
		else {
			HttpClientBuilder clientBuilder = new HttpClientBuilder(ra.getMethod());

			HttpResponse response = clientBuilder.makeRequest(ra.getUrl());
			
			if(response != null) {
				rn = parseResult(response, ra);
			}
			else {
				postFailNotification(ra.getTag(), null);
			}
		}
		
		return rn;
	}

	@Override
	protected void onPostExecute(RequestNotification result) {

		if(result != null) {		
			ObservingService.getInstance().postNotification(result);
		}

	}

	@Override
	public RequestNotification parseResult(HttpResponse response, RequestAttributes requestAttributes) {

		// The parser runs before the status is checked, so a body that parses updates locale state
		// even on an error status. A bad-request status names the notification by the raw tag, a
		// null parse result by the failed name, and anything else by the complete name. With no
		// body, the failure is posted directly and null is returned, so onPostExecute posts
		// nothing more.
		int statusCode = response.getStatusLine().getStatusCode();
		RequestNotification rn = new RequestNotification();

		String json = Utilities.extractJsonAsString(response.getEntity());

		rn.setStatusCode(statusCode);

		if(json == null) {
			postFailNotification(requestAttributes.getTag(), null);
			return null;
		}

		LocaleParser parser = new LocaleParser(_context);
		Boolean ret = parser.parse(requestAttributes.getTag(), json);

		if(statusCode == Constants.STATUS_CODE_BAD_REQUEST && statusCode != Constants.STATUS_CODE_OK) {
			rn.setRequestName(requestAttributes.getTag());
		}
		else if(ret == null) {
			rn.setRequestName(failNotification(requestAttributes.getTag()));
		}
		else {
			rn.setRequestName(successNotification(requestAttributes.getTag()));
		}

		return rn;
	}

	@Override
	public void postFailNotification(String tag, String message) {
		// The message argument is not used; only the failure name for the tag is posted.
		ObservingService.getInstance().postNotification(failNotification(tag));
	}

	@Override
	public String successNotification(String tag) {
		// Returns null for any tag other than the locale tag; failNotification below does the
		// same.
		return tag.equals(LocaleNotifications.localeTag) ? LocaleNotifications.localeCompleteNotification : null;
	}

	@Override
	public String badNotification(String tag) {
		return null;
	}

	@Override
	public String failNotification(String tag) {
		return tag.equals(LocaleNotifications.localeTag) ? LocaleNotifications.localeFailedNotification : null;
	}

	private String _currency;
	private String _country;
	private String _city;

	protected Context _context;

}

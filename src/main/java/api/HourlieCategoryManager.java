/*
 * Downloads the hourlie category list in two steps. getCategories asks HourlieManager for the
 * total hourlie count. This object, registered as an observer when built, waits for that count's
 * completion or failure notification. On completion it builds a GET request and runs itself as an
 * AsyncTask. The background step checks the network, makes the request and parses the reply with
 * HourlieParser, and the resulting notification is posted on the main thread. Observers are
 * dropped on the first update and an AsyncTask runs only once, so each instance serves one
 * download.
 */
package api;

import android.content.Context;
import android.os.AsyncTask;

import config.Constants;

import environment.EnvironmentManager;

import exception.IllegalEnvironmentException;

import java.io.UnsupportedEncodingException;
import java.util.Observable;
import java.util.Observer;

import notifications.HourlieNotifications;

import org.apache.http.HttpResponse;

import utilities.HttpClientBuilder;
import utilities.NetworkManager;
import utilities.ObservingService;
import utilities.QueryStringBuilder;
import utilities.Utilities;

public class HourlieCategoryManager extends AsyncTask<RequestAttributes, Void, RequestNotification> implements Observer, ApiManager
{

	private Context	_context;

	public HourlieCategoryManager(Context context)
	{
		_context = context;
		// Registration must happen before getCategories so the count notifications are not missed.
		_registerObservers();
	}

	public void getCategories()
	{
		HourlieManager hm = new HourlieManager(_context);
		hm.getAllHourlieCount();
	}

	protected void _afterCountGetCategories()
	{
		// If the query cannot be encoded or the environment is invalid, nothing is posted at all.
		try
		{
			QueryStringBuilder builder = new QueryStringBuilder();
			builder.add("a", "id,name,categories,count");
			builder.add("app_id", EnvironmentManager.getInstance().appId());
			builder.add("app_key", EnvironmentManager.getInstance().appKey());
			// Yields the environment base, then "/v1/hourlieCategory?", then the encoded query
			// carrying the requested fields and app credentials.
			String url = new StringBuilder(String.valueOf(EnvironmentManager.getInstance().enviroment())).append(
					"/v1/hourlieCategory").append("?").append(builder.toString()).toString();
			String tag = HourlieNotifications.hourlieCategoryDownloadTag;
			RequestAttributes attributes = new RequestAttributes(url, tag);
			attributes.setMethod(Constants.HTTP_GET_METHOD);
			execute(attributes);
		}
		catch (UnsupportedEncodingException | IllegalEnvironmentException e)
		{

		}

	}

	@Override
	protected void onPreExecute()
	{

	}

	@Override
	protected RequestNotification doInBackground(RequestAttributes... params)
	{
		RequestNotification notification = null;
		RequestAttributes attributes = params[0];
		if (!NetworkManager.getInstance().isNetworkAvailable(_context))
		{
			// Posted from the background thread with error "offline"; null is returned, so
			// onPostExecute posts nothing more.
			postFailNotification(attributes.getTag(), "offline");
		}
		else
		{
			HttpClientBuilder builder = new HttpClientBuilder(attributes.getMethod());
			HttpResponse result = builder.makeRequest(attributes.getUrl());
			if (result != null)
			{
				notification = parseResult(result, attributes);
			}
			else
			{
				// No response means failure without error text.
				postFailNotification(attributes.getTag(), null);
			}
		}

		return notification;
	}

	@Override
	protected void onPostExecute(RequestNotification notification)
	{
		if (notification != null)
		{
			// Only notifications built by parseResult arrive here; failures posted earlier are not
			// repeated.
			ObservingService.getInstance().postNotification(notification);
		}
	}

	@Override
	public RequestNotification parseResult(HttpResponse result, RequestAttributes attributes)
	{
		int statuscode = result.getStatusLine().getStatusCode();
		RequestNotification requestnotification = new RequestNotification();
		String jsonstring = Utilities.extractJsonAsString(result.getEntity());
		requestnotification.setStatusCode(statuscode);

		// With no body, the failure is posted at once and null is returned, so it is not posted
		// twice.
		if (jsonstring == null)
		{
			postFailNotification(attributes.getTag(), null);
			requestnotification = null;
		}
		else
		{
			// Parsing runs before the status is judged, so any body is handed to HourlieParser
			// even when the status is an error.
			Boolean parsed = new HourlieParser(_context).parse(attributes.getTag(), jsonstring);
			// Only a status equal to STATUS_CODE_BAD_REQUEST takes this branch; any other status
			// is judged by the parse result alone.
			if ((statuscode == Constants.STATUS_CODE_BAD_REQUEST) && (statuscode != Constants.STATUS_CODE_OK))
			{
				requestnotification.setRequestName(failNotification(attributes.getTag()));
			}
			else if (parsed == null)
			{
				requestnotification.setRequestName(failNotification(attributes.getTag()));
			}
			else
			{
				requestnotification.setRequestName(successNotification(attributes.getTag()));
			}
		}
		return requestnotification;
	}

	@Override
	public void update(Observable observable, Object data)
	{
		// Observers are removed on the first notification either way, so later count notifications
		// are ignored.
		_removeObservers();
		RequestNotification requestnotification = (RequestNotification) data;
		if (requestnotification.getRequestName().equals(HourlieNotifications.hourlieManagerAllCountCompleteNotification))
		{
			_afterCountGetCategories();
		}
		else if (requestnotification.getRequestName().equals(
				HourlieNotifications.hourlieManagerAllCountFailedNotification))
		{
			// The count failure's error text is forwarded; when it is null, no error key is added.
			String error = (String) requestnotification.getValues().get("error");
			postFailNotification(HourlieNotifications.hourlieCategoryDownloadTag, error);
		}
	}

	protected void _registerObservers()
	{
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieManagerAllCountCompleteNotification,
				this);
		ObservingService.getInstance().addObserver(HourlieNotifications.hourlieManagerAllCountFailedNotification, this);
	}

	protected void _removeObservers()
	{
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieManagerAllCountCompleteNotification,
				this);
		ObservingService.getInstance().removeObserver(HourlieNotifications.hourlieManagerAllCountFailedNotification,
				this);
	}

	@Override
	public void postFailNotification(String tag, String error)
	{
		RequestNotification requestnotification = new RequestNotification();
		requestnotification.setRequestName(failNotification(tag));
		if (error != null)
		{
			requestnotification.addValueForKey("error", error);
		}

		ObservingService.getInstance().postNotification(requestnotification);
	}

	@Override
	public String successNotification(String tag)
	{
		// Only the category download tag has a notification; any other tag yields null.
		return tag.equals(HourlieNotifications.hourlieCategoryDownloadTag) ? HourlieNotifications.hourlieCategoryDownloadCompleteNotification
				: null;
	}

	@Override
	public String failNotification(String tag)
	{
		return tag.equals(HourlieNotifications.hourlieCategoryDownloadTag) ? HourlieNotifications.hourlieCategoryDownloadFailedNotification
				: null;
	}

	@Override
	public String badNotification(String tag)
	{
		return null;
	}
}

/*
 * Registers the device with Google Cloud Messaging and keeps the registration ID in shared
 * preferences, paired with the app version. It also sends subscribe or unsubscribe POSTs to the
 * backend. initialisePlayServices checks Play Services, then registers on a separate background
 * task, which stores the ID and, when a session is logged in, runs subscribe on a fresh instance.
 * subscribe and unsubscribe read the stored ID, build the request and execute this task.
 * doInBackground performs the HTTP call, parseResult turns the status into a tag-specific
 * notification name, and onPostExecute posts it through ObservingService and retries after a bad
 * subscribe.
 */
package api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.evbenor.ui.HomeActivity;

import config.Constants;

import environment.EnvironmentManager;

import exception.IllegalEnvironmentException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import notifications.CloudMessagingNotifications;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;

import utilities.AnalyticsTracker;
import utilities.HttpClientBuilder;
import utilities.NetworkManager;
import utilities.ObservingService;
import utilities.QueryStringBuilder;
import utilities.Utilities;

/**
 * Each instance is a one-shot AsyncTask, so it can carry only one subscribe or unsubscribe
 * request. Another request needs a new instance, as _registerInBackground creates.
 */
public class CloudMessagingManager extends AsyncTask<RequestAttributes, Void, RequestNotification> implements ApiManager {

    private Activity _activity;
    private GoogleCloudMessaging _gcm;
    private String _gcmRegistrationId;
    private SessionManager _session;
    /**
     * Session cookie read from the session's user details just before execute, then attached to
     * the HTTP client in doInBackground.
     */
    protected String _cookie;
    protected Context _context;
    /**
     * Static, so bad-subscribe rounds are counted across all instances for as long as the class
     * stays loaded; nothing in this class resets it.
     */
    private static int _badTracker = 0;

    public CloudMessagingManager(Activity context) {
        _context = context;
        _session = new SessionManager(context.getApplicationContext());
        _activity = context;
    }

    public void initialisePlayServices() {
        // Without Play Services no registration is attempted, and a user-recoverable error shows
        // the library's error dialog with request code 3271 instead.
        if (_checkPlayServices()) {
            _gcm = GoogleCloudMessaging.getInstance(_activity);
            _registerInBackground();
        }
    }

    private boolean _checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, _activity, 3271).show();
            }
            return false;
        }
        return true;
    }

    private String _getRegistrationId(Context context) {
        final SharedPreferences prefs = _getGCMPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        // An empty stored ID counts as not registered.
        if (registrationId.length() == 0) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        // A missing stored version reads as Integer.MIN_VALUE, which a real versionCode does not
        // take, so an ID saved without a version is also treated as absent.
        int currentVersion = _getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    /**
     * The same preferences file, named after HomeActivity's simple name, is opened directly by
     * subscribe, unsubscribe and onPostExecute, so the keys registration_id and appVersion must
     * stay the same in all of them.
     */
    private SharedPreferences _getGCMPreferences(Context context) {
        // The registration ID is persisted in shared preferences.
        return context.getSharedPreferences(HomeActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Throws a RuntimeException if the package lookup fails.
     */
    private static int _getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Storing the current versionCode with the ID lets _getRegistrationId drop the ID after an
     * update. commit writes synchronously, which this code only does from background work.
     */
    private void _storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = _getGCMPreferences(context);
        int appVersion = _getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }

    /**
     * Runs on its own AsyncTask because register blocks on network I/O. It registers every time,
     * even when a valid ID is already stored, and rewrites preferences only when the returned ID
     * differs.
     */
    private void _registerInBackground() {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    if (_gcm == null) {
                        _gcm = GoogleCloudMessaging.getInstance(_context);
                    }
                    // The stored ID is read only for comparison. An outdated one comes back as "",
                    // so it always differs from the new ID, which then gets stored with the
                    // current version.
                    String regid=_getRegistrationId(_context);
                    _gcmRegistrationId = _gcm.register(EnvironmentManager.getInstance().gcmSenderID());

                    Log.d("_gcmRegistrationId", "Registered");
                    if (!regid.equals(_gcmRegistrationId)) {
                        // Persist the regID.
                        _storeRegistrationId(_context, _gcmRegistrationId);
                        Log.d("_gcmRegistrationId", "Stored");

                    }
                    //If the user is logged on, let's just subscribe without a problem...
                    if (_session.isLoggedIn()) {
                        // A new instance is needed because this one may already have run its own
                        // request, and an AsyncTask executes only once.
                        CloudMessagingManager cmm = new CloudMessagingManager(_activity);
                        cmm.subscribe();
                    }
                } catch (IOException ex) {
                } catch (IllegalEnvironmentException iex) {
                }
                // IO and environment failures are swallowed above, so the task ends with no ID
                // stored and no subscription sent.
                return null;
            }



        }.execute(null, null, null);
    }

    /**
     * Does nothing while no ID is stored, for example before background registration has finished.
     * Otherwise it POSTs the token with type GCM to the environment's /v1/user/subscribe, with
     * app_id and app_key in the query string.
     */
    public void subscribe() {
        SharedPreferences prefs = _context.getSharedPreferences(HomeActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        String token=prefs.getString("registration_id", "");
        if (!(token.length() == 0)) {
            _cookie = (String) new SessionManager(_context).getUserDetails().get("cookieId");
            try {
                QueryStringBuilder queryStringBuilder = new QueryStringBuilder();
                queryStringBuilder.add("app_id", EnvironmentManager.getInstance().appId());
                queryStringBuilder.add("app_key", EnvironmentManager.getInstance().appKey());
                String urlString = EnvironmentManager.getInstance().enviroment() + "/v1/user" + "/" + "subscribe" + "?" + queryStringBuilder.toString();
                String tag = CloudMessagingNotifications.subscribeTag;
                RequestAttributes attributes = new RequestAttributes(urlString, tag);
                attributes.setMethod(Constants.HTTP_POST_METHOD);
                attributes.addPair("token", token);
                attributes.addPair("type", "GCM");
                // execute may run only once per instance, so calling subscribe and then
                // unsubscribe on the same object fails at the second execute.
                execute(attributes);
            } catch (UnsupportedEncodingException uex) {

            } catch (IllegalEnvironmentException iex) {

            }
        }
    }

    /**
     * Mirrors subscribe with the unsubscribe path and tag, and leaves the stored ID in place.
     */
    public void unsubscribe() {
        SharedPreferences prefs = _context.getSharedPreferences(HomeActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        String token=prefs.getString("registration_id", "");
        if (!(token.length() == 0)) {
            _cookie = (String) new SessionManager(_context).getUserDetails().get("cookieId");
            try {
                QueryStringBuilder queryStringBuilder = new QueryStringBuilder();
                queryStringBuilder.add("app_id", EnvironmentManager.getInstance().appId());
                queryStringBuilder.add("app_key", EnvironmentManager.getInstance().appKey());
                String urlString = EnvironmentManager.getInstance().enviroment() + "/v1/user" + "/" + "unsubscribe" + "?" + queryStringBuilder.toString();
                String tag = CloudMessagingNotifications.unsubscribeTag;
                RequestAttributes attributes = new RequestAttributes(urlString, tag);
                attributes.setMethod(Constants.HTTP_POST_METHOD);
                attributes.addPair("token", token);
                attributes.addPair("type", "GCM");
                execute(attributes);
            } catch (UnsupportedEncodingException uex) {
            } catch (IllegalEnvironmentException iex) {
            }
        }
    }

    //Performs the HTTP request in the background...
    @Override
    protected RequestNotification doInBackground(RequestAttributes... params) {
        RequestNotification requestNotification = null;
        RequestAttributes attributes = params[0];
        String tag = attributes.getTag();
        // When offline, the fail notification with error "offline" is posted straight from the
        // background thread and null is returned, so onPostExecute posts nothing more.
        if (!NetworkManager.getInstance().isNetworkAvailable(_context)) {
            postFailNotification(tag, "offline");
        } else {
            // The method and body pairs are those set in subscribe or unsubscribe.
            HttpClientBuilder clientBuilder = new HttpClientBuilder(attributes.getMethod(),attributes);
            clientBuilder.setCookie(_cookie);
            HttpResponse result = clientBuilder.makeRequest(attributes.getUrl());
            // A null response also yields null, and a fail notification is posted instead.
            if (result != null) requestNotification = parseResult(result, attributes);
            else postFailNotification(tag, null);
        }
        return requestNotification;
    }

    @Override
    protected void onPostExecute(RequestNotification requestNotification) {
        // Null means doInBackground has already posted a fail notification.
        if (requestNotification != null) {
            try {
                // Every parsed result is posted first, whatever its status. The retry handling
                // below applies only to the bad-subscribe name.
                ObservingService.getInstance().postNotification(requestNotification);
                String requestName = requestNotification.getRequestName();
                int maxTracks = 2;
                if (requestName.equals(CloudMessagingNotifications.subscribeBadNotification)) {
                    //Error... let's try again...
                    if (_badTracker++ <= maxTracks) {  //Let's just try three times...
                        // After the increment the counter equals 2 only on the second bad response
                        // (old value 1), so the analytics event fires then.
                        if (_badTracker == maxTracks) { // We could not subscribe... google analytics
                            String userId = (String) _session.getUserDetails().get("userId");
                            AnalyticsTracker.getInstance().trackEvent("push_unsubscribed_action", "push_unsubscribed", userId);
                        }
                        // Only the error "notregistered-device" removes the stored ID and version,
                        // so that initialisePlayServices obtains a fresh ID. Through
                        // _registerInBackground this resubscribes when logged in. Any exception in
                        // this block is swallowed by the catch below.
                        if (((String)requestNotification.getValues().get("error")).equalsIgnoreCase("notregistered-device")) {
                            SharedPreferences prefs = _activity.getSharedPreferences(HomeActivity.class.getSimpleName(), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove("registration_id");
                            editor.remove("appVersion");
                            editor.commit();
                            initialisePlayServices();// Let's go round the loop again and recreate the errant id...
                        }
                    }
                }
            } catch (Exception ex) {

            }
        }
    }

    @Override
    public RequestNotification parseResult(HttpResponse result, RequestAttributes attributes) {
        RequestNotification requestNotification;
        int statusCode = result.getStatusLine().getStatusCode();
        requestNotification = new RequestNotification();
        String tag = attributes.getTag();
        // The body is read once here and logged together with the status.
        String toParse = Utilities.extractJsonAsString(result.getEntity());
        Log.d("CloudMessagingManager", statusCode + " " + toParse);
        requestNotification.setStatusCode(statusCode);
        if (statusCode == Constants.STATUS_CODE_BAD_REQUEST || statusCode == Constants.STATUS_CODE_OK) {
            if (statusCode == Constants.STATUS_CODE_BAD_REQUEST) {
                requestNotification.setRequestName(badNotification(tag));
                try {
                    JSONObject object = new JSONObject(toParse);
                    String error = Utilities.getSafeString(object, "error");
                    requestNotification.addValueForKey("error",error);
                } catch (JSONException jex) {

                }
            } else {
                requestNotification.setRequestName(successNotification(tag));
            }
        } else {
            requestNotification.setRequestName(failNotification(tag));
        }
        return requestNotification;
    }

    @Override
    public void postFailNotification(String requestName, String error) {
        // The first argument is a request tag, converted here to its fail name. The error value is
        // added only when it is non-null.
        RequestNotification requestNotification = new RequestNotification();
        requestNotification.setRequestName(failNotification(requestName));
        if (error != null) {
            requestNotification.addValueForKey("error", error);
        }
        ObservingService.getInstance().postNotification(requestNotification);
    }

    @Override
    public String successNotification(String requestName) {
        // Tags other than the subscribe and unsubscribe tags yield a null name, here and in the
        // two mappings below.
        String notificationName = null;
        if (requestName.equals(CloudMessagingNotifications.subscribeTag)) {
            notificationName = CloudMessagingNotifications.subscribeCompleteNotification;
        } else if (requestName.equals(CloudMessagingNotifications.unsubscribeTag)) {
            notificationName = CloudMessagingNotifications.unsubscribeCompleteNotification;
        }
        return notificationName;
    }

    @Override
    public String failNotification(String requestName) {
        // For example, the subscribe tag maps to subscribeFailedNotification, which both offline
        // and non-200/400 results use.
        String notificationName = null;
        if (requestName.equals(CloudMessagingNotifications.subscribeTag)) {
            notificationName = CloudMessagingNotifications.subscribeFailedNotification;
        } else if (requestName.equals(CloudMessagingNotifications.unsubscribeTag)) {
            notificationName = CloudMessagingNotifications.unsubscribeFailedNotification;
        }
        return notificationName;
    }

    @Override
    public String badNotification(String requestName) {
        // This is the name onPostExecute compares against to start the retry handling.
        String notificationName = null;
        if (requestName.equals(CloudMessagingNotifications.subscribeTag)) {
            notificationName = CloudMessagingNotifications.subscribeBadNotification;
        } else if (requestName.equals(CloudMessagingNotifications.unsubscribeTag)) {
            notificationName = CloudMessagingNotifications.unsubscribeBadNotification;
        }
        return notificationName;
    }
}

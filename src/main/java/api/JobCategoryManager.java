/*
 * Downloads job categories in two stages driven by notifications. The constructor registers this
 * instance as an observer of the job count success and failure notifications, and getCategories
 * asks JobManager for the count. update reacts to the reply by removing both observers, then
 * either sends the category GET as an AsyncTask or posts the category fail notification. The
 * response body goes to JobParser, and the outcome is posted as the category download complete or
 * failed notification. Observers are removed on the first reply and an AsyncTask runs only once,
 * so each instance serves one getCategories call.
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

import notifications.JobNotifications;

import org.apache.http.HttpResponse;

import utilities.HttpClientBuilder;
import utilities.NetworkManager;
import utilities.ObservingService;
import utilities.QueryStringBuilder;
import utilities.Utilities;

public class JobCategoryManager extends AsyncTask<RequestAttributes, Void, RequestNotification> implements Observer, ApiManager {
    private Context _context;

    public JobCategoryManager(Context context) {
        super();
        _context = context;
        _registerObservers();
    }

    /**
     * Does not request categories itself. The category request starts only in update, once the job
     * count success notification arrives.
     */
    public void getCategories() {
        JobManager jobManager = new JobManager(_context);
        jobManager.getAllJobCount();
    }

    /**
     * Builds a GET to .../v1/jobCategory with the "a" field list and the app credentials. An
     * environment or encoding exception leaves the request unsent and posts nothing.
     */
    protected void _afterCountGetCategories() {
        try {
            QueryStringBuilder qs = new QueryStringBuilder();
            qs.add("a", "id,name,categories,count");
            qs.add("app_id", EnvironmentManager.getInstance().appId());
            qs.add("app_key", EnvironmentManager.getInstance().appKey());

            String url = EnvironmentManager.getInstance().enviroment() + "/v1/jobCategory" + "?" + qs.toString();
            String tag = JobNotifications.jobCategoryManagerCategoryTag;
            RequestAttributes requestAttributes = new RequestAttributes(url, tag);
            requestAttributes.setMethod(Constants.HTTP_GET_METHOD);

            this.execute(requestAttributes);
        } catch (UnsupportedEncodingException e1) {
        } catch (IllegalEnvironmentException e) {
        }
    }

    protected void onPreExecute() {

    }

    /**
     * Returns null after posting its own failure (offline or no response), so onPostExecute posts
     * nothing more.
     */
    protected RequestNotification doInBackground(RequestAttributes... params) {
        RequestAttributes requestAttributes = params[0];
        RequestNotification requestnotification = null;

        if (!NetworkManager.getInstance().isNetworkAvailable(_context)) {
            postFailNotification(requestAttributes.getTag(), "offline");
        } else {
            // create an HTTP Client
            HttpClientBuilder httpclient = new HttpClientBuilder(requestAttributes.getMethod());

            // Execute HTTP Request
            HttpResponse response = httpclient.makeRequest(requestAttributes.getUrl());
            if (response != null) {
                requestnotification = parseResult(response, requestAttributes);
            } else {
                postFailNotification(requestAttributes.getTag(), null);
            }
        }

        return requestnotification;
    }

    // onPostExecute posts the resulting notification of the AsyncTask.
    @Override
    protected void onPostExecute(RequestNotification result) {
        if (result != null) {
            ObservingService.getInstance().postNotification(result);
        }
    }

    /**
     * A null body posts the fail notification at once and returns null. Otherwise JobParser runs
     * first. A 400 gives the fail notification. Any other status for the category tag gives
     * success when the parser returns non-null, and fail when it returns null. For example, a 200
     * whose body parses gives jobCategoryDownloadCompleteNotification.
     */
    public RequestNotification parseResult(HttpResponse result, RequestAttributes requestAttributes) {

        //read the contents
        int statusCode = result.getStatusLine().getStatusCode();

        RequestNotification requestnotification = new RequestNotification();
        String jsonString = Utilities.extractJsonAsString(result.getEntity());
        requestnotification.setStatusCode(statusCode);

        if (jsonString == null) {
            // Setting the result to null stops onPostExecute from posting a second notification
            // after this direct one.
            postFailNotification(requestAttributes.getTag(), null);
            requestnotification = null;
        } else {
            JobParser jobParser = new JobParser(_context);
            Boolean result1 = jobParser.parse(requestAttributes.getTag(), jsonString);
            if (statusCode == Constants.STATUS_CODE_BAD_REQUEST && statusCode != Constants.STATUS_CODE_OK) {
                requestnotification.setRequestName(failNotification(JobNotifications.jobCategoryManagerCategoryTag));
            } else if (requestAttributes.getTag().equals(JobNotifications.jobCategoryManagerCategoryTag)) {
                if (result1 != null) {
                    requestnotification.setRequestName(successNotification(JobNotifications.jobCategoryManagerCategoryTag));
                } else {
                    requestnotification.setRequestName(failNotification(JobNotifications.jobCategoryManagerCategoryTag));
                }
            }
        }
        return requestnotification;
    }

    /**
     * Removes both observers before acting, so only the first count reply is handled, whichever of
     * the two names it carries. Any other name leaves the observers removed and sends nothing.
     */
    public void update(Observable observable, Object data) {
        _removeObservers();

        RequestNotification notification = (RequestNotification) data;
        if (notification.getRequestName().equals(JobNotifications.jobManagerJobAllCountNotification)) {
            _afterCountGetCategories();
        } else if (notification.getRequestName().equals(JobNotifications.jobManagerJobAllCountFailNotification)) {
            // Takes the "error" value of the count failure and passes it on; when the value is
            // null, the category fail notification carries no error.
            String error = (String) notification.getValues().get("error");
            postFailNotification(JobNotifications.jobCategoryManagerCategoryTag, error);
        }
    }

    /**
     * Called from the constructor, so the observers are in place before getCategories can trigger
     * the count reply.
     */
    protected void _registerObservers() {
        ObservingService.getInstance().addObserver(JobNotifications.jobManagerJobAllCountNotification, this);
        ObservingService.getInstance().addObserver(JobNotifications.jobManagerJobAllCountFailNotification, this);
    }

    protected void _removeObservers() {
        ObservingService.getInstance().removeObserver(JobNotifications.jobManagerJobAllCountNotification, this);
        ObservingService.getInstance().removeObserver(JobNotifications.jobManagerJobAllCountFailNotification, this);
    }

    public void postFailNotification(String tag, String error) {
        RequestNotification requestnotification = new RequestNotification();
        requestnotification.setRequestName(failNotification(tag));
        if (error != null) {
            requestnotification.addValueForKey("error", error);
        }

        ObservingService.getInstance().postNotification(requestnotification);
    }

    /**
     * Returns null for any tag other than the category tag; failNotification does the same.
     */
    public String successNotification(String tag) {
        String successNotification = null;
        if (tag.equals(JobNotifications.jobCategoryManagerCategoryTag)) {
            successNotification = JobNotifications.jobCategoryDownloadCompleteNotification;
        }
        return successNotification;
    }

    public String failNotification(String tag) {
        String failNotification = null;
        if (tag.equals(JobNotifications.jobCategoryManagerCategoryTag)) {
            failNotification = JobNotifications.jobCategoryDownloadFailedNotification;
        }
        return failNotification;
    }


    /**
     * Always returns null. parseResult uses failNotification for a 400, so this manager has no
     * separate bad-request name.
     */
    public String badNotification(String tag) {
        String badNotification = null;
        return badNotification;
    }

}

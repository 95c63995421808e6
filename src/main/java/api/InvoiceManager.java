/*
 * Sends invoice download, create, cancel and decline requests to the backend as an Android
 * AsyncTask, and turns each response into a named notification for ObservingService observers.
 * Each public request method first reads the session cookie into _cookie. It then builds a URL
 * carrying app_id and app_key query parameters, packs a tag and local values into
 * RequestAttributes, and calls execute. doInBackground checks connectivity, sends the request with
 * that cookie and hands the response to parseResult, which runs InvoiceParser and picks a success,
 * fail or bad notification name from the tag. An AsyncTask instance executes only once, so each
 * instance carries a single request.
 */
package api;

import android.content.Context;
import android.os.AsyncTask;

import config.Constants;

import environment.EnvironmentManager;

import exception.IllegalEnvironmentException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import notifications.InvoiceNotifications;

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
 * Takes RequestAttributes as input, reports no progress, and delivers a RequestNotification to
 * onPostExecute.
 */
public class InvoiceManager extends AsyncTask<RequestAttributes, Void, RequestNotification> implements ApiManager {

    protected Context _context;
    /**
     * Written on the calling thread by each request method before execute, and read in
     * doInBackground. It holds whatever "cookieId" the session returns, which may be null.
     */
    protected String _cookie;

    public InvoiceManager(Context context) {
        super();
        _context = context;
    }

    /**
     * Requests one invoice as a GET. invoiceId is stored as a local value so that parseResult can
     * put it into the success notification. If the environment or encoding step throws, nothing is
     * executed and no notification is posted.
     */
    public void getInvoice(Integer invoiceId) {
        SessionManager sessionManager = new SessionManager(_context);
        HashMap<String, String> user = sessionManager.getUserDetails();
        _cookie = user.get("cookieId");

        try {
            QueryStringBuilder qs = new QueryStringBuilder();
            qs.add("app_id", EnvironmentManager.getInstance().appId());
            qs.add("app_key", EnvironmentManager.getInstance().appKey());

            // For example, invoiceId 42 gives the environment base + "/v1/invoice/42?" + the
            // app_id and app_key query string.
            String url = EnvironmentManager.getInstance().enviroment() + "/v1/invoice" + "/" + invoiceId + "?" + qs.toString();
            String tag = InvoiceNotifications.invoiceDownloadTag;
            RequestAttributes requestAttributes = new RequestAttributes(url, tag);
            requestAttributes.setMethod(Constants.HTTP_GET_METHOD);
            // addValue keeps the id on the request object only; parseResult reads it back after
            // the response arrives.
            requestAttributes.addValue("invoiceId", invoiceId);

            // Runs doInBackground off the calling thread. AsyncTask allows one execute per
            // instance, so use a new InvoiceManager for each request.
            this.execute(requestAttributes);
        } catch (UnsupportedEncodingException e1) {
        } catch (IllegalEnvironmentException e) {
        }
    }

    /**
     * Posts a new invoice with exactly one line item, whose fields are sent as form pairs under
     * items[0][...]. vat is unboxed for a comparison and the Integer arguments are converted with
     * toString, so all of them must be non-null. streamId is kept as a local value for the success
     * notification.
     */
    public void createInvoice(Integer streamId, String streamMessage, Float vat, String itemUnit, String itemDescription, Integer itemNetRate, Integer itemAmount, Integer itemQuantity,
                              String itemStartDate, String itemEndDate) {

        SessionManager sessionManager = new SessionManager(_context);
        HashMap<String, String> user = sessionManager.getUserDetails();
        _cookie = user.get("cookieId");

        try {
            QueryStringBuilder qs = new QueryStringBuilder();
            qs.add("app_id", EnvironmentManager.getInstance().appId());
            qs.add("app_key", EnvironmentManager.getInstance().appKey());

            String url = EnvironmentManager.getInstance().enviroment() + "/v1/invoice" + "?" + qs.toString();
            String tag = InvoiceNotifications.invoiceCreateTag;
            RequestAttributes requestAttributes = new RequestAttributes(url, tag);
            requestAttributes.setMethod(Constants.HTTP_POST_METHOD);
            requestAttributes.addValue("streamId", streamId);

            requestAttributes.addPair("stream_id", streamId.toString());
            requestAttributes.addPair("stream_msg", streamMessage);
            // vat is sent only when positive; with vat 0 or below, the "vat" pair is left out of
            // the request.
            if (vat > 0) {
                requestAttributes.addPair("vat", vat.toString());
            }
            requestAttributes.addPair("items[0][unit]", itemUnit);
            requestAttributes.addPair("items[0][description]", itemDescription);
            requestAttributes.addPair("items[0][netrate]", itemNetRate.toString());
            requestAttributes.addPair("items[0][net_amount]", itemAmount.toString());
            // itemQuantity is sent under the key "hours".
            requestAttributes.addPair("items[0][hours]", itemQuantity.toString());
            requestAttributes.addPair("items[0][from_date]", itemStartDate);
            requestAttributes.addPair("items[0][to_date]", itemEndDate);

            this.execute(requestAttributes);
        } catch (UnsupportedEncodingException e1) {
        } catch (IllegalEnvironmentException e) {
        }
    }

    /**
     * POSTs to .../v1/invoice/{invoiceId}/cancel with the message as the "reason" pair. Both ids
     * are stored locally, but only invoiceId goes into the success notification.
     */
    public void cancelInvoice(Integer invoiceId, Integer streamId, String message) {

        SessionManager sessionManager = new SessionManager(_context);
        HashMap<String, String> user = sessionManager.getUserDetails();
        _cookie = user.get("cookieId");

        try {
            QueryStringBuilder qs = new QueryStringBuilder();
            qs.add("app_id", EnvironmentManager.getInstance().appId());
            qs.add("app_key", EnvironmentManager.getInstance().appKey());

            String url = EnvironmentManager.getInstance().enviroment() + "/v1/invoice" + "/" + invoiceId + "/" + "cancel" + "?" + qs.toString();
            String tag = InvoiceNotifications.invoiceCancelTag;
            RequestAttributes requestAttributes = new RequestAttributes(url, tag);
            requestAttributes.setMethod(Constants.HTTP_POST_METHOD);
            requestAttributes.addValue("invoiceId", invoiceId);
            requestAttributes.addValue("streamId", streamId);

            requestAttributes.addPair("reason", message);

            this.execute(requestAttributes);
        } catch (UnsupportedEncodingException e1) {
        } catch (IllegalEnvironmentException e) {
        }
    }

    /**
     * Same shape as cancelInvoice, but uses the decline path and the decline tag. The tag is what
     * routes the response to the decline notification names.
     */
    public void declineInvoice(Integer invoiceId, Integer streamId, String message) {

        SessionManager sessionManager = new SessionManager(_context);
        HashMap<String, String> user = sessionManager.getUserDetails();
        _cookie = user.get("cookieId");

        try {
            QueryStringBuilder qs = new QueryStringBuilder();
            qs.add("app_id", EnvironmentManager.getInstance().appId());
            qs.add("app_key", EnvironmentManager.getInstance().appKey());

            String url = EnvironmentManager.getInstance().enviroment() + "/v1/invoice" + "/" + invoiceId + "/" + "decline" + "?" + qs.toString();
            String tag = InvoiceNotifications.invoiceDeclineTag;
            RequestAttributes requestAttributes = new RequestAttributes(url, tag);
            requestAttributes.setMethod(Constants.HTTP_POST_METHOD);
            requestAttributes.addValue("invoiceId", invoiceId);
            requestAttributes.addValue("streamId", streamId);

            requestAttributes.addPair("reason", message);

            this.execute(requestAttributes);
        } catch (UnsupportedEncodingException e1) {
        } catch (IllegalEnvironmentException e) {
        }

    }


    /**
     * Returns null whenever it has already posted a failure itself (offline or no response), so
     * onPostExecute does not post a second notification. Only the first element of params is used.
     */
    protected RequestNotification doInBackground(RequestAttributes... params) {
        RequestAttributes requestAttributes = params[0];
        RequestNotification requestnotification = null;
        String tag = requestAttributes.getTag();

        if (!NetworkManager.getInstance().isNetworkAvailable(_context)) {
            postFailNotification(tag, "offline");
        } else {
            // create an HTTP Client
            HttpClientBuilder httpclient = new HttpClientBuilder(requestAttributes.getMethod(), requestAttributes);
            // Attaches the session cookie captured by the request method that called execute.
            httpclient.setCookie(_cookie);

            // Execute HTTP Request
            HttpResponse response = httpclient.makeRequest(requestAttributes.getUrl());
            // A null response is reported as a fail notification with no "error" value.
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
     * Maps the status and body to a notification. Status 200 or 400 runs InvoiceParser first. A
     * 400 then always yields the bad notification, carrying the validation error read from the
     * body. A 200 yields fail when the parser returns null and success otherwise, and any other
     * status yields fail. The status code is set in every case. For example, a 200 for the cancel
     * tag gives invoiceCancelCompleteNotification carrying invoiceId.
     */
    public RequestNotification parseResult(HttpResponse result, RequestAttributes requestAttributes) {

        //read the contents
        int statusCode = result.getStatusLine().getStatusCode();

        RequestNotification requestnotification = new RequestNotification();
        String jsonString = Utilities.extractJsonAsString(result.getEntity());
        String tag = requestAttributes.getTag();
        requestnotification.setStatusCode(statusCode);

        if ((statusCode == Constants.STATUS_CODE_BAD_REQUEST  || statusCode == Constants.STATUS_CODE_OK)  ) {
            InvoiceParser invoiceParser = new InvoiceParser(_context);
            // The parser also runs on a 400 body, but its result only decides the outcome for a
            // 200.
            Boolean result1 = invoiceParser.parse(requestAttributes.getTag(), jsonString);
            if (statusCode == Constants.STATUS_CODE_BAD_REQUEST) {
                requestnotification.setRequestName(badNotification(requestAttributes.getTag()));
                String error = Utilities.getValidationError(jsonString);
                requestnotification.addValueForKey("error", error);
            } else if (result1 == null) {
                requestnotification.setRequestName(failNotification(requestAttributes.getTag()));
            } else {
                requestnotification.setRequestName(successNotification(requestAttributes.getTag()));

                //cases to handle;
                // invoice download - post invoiceid
                // invoice create successful - post streamId
                // invoice cancel successful - post invoiceId
                // invoice decline successful - post invoiceId
                if (tag.equals(InvoiceNotifications.invoiceDownloadTag) || tag.equals(InvoiceNotifications.invoiceCancelTag) || tag.equals(InvoiceNotifications.invoiceDeclineTag)) {
                    // The cast holds because the request methods store invoiceId as an Integer
                    // through addValue.
                    Integer invoiceId = (Integer) requestAttributes.getValue("invoiceId");
                    requestnotification.addValueForKey("invoiceId", invoiceId);

                } else if (tag.equals(InvoiceNotifications.invoiceCreateTag)) {
                    // streamId is present only for create requests, which stored it with addValue.
                    Integer streamId = (Integer) requestAttributes.getValue("streamId");
                    requestnotification.addValueForKey("streamId", streamId);
                }

            }
        } else {
            requestnotification.setRequestName(failNotification(requestAttributes.getTag()));
        }

        return requestnotification;
    }


    /**
     * Posts at once rather than through onPostExecute. error is added only when non-null, so a
     * missing response produces a notification without an "error" key.
     */
    public void postFailNotification(String tag, String error) {
        RequestNotification requestnotification = new RequestNotification();
        requestnotification.setRequestName(failNotification(tag));
        if (error != null) {
            requestnotification.addValueForKey("error", error);
        }

        ObservingService.getInstance().postNotification(requestnotification);
    }

    /**
     * Returns null for a tag that matches none of the four invoice tags; failNotification and
     * badNotification behave the same way.
     */
    public String successNotification(String tag) {
        String successNotification = null;
        if (tag.equals(InvoiceNotifications.invoiceDownloadTag)) {
            successNotification = InvoiceNotifications.invoiceDownloadCompleteNotification;
        } else if (tag.equals(InvoiceNotifications.invoiceCreateTag)) {
            successNotification = InvoiceNotifications.invoiceCreateCompleteNotification;
        } else if (tag.equals(InvoiceNotifications.invoiceCancelTag)) {
            successNotification = InvoiceNotifications.invoiceCancelCompleteNotification;
        } else if (tag.equals(InvoiceNotifications.invoiceDeclineTag)) {
            successNotification = InvoiceNotifications.invoiceDeclineCompleteNotification;
        }
        return successNotification;
    }

    public String failNotification(String tag) {
        String failNotification = null;
        if (tag.equals(InvoiceNotifications.invoiceDownloadTag)) {
            failNotification = InvoiceNotifications.invoiceDownloadFailedNotification;
        } else if (tag.equals(InvoiceNotifications.invoiceCreateTag)) {
            failNotification = InvoiceNotifications.invoiceCreateFailedNotification;
        } else if (tag.equals(InvoiceNotifications.invoiceCancelTag)) {
            failNotification = InvoiceNotifications.invoiceCancelFailedNotification;
        } else if (tag.equals(InvoiceNotifications.invoiceDeclineTag)) {
            failNotification = InvoiceNotifications.invoiceDeclineFailedNotification;
        }
        return failNotification;
    }

    /**
     * For the download tag, a bad request maps to the same failed notification that
     * failNotification returns. The other three tags have their own bad notifications.
     */
    public String badNotification(String tag) {
        String badNotification = null;
        if (tag.equals(InvoiceNotifications.invoiceDownloadTag)) {
            badNotification = InvoiceNotifications.invoiceDownloadFailedNotification;
        } else if (tag.equals(InvoiceNotifications.invoiceCreateTag)) {
            badNotification = InvoiceNotifications.invoiceCreateBadNotification;
        } else if (tag.equals(InvoiceNotifications.invoiceCancelTag)) {
            badNotification = InvoiceNotifications.invoiceCancelBadNotification;
        } else if (tag.equals(InvoiceNotifications.invoiceDeclineTag)) {
            badNotification = InvoiceNotifications.invoiceDeclineBadNotification;
        }
        return badNotification;
    }

    /**
     * Reads the first error message from a JSON body. If "errors" is an object, the first key from
     * its iterator gives an array whose first string is returned. Otherwise "errors" is read as an
     * array, and if that throws, the top-level "error" string is used. Any exception leaves the
     * result null.
     */
    protected String _getError(String jsonString) {
        String error = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONObject errors = Utilities.getSafeJSONObject(jsonObject, "errors");
            if (errors != null) {
                String errorKey = (String) errors.keys().next();
                JSONArray errorsString = Utilities.getSafeJSONArray(errors, errorKey);
                error = errorsString.getString(0);
            } else {
                try {
                    JSONArray errorsString = Utilities.getSafeJSONArray(jsonObject, "errors");
                    error = errorsString.getString(0);
                } catch (Exception e) {
                    error = Utilities.getSafeString(jsonObject, "error");
                }
            }
        } catch (JSONException e) {
        } catch (Exception ee) {

        }
        return error;
    }
}

/*
 * Builds payment requests (checkouts of several entity kinds, an escrow balance query and an
 * invoice release), sends each on a background thread through AsyncTask, and turns the server's
 * reply into a RequestNotification posted through ObservingService. Each request method reads the
 * session cookie into _cookie, builds a JSON body holding one "inputs" entry plus "headers", puts
 * the provider and app credentials into the query string of a URL under /v1/payment, and calls
 * execute with a tagged RequestAttributes. doInBackground makes the HTTP call with that cookie and
 * hands the response to parseResult. The tag then picks both the parsing branch and the posted
 * notification name.
 */
package api;

import android.content.Context;
import android.os.AsyncTask;

import config.Constants;

import environment.EnvironmentManager;

import exception.IllegalEnvironmentException;

import java.io.UnsupportedEncodingException;

import model.Proposal;

import notifications.PaymentNotifications;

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
 * Each instance can carry only one request, because AsyncTask throws IllegalStateException when
 * execute is called a second time on the same object, so callers need a fresh PaymentManager per
 * call.
 */
public class PaymentManager extends AsyncTask<RequestAttributes, Void, RequestNotification> implements ApiManager {

    /**
     * Used on the calling thread to read the session and load a Proposal, and on the worker thread
     * for the network check.
     */
    protected Context _context;
    /**
     * Written by every request method on the calling thread before execute, then read by
     * doInBackground, so it must be set before the task starts.
     */
    private String _cookie;

    public PaymentManager(Context context) {
        _context = context;
    }

    /**
     * Body is {"inputs":[{"type":"HourlieEntity","id":hourlieId}],"headers":{...}}, and the id is
     * also stored on the attributes so that a successful parse can hand it back to observers.
     */
    public void checkOutHourlie(Integer hourlieId, String paymentProvider) {
        // Read outside the try, so a failure in the session lookup is not caught by the handler
        // below.
        _cookie = (String) new SessionManager(_context).getUserDetails().get("cookieId");
        try {
            JSONObject objHeader = new JSONObject();
            objHeader.put("deviceType", "android");
            objHeader.put("paymentGatewayVersion", "3.0");

            JSONObject objInput = new JSONObject();
            objInput.put("type", "HourlieEntity");
            objInput.put("id", hourlieId);

            JSONArray jsonArray = new JSONArray();
            jsonArray.put(objInput);

            JSONObject obj = new JSONObject();
            obj.put("inputs", jsonArray);
            obj.put("headers", objHeader);

            QueryStringBuilder builder = new QueryStringBuilder();
            builder.add("provider", paymentProvider);
            builder.add("app_id", EnvironmentManager.getInstance().appId());
            builder.add("app_key", EnvironmentManager.getInstance().appKey());

            // Result is the environment base followed by "/v1/payment/checkout?" and the builder's
            // query string, which carries provider, app_id and app_key.
            String url = new StringBuilder().append(EnvironmentManager.getInstance().enviroment()).append("/v1/payment").append("/").append("checkout").append("?").append(builder.toString()).toString();
            String tag = PaymentNotifications.checkoutHourlieTag;

            RequestAttributes attributes = new RequestAttributes(url, tag);
            attributes.setMethod(Constants.HTTP_POST_METHOD);
            attributes.setSingleEntity(obj.toString());
            attributes.addValue("hourlieId", hourlieId);

            // If building throws, the empty handler skips execute, so no request is sent and no
            // notification, success or fail, is ever posted.
            execute(attributes);
        } catch (UnsupportedEncodingException | IllegalEnvironmentException | JSONException e) {

        }
    }

    /**
     * Sends a ProjectUpgradeEntity with featuredType "U". No id is stored on the attributes, so a
     * success notification carries only nextUrl.
     */
    public void checkOutJob(Integer jobId, String paymentProvider) {
        _cookie = (String) new SessionManager(_context).getUserDetails().get("cookieId");
        try {
            JSONObject objHeader = new JSONObject();
            objHeader.put("deviceType", "android");
            objHeader.put("paymentGatewayVersion", "3.0");

            JSONObject objInput = new JSONObject();
            objInput.put("type", "ProjectUpgradeEntity");
            objInput.put("id", jobId);
            objInput.put("featuredType", "U");

            JSONArray jsonArray = new JSONArray();
            jsonArray.put(objInput);

            JSONObject obj = new JSONObject();
            obj.put("inputs", jsonArray);
            obj.put("headers", objHeader);

            QueryStringBuilder builder = new QueryStringBuilder();
            builder.add("provider", paymentProvider);
            builder.add("app_id", EnvironmentManager.getInstance().appId());
            builder.add("app_key", EnvironmentManager.getInstance().appKey());

            String url = new StringBuilder().append(EnvironmentManager.getInstance().enviroment()).append("/v1/payment").append("/").append("checkout").append("?").append(builder.toString()).toString();
            String tag = PaymentNotifications.checkoutJobUrgentTag;

            RequestAttributes attributes = new RequestAttributes(url, tag);
            attributes.setMethod(Constants.HTTP_POST_METHOD);
            attributes.setSingleEntity(obj.toString());

            execute(attributes);
        } catch (UnsupportedEncodingException | IllegalEnvironmentException | JSONException e) {

        }
    }

    /**
     * Unlike the other checkouts, it needs proposal data in the body, so the Proposal is loaded
     * synchronously on the calling thread before the request is built.
     */
    public void checkOutProposal(Integer proposalId, String paymentProvider) {
        _cookie = (String) new SessionManager(_context).getUserDetails().get("cookieId");
        Proposal proposal = new Proposal(_context, proposalId);
        proposal.load();
        try {
            JSONObject objHeader = new JSONObject();
            objHeader.put("deviceType", "android");
            objHeader.put("paymentGatewayVersion", "3.0");

            JSONObject objTarget = new JSONObject();
            // In targetBalance the proposal's recipient goes in as memberId and its sender as
            // payeeId, together with the proposal's job as projectId.
            objTarget.put("memberId", proposal.getRecepientId());
            objTarget.put("payeeId", proposal.getSenderId());
            objTarget.put("projectId", proposal.getJobId());

            JSONObject objInput = new JSONObject();
            objInput.put("type", "InitialDepositEntity");
            objInput.put("id", proposalId);
            objInput.put("targetBalance", objTarget);

            JSONArray jsonArray = new JSONArray();
            jsonArray.put(objInput);

            JSONObject obj = new JSONObject();
            obj.put("inputs", jsonArray);
            obj.put("headers", objHeader);

            QueryStringBuilder builder = new QueryStringBuilder();
            builder.add("provider", paymentProvider);
            builder.add("app_id", EnvironmentManager.getInstance().appId());
            builder.add("app_key", EnvironmentManager.getInstance().appKey());

            String url = new StringBuilder().append(EnvironmentManager.getInstance().enviroment()).append("/v1/payment").append("/").append("checkout").append("?").append(builder.toString()).toString();
            String tag = PaymentNotifications.checkoutProposalAcceptedTag;

            RequestAttributes attributes = new RequestAttributes(url, tag);
            attributes.setMethod(Constants.HTTP_POST_METHOD);
            attributes.setSingleEntity(obj.toString());

            execute(attributes);
        } catch (UnsupportedEncodingException | IllegalEnvironmentException | JSONException e) {

        }
    }

    /**
     * A GET with no body. Project and seller go into the query string and are also kept on the
     * attributes, so the completion notification can echo them. No JSON is built here, which is
     * why JSONException is absent from the catch.
     */
    public void queryEscrowBalance(Integer projectId, Integer sellerId) {
        _cookie = (String) new SessionManager(_context).getUserDetails().get("cookieId");
        try {
            QueryStringBuilder builder = new QueryStringBuilder();
            builder.add("project", projectId);
            builder.add("seller", sellerId);
            builder.add("app_id", EnvironmentManager.getInstance().appId());
            builder.add("app_key", EnvironmentManager.getInstance().appKey());

            String url = new StringBuilder().append(EnvironmentManager.getInstance().enviroment()).append("/v1/payment").append("/").append("escrowBalance").append("?").append(builder.toString()).toString();
            String tag = PaymentNotifications.queryEscrowTag;

            RequestAttributes attributes = new RequestAttributes(url, tag);
            attributes.setMethod(Constants.HTTP_GET_METHOD);
            attributes.addValue("projectId", projectId);
            attributes.addValue("sellerId", sellerId);

            execute(attributes);
        } catch (UnsupportedEncodingException | IllegalEnvironmentException e) {

        }
    }

    /**
     * Uses the same PayInvoiceEntity body as checkOutInvoice, but consumeEscrow is always "1" and
     * the provider is fixed as "pph". Its tag takes a parseResult branch that reports success on
     * any 200, even without a nextUrl.
     */
    public void releaseInvoiceFunds(Integer invoiceId) {
        _cookie = (String) new SessionManager(_context).getUserDetails().get("cookieId");
        try {
            JSONObject objHeader = new JSONObject();
            objHeader.put("deviceType", "android");
            objHeader.put("consumeEscrow", "1");
            objHeader.put("paymentGatewayVersion", "3.0");

            JSONObject objInput = new JSONObject();
            objInput.put("type", "PayInvoiceEntity");
            objInput.put("id", invoiceId);

            JSONArray jsonArray = new JSONArray();
            jsonArray.put(objInput);

            JSONObject obj = new JSONObject();
            obj.put("inputs", jsonArray);
            obj.put("headers", objHeader);

            QueryStringBuilder builder = new QueryStringBuilder();
            builder.add("provider", "pph");
            builder.add("app_id", EnvironmentManager.getInstance().appId());
            builder.add("app_key", EnvironmentManager.getInstance().appKey());

            String url = new StringBuilder().append(EnvironmentManager.getInstance().enviroment()).append("/v1/payment").append("/").append("checkout").append("?").append(builder.toString()).toString();
            String tag = PaymentNotifications.invoiceReleaseTag;

            RequestAttributes attributes = new RequestAttributes(url, tag);
            attributes.setMethod(Constants.HTTP_POST_METHOD);
            attributes.addValue("invoiceId", invoiceId);
            attributes.setSingleEntity(obj.toString());

            execute(attributes);
        } catch (UnsupportedEncodingException | IllegalEnvironmentException | JSONException e) {

        }
    }

    /**
     * useEscrow true sends consumeEscrow "1", false sends "0". The invoice id is stored on the
     * attributes, but the checkout branch of parseResult echoes only hourlieId, so it is not put
     * into the notification.
     */
    public void checkOutInvoice(Integer invoiceId, String paymentProvider, boolean useEscrow) {
        _cookie = (String) new SessionManager(_context).getUserDetails().get("cookieId");
        try {
            JSONObject objHeader = new JSONObject();
            objHeader.put("deviceType", "android");
            objHeader.put("consumeEscrow", useEscrow ? "1" : "0");
            objHeader.put("paymentGatewayVersion", "3.0");

            JSONObject objInput = new JSONObject();
            objInput.put("type", "PayInvoiceEntity");
            objInput.put("id", invoiceId);

            JSONArray jsonArray = new JSONArray();
            jsonArray.put(objInput);

            JSONObject obj = new JSONObject();
            obj.put("inputs", jsonArray);
            obj.put("headers", objHeader);

            QueryStringBuilder builder = new QueryStringBuilder();
            builder.add("provider", paymentProvider);
            builder.add("app_id", EnvironmentManager.getInstance().appId());
            builder.add("app_key", EnvironmentManager.getInstance().appKey());

            String url = new StringBuilder().append(EnvironmentManager.getInstance().enviroment()).append("/v1/payment").append("/").append("checkout").append("?").append(builder.toString()).toString();
            String tag = PaymentNotifications.invoiceAcceptTag;

            RequestAttributes attributes = new RequestAttributes(url, tag);
            attributes.setMethod(Constants.HTTP_POST_METHOD);
            attributes.addValue("invoiceId", invoiceId);
            attributes.setSingleEntity(obj.toString());

            execute(attributes);
        } catch (UnsupportedEncodingException | IllegalEnvironmentException | JSONException e) {

        }
    }

    /**
     * Sends a PayDepositRequestEntity. No id is stored on the attributes, so success carries only
     * nextUrl.
     */
    public void checkOutDeposit(Integer depositId, String paymentProvider) {
        _cookie = (String) new SessionManager(_context).getUserDetails().get("cookieId");
        try {
            JSONObject objHeader = new JSONObject();
            objHeader.put("deviceType", "android");
            objHeader.put("paymentGatewayVersion", "3.0");

            JSONObject objInput = new JSONObject();
            objInput.put("type", "PayDepositRequestEntity");
            objInput.put("id", depositId);

            JSONArray jsonArray = new JSONArray();
            jsonArray.put(objInput);

            JSONObject obj = new JSONObject();
            obj.put("inputs", jsonArray);
            obj.put("headers", objHeader);

            QueryStringBuilder builder = new QueryStringBuilder();
            builder.add("provider", paymentProvider);
            builder.add("app_id", EnvironmentManager.getInstance().appId());
            builder.add("app_key", EnvironmentManager.getInstance().appKey());

            String url = new StringBuilder().append(EnvironmentManager.getInstance().enviroment()).append("/v1/payment").append("/").append("checkout").append("?").append(builder.toString()).toString();
            String tag = PaymentNotifications.checkoutDepositAcceptedTag;

            RequestAttributes attributes = new RequestAttributes(url, tag);
            attributes.setMethod(Constants.HTTP_POST_METHOD);
            attributes.setSingleEntity(obj.toString());

            execute(attributes);
        } catch (UnsupportedEncodingException | IllegalEnvironmentException | JSONException e) {

        }
    }
    /**
     * Runs on the worker thread and reads only params[0], matching the single RequestAttributes
     * each request method passes to execute.
     */
    @Override
    protected RequestNotification doInBackground(RequestAttributes... params) {
        RequestNotification notification = null;

        RequestAttributes attributes = params[0];
        // When offline, the fail name is posted straight from this worker thread and null is
        // returned, so onPostExecute posts nothing more.
        if (!NetworkManager.getInstance().isNetworkAvailable(_context)) {
            postFailNotification(attributes.getTag(), "offline");
        } else {
            // The HTTP verb comes from the attributes: POST with the single JSON entity for
            // checkouts, GET for the escrow query.
            HttpClientBuilder builder = new HttpClientBuilder(attributes.getMethod(), attributes);
            builder.setCookie(_cookie);
            // A null response posts the fail notification here, as the offline path does, and
            // leaves the notification null.
            HttpResponse result = builder.makeRequest(attributes.getUrl());
            if (result != null) {
                notification = parseResult(result, attributes);
            } else {
                postFailNotification(attributes.getTag(), "no response");
            }
        }
        return notification;
    }

    @Override
    protected void onPostExecute(RequestNotification notification) {
        // Only a non-null result is posted. Null comes from the offline path or from a missing
        // response, both of which have already posted.
        if (notification != null) {
            ObservingService.getInstance().postNotification(notification);
        }
    }

    /**
     * Always records the status code, then branches on the tag. For example, a 200 for
     * queryEscrowTag with body {"available_balance":12.5} yields the escrow completion name with
     * availableBalance 12.5 plus the original projectId and sellerId.
     */
    @Override
    public RequestNotification parseResult(HttpResponse result, RequestAttributes attributes) {
        Integer statuscode = result.getStatusLine().getStatusCode();
        RequestNotification requestnotification = new RequestNotification();

        // The body is read whatever the status, but only the 200 branches use it.
        String jsonstring = Utilities.extractJsonAsString(result.getEntity());

        String tag = attributes.getTag();

        requestnotification.setStatusCode(statuscode);

        if (statuscode.equals(Constants.STATUS_CODE_OK)) {
            // Success for the escrow query does not depend on the body: an unparsable or missing
            // balance still gives the completion name, with availableBalance null.
            if (tag.equals(PaymentNotifications.queryEscrowTag)) {
                requestnotification.setRequestName(successNotification(attributes.getTag()));
                requestnotification.addValueForKey("projectId", (Integer) attributes.getValue("projectId"));
                requestnotification.addValueForKey("sellerId", (Integer) attributes.getValue("sellerId"));

                requestnotification.addValueForKey("availableBalance", _getEscrow(jsonstring));
            } else if (tag.equals(PaymentNotifications.invoiceReleaseTag)) {
                requestnotification.setRequestName(successNotification(attributes.getTag()));
                requestnotification.addValueForKey("invoiceId", (Integer) attributes.getValue("invoiceId"));

                requestnotification.addValueForKey("nextUrl", _getNextUrl(jsonstring));
            } else {
                // Checkouts only succeed when the server hands back a URL to continue payment at
                String nexturl = _getNextUrl(jsonstring);
                // A missing value and the literal text "null" both count as failure. For example,
                // {"nextUrl":"null"} gives the fail name even though the status was 200.
                if (nexturl == null || nexturl.equals("null")) {
                    requestnotification.setRequestName(failNotification(attributes.getTag()));
                } else {
                    requestnotification.addValueForKey("nextUrl", nexturl);
                    requestnotification.setRequestName(successNotification(attributes.getTag()));
                    // Only the hourlie checkout echoes its id, because it is the only checkout
                    // that stored one on the attributes.
                    if (tag.equals(PaymentNotifications.checkoutHourlieTag)) {
                        requestnotification.addValueForKey("hourlieId", (Integer) attributes.getValue("hourlieId"));
                    }
                }
            }
        } else {
            // Every non-200 status maps to the fail name, and the status code set above still
            // travels with it.
            requestnotification.setRequestName(failNotification(attributes.getTag()));
        }
        return requestnotification;
    }

    /**
     * The error text is not used. Only the tag's fail name is posted, with no status code or
     * values, so "offline" and "no response" look the same to observers.
     */
    @Override
    public void postFailNotification(String tag, String error) {
        ObservingService.getInstance().postNotification(failNotification(tag));
    }

    /**
     * Maps each of the seven tags to its completion name and returns null for any other tag. The
     * tag must not be null, because equals is called on it.
     */
    @Override
    public String successNotification(String tag) {
        return tag.equals(PaymentNotifications.checkoutHourlieTag) ? PaymentNotifications.checkoutHourlieCompleteNotification :
                tag.equals(PaymentNotifications.checkoutJobUrgentTag) ? PaymentNotifications.checkoutJobUrgentCompleteNotification :
                        tag.equals(PaymentNotifications.checkoutProposalAcceptedTag) ? PaymentNotifications.checkoutProposalAcceptedCompleteNotification :
                                tag.equals(PaymentNotifications.checkoutDepositAcceptedTag) ? PaymentNotifications.checkoutDepositAcceptedCompleteNotification :
                                        tag.equals(PaymentNotifications.queryEscrowTag) ? PaymentNotifications.queryEscrowCompleteNotification :
                                                tag.equals(PaymentNotifications.invoiceReleaseTag) ? PaymentNotifications.invoiceReleaseCompleteNotification :
                                                        tag.equals(PaymentNotifications.invoiceAcceptTag) ? PaymentNotifications.invoiceAcceptCompleteNotification :
                                                                null;
    }

    /**
     * Mirrors successNotification tag for tag with the failed names, null for an unknown tag, and
     * the same non-null requirement.
     */
    @Override
    public String failNotification(String tag) {
        return tag.equals(PaymentNotifications.checkoutHourlieTag) ? PaymentNotifications.checkoutHourlieFailedNotification :
                tag.equals(PaymentNotifications.checkoutJobUrgentTag) ? PaymentNotifications.checkoutJobUrgentFailedNotification :
                        tag.equals(PaymentNotifications.checkoutProposalAcceptedTag) ? PaymentNotifications.checkoutProposalAcceptedFailedNotification :
                                tag.equals(PaymentNotifications.checkoutDepositAcceptedTag) ? PaymentNotifications.checkoutDepositAcceptedFailedNotification :
                                        tag.equals(PaymentNotifications.queryEscrowTag) ? PaymentNotifications.queryEscrowFailedNotification :
                                                tag.equals(PaymentNotifications.invoiceReleaseTag) ? PaymentNotifications.invoiceReleaseFailedNotification :
                                                        tag.equals(PaymentNotifications.invoiceAcceptTag) ? PaymentNotifications.invoiceAcceptFailedNotification :
                                                                null;
    }

    /**
     * Returns null for every tag, so no "bad" notification is defined for payments.
     */
    @Override
    public String badNotification(String tag) {
        return null;
    }

    /**
     * Any parsing failure, including a body that is not a JSON object, leaves s null. For
     * checkouts, parseResult then turns that into the fail name.
     */
    protected String _getNextUrl(String jsonstring) {
        String s = null;
        try {
            JSONObject jsonobject = new JSONObject(jsonstring);
            s = Utilities.getSafeString(jsonobject, "nextUrl");
        } catch (JSONException e) {

        } catch (Exception e) {

        }
        return s;
    }

    /**
     * Reads the snake_case key "available_balance". parseResult republishes it under
     * "availableBalance", and any failure here gives null rather than an error.
     */
    protected Float _getEscrow(String jsonstring) {
        Float f = null;
        try {
            JSONObject jsonobject = new JSONObject(jsonstring);
            f = Utilities.getSafeFloat(jsonobject, "available_balance");
        } catch (JSONException e) {

        } catch (Exception e) {

        }
        return f;
    }
}

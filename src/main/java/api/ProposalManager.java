/*
 * Runs one proposal request per instance, because an AsyncTask executes only once. Each public
 * request method passes a path, tag and method to _attributes, which reads the session cookie and
 * builds the URL. The method then adds body pairs and local values and calls execute.
 * doInBackground sends the request, as multipart when a "path" value is present. parseResult turns
 * the status into the tag's success, bad or fail name, and _parse stores a downloaded proposal or
 * reads a stream id. onPostExecute posts the result, while offline and empty-response failures are
 * posted straight from the worker. _cookie is written before execute and read on the worker, and
 * _builder is written on the worker for abort.
 */
package api;

import adapter.CreateProposalAdapter;

import android.content.Context;
import android.os.AsyncTask;

import config.Constants;

import environment.EnvironmentManager;

import exception.IllegalEnvironmentException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import model.Proposal;
import model.ProposalItem;

import notifications.ProposalNotifications;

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
 * Runs one proposal request per instance (an AsyncTask executes once), in the pattern of
 * InvoiceManager. The result is broadcast through ObservingService under a name chosen from the
 * request tag.
 */
public class ProposalManager extends AsyncTask<RequestAttributes, Void, RequestNotification> implements ApiManager {

    /**
     * Used for the session lookup, the network check and the Proposal and ProposalItem stores.
     */
    protected Context _context;
    /**
     * Written by _attributes on the calling thread before execute, then set on the HTTP client in
     * doInBackground.
     */
    protected String _cookie;
    // Set once doInBackground starts, so abort() may find it still null.
    private volatile HttpClientBuilder _builder;

    public ProposalManager(Context context) {
        super();
        _context = context;
    }

    /**
     * Stores the proposal and its items; success carries "proposalId".
     */
    public void getProposal(Integer proposalId) {
        // For example, proposalId 42 gives <environment>/v1/proposal/42?app_id=…&app_key=… as a
        // GET.
        RequestAttributes requestAttributes = _attributes("/" + proposalId, ProposalNotifications.proposalDownloadTag, Constants.HTTP_GET_METHOD);
        if (requestAttributes != null) {
            // Kept on the device, not sent, so parseResult can copy it into the success
            // notification.
            requestAttributes.addValue("proposalId", proposalId);
            this.execute(requestAttributes);
        }
    }

    /**
     * With an attachment path the request goes out as a multipart upload with the file under
     * "file". Success carries the "streamId" of the reply.
     */
    public void createProposal(String unit, String entityType, Integer entityId, Integer userId, String title,
                               ArrayList<CreateProposalAdapter.ProposalAdapterItem> items, Integer deposit, String attachmentPath) {
        // An empty path posts to <environment>/v1/proposal itself.
        RequestAttributes requestAttributes = _attributes("", ProposalNotifications.proposalPostedTag, Constants.HTTP_POST_METHOD);
        if (requestAttributes != null) {
            requestAttributes.addPair("unit", unit);
            requestAttributes.addPair("entity_type", entityType);
            requestAttributes.addPair("entity_id", entityId.toString());
            requestAttributes.addPair("user_id", userId.toString());
            requestAttributes.addPair("title", title);
            // Items are numbered from 0, so two items send items[0][description], items[0][price],
            // items[1][description] and items[1][price].
            for (int i = 0; i < items.size(); i++) {
                requestAttributes.addPair("items[" + i + "][description]", items.get(i).getDescription());
                requestAttributes.addPair("items[" + i + "][price]", items.get(i).getPrice());
            }
            requestAttributes.addPair("deposit", deposit.toString());
            // A null attachmentPath is stored as well, and then doInBackground finds no path and
            // sends a plain request.
            requestAttributes.addValue("path", attachmentPath);
            this.execute(requestAttributes);
        }
    }

    public void cancelProposal(Integer proposalId, Integer streamId, String reason) {
        _changeProposal(proposalId, streamId, reason, "cancel", ProposalNotifications.proposalCancelTag);
    }

    public void declineProposal(Integer proposalId, Integer streamId, String reason) {
        _changeProposal(proposalId, streamId, reason, "decline", ProposalNotifications.proposalDeclineTag);
    }

    /**
     * Stops the request under way and cancels the task, whether or not it has started.
     */
    public boolean abort() {
        // The volatile field is read once into a local, so the null check and the abort call see
        // the same builder even if the worker sets it in between.
        HttpClientBuilder builder = _builder;
        if (builder != null) {
            builder.abort();
        }
        // Cancelling with interrupt also means AsyncTask skips onPostExecute, so no parsed result
        // is posted afterwards.
        this.cancel(true);
        return true;
    }

    private void _changeProposal(Integer proposalId, Integer streamId, String reason, String action, String tag) {
        // For example, proposal 42 with "cancel" posts to /v1/proposal/42/cancel, and with
        // "decline" to /v1/proposal/42/decline.
        RequestAttributes requestAttributes = _attributes("/" + proposalId + "/" + action, tag, Constants.HTTP_POST_METHOD);
        if (requestAttributes != null) {
            requestAttributes.addValue("proposalId", proposalId);
            // Both ids stay local, so the success notification can name which proposal and stream
            // changed.
            requestAttributes.addValue("streamId", streamId);
            requestAttributes.addPair("reason", reason);
            this.execute(requestAttributes);
        }
    }

    /**
     * Reads the session cookie and builds a request for <environment>/v1/proposal<path>. An
     * unknown environment gives null, and then no request runs and nothing is posted.
     */
    private RequestAttributes _attributes(String path, String tag, String method) {
        // The cookie is read even when the environment lookup below fails.
        _cookie = new SessionManager(_context).getUserDetails().get("cookieId");
        try {
            QueryStringBuilder qs = new QueryStringBuilder();
            qs.add("app_id", EnvironmentManager.getInstance().appId());
            qs.add("app_key", EnvironmentManager.getInstance().appKey());

            // The path sits between /v1/proposal and the query string, which carries app_id and
            // app_key.
            String url = EnvironmentManager.getInstance().enviroment() + "/v1/proposal" + path + "?" + qs.toString();
            RequestAttributes requestAttributes = new RequestAttributes(url, tag);
            requestAttributes.setMethod(method);
            return requestAttributes;
        } catch (UnsupportedEncodingException | IllegalEnvironmentException e) {
            return null;
        }
    }

    /**
     * When offline, a fail notification with error "offline" is posted here and null is returned.
     * A null response also returns null, and then no notification is posted.
     */
    protected RequestNotification doInBackground(RequestAttributes... params) {
        RequestAttributes requestAttributes = params[0];
        RequestNotification requestnotification = null;

        // The offline check comes before any client is built, so abort finds _builder still null
        // in this case.
        if (!NetworkManager.getInstance().isNetworkAvailable(_context)) {
            postFailNotification(requestAttributes.getTag(), "offline");
        } else {
            HttpClientBuilder httpclient = new HttpClientBuilder(requestAttributes.getMethod(), requestAttributes);
            httpclient.setCookie(_cookie);
            // Published before the blocking request starts, so abort can stop it from the UI
            // thread.
            _builder = httpclient;

            // Only createProposal stores "path"; a non-null path sends the file as a multipart
            // part named "file".
            String path = (String) requestAttributes.getValue("path");
            HttpResponse response = path != null
                    ? httpclient.makeMultiPartEntityRequest(requestAttributes.getUrl(), path, "file", null)
                    : httpclient.makeRequest(requestAttributes.getUrl());
            if (response != null) {
                // Parsing, and any storing of the proposal, runs here on the worker thread.
                requestnotification = parseResult(response, requestAttributes);
            } else {
                postFailNotification(requestAttributes.getTag(), null);
            }
        }

        return requestnotification;
    }

    @Override
    protected void onPostExecute(RequestNotification result) {
        // A null result means the failure was already posted from doInBackground, so nothing is
        // posted twice.
        if (result != null) {
            ObservingService.getInstance().postNotification(result);
        }
    }

    /**
     * 400 gives the bad notification with the validation error under "error"; 200 with a usable
     * body gives the success notification; anything else the fail notification.
     */
    public RequestNotification parseResult(HttpResponse result, RequestAttributes requestAttributes) {
        int statusCode = result.getStatusLine().getStatusCode();
        RequestNotification requestnotification = new RequestNotification();
        // The body is read once before branching, because the 400 branch needs it for the
        // validation error and the 200 branch needs it for _parse.
        String jsonString = Utilities.extractJsonAsString(result.getEntity());
        String tag = requestAttributes.getTag();
        requestnotification.setStatusCode(statusCode);

        // For a download tag badNotification gives null, so the notification carries no name.
        if (statusCode == Constants.STATUS_CODE_BAD_REQUEST) {
            requestnotification.setRequestName(badNotification(tag));
            requestnotification.addValueForKey("error", Utilities.getValidationError(jsonString));
        } else if (statusCode == Constants.STATUS_CODE_OK && _parse(tag, jsonString, requestAttributes) != null) {
            requestnotification.setRequestName(successNotification(tag));
            // A posted proposal has no proposalId value, so that key is left out for it.
            if (!tag.equals(ProposalNotifications.proposalPostedTag)) {
                requestnotification.addValueForKey("proposalId", requestAttributes.getValue("proposalId"));
            }
            // A download has no streamId value. For a posted proposal, streamId is the value
            // _parse stored from the reply.
            if (!tag.equals(ProposalNotifications.proposalDownloadTag)) {
                requestnotification.addValueForKey("streamId", requestAttributes.getValue("streamId"));
            }
        } else {
            requestnotification.setRequestName(failNotification(tag));
        }

        return requestnotification;
    }

    /**
     * Cancel and decline need no body. A posted proposal's reply {"id","stream_id"} gives the
     * stream id; a download's "data" is stored. Null means the reply could not be used.
     */
    protected Boolean _parse(String tag, String jsonString, RequestAttributes requestAttributes) {
        // Cancel and decline succeed on any 200 body, even an empty or non-JSON one.
        if (tag.equals(ProposalNotifications.proposalCancelTag) || tag.equals(ProposalNotifications.proposalDeclineTag)) {
            return true;
        }
        try {
            JSONObject rootObject = new JSONObject(jsonString);
            if (tag.equals(ProposalNotifications.proposalPostedTag)) {
                Integer streamId = Utilities.getSafeInteger(rootObject, "stream_id");
                requestAttributes.addValue("streamId", streamId);
                // A reply without "stream_id" still stores the null streamId but makes the request
                // fail.
                return streamId == null ? null : true;
            }
            // Every other tag reaches here, so a download stores its "data" object.
            return _createProposal(Utilities.getSafeJSONObject(rootObject, "data"));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Replaces the stored proposal and its items, in the pattern of InvoiceParser._createInvoice.
     * A missing object or id stores nothing and returns null.
     */
    protected Boolean _createProposal(JSONObject object) {
        // A null object and a missing or zero id both give 0. For example, {"id":0} stores nothing
        // and returns null.
        Integer proposalId = object == null ? 0 : Utilities.getSafeInteger(object, "id", 0);
        if (proposalId == 0) {
            return null;
        }
        Proposal proposal = new Proposal(_context, proposalId);
        // The old stored row is removed first, so the later add writes the reply's version instead
        // of adding a second one.
        proposal.remove();
        proposal.setJobId(Utilities.getSafeInteger(object, "job_id", 0));
        proposal.setSenderId(Utilities.getSafeInteger(object, "sender_id", 0));
        proposal.setRecepientId(Utilities.getSafeInteger(object, "recipient_id", 0));
        proposal.setStatus(Utilities.getSafeString(object, "status", ""));
        proposal.setAmount(Utilities.getSafeFloat(object, "amount"));
        proposal.setDeposit(Utilities.getSafeFloat(object, "deposit"));
        proposal.setUnit(Utilities.getSafeString(object, "unit", ""));
        proposal.setQuantity(Utilities.getSafeInteger(object, "quantity", 0));
        proposal.setCreatedAt(Utilities.getSafeString(object, "created_at", ""));

        // Every stored item of this proposal is removed before the reply's items are added, so a
        // reply with fewer items leaves none behind.
        new ProposalItem(_context).remove(proposalId);
        JSONArray items = Utilities.getSafeJSONArray(object, "items");
        // A missing "items" array skips the loop, and the proposal is stored with no items.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = Utilities.getSafeJSONObjectFromArray(items, i);
            // An entry that is not an object is skipped, and the remaining ones are still stored.
            if (item != null) {
                ProposalItem proposalItem = new ProposalItem(_context);
                proposalItem.setParentId(proposalId);
                proposalItem.setDescription(Utilities.getSafeString(item, "description", ""));
                proposalItem.setNetRate(Utilities.getSafeFloat(item, "net_rate"));
                proposalItem.add();
            }
        }

        // The proposal row is written last, after its items.
        proposal.add();
        return true;
    }

    /**
     * Posts immediately on the calling thread. A null error leaves the "error" key out.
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
     * An unknown tag gives null, and so does failNotification for it.
     */
    public String successNotification(String tag) {
        String successNotification = null;
        if (tag.equals(ProposalNotifications.proposalDownloadTag)) {
            successNotification = ProposalNotifications.proposalDownloadCompleteNotification;
        } else if (tag.equals(ProposalNotifications.proposalPostedTag)) {
            successNotification = ProposalNotifications.proposalPostedCompleteNotification;
        } else if (tag.equals(ProposalNotifications.proposalCancelTag)) {
            successNotification = ProposalNotifications.proposalCancelCompleteNotification;
        } else if (tag.equals(ProposalNotifications.proposalDeclineTag)) {
            successNotification = ProposalNotifications.proposalDeclineCompleteNotification;
        }
        return successNotification;
    }

    public String failNotification(String tag) {
        String failNotification = null;
        if (tag.equals(ProposalNotifications.proposalDownloadTag)) {
            failNotification = ProposalNotifications.proposalDownloadFailedNotification;
        } else if (tag.equals(ProposalNotifications.proposalPostedTag)) {
            failNotification = ProposalNotifications.proposalPostedFailedNotification;
        } else if (tag.equals(ProposalNotifications.proposalCancelTag)) {
            failNotification = ProposalNotifications.proposalCancelFailedNotification;
        } else if (tag.equals(ProposalNotifications.proposalDeclineTag)) {
            failNotification = ProposalNotifications.proposalDeclineFailedNotification;
        }
        return failNotification;
    }

    /**
     * A download has no bad notification, so a 400 on it posts nothing (as for invoices).
     */
    public String badNotification(String tag) {
        String badNotification = null;
        if (tag.equals(ProposalNotifications.proposalPostedTag)) {
            badNotification = ProposalNotifications.proposalPostedBadNotification;
        } else if (tag.equals(ProposalNotifications.proposalCancelTag)) {
            badNotification = ProposalNotifications.proposalCancelBadNotification;
        } else if (tag.equals(ProposalNotifications.proposalDeclineTag)) {
            badNotification = ProposalNotifications.proposalDeclineBadNotification;
        }
        return badNotification;
    }
}

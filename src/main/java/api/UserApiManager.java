/*
 * Sends the app's user requests (list paging, login and logout, account creation and linking,
 * profile and currency edits, image upload, contact, online and guest checks) to the environment's
 * /v1/user endpoints, and turns each reply into a RequestNotification posted through
 * ObservingService. Each public request method builds a URL carrying app_id and app_key, and packs
 * a tag, HTTP method, body pairs and local values into RequestAttributes before calling execute.
 * doInBackground sends the request with _cookie attached, and parseResult maps the status code and
 * tag to a success, fail or bad notification name plus extra values; onPostExecute posts that
 * note. An AsyncTask can be executed only once, so every request needs a new instance. _cookie,
 * _nextUrl and _context are the state that the request method, the background work and the parser
 * share.
 */
package api;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import config.Constants;

import environment.EnvironmentManager;

import exception.IllegalEnvironmentException;

import java.io.UnsupportedEncodingException;
import java.util.List;

import model.HourlieFavourite;
import model.JobFavourite;

import notifications.StreamNotifications;
import notifications.UserNotifications;

import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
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
 * Runs one request per instance: execute takes the RequestAttributes, there is no progress value,
 * and doInBackground hands its RequestNotification to onPostExecute.
 */
public class UserApiManager extends AsyncTask<RequestAttributes, Void, RequestNotification> implements ApiManager {

    /**
     * Used to build SessionManager, the favourite stores and the parser, and for the network
     * check.
     */
    protected Context _context;
    /**
     * Session cookie that doInBackground sends with the request. Several request methods reload it
     * from SessionManager's cookieId just before execute; the rest send whatever setCookie left,
     * which is null on a fresh instance.
     */
    protected String _cookie;
    protected JSONObject _json;
    /**
     * Next page URL of the user list: parseResult writes it after a successful list reply, and
     * retrieveUserListNext reads it.
     */
    protected String _nextUrl;

    public UserApiManager(Context context) {
        _context = context;
    }

    public String getCookie() {
        return _cookie;
    }

    public void setCookie(String cookie) {
        _cookie = cookie;
    }

    public String getNextUrl() {
        return _nextUrl;
    }

    /**
     * Lets a new instance page on from the URL that an earlier, already executed list request
     * received, since retrieveUserListNext runs once per instance like every request.
     */
    public void setNextUrl(String nextUrl) {
        _nextUrl = nextUrl;
    }

    /**
     * Requests the first page of the user list with GET; the page and its next URL arrive in
     * parseResult under userListTag. If building the URL throws, the exception is swallowed, so
     * nothing is executed and no notification is posted.
     */
    public void retrieveUserList() {
        try {
            QueryStringBuilder builder = new QueryStringBuilder();
            builder.add("app_id", EnvironmentManager.getInstance().appId());
            builder.add("app_key", EnvironmentManager.getInstance().appKey());
            String baseUrl = EnvironmentManager.getInstance().enviroment() + "/v1/user";
            baseUrl += "?" + builder.toString();
            String token = UserNotifications.userListTag;
            RequestAttributes attributes = new RequestAttributes(baseUrl, token);
            attributes.setMethod(Constants.HTTP_GET_METHOD);

            execute(attributes);
        } catch (UnsupportedEncodingException | IllegalEnvironmentException ex) {
            /* nothing we can do if the url cannot be built */
        }
    }

    /**
     * Uses the same userListTag as retrieveUserList, so listeners get the same complete or failed
     * notification for every page.
     */
    public void retrieveUserListNext() {
        try {
            QueryStringBuilder builder = new QueryStringBuilder();
            builder.add("app_id", EnvironmentManager.getInstance().appId());
            builder.add("app_key", EnvironmentManager.getInstance().appKey());
            // Parameters are joined with '&', so _nextUrl must already contain a query string. It
            // comes from an earlier list request through setNextUrl.
            String baseUrl = _nextUrl + "&" + builder.toString();
            String token = UserNotifications.userListTag;
            RequestAttributes attributes = new RequestAttributes(baseUrl, token);
            attributes.setMethod(Constants.HTTP_GET_METHOD);

            execute(attributes);
        } catch (UnsupportedEncodingException | IllegalEnvironmentException ex) {
            /* nothing we can do if the url cannot be built */
        }
    }

    /**
     * Uploads an image given as a content Uri as a multipart POST to /v1/user/{userId}/image. The
     * Uri travels as a value, not a form pair, and doInBackground uses it only when no path value
     * is set.
     */
    public void postImage(Integer userId, Uri uri) {
        SessionManager session = new SessionManager(_context);
        // Loads the stored cookieId so that doInBackground sends it with the upload.
        _cookie = (String) session.getUserDetails().get("cookieId");

        QueryStringBuilder builder = new QueryStringBuilder();
        try {
            builder.add("app_id", EnvironmentManager.getInstance().appId());
            builder.add("app_key", EnvironmentManager.getInstance().appKey());
            String baseUrl = EnvironmentManager.getInstance().enviroment() + "/v1/user" + "/" + userId + "/" + "image";
            baseUrl += "?" + builder.toString();
            String token = UserNotifications.userPostImageTag;
            RequestAttributes attributes = new RequestAttributes(baseUrl, token);
            attributes.setMethod(Constants.HTTP_POST_METHOD);
            attributes.addValue("uri", uri);
            // userId rides along so that parseResult can put it in the success note.
            attributes.addValue("userId", userId);

            execute(attributes);
        } catch (UnsupportedEncodingException | IllegalEnvironmentException ex) {
            /* nothing we can do if the url cannot be built */
        }
    }

    /**
     * Same request as the Uri overload but with a file path. doInBackground checks path before
     * uri, so the path is used whenever one is present.
     */
    public void postImage(Integer userId, String path) {
        SessionManager session = new SessionManager(_context);
        _cookie = (String) session.getUserDetails().get("cookieId");

        QueryStringBuilder builder = new QueryStringBuilder();
        try {
            builder.add("app_id", EnvironmentManager.getInstance().appId());
            builder.add("app_key", EnvironmentManager.getInstance().appKey());
            String baseUrl = EnvironmentManager.getInstance().enviroment() + "/v1/user" + "/" + userId + "/" + "image";
            baseUrl += "?" + builder.toString();
            String token = UserNotifications.userPostImageTag;
            RequestAttributes attributes = new RequestAttributes(baseUrl, token);
            attributes.setMethod(Constants.HTTP_POST_METHOD);
            attributes.addValue("path", path);
            attributes.addValue("userId", userId);

            execute(attributes);
        } catch (UnsupportedEncodingException | IllegalEnvironmentException ex) {
            /* nothing we can do if the url cannot be built */
        }
    }

    public void login(String email, String password) {

        /* remove favorites for previous user */
        try {
            // Any exception while clearing the favourite stores is swallowed, so a storage problem
            // cannot stop the login request below.
            HourlieFavourite favourites = new HourlieFavourite(_context);
            favourites.removeAll();

            JobFavourite jobFavourites = new JobFavourite(_context);
            jobFavourites.removeAll();
        } catch (Exception ex) {
            /* do nothing */
        }

        // POSTs email and password to /v1/user/login. On success, parseResult saves the session
        // cookie from the reply and reports the user id.
        try {
            QueryStringBuilder builder = new QueryStringBuilder();
            builder.add("app_id", EnvironmentManager.getInstance().appId());
            builder.add("app_key", EnvironmentManager.getInstance().appKey());
            String baseUrl = EnvironmentManager.getInstance().enviroment() + "/v1/user/login";
            baseUrl += "?" + builder.toString();

            String token = UserNotifications.userLoginTag;
            RequestAttributes attributes = new RequestAttributes(baseUrl, token);
            attributes.setMethod(Constants.HTTP_POST_METHOD);
            attributes.addPair("email", email);
            attributes.addPair("password", password);

            // No stored cookie is loaded here, so the request goes out with whatever _cookie
            // holds, which is null on a fresh instance.
            execute(attributes);
        } catch (UnsupportedEncodingException | IllegalEnvironmentException ex) {
            /* nothing we can do if the url cannot be built */
        }
    }

    /**
     * Logs in with an external name and token under the ordinary login tag, so it shares login's
     * notifications and its cookie handling in parseResult.
     */
    public void loginWithToken(String name, String token) {
        try {
            QueryStringBuilder builder = new QueryStringBuilder();
            builder.add("app_id", EnvironmentManager.getInstance().appId());
            builder.add("app_key", EnvironmentManager.getInstance().appKey());
            String baseUrl = EnvironmentManager.getInstance().enviroment() + "/v1/user/loginByToken";
            baseUrl += "?" + builder.toString();

            String t = UserNotifications.userLoginTag;
            RequestAttributes attributes = new RequestAttributes(baseUrl, t);
            attributes.setMethod(Constants.HTTP_POST_METHOD);
            attributes.addPair("name", name);
            attributes.addPair("token", token);
            // This boolean value under key token is separate from the token pair above.
            // parseResult copies it into the success note so listeners can tell a token login from
            // a password login.
            attributes.addValue("token", true);

            execute(attributes);
        } catch (UnsupportedEncodingException | IllegalEnvironmentException ex) {
            /* nothing we can do if the url cannot be built */
        }
    }

    /**
     * Clears the favourite stores, loads the stored cookie and POSTs to /v1/user/logout.
     * parseResult adds no extra values for this tag.
     */
    public void logout() {

        /* remove favorites data before logout */
        try {
            HourlieFavourite favourites = new HourlieFavourite(_context);
            favourites.removeAll();

            JobFavourite jobFavourites = new JobFavourite(_context);
            jobFavourites.removeAll();
        } catch (Exception ex) {
            /* do nothing */
        }

        HourlieFavourite favourites = new HourlieFavourite(_context);
        favourites.removeAll();

        JobFavourite jobFavourites = new JobFavourite(_context);
        jobFavourites.removeAll();

        SessionManager session = new SessionManager(_context);
        _cookie = (String) session.getUserDetails().get("cookieId");
        try {
            QueryStringBuilder builder = new QueryStringBuilder();
            builder.add("app_id", EnvironmentManager.getInstance().appId());
            builder.add("app_key", EnvironmentManager.getInstance().appKey());
            String baseUrl = EnvironmentManager.getInstance().enviroment() + "/v1/user/logout";
            baseUrl += "?" + builder.toString();

            String token = UserNotifications.userLogoutTag;
            RequestAttributes attributes = new RequestAttributes(baseUrl, token);
            attributes.setMethod(Constants.HTTP_POST_METHOD);

            execute(attributes);
        } catch (UnsupportedEncodingException | IllegalEnvironmentException ex) {
            /* nothing we can do if the url cannot be built */
        }
    }

    /**
     * Sends a PUT to /v1/user whose URL carries no user id. The id is attached with addValue,
     * while the currency is sent as a form pair.
     */
    public void setCurrency(Integer id, String currency) {
        SessionManager session = new SessionManager(_context);
        _cookie = (String) session.getUserDetails().get("cookieId");

        try {
            QueryStringBuilder builder = new QueryStringBuilder();
            builder.add("app_id", EnvironmentManager.getInstance().appId());
            builder.add("app_key", EnvironmentManager.getInstance().appKey());
            String baseUrl = EnvironmentManager.getInstance().enviroment() + "/v1/user";
            baseUrl += "?" + builder.toString();

            String token = UserNotifications.userCurrencyTag;
            RequestAttributes attributes = new RequestAttributes(baseUrl, token);
            attributes.setMethod(Constants.HTTP_PUT_METHOD);
            attributes.addValue("userId", id);
            attributes.addPair("currency", currency);

            execute(attributes);
        } catch (UnsupportedEncodingException | IllegalEnvironmentException ex) {
            /* nothing we can do if the url cannot be built */
        }
    }

    /**
     * GETs /v1/user/{userId} with a=online. parseResult reads data.online from the reply and
     * returns it with userId. Unlike getUser, this method loads no stored cookie.
     */
    public void isUserOnline(Integer userId) {
        try {
            QueryStringBuilder builder = new QueryStringBuilder();
            builder.add("a", "online");
            builder.add("app_id", EnvironmentManager.getInstance().appId());
            builder.add("app_key", EnvironmentManager.getInstance().appKey());
            String baseUrl = EnvironmentManager.getInstance().enviroment() + "/v1/user" + "/" + userId;
            baseUrl += "?" + builder.toString();

            String token = UserNotifications.userOnlineTag;
            RequestAttributes attributes = new RequestAttributes(baseUrl, token);
            attributes.setMethod(Constants.HTTP_GET_METHOD);
            attributes.addValue("userId", userId);

            execute(attributes);
        } catch (UnsupportedEncodingException | IllegalEnvironmentException ex) {
            /* nothing we can do if the url cannot be built */
        }
    }

    /**
     * Both values of secondarymode hit the same isguest URL. The flag only selects the tag, so two
     * callers can wait for separate complete notifications; parseResult gives both of them the
     * parser's guestId.
     */
    public void getUserStatus(boolean secondarymode) {
        SessionManager session = new SessionManager(_context);
        _cookie = (String) session.getUserDetails().get("cookieId");

        try {
            QueryStringBuilder builder = new QueryStringBuilder();
            builder.add("app_id", EnvironmentManager.getInstance().appId());
            builder.add("app_key", EnvironmentManager.getInstance().appKey());
            String baseUrl = EnvironmentManager.getInstance().enviroment() + "/v1/user" + "/" + "isguest";
            baseUrl += "?" + builder.toString();

            String token;
            if (!secondarymode)
                token = UserNotifications.userIsGuestTag;
            else
                token = UserNotifications.userIsGuestSecondayTag;
            RequestAttributes attributes = new RequestAttributes(baseUrl, token);
            attributes.setMethod(Constants.HTTP_GET_METHOD);

            execute(attributes);
        } catch (UnsupportedEncodingException | IllegalEnvironmentException ex) {
            /* nothing we can do if the url cannot be built */
        }
    }

    /**
     * Fetches one user with the fields listed in a. The parser handles the body under userViewTag,
     * and the success note carries only userId back.
     */
    public void getUser(Integer userId) {
        SessionManager session = new SessionManager(_context);
        _cookie = (String) session.getUserDetails().get("cookieId");

        try {
            QueryStringBuilder builder = new QueryStringBuilder();
            builder.add("a", "-defaults-,currency,portfolio_items");
            builder.add("app_id", EnvironmentManager.getInstance().appId());
            builder.add("app_key", EnvironmentManager.getInstance().appKey());
            String baseUrl = EnvironmentManager.getInstance().enviroment() + "/v1/user" + "/" + userId;
            baseUrl += "?" + builder.toString();

            String token = UserNotifications.userViewTag;
            RequestAttributes attributes = new RequestAttributes(baseUrl, token);
            attributes.setMethod(Constants.HTTP_GET_METHOD);
            attributes.addValue("userId", userId);

            execute(attributes);
        } catch (UnsupportedEncodingException | IllegalEnvironmentException ex) {
            /* nothing we can do if the url cannot be built */
        }
    }

    /**
     * POSTs a title and text to /v1/user/{userId}/contact. On success the note carries the stream
     * id from the reply's top-level id together with userId. On a bad request it carries the
     * server's error message.
     */
    public void contact(Integer userId, String title, String text) {
        SessionManager session = new SessionManager(_context);
        _cookie = (String) session.getUserDetails().get("cookieId");

        try {
            QueryStringBuilder builder = new QueryStringBuilder();
            builder.add("app_id", EnvironmentManager.getInstance().appId());
            builder.add("app_key", EnvironmentManager.getInstance().appKey());
            String baseUrl = EnvironmentManager.getInstance().enviroment() + "/v1/user" + "/" + userId + "/" + "contact";
            baseUrl += "?" + builder.toString();

            String token = UserNotifications.userContactTag;
            RequestAttributes attributes = new RequestAttributes(baseUrl, token);
            attributes.setMethod(Constants.HTTP_POST_METHOD);
            attributes.addValue("userId", userId);
            attributes.addPair("title", title);
            attributes.addPair("text", text);

            execute(attributes);
        } catch (UnsupportedEncodingException | IllegalEnvironmentException ex) {
            /* nothing we can do if the url cannot be built */
        }
    }

    /**
     * PUTs the profile fields to /v1/user with no id in the URL. userid travels as a value and
     * comes back in the success note.
     */
    public void editUser(Integer userid, String name, String surname, String jobtitle, String about) {
        SessionManager session = new SessionManager(_context);
        _cookie = (String) session.getUserDetails().get("cookieId");

        try {
            QueryStringBuilder builder = new QueryStringBuilder();
            builder.add("app_id", EnvironmentManager.getInstance().appId());
            builder.add("app_key", EnvironmentManager.getInstance().appKey());
            String baseUrl = EnvironmentManager.getInstance().enviroment() + "/v1/user";
            baseUrl += "?" + builder.toString();

            String token = UserNotifications.userEditTag;
            RequestAttributes attributes = new RequestAttributes(baseUrl, token);
            attributes.setMethod(Constants.HTTP_PUT_METHOD);
            attributes.addValue("userId", userid);
            attributes.addPair("fname", name);
            attributes.addPair("lname", surname);
            attributes.addPair("job_title", jobtitle);
            attributes.addPair("about", about);

            execute(attributes);
        } catch (UnsupportedEncodingException | IllegalEnvironmentException ex) {
            /* nothing we can do if the url cannot be built */
        }
    }

    /**
     * Registers an account with a password and loads no cookie. A bad request comes back as
     * userCreateBadNotification with the server's first error.
     */
    public void createUser(String firstName, String lastName, String email, String password) {

        try {
            QueryStringBuilder builder = new QueryStringBuilder();
            builder.add("app_id", EnvironmentManager.getInstance().appId());
            builder.add("app_key", EnvironmentManager.getInstance().appKey());
            String baseUrl = EnvironmentManager.getInstance().enviroment() + "/v1/user";
            baseUrl += "?" + builder.toString();

            String token = UserNotifications.userCreateTag;
            RequestAttributes attributes = new RequestAttributes(baseUrl, token);
            attributes.setMethod(Constants.HTTP_POST_METHOD);
            attributes.addPair("fname", firstName);
            attributes.addPair("lname", lastName);
            attributes.addPair("email", email);
            attributes.addPair("password", password);

            execute(attributes);
        } catch (UnsupportedEncodingException | IllegalEnvironmentException ex) {
            /* nothing we can do if the url cannot be built */
        }
    }

    /**
     * Creates the account from an external token instead of a password; the extra via entry in the
     * query marks this path. The token value flag lets listeners of the shared create tag tell the
     * two paths apart.
     */
    public void createUserWithToken(String firstName, String lastName, String email, String token) {
        try {
            QueryStringBuilder builder = new QueryStringBuilder();
            builder.add("via", "facebook");
            builder.add("app_id", EnvironmentManager.getInstance().appId());
            builder.add("app_key", EnvironmentManager.getInstance().appKey());
            String baseUrl = EnvironmentManager.getInstance().enviroment() + "/v1/user";
            baseUrl += "?" + builder.toString();

            String t = UserNotifications.userCreateTag;
            RequestAttributes attributes = new RequestAttributes(baseUrl, t);
            attributes.setMethod(Constants.HTTP_POST_METHOD);
            attributes.addPair("fname", firstName);
            attributes.addPair("lname", lastName);
            attributes.addPair("email", email);
            attributes.addPair("token", token);
            attributes.addValue("token", true);

            execute(attributes);
        } catch (UnsupportedEncodingException | IllegalEnvironmentException ex) {
            /* nothing we can do if the url cannot be built */
        }
    }

    /**
     * Links an existing email and password account to an external token at /v1/user/connect, with
     * a fixed name pair. It reuses userCreateTag, so its result arrives as a create notification.
     */
    public void connectUser(String email, String password, String token) {
        try {
            QueryStringBuilder builder = new QueryStringBuilder();
            builder.add("via", "facebook");
            builder.add("app_id", EnvironmentManager.getInstance().appId());
            builder.add("app_key", EnvironmentManager.getInstance().appKey());
            String baseUrl = EnvironmentManager.getInstance().enviroment() + "/v1/user" + "/" + "connect";
            baseUrl += "?" + builder.toString();

            String t = UserNotifications.userCreateTag;
            RequestAttributes attributes = new RequestAttributes(baseUrl, t);
            attributes.setMethod(Constants.HTTP_POST_METHOD);
            attributes.addPair("email", email);
            attributes.addPair("password", password);
            attributes.addPair("name", "facebook");
            attributes.addPair("token", token);
            attributes.addValue("token", true);

            execute(attributes);
        } catch (UnsupportedEncodingException | IllegalEnvironmentException ex) {
            /* nothing we can do if the url cannot be built */
        }
    }

    @Override
    protected void onPreExecute() {

    }

    /**
     * Runs on the worker thread; only params[0], the attributes passed to execute, is read.
     */
    @Override
    protected RequestNotification doInBackground(RequestAttributes... params) {
        RequestAttributes attributes = params[0];
        String tag = attributes.getTag();

        /* check network availability */
        if (!NetworkManager.getInstance().isNetworkAvailable(_context)) {
            // When offline, the failure is posted here with error offline, and null is returned so
            // onPostExecute posts nothing more.
            postFailNotification(attributes.getTag(), "offline");
            return null;
        }

        // The builder takes the method and the whole attributes object. The cookie set next is the
        // _cookie chosen by the request method or by setCookie.
        HttpClientBuilder builder = new HttpClientBuilder(attributes.getMethod(), attributes);
        builder.setCookie(_cookie);
        HttpResponse response = null;

        // Image uploads go out as multipart requests under the field name image; every other tag
        // uses a plain request.
        if (tag.equals(UserNotifications.userPostImageTag)) {
            String path = (String) attributes.getValue("path");
            if (path != null) {
                response = builder.makeMultiPartEntityRequest(attributes.getUrl(), path, "image", null);
            } else {
                Uri uri = (Uri) attributes.getValue("uri");
                response = builder.makeMultiPartEntityRequest(attributes.getUrl(), uri, "image", null);
            }

        } else {
            response = builder.makeRequest(attributes.getUrl());
        }

        /* if there is a problem with the response, post a fail notification and return nothing */
        if (response == null) {
            // A null response means the request itself failed. This fail note carries no error
            // value.
            postFailNotification(attributes.getTag(), null);
            return null;
        }

        // The client is stored so that parseResult can read its cookie store after a login reply.
        attributes.setClient(builder.getClient());

        RequestNotification note = parseResult(response, attributes);
        return note;
    }

    @Override
    protected void onPostExecute(RequestNotification result) {

        // A null result always means a fail note was already posted, by the offline check, the
        // null-response check or parseResult, so only a parsed note is sent on.
        if (result == null)
            return;

        ObservingService.getInstance().postNotification(result);
    }

    /**
     * Picks the notification by status code first and by tag second. Example: a login reply with
     * the OK status and a parsed body yields userLoginCompleteNotification with id, plus token for
     * token logins. The same tag with the bad request status yields userLoginBadNotification with
     * the first server error.
     */
    @Override
    public RequestNotification parseResult(HttpResponse response, RequestAttributes attributes) {

        Integer response_code = response.getStatusLine().getStatusCode();
        RequestNotification note = new RequestNotification();
        String jsonAsString = Utilities.extractJsonAsString(response.getEntity());
        String tag = attributes.getTag();
        // Every note this method returns keeps the HTTP status code, including fail notes.
        note.setStatusCode(response_code);

        if (jsonAsString == null) {
            // A null body string fails every tag except an image upload with the OK status; that
            // upload goes on to the parser with a null string.
            if (!response_code.equals(Constants.STATUS_CODE_OK) || !tag.equals(UserNotifications.userPostImageTag)) {
                postFailNotification(attributes.getTag(), null);
                return null;
            }
        }

        // The parser runs for every reply that gets this far, even with an error status. Its
        // Boolean result is checked only under the OK status, where null turns the note into a
        // fail notification.
        UserApiParser parser = new UserApiParser(_context);
        Boolean result = parser.parse(attributes.getTag(), jsonAsString);

        if (response_code.equals(Constants.STATUS_CODE_BAD_REQUEST)) {
            // Only the tags that have a bad notification report the server's message. If the reply
            // has neither an errors nor an error entry, a fail note is posted and null is
            // returned.
            if (tag.equals(UserNotifications.userContactTag) || tag.equals(UserNotifications.userCreateTag) || tag.equals(UserNotifications.userLoginTag) || tag.equals(UserNotifications.userCreateTag) || tag.equals(UserNotifications.userEditTag)) {
                note.setRequestName(badNotification(tag));
                String error = _getErrors(jsonAsString);
                if (error == null) {
                    error = _getError(jsonAsString);
                }
                if (error == null) {
                    postFailNotification(attributes.getTag(), null);
                    return null;
                }
                note.addValueForKey("error", error);
                return note;
            }

            /* default to fail notification */
            note.setRequestName(failNotification(tag));
        } else if (response_code.equals(Constants.STATUS_CODE_OK)) {
            // Under the OK status, a null parser result still fails. Otherwise the success name is
            // set and the tag decides which extra values go on the note.
            if (result == null) {
                note.setRequestName(failNotification(attributes.getTag()));
            } else {
                note.setRequestName(successNotification(attributes.getTag()));
                if (attributes.getTag().equals(UserNotifications.userViewTag)) {
                    note.addValueForKey("userId", (Integer) attributes.getValue("userId"));
                } else if (attributes.getTag().equals(UserNotifications.userLoginTag)) {

                    try {
                        // The session cookie must be saved before success is reported. If the
                        // client or its cookie store cannot be read, a fail note is posted instead
                        // and null is returned.
                        AbstractHttpClient client = (AbstractHttpClient) attributes.getClient();
                        List<Cookie> cookies = client.getCookieStore().getCookies();
                        _processSessionCookie(cookies);
                    } catch (Exception ex) {
                        postFailNotification(attributes.getTag(), null);
                        return null;
                    }

                    // id is null if the body has no readable top-level id.
                    Integer id = _getUserId(jsonAsString);
                    note.addValueForKey("id", id);

                    // The token flag is set only by loginWithToken, so notes for password logins
                    // carry no token key.
                    Boolean isToken = ((Boolean) attributes.getValue("token"));
                    if (isToken != null) {
                        note.addValueForKey("token", isToken);
                    }

                } else if (attributes.getTag().equals(UserNotifications.userIsGuestTag) || attributes.getTag().equals(UserNotifications.userIsGuestSecondayTag)) {
                    // guestId comes from the parser state that parse filled in above.
                    note.addValueForKey("guestId", parser.getGuestId());
                } else if (attributes.getTag().equals(UserNotifications.userContactTag)) {
                    note.addValueForKey("streamId", _getStreamId(jsonAsString));
                    note.addValueForKey("userId", (Integer) attributes.getValue("userId"));
                } else if (attributes.getTag().equals(UserNotifications.userCreateTag)) {
                    // The token flag is set only by createUserWithToken and connectUser, so a
                    // password registration carries no token key.
                    Boolean isToken = ((Boolean) attributes.getValue("token"));
                    if (isToken != null) {
                        note.addValueForKey("token", isToken);
                    }
                } else if (attributes.getTag().equals(UserNotifications.userPostImageTag)) {
                    note.addValueForKey("userId", (Integer) attributes.getValue("userId"));
                } else if (attributes.getTag().equals(UserNotifications.userOnlineTag)) {
                    // online falls back to 0 when the body cannot be read; userId tells listeners
                    // which user was checked.
                    note.addValueForKey("online", _getOnlineStatus(jsonAsString));
                    note.addValueForKey("userId", (Integer) attributes.getValue("userId"));
                } else if (attributes.getTag().equals(UserNotifications.userEditTag)) {
                    note.addValueForKey("userId", (Integer) attributes.getValue("userId"));
                } else if (tag.equals(UserNotifications.userListTag)) {
                    // currentUserList also comes from the parser state that parse filled in.
                    note.addValueForKey("currentUserList", parser.getCurrentUserList());
                    // getNextUrl hands the next page URL to a new instance for retrieveUserListNext.
                    _nextUrl = parser.getNextUrl();
                }
            }
        } else {
            // Any status other than OK or bad request maps to the fail name, and the status code
            // stays on the note.
            note.setRequestName(failNotification(attributes.getTag()));
        }

        return note;
    }

    @Override
    public void postFailNotification(String tag, String error) {
        RequestNotification note = new RequestNotification();
        note.setRequestName(failNotification(tag));
        if (error != null) {
            note.addValueForKey("error", error);
        }
        ObservingService.getInstance().postNotification(note);
    }

    @Override
    public String successNotification(String tag) {
        return tag.equals(UserNotifications.userViewTag) ? UserNotifications.userViewCompleteNotification : tag.equals(UserNotifications.userLoginTag) ? UserNotifications.userLoginCompleteNotification : tag.equals(UserNotifications.userLogoutTag) ? UserNotifications.userLogoutCompleteNotification : tag.equals(UserNotifications.userIsGuestTag) ? UserNotifications.userIsGuestCompleteNotification : tag.equals(UserNotifications.userContactTag) ? UserNotifications.userContactCompleteNotification : tag.equals(UserNotifications.userCurrencyTag) ? UserNotifications.userCurrencyCompleteNotification : tag.equals(UserNotifications.userCreateTag) ? UserNotifications.userCreateCompleteNotification : tag.equals(UserNotifications.userPostImageTag) ? UserNotifications.userPostImageCompleteNotification : tag.equals(UserNotifications.userOnlineTag) ? UserNotifications.userOnlineCompleteNotification : tag.equals(UserNotifications.userIsGuestSecondayTag) ? UserNotifications.userIsGuestSecondayCompleteNotification : tag.equals(UserNotifications.userEditTag) ? UserNotifications.userEditCompleteNotification : tag.equals(UserNotifications.userListTag) ? UserNotifications.userListCompleteNotification : null;
    }

    @Override
    public String failNotification(String tag) {
        return tag.equals(UserNotifications.userViewTag) ? UserNotifications.userViewFailedNotification : tag.equals(UserNotifications.userLoginTag) ? UserNotifications.userLoginFailedNotification : tag.equals(UserNotifications.userLogoutTag) ? UserNotifications.userLogoutFailedNotification : tag.equals(UserNotifications.userIsGuestTag) ? UserNotifications.userIsGuestFailedNotification : tag.equals(UserNotifications.userContactTag) ? UserNotifications.userContactFailedNotification : tag.equals(UserNotifications.userCurrencyTag) ? UserNotifications.userCurrencyFailedNotification : tag.equals(UserNotifications.userCreateTag) ? UserNotifications.userCreateFailedNotification : tag.equals(UserNotifications.userPostImageTag) ? UserNotifications.userPostImageFailedNotification : tag.equals(UserNotifications.userOnlineTag) ? UserNotifications.userOnlineFailedNotification : tag.equals(UserNotifications.userIsGuestSecondayTag) ? UserNotifications.userIsGuestSecondayFailedNotification : tag.equals(UserNotifications.userEditTag) ? UserNotifications.userEditFailedNotification : tag.equals(UserNotifications.userListTag) ? UserNotifications.userListFailedNotification : null;
    }

    @Override
    public String badNotification(String tag) {
        return tag.equals(UserNotifications.userContactTag) ? UserNotifications.userContactBadNotification : tag.equals(UserNotifications.userCreateTag) ? UserNotifications.userCreateBadNotification : tag.equals(UserNotifications.userLoginTag) ? UserNotifications.userLoginBadNotification : tag.equals(UserNotifications.userEditTag) ? UserNotifications.userEditBadNotification : null;
    }

    /**
     * Scans the reply cookies by name and passes each PHPSESSID value to SessionManager. With no
     * match, nothing is stored.
     */
    public void _processSessionCookie(List<Cookie> cookies) {
        for (int i = 0; i < cookies.size(); i++) {
            Cookie cookie = cookies.get(i);
            if (cookie.getName().equals("PHPSESSID")) {
                SessionManager session = new SessionManager(_context);
                session.createUserIdSessionCookie(cookie.getValue());
            }
        }
    }

    /**
     * Reads data.online from the body. If the JSON does not parse or anything else throws, the
     * default 0 is returned. Example: {"data":{"online":1}} gives 1.
     */
    protected Integer _getOnlineStatus(String jsonString) {
        Integer online = 0;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONObject data = Utilities.getSafeJSONObject(jsonObject, "data");
            online = Utilities.getSafeInteger(data, "online");
        } catch (JSONException e) {
        } catch (Exception e) {
        }
        return online;
    }

    /**
     * Reads the top-level id; on any exception the result stays null. Example: {"id":42} gives 42.
     */
    protected Integer _getUserId(String jsonString) {
        Integer id = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            id = Utilities.getSafeInteger(jsonObject, "id");
        } catch (JSONException e) {
        } catch (Exception e) {
        }
        return id;
    }

    /**
     * Reads a single top-level error string; parseResult uses it only when _getErrors finds
     * nothing.
     */
    protected String _getError(String jsonString) {
        String error = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            error = Utilities.getSafeString(jsonObject, "error");
        } catch (JSONException e) {
        } catch (Exception e) {
        }
        return error;
    }

    /**
     * Returns the first message from errors, which may be an object or an array. Example:
     * {"errors":{"email":["taken"]}} gives taken, and {"errors":["bad"]} gives bad. Any exception
     * leaves the result null.
     */
    protected String _getErrors(String jsonString) {
        String error = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONObject errorObject = Utilities.getSafeJSONObject(jsonObject, "errors");
            if (errorObject != null) {
                JSONArray array;
                // Takes whichever key the iterator returns first, and only the first message under
                // that key.
                String key = (String) errorObject.keys().next();
                array = Utilities.getSafeJSONArray(errorObject, key);
                error = array.getString(0);
            } else {
                // When errors is not an object, it is read as an array. Any exception here is
                // caught below and leaves error null.
                JSONArray array = Utilities.getSafeJSONArray(jsonObject, "errors");
                error = array.getString(0);
            }
        } catch (JSONException ex) {
        } catch (Exception ex) {
        }
        return error;
    }

    /**
     * Reads the reply's top-level id as the stream id, passing 0 as a third argument, which
     * _getUserId does not. If parsing throws, the result stays null.
     */
    protected Integer _getStreamId(String jsonString) {
        Integer streamId = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            streamId = Utilities.getSafeInteger(jsonObject, "id", 0);
        } catch (JSONException e) {
        } catch (Exception e) {
        }
        return streamId;
    }
}

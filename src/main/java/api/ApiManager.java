/*
 * Contract for request handlers: parse an HTTP response into a notification, and map request tags
 * to outcome notification names.
 */
package api;

import org.apache.http.HttpResponse;

public interface ApiManager {

    public RequestNotification parseResult(HttpResponse result, RequestAttributes attributes);
    public void postFailNotification(String requestName, String error);
    public String successNotification(String tag);
    public String failNotification(String tag);
    public String badNotification(String tag);

}

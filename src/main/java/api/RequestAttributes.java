/*
 * Holds one request as a manager builds it. The URL, including its query, and the tag are fixed at
 * construction, and the method and body are set afterwards. Pairs keep their order and may repeat
 * a name. Values hold one entry per key, and a later addValue for the same key replaces the
 * earlier one.
 */
package api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * One request: its url (query included), tag, method and body. Pairs and the single entity are
 * sent; values stay on the device for the manager that made the request.
 */
public class RequestAttributes {

	private final String _url;
	private final String _tag;
	private String _method;
	/**
	 * Kept in order, so indexed names such as items[0][…] go out in the order they were added.
	 */
	private final List<NameValuePair> _pairs = new ArrayList<NameValuePair>();
	/**
	 * Stores null values too, so getValue cannot tell a stored null from a missing key.
	 */
	private final HashMap<String, Object> _values = new HashMap<String, Object>();
	private String _singleEntity;
	private HttpClient _client;

	public RequestAttributes(String url, String tag) {
		_url = url;
		_tag = tag;
	}

	public String getUrl() {
		return _url;
	}

	public String getTag() {
		return _tag;
	}

	public String getMethod() {
		return _method;
	}

	public void setMethod(String method) {
		_method = method;
	}

	public void addPair(String name, String value) {
		_pairs.add(new BasicNameValuePair(name, value));
	}

	public List<NameValuePair> getPairs() {
		return _pairs;
	}

	public void addValue(String key, Object value) {
		_values.put(key, value);
	}

	public Object getValue(String key) {
		return _values.get(key);
	}

	public String getSingleEntity() {
		return _singleEntity;
	}

	public void setSingleEntity(String singleEntity) {
		_singleEntity = singleEntity;
	}

	public HttpClient getClient() {
		return _client;
	}

	public void setClient(HttpClient client) {
		_client = client;
	}
}

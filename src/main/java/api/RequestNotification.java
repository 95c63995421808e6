package api;

import java.util.HashMap;

/**
 * The outcome of one request as the observers get it: the notification name, the HTTP status and
 * the values the screens read.
 */
public class RequestNotification {

	private String _requestName;
	private Integer _statusCode;
	private final HashMap<String, Object> _values = new HashMap<String, Object>();

	public String getRequestName() {
		return _requestName;
	}

	public void setRequestName(String requestName) {
		_requestName = requestName;
	}

	public Integer getStatusCode() {
		return _statusCode;
	}

	public void setStatusCode(Integer statusCode) {
		_statusCode = statusCode;
	}

	public void addValueForKey(String key, Object value) {
		_values.put(key, value);
	}

	public HashMap<String, Object> getValues() {
		return _values;
	}
}

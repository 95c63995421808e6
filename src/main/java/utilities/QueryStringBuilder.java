/*
 * Appends pairs to one buffer in call order, and toString returns the pairs added so far.
 */
package utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds "k1=v1&k2=v2", each key and value URL-encoded; callers add the "?".
 */
public class QueryStringBuilder {

	private final StringBuilder _query = new StringBuilder();

	public void add(String key, Object value) throws UnsupportedEncodingException {
		if (_query.length() > 0) {
			_query.append('&');
		}
		// String.valueOf turns a null value into the text null rather than failing.
		_query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
	}

	@Override
	public String toString() {
		return _query.toString();
	}
}

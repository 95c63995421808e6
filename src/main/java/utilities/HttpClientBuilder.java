/*
 * Sends one Apache HttpClient request per call, using the method name and RequestAttributes fixed
 * at construction. Each public request method builds its request and passes it to _execute, which
 * adds the cookie from setCookie and records the request so abort() can cancel it from another
 * thread. Uploads wrap their multipart body in ProgressEntity, which counts bytes as they are
 * written and posts percentage notifications through ObservingService.
 */
package utilities;

import android.net.Uri;

import api.RequestAttributes;
import api.RequestNotification;

import config.Constants;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import notifications.AppNotifications;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Runs one request with Apache HttpClient: GET with the url only; POST and PUT with the
 * attributes' form pairs, or their single JSON entity when one is set; or a multipart upload of a
 * file that reports its progress. Every method answers null when the request fails.
 */
public class HttpClientBuilder {

	private final String _method;
	private final RequestAttributes _attributes;
	private final DefaultHttpClient _client = new DefaultHttpClient();
	private String _cookie;
	/**
	 * Volatile so that abort(), called on another thread, sees the request most recently handed to
	 * execute.
	 */
	private volatile HttpRequestBase _request;

	public HttpClientBuilder(String method) {
		this(method, null);
	}

	public HttpClientBuilder(String method, RequestAttributes attributes) {
		_method = method;
		_attributes = attributes;
	}

	/**
	 * The stored session cookie, sent as the Cookie header; null sends none.
	 */
	public void setCookie(String cookie) {
		_cookie = cookie;
	}

	public HttpClient getClient() {
		return _client;
	}

	public HttpResponse makeRequest(String url) {
		try {
			// Any other method name, null included, sends a GET; the constant is on the left of
			// equals, so null does not throw.
			if (Constants.HTTP_POST_METHOD.equals(_method) || Constants.HTTP_PUT_METHOD.equals(_method)) {
				HttpEntityEnclosingRequestBase request = Constants.HTTP_PUT_METHOD.equals(_method) ? new HttpPut(url) : new HttpPost(url);
				// A single entity takes precedence over the form pairs. With no attributes, a POST
				// or PUT goes out with no body.
				if (_attributes != null && _attributes.getSingleEntity() != null) {
					request.setEntity(new StringEntity(_attributes.getSingleEntity(), ContentType.APPLICATION_JSON));
				} else if (_attributes != null) {
					request.setEntity(new UrlEncodedFormEntity(_attributes.getPairs(), "UTF-8"));
				}
				return _execute(request);
			}
			return _execute(new HttpGet(url));
		} catch (Exception e) {
			return null;
		}
	}

	public HttpResponse makeMultiPartEntityRequest(String url, String filePath, String fieldName, Object namedParams) {
		return makeMultiPartEntityRequest(url, new File(filePath), fieldName, namedParams);
	}

	public HttpResponse makeMultiPartEntityRequest(String url, Uri uri, String fieldName, Object namedParams) {
		return makeMultiPartEntityRequest(url, new File(uri.getPath()), fieldName, namedParams);
	}

	/**
	 * Posts the file under fieldName, the entries of namedParams (a Map) and the attributes' pairs
	 * as text parts, and posts an uploadProgressNotification with the "progress" percentage as the
	 * body goes out.
	 */
	private HttpResponse makeMultiPartEntityRequest(String url, File file, String fieldName, Object namedParams) {
		try {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.addBinaryBody(fieldName, file, ContentType.DEFAULT_BINARY, file.getName());
			// A namedParams that is not a Map, null included, adds no parts. Keys and values pass
			// through String.valueOf, so a null value is sent as "null".
			if (namedParams instanceof Map) {
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) namedParams).entrySet()) {
					builder.addTextBody(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()), ContentType.create("text/plain", "UTF-8"));
				}
			}
			if (_attributes != null) {
				for (org.apache.http.NameValuePair pair : _attributes.getPairs()) {
					builder.addTextBody(pair.getName(), pair.getValue(), ContentType.create("text/plain", "UTF-8"));
				}
			}
			HttpPost request = new HttpPost(url);
			request.setEntity(new ProgressEntity(builder.build()));
			return _execute(request);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Stops the request under way, if any.
	 */
	public void abort() {
		// Reads the field once, so the null check and the abort act on the same request.
		HttpRequestBase request = _request;
		if (request != null) {
			request.abort();
		}
	}

	private HttpResponse _execute(HttpRequestBase request) throws IOException {
		if (_cookie != null) {
			request.setHeader("Cookie", _cookie);
		}
		// Recorded before execute blocks, so abort() can reach a request that is still in
		// progress.
		_request = request;
		return _client.execute(request);
	}

	private static class ProgressEntity extends HttpEntityWrapper {

		ProgressEntity(HttpEntity entity) {
			super(entity);
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			// An entity that cannot report its length gives a negative total, and the guard in
			// _count then keeps the percentage at 0.
			final long total = getContentLength();
			super.writeTo(new FilterOutputStream(out) {
				private long _sent;
				private int _percent = -1;

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					// Writes straight to the wrapped stream. FilterOutputStream's own array write
					// calls write(int) once per byte, which would count each byte a second time.
					out.write(b, off, len);
					_count(len);
				}

				@Override
				public void write(int b) throws IOException {
					out.write(b);
					_count(1);
				}

				private void _count(int len) {
					_sent += len;
					// For example, with a total of 2,000,000 bytes and 500,000 sent, the result is
					// 25. _percent starts at -1, so the first write always posts, and after that a
					// post is made only when the whole percentage changes.
					int percent = total > 0 ? (int) (_sent * 100 / total) : 0;
					if (percent != _percent) {
						_percent = percent;
						RequestNotification notification = new RequestNotification();
						notification.setRequestName(AppNotifications.uploadProgressNotification);
						notification.addValueForKey("progress", percent);
						ObservingService.getInstance().postNotification(notification);
					}
				}
			});
		}
	}
}

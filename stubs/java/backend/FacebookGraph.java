/*
 * Stands in for Facebook's Graph API server (https://graph.facebook.com), which can't be reached here: once installed, the
 * process's https connections come here, and /me answers the person an access token belongs to; anything else is refused.
 */
package backend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;

public class FacebookGraph extends URLStreamHandler implements URLStreamHandlerFactory {

	/** Access token, Facebook id, first and last name, e-mail: Bella's is connected to her account; Nora's and Sam's are not. */
	private static final String[][] PEOPLE = {{"fb-token-bella", "100001", "Bella", "Buyer", "buyer@example.com"},
			{"fb-token-nora", "100002", "Nora", "Newman", "nora@example.com"},
			{"fb-token-sam", "100003", "Sam", "Seller", "seller@example.com"}};

	private static boolean _installed;

	/**
	 * Routes the process's https connections here. A process can do this only once, so a copy of this class from
	 * another class loader may have done it already, which answers the same.
	 */
	public static synchronized void install() {
		if (!_installed) {
			try {
				URL.setURLStreamHandlerFactory(new FacebookGraph());
			} catch (Error alreadyDone) {
				// installed by another copy
			}
			_installed = true;
		}
	}

	@Override
	public URLStreamHandler createURLStreamHandler(String protocol) {
		return "https".equals(protocol) ? this : null;
	}

	@Override
	protected URLConnection openConnection(final URL url) {
		final String me = _me(url);
		return new HttpURLConnection(url) {
			@Override
			public void connect() {}

			@Override
			public void disconnect() {}

			@Override
			public boolean usingProxy() {
				return false;
			}

			@Override
			public int getResponseCode() {
				return me == null ? 400 : 200;
			}

			@Override
			public InputStream getInputStream() {
				return new ByteArrayInputStream((me == null ? "{\"error\":{\"message\":\"Unsupported request\",\"type\":\"GraphMethodException\",\"code\":100}}" : me)
						.getBytes(StandardCharsets.UTF_8));
			}

			@Override
			public InputStream getErrorStream() {
				return getInputStream();
			}

			@Override
			public OutputStream getOutputStream() {
				return new ByteArrayOutputStream();
			}
		};
	}

	/** The e-mail of the person an access token belongs to, or null: what the marketplace's server asks Facebook. */
	static String emailOf(String token) {
		for (String[] p : PEOPLE) {
			if (p[0].equals(token)) {
				return p[4];
			}
		}
		return null;
	}

	/** The /me answer for the URL's access_token, or null. */
	private static String _me(URL url) {
		if (!"graph.facebook.com".equals(url.getHost()) || !url.getPath().endsWith("/me") || url.getQuery() == null) {
			return null;
		}
		for (String pair : url.getQuery().split("&")) {
			for (String[] p : PEOPLE) {
				if (pair.equals("access_token=" + p[0])) {
					return String.format("{\"id\":\"%s\",\"first_name\":\"%s\",\"last_name\":\"%s\",\"name\":\"%2$s %3$s\",\"email\":\"%s\"}",
							p[1], p[2], p[3], p[4]);
				}
			}
		}
		return null;
	}
}

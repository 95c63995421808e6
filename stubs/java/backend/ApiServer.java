/*
 * Stands in for the marketplace's web API (/v1/...): a plain JDK HTTP server on 127.0.0.1 that parses each request (query,
 * form, multipart, JSON body, PHPSESSID cookie) and hands it to Market, which keeps the state in memory.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The API replacement: start it, point the app's base address at baseUrl(), stop it when done.
 */
public class ApiServer {

	private final HttpServer _server;
	private final String _baseUrl;
	private final Market _market;
	private final List<String> _requests = new CopyOnWriteArrayList<>();

	private ApiServer(HttpServer server) throws IOException {
		_server = server;
		_baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		_market = new Market(_baseUrl);
	}

	/**
	 * Binds 127.0.0.1 on the port (0 = a free one), loads the seed and starts serving.
	 */
	public static ApiServer start(int port) throws IOException {
		ApiServer api = new ApiServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
		api._server.createContext("/", api::_handle);
		api._server.start();
		return api;
	}

	public String baseUrl() {
		return _baseUrl;
	}

	public void stop() {
		_server.stop(0);
	}

	/**
	 * The requests answered so far, as "METHOD /path user", user being the session's (0 without one).
	 */
	public List<String> requests() {
		return _requests;
	}

	/**
	 * The billing stand-in answers unpaid unless this is set to true.
	 */
	public void setPaymentsPaid(boolean paid) {
		_market.setPaymentsPaid(paid);
	}

	/**
	 * Makes GCM forget a registration id: subscribing it then answers notregistered-device.
	 */
	public void expireDevice(String token) {
		_market.expireDevice(token);
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
	}

	private void _handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		Req r = null;
		try {
			r = Req.parse(exchange);
			Object result = _market.handle(r);
			if (r.cookieOut != null) {
				exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + r.cookieOut + "; path=/");
			}
			if (r.location != null) {
				exchange.getResponseHeaders().add("Location", r.location);
				status = 302;
			}
			if (result instanceof byte[]) {
				out = (byte[]) result;
				type = r.type;
			} else if (result instanceof String) {
				out = ((String) result).getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=utf-8";
			} else {
				out = result.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Market.ApiError e) {
			status = e.status;
			out = e.body.toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			status = 400;
			out = ("{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = ("{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
		}
		if (r != null) {
			_requests.add(r.method + " " + r.path + " " + r.user);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(out);
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	/** A file part of a multipart body. */
	static class Upload {
		String name = "file";
		String type = "application/octet-stream";
		byte[] data;
	}

	/** One parsed request, plus what the handler sets for the reply (cookie, redirect, file type). */
	static class Req {
		String method, path, rawQuery, body = "", sid, cookieOut, location, type;
		int user;
		List<Integer> ids;
		final Map<String, String> query = new HashMap<>(), form = new HashMap<>();
		final Map<String, Upload> files = new HashMap<>();

		String q(String key) {
			return query.getOrDefault(key, "");
		}

		String f(String key) {
			return form.getOrDefault(key, "");
		}

		boolean has(String key) {
			return form.containsKey(key);
		}

		static Req parse(HttpExchange exchange) throws IOException {
			Req r = new Req();
			URI uri = exchange.getRequestURI();
			r.method = exchange.getRequestMethod();
			r.path = uri.getPath();
			r.rawQuery = uri.getRawQuery();
			_pairs(r.rawQuery, r.query);
			List<String> cookies = exchange.getRequestHeaders().get("Cookie");
			if (cookies != null) {
				for (String cookie : cookies) {
					for (String part : cookie.split(";")) {
						if (part.trim().startsWith("PHPSESSID=")) {
							r.sid = part.trim().substring(10);
						}
					}
				}
			}
			byte[] body = exchange.getRequestBody().readAllBytes();
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			type = type == null ? "" : type;
			if (type.startsWith("multipart/form-data") && type.contains("boundary=")) {
				String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
				_multipart(r, body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1));
			} else {
				r.body = new String(body, StandardCharsets.UTF_8);
				if (type.contains("urlencoded")) {
					_pairs(r.body, r.form);
				}
			}
			return r;
		}

		private static void _pairs(String text, Map<String, String> into) {
			if (text == null) {
				return;
			}
			for (String pair : text.split("&")) {
				if (!pair.isEmpty()) {
					String[] kv = pair.split("=", 2);
					into.putIfAbsent(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
				}
			}
		}

		private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\""), FILE = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

		/** Text parts go to form, file parts (those with a filename) to files. */
		private static void _multipart(Req r, byte[] body, byte[] delimiter) {
			int at = _indexOf(body, delimiter, 0);
			while (at >= 0) {
				int start = at + delimiter.length;
				if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
					return;
				}
				start += 2;
				int next = _indexOf(body, delimiter, start), split = _indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				if (next < 0 || split < 0 || split > next) {
					return;
				}
				String headers = new String(body, start, split - start, StandardCharsets.UTF_8);
				byte[] data = Arrays.copyOfRange(body, split + 4, Math.max(split + 4, next - 2));
				Matcher name = NAME.matcher(headers), file = FILE.matcher(headers);
				if (name.find()) {
					if (file.find()) {
						Upload upload = new Upload();
						upload.name = file.group(1).isEmpty() ? upload.name : file.group(1);
						upload.data = data;
						for (String line : headers.split("\r\n")) {
							if (line.toLowerCase().startsWith("content-type:")) {
								upload.type = line.substring(13).trim();
							}
						}
						r.files.put(name.group(1), upload);
					} else {
						r.form.put(name.group(1), new String(data, StandardCharsets.UTF_8));
					}
				}
				at = next;
			}
		}

		private static int _indexOf(byte[] data, byte[] what, int from) {
			outer:
			for (int i = from; i <= data.length - what.length; i++) {
				for (int j = 0; j < what.length; j++) {
					if (data[i + j] != what[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}
	}
}

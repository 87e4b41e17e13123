package welrenex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Plain HTTP requests for the ad pipeline: schemas, solicit requests, pings, images and videos.
 * A status outside 2xx is thrown as {@link HttpException}; the caller's headers are sent as given.
 */
public final class HttpFetcher {

	private static final int DEFAULT_TIMEOUT_MS = 10000;

	private HttpFetcher() {
	}

	/**
	 * The status, headers and body of one answer.
	 */
	public static class Response {
		private final int statusCode;
		private final Map<String, List<String>> headers;
		private final byte[] body;

		Response(int statusCode, Map<String, List<String>> headers, byte[] body) {
			this.statusCode = statusCode;
			this.headers = headers;
			this.body = body;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public Map<String, List<String>> getHeaders() {
			return headers;
		}

		/**
		 * The first value of the header, or null when the answer has none.
		 */
		public String getHeader(String name) {
			for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
				if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isEmpty()) {
					return entry.getValue().get(0);
				}
			}
			return null;
		}

		public byte[] getBody() {
			return body;
		}
	}

	/**
	 * Sends one request and reads the whole answer into memory. The connect timeout and the read
	 * timeout both get timeoutMs.
	 */
	public static Response fetch(URL url, Map<String, String> headers, String method, String body, int timeoutMs)
			throws IOException, HttpException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs);
			// A null or empty method means GET.
			connection.setRequestMethod(method == null || method.length() == 0 ? "GET" : method);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			// A body is written only for methods other than GET and HEAD; for those it is dropped.
			// setDoOutput would make HttpURLConnection send a GET as POST.
			if (body != null && body.length() > 0 && !"GET".equals(connection.getRequestMethod())
					&& !"HEAD".equals(connection.getRequestMethod())) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Sends the request. A status outside 200..299 is thrown before the body is opened, so
			// an error body is never read.
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				throw new HttpException("HTTP " + status + " from " + url);
			}
			InputStream in = connection.getInputStream();
			try {
				// The headers are the connection's own map, which keeps the status line under a
				// null key; getHeader skips that key.
				return new Response(status, connection.getHeaderFields(), readAll(in));
			} finally {
				in.close();
			}
		} finally {
			// Runs on every path, including the HttpException above.
			connection.disconnect();
		}
	}

	public static String fetch(URL url, Map<String, String> headers) throws IOException, HttpException {
		// Decoded as UTF-8 whatever charset the answer declares.
		return new String(fetchBytes(url, headers), "UTF-8");
	}

	public static byte[] fetchBytes(URL url, Map<String, String> headers) throws IOException, HttpException {
		return fetch(url, headers, "GET", null, DEFAULT_TIMEOUT_MS).getBody();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// With a non-empty buffer read never returns 0, so the loop ends only at end of stream
		// (-1).
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}

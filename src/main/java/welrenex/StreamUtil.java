package welrenex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stream helpers. {@link StreamUtils} and {@link StreamWriter} are other names for it.
 */
public class StreamUtil {

	/**
	 * Used for both connect and each read, so a stalled download may take longer than 10 s in
	 * total.
	 */
	private static final int TIMEOUT_MS = 10000;

	protected StreamUtil() {
	}

	/**
	 * Copies all of in into out; neither stream is closed.
	 */
	public static void copy(final InputStream in, final OutputStream out) throws IOException {
		final byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		// Flushed so a buffered out holds everything before the caller continues.
		out.flush();
	}

	/**
	 * The same as {@link #download}.
	 */
	public static void write(final OutputStream out, final String url) throws IOException {
		download(out, url);
	}

	/**
	 * Copies the content at url into out, then closes out, also when the download fails. A
	 * malformed url throws MalformedURLException; an HTTP 404 throws FileNotFoundException.
	 */
	public static void download(final OutputStream out, final String url) throws IOException {
		try {
			final URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			final InputStream in = connection.getInputStream();
			try {
				copy(in, out);
			} finally {
				// in is closed even when copy throws.
				in.close();
			}
		} finally {
			// out is closed even when connecting or opening the stream fails.
			out.close();
		}
	}
}

package welrenex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up the device's public IP address from the server, whose "ip" path answers a GET with the
 * caller's address as plain text. The server's address is the setting {@link ConfigStore#SERVER_SETTING};
 * a lookup without it fails.
 * <p>
 * Extends {@link StringUtils} for the isEmpty check IpAddressUpdater calls on this name.
 */
public class IpLookup extends StringUtils {

	private static final int TIMEOUT_MS = 10000;

	protected IpLookup() {
	}

	/**
	 * The address the service reports, trimmed.
	 *
	 * @throws AdException when no service is set, the request fails, or the answer is empty
	 */
	public static String fetchIpAddress() {
		// Read from the system properties. Unset and empty both end in "no server set".
		final String server = System.getProperty(ConfigStore.SERVER_SETTING, "");
		if (isEmpty(server)) {
			throw new AdException("no server set");
		}
		final String url = server + (server.endsWith("/") ? "" : "/") + "ip";
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
				// getResponseCode sends the request with the default method, GET.
				final int status = connection.getResponseCode();
				if (status < 200 || status > 299) {
					throw new AdException("IP lookup answered HTTP " + status);
				}
				// Surrounding whitespace, such as a trailing newline, is trimmed; the text is not
				// checked to be an address.
				final String address = read(connection.getInputStream()).trim();
				if (isEmpty(address)) {
					throw new AdException("IP lookup answered no address");
				}
				return address;
			} finally {
				connection.disconnect();
			}
		} catch (final IOException e) {
			// Every IOException, a malformed server url included, comes out as the unchecked
			// AdException.
			throw new AdException("IP lookup failed", e);
		}
	}

	private static String read(final InputStream in) throws IOException {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}
}

package welrenex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up the device's public IP address from a lookup service that answers a GET with the
 * caller's address as plain text. The code names no such service: its address is a setting,
 * empty until {@link #setServiceUrl(String)} is called, and a lookup without it fails.
 * <p>
 * Extends {@link StringUtils} for the isEmpty check IpAddressUpdater calls on this name.
 */
public class IpLookup extends StringUtils {

	private static final int TIMEOUT_MS = 10000;

	private static volatile String serviceUrl = "";

	protected IpLookup() {
	}

	/**
	 * Sets the address of the lookup service; null or "" turns lookups off.
	 */
	public static void setServiceUrl(final String url) {
		serviceUrl = url == null ? "" : url;
	}

	/**
	 * The address the service reports, trimmed.
	 *
	 * @throws AdException when no service is set, the request fails, or the answer is empty
	 */
	public static String fetchIpAddress() {
		final String url = serviceUrl;
		if (isEmpty(url)) {
			throw new AdException("no IP lookup service set");
		}
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
				final int status = connection.getResponseCode();
				if (status < 200 || status > 299) {
					throw new AdException("IP lookup answered HTTP " + status);
				}
				final String address = read(connection.getInputStream()).trim();
				if (isEmpty(address)) {
					throw new AdException("IP lookup answered no address");
				}
				return address;
			} finally {
				connection.disconnect();
			}
		} catch (final IOException e) {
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

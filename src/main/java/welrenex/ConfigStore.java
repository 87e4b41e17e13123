package welrenex;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens connections to the config and log server, one per request, at the base address plus the
 * endpoint's path. An empty base address takes the setting {@value #SERVER_SETTING} (a system
 * property), which points the library at its server.
 */
public class ConfigStore implements Cache2<NetworkClient.Endpoint, HttpURLConnection> {

	public static final String SERVER_SETTING = "welrenex.server";

	private static final int TIMEOUT_MS = 20000;

	private final String baseUrl;

	public ConfigStore(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	private String base() {
		// With an empty baseUrl, the system property is read on every call, so a change to it
		// applies to the next connection.
		String base = baseUrl.length() > 0 ? baseUrl : System.getProperty(SERVER_SETTING, "");
		return base.endsWith("/") ? base : base + "/";
	}

	@Override
	public HttpURLConnection get(NetworkClient.Endpoint endpoint) throws AdException {
		try {
			// openConnection does not connect; the request is sent only when the caller uses the
			// connection.
			HttpURLConnection connection = (HttpURLConnection) new URL(base() + endpoint.getPath()).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			return connection;
		} catch (IOException e) {
			throw new AdException("no connection to " + endpoint, e);
		}
	}

	@Override
	public boolean contains(NetworkClient.Endpoint endpoint) {
		// base() is at least "/", so a length over 1 means some address is set. Every endpoint
		// gets the same answer.
		return base().length() > 1;
	}
}

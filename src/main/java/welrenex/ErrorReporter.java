package welrenex;

import java.net.HttpURLConnection;

/**
 * The config and log service client, as {@link NetworkClientImpl} does it.
 */
public class ErrorReporter extends NetworkClientImpl {

	public ErrorReporter(Cache2<NetworkClient.Endpoint, HttpURLConnection> primary, Cache2<NetworkClient.Endpoint, HttpURLConnection> fallback,
			Callback2<Void, AdConfigResponse> onConfigPushed, AdResultHolder<String> deviceIdSource) {
		// All four arguments go to NetworkClientImpl unchanged and in the same order.
		super(primary, fallback, onConfigPushed, deviceIdSource);
	}
}

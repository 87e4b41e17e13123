package welrenex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client of the config and log service. Requests go as JSON in a POST to the endpoint's
 * connection from the primary store, and to the fallback store when the primary cannot be reached.
 * A config answer carries the fields of {@link AdConfigResponse}, its ad units under
 * "trackingEvents" in the form {@link NamedTypesSerializer} reads; a log answer carries the device
 * id the server keeps, and may carry a new config under "config", which goes to onConfigPushed.
 */
public class NetworkClientImpl implements ConfigService {

	private static final Logger log = LoggerFactory.getLogger(NetworkClientImpl.class);

	private final Cache2<NetworkClient.Endpoint, HttpURLConnection> primary;
	private final Cache2<NetworkClient.Endpoint, HttpURLConnection> fallback;
	private final Callback2<Void, AdConfigResponse> onConfigPushed;
	private final AdResultHolder<String> advertisingId;

	public NetworkClientImpl(Cache2<NetworkClient.Endpoint, HttpURLConnection> primary, Cache2<NetworkClient.Endpoint, HttpURLConnection> fallback,
			Callback2<Void, AdConfigResponse> onConfigPushed, AdResultHolder<String> advertisingId) {
		this.primary = primary;
		this.fallback = fallback;
		this.onConfigPushed = onConfigPushed;
		this.advertisingId = advertisingId;
	}

	@Override
	public AdConfigResponse getConfig(ConfigRequest request) throws SdkException {
		try {
			JSONObject body = new JSONObject();
			body.put("placementId", request.getPlacementId());
			body.put("pi", request.getPriority());
			body.put("cv", request.getPayload());
			body.put("configVersion", request.getToken());
			body.put("docall", request.getDocall());
			// An empty string is sent when no advertising id is known.
			body.put("advertisingId", advertisingId());
			return parseConfig(post(NetworkClient.Endpoint.CONFIG, body));
		} catch (JSONException e) {
			throw new SdkRequestException("invalid config answer: " + e.getMessage());
		}
	}

	@Override
	public ThreePartKey send(LogEventRequest request) throws SdkException {
		try {
			JSONObject body = new JSONObject();
			body.put("placementId", request.getRequestType());
			body.put("configVersion", request.getRequestId());
			body.put("pi", request.getPriority());
			body.put("cv", request.getPayload());
			body.put("deviceId", request.getDeviceId());
			body.put("docall", request.getPayload2());
			body.put("advertisingId", advertisingId());
			JSONArray events = new JSONArray();
			for (LogEventRequest.LogEvent event : request.getEvents()) {
				JSONObject each = new JSONObject();
				each.put("eventId", event.getEventId());
				each.put("eventName", event.getEventName());
				each.put("count", event.getCount());
				each.put("value", event.getValue());
				each.put("flags", event.getFlags());
				JSONArray properties = new JSONArray();
				for (LogEventRequest.Property property : event.getProperties()) {
					properties.put(new JSONObject().put("name", property.getName()).put("value", property.getValue()));
				}
				each.put("properties", properties);
				events.put(each);
			}
			body.put("events", events);
			String raw = post(NetworkClient.Endpoint.LOG_EVENT, body);
			JSONObject answer = new JSONObject(raw);
			// The pushed config reaches the callback before this call returns. If it is malformed,
			// the whole call fails with SdkRequestException.
			if (answer.has("config") && onConfigPushed != null) {
				onConfigPushed.call(parseConfig(answer.getJSONObject("config").toString()));
			}
			// deviceId is required. Without it, getString throws, and the batch stays queued.
			return new ThreePartKey(answer.getString("deviceId"), "", raw);
		} catch (JSONException e) {
			throw new SdkRequestException("invalid log answer: " + e.getMessage());
		}
	}

	/**
	 * Reports a placement's properties or an error to the error log.
	 */
	public void send(AdPlacementInfo info) throws SdkException {
		try {
			JSONObject body = new JSONObject();
			body.put("adUnitId", info.getRequestType());
			body.put("preferredNetwork", info.getPreferredNetwork());
			body.put("adUnit", info.getAdUnit());
			body.put("montageCode", info.getMontageCode());
			body.put("shortTTLSeconds", info.getShortTTLSeconds());
			body.put("message", info.getPayload());
			body.put("version", info.getToken());
			body.put("advertisingId", advertisingId());
			// The answer is read but ignored, so an empty 2xx body is fine here.
			post(NetworkClient.Endpoint.LOG_ERROR, body);
		} catch (JSONException e) {
			throw new SdkRequestException("invalid error report: " + e.getMessage());
		}
	}

	private AdConfigResponse parseConfig(String raw) throws SdkException {
		try {
			JSONObject json = new JSONObject(raw);
			Set<AdUnit> units = new HashSet<AdUnit>();
			// Ad units are parsed before the redirect check, so bad "trackingEvents" fails a
			// redirect answer too.
			if (json.has("trackingEvents")) {
				units.addAll(new NamedTypesSerializer().fromJson(json.getJSONObject("trackingEvents").toString()));
			}
			String redirect = json.optString("redirectUrl", "");
			// A non-empty redirectUrl wins, and all other fields are ignored.
			if (redirect.length() > 0) {
				return new AdConfigResponse(redirect, raw);
			}
			// pcfv is required. Missing numbers default to 0, booleans to false and strings to "".
			return new AdConfigResponse(json.getString("pcfv"), json.optInt("width"), json.optInt("height"),
					json.optBoolean("fullscreen"), json.optString("configVersion", ""), json.optString("adType", ""),
					json.optString("adMarkup", ""), units, json.optBoolean("skippable"), json.optString("clickUrl", ""),
					json.optString("impressionUrl", ""), json.optBoolean("ready"), raw);
		} catch (JSONException e) {
			throw new SdkRequestException("invalid config answer: " + e.getMessage());
		} catch (AdException e) {
			throw new SdkRequestException("invalid ad units: " + e.getMessage());
		}
	}

	private String advertisingId() {
		// Absent holder and absent value both give "".
		return advertisingId == null || advertisingId.get() == null ? "" : advertisingId.get();
	}

	private String post(NetworkClient.Endpoint endpoint, JSONObject body) throws SdkException {
		try {
			return post(primary, endpoint, body);
		} catch (IOException e) {
			log.warn("primary " + endpoint + " failed, trying the fallback", e);
			try {
				return post(fallback, endpoint, body);
			} catch (IOException e2) {
				throw new SdkException("<NetworkClientImpl> " + endpoint + " failed: " + e2.getMessage());
			}
		} catch (AdException e) {
			throw new SdkException("<NetworkClientImpl> no connection for " + endpoint + ": " + e.getMessage());
		}
	}

	private static String post(Cache2<NetworkClient.Endpoint, HttpURLConnection> store, NetworkClient.Endpoint endpoint,
			JSONObject body) throws IOException, SdkException {
		// Fetched outside the try, so if this throws there is no connection to disconnect.
		HttpURLConnection connection = store.get(endpoint);
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			// Each connection is used once and disconnected, so keep-alive is refused.
			connection.setRequestProperty("Connection", "close");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			// Only 2xx is accepted. A 204 passes and yields an empty string.
			if (status < 200 || status > 299) {
				throw new SdkRequestException("<NetworkClientImpl> " + endpoint + " answered HTTP " + status);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buffer)) > 0) {
				answer.write(buffer, 0, n);
			}
			in.close();
			return new String(answer.toByteArray(), "UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}

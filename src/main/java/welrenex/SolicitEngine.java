/*
 * Resolves one ad request into a flat property map and passes it, with the listener, to the
 * renderer factory. The constructor fixes the engine's base params once, filling gaps from the
 * request template and choosing a composite device identifier. Each loadAd hands those base params
 * to buildParams, which copies them and layers blanking, generated values, config overrides,
 * expressions, template filling, the HTTP solicit call and post-response expressions. Subclasses
 * reuse buildParams and getParams with their own loading steps.
 */
package welrenex;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

public class SolicitEngine<T extends EngineConfig> implements AdEngine<T> {

	private static final Logger LOG = LoggerFactory.getLogger(SolicitEngine.class);
	protected final AdRendererFactory adFactory;
	/**
	 * Source of the mediation key, tracker list and user agent used below; subclasses call
	 * fetchConfig on it.
	 */
	public final AdConfig3 deviceInfo;

	protected final Executor executor;

	/**
	 * Engine-wide base params, widened by the constructor; getParams returns this map itself, and
	 * buildParams copies it before writing.
	 */
	private final Map<String, String> params;

	/**
	 * Its getParamsCopy supplies the override params of every buildParams call, even when loadAd
	 * is given a different config.
	 */
	private final T config;

	/**
	 * The params copy must exist before the merge and identifier steps, since both read and write
	 * it through getParams.
	 */
	public SolicitEngine(AdConfig3 deviceInfo, Map<String, String> params, AdRendererFactory adFactory, T config, Executor executorService) {
		super();
		this.adFactory = adFactory;
		this.deviceInfo = deviceInfo;
		this.params = new HashMap<String, String>(params);
		this.executor = new ExecutorWrapper(executorService);
		this.config = config;
		// Keys only in the request template's params are added to the engine params; keys in both
		// keep the engine's value.
		Map<String, String> nP = config.getRequest().getParams();
		nP.putAll(getParams());
		getParams().putAll(nP);
		String androidIdParameterName = getOrDefault("ANDROID_ID_PARAMETER_NAME", "", getParams());
		String androidId = getOrDefault("ANDROID_ID", "", getParams());
		String androidIdMd5ParameterName = getOrDefault("ANDROID_ID_MD5_PARAMETER_NAME", "", getParams());
		String androidIdMd5 = getOrDefault("ANDROID_ID_MD5", "", getParams());
		String googleIdParameterName = getOrDefault("GOOGLE_ID_PARAMETER_NAME", "", getParams());
		String googleId = getOrDefault("GOOGLE_ID", "", getParams());
		String cpvi;
		String cpk;
		String cpv;
		// Prefer the Google id, then the Android id, then the MD5 of the Android id
		if (!googleId.trim().equals("") && !googleIdParameterName.trim().equals("")) {
			// Example: GOOGLE_ID_PARAMETER_NAME "gid=" and GOOGLE_ID "abc" give identifier
			// "gid=abc", key "gid=" and value "abc"; values are joined untrimmed.
			cpvi = googleIdParameterName + googleId;
			cpk = googleIdParameterName;
			cpv = googleId;
		} else if (!androidId.trim().equals("") && !androidIdParameterName.trim().equals("")) {
			cpvi = androidIdParameterName + androidId;
			cpk = androidIdParameterName;
			cpv = androidId;
		} else {
			// This fallback is taken without checks, so all three values can end up as empty
			// strings.
			cpvi = androidIdMd5ParameterName + androidIdMd5;
			cpk = androidIdMd5ParameterName;
			cpv = androidIdMd5;
		}
		getParams().put("COMPOSITE_PARAMETER_VALUE_IDENTIFIER", cpvi);
		getParams().put("COMPOSITE_PARAMETER_VALUE", cpv);
		getParams().put("COMPOSITE_PARAMETER_KEY", cpk);
	}

	/**
	 * Only a missing key or a null value falls back to the default; a present empty string is
	 * returned as is.
	 */
	private String getOrDefault(String key, String default_, Map<String, String> params2) {
		String val = params2.get(key);
		return val == null ? default_ : val;
	}

	@Override
	public AdLoadResult loadAd(T config2, AdLoadCallback listener) throws RenderException {
		// The request template comes from the argument, while the base params and the override
		// params come from this engine.
		final Map<String, String> props2 = buildParams(config2.getRequest(), getParams());
		String error = props2.get("ERROR_NO_ADS");
		if (error != null && !error.isEmpty()) {
			throw new RenderException("NO ADS");
		}
		LOG.info("Loadad got ad propes making render engine");
		final AdRenderer adRenderer = adFactory.createRenderer(props2, listener);
		return new AdRendererWrapper(adRenderer, props2);
	}

	/**
	 * Order matters: the IMEI, GDPR blanking, generated values, config overrides, pre-request expressions,
	 * header and template filling, the HTTP call, then post-request expressions that can read
	 * SOLICIT_RESPONSE.
	 */
	protected Map<String, String> buildParams(RequestTemplate request, final Map<String, String> defaultParams) throws RenderException {
		LOG.debug("solicit engine loading ad");
		try {
			final Map<String, String> requestHeaders = new HashMap<String, String>();
			// All work happens on this copy, so the map passed in is not changed here.
			final Map<String, String> props = new HashMap<String, String>(defaultParams);
			// Only the exact string "true" queries the mediation key; anything else, including a
			// missing flag, sets IMEI to an empty string.
			if (props.get("QUERY_IMEI") != null && props.get("QUERY_IMEI").equals("true")) {
				props.put("IMEI", deviceInfo.getMediationKey());
			} else {
				props.put("IMEI", "");
			}
			// Blanking runs after the IMEI is read, so it blanks that too, and before the config
			// params are copied in, so config values for these keys survive it.
			SolicitEngine.blankGdprValues(props);
			String needsGuid = props.get("NEEDS_GUID_COUNT");
			// Example: NEEDS_GUID_COUNT "3" adds GUID_1 to GUID_3, fresh random UUIDs on each
			// call; zero or less adds none, and a non-numeric value fails the call through the
			// final catch.
			int countGuid = needsGuid == null ? 0 : Integer.parseInt(needsGuid);
			for (int i = 1; i <= countGuid; i++) {
				props.put("GUID_" + i, UUID.randomUUID().toString());
			}

			final String tmpNeedsTrackers = props.get("NEEDS_PACKAGES");
			// Unlike QUERY_IMEI, this flag ignores case; the tracker list is joined with
			// semicolons.
			if (tmpNeedsTrackers != null && tmpNeedsTrackers.equalsIgnoreCase("true")) {
				props.put("SYSTEM_PACKAGES", StringUtils.join(this.deviceInfo.getTrackers(), ";"));
			}

			// Read before the config params are copied in, so a CONDITIONAL_DELIMITER that only
			// the config supplies does not apply in this call.
			String temp = props.containsKey("CONDITIONAL_DELIMITER") ? props.get("CONDITIONAL_DELIMITER")
					: "<-!.*?->";

			// Config keys are upper-cased and overwrite what is already there, including IMEI and
			// GUID values; for example, a config key placement_id sets PLACEMENT_ID.
			for (Entry<String, String> entry : this.config.getParamsCopy().entrySet()) {
				if ("true".equals(props.get("SHOW_LOGS"))) {
					LOG.info("Adding stripped " + entry.getKey().toUpperCase());
				}
				props.put(entry.getKey().toUpperCase(), entry.getValue());
			}
			if ("true".equals(props.get("SHOW_LOGS"))) {
				for (Entry<String, String> next2 : props.entrySet()) {
					logLong("INPUT PROPERTY: " + next2.getKey() + " :", next2.getValue());
				}
			}
			// Expression results are merged over the properties, so later steps, headers included,
			// see them.
			props.putAll(new ExpressionEvaluator("PRE_REQUEST_IDENTIFIERS", props, temp).evaluate());

			TimingsReporterProxy.getInstance().slotParamsBeforeRequest(props.get("PLACEMENT_ID"), props.get("REQUEST_GROUP_ID"), props.get("FULL_SLOT_ID"),
					new HashMap<>(props));

			if ("true".equals(props.get("SHOW_LOGS"))) {
				for (Entry<String, String> next2 : props.entrySet()) {
					logLong("POST PRE REQUEST CONDITIONAL PROPERTY: " + next2.getKey() + " :", next2.getValue());
				}
			}

			// Header names and values are filled from the properties as they stand before the
			// property fill pass below.
			for (Entry<String, String> entry : request.getHeaders().entrySet()) {
				if ("true".equals(props.get("SHOW_LOGS"))) {
					LOG.info("Adding header: " + TemplateFiller.fillTemplate(entry.getKey(), props) + " "
							+ TemplateFiller.fillTemplate(entry.getValue(), props));
				}
				requestHeaders.put(TemplateFiller.fillTemplate(entry.getKey(), props), TemplateFiller.fillTemplate(entry.getValue(), props));
			}
			if ("true".equals(props.get("ABORT_REQUEST"))) {
				throw new RenderException("aborted");
			}

			// Iterates a snapshot of the keys in map order; a value filled later in the pass can
			// read values filled earlier.
			for (final String key : new HashSet<String>(props.keySet())) {
				props.put(key, TemplateFiller.fillTemplate(props.get(key), props));
			}
			// The template's name supplies the URL with newlines stripped, its trackingUrl the
			// HTTP method and its url the body.
			final String urlStr = TemplateFiller.fillTemplate(request.getName(), props).replaceAll("\n", "");
			final String requestMethod = TemplateFiller.fillTemplate(request.getTrackingUrl(), props);
			final String requestBody = TemplateFiller.fillTemplate(request.getUrl(), props);
			if ("true".equals(props.get("SHOW_LOGS"))) {
				LOG.debug("url: " + urlStr);
				LOG.debug("requestMethod: " + requestMethod);
				LOG.debug("requestBody: " + requestBody);
			}

			String solicitResponse;
			// An empty URL skips the HTTP call and the timing events; SOLICIT_RESPONSE becomes
			// empty and the post-request expressions still run.
			if (urlStr.equals("")) {
				solicitResponse = "";
			} else {
				if (!requestHeaders.containsKey("Connection")) {
					requestHeaders.put("Connection", "close");
				}

				TimingsReporterProxy.getInstance().slotRequestStarted(props.get("PLACEMENT_ID"), props.get("REQUEST_GROUP_ID"), props.get("FULL_SLOT_ID"));
				HttpFetcher.Response response;
				try {
					final URL url = new URL(urlStr);
					response = HttpFetcher.fetch(url, requestHeaders, requestMethod, requestBody, 10000);
					byte[] tmpAd = response.getBody();
					solicitResponse = new String(tmpAd, "UTF-8");
					props.put("HTTP_RESPONSE_CODE", String.valueOf(response.getStatusCode()));
				} finally {
					TimingsReporterProxy.getInstance().slotRequestEnded(props.get("PLACEMENT_ID"), props.get("REQUEST_GROUP_ID"), props.get("FULL_SLOT_ID"));
				}

				if ("true".equals(props.get("MAP_HEADERS"))) {
					for (Entry<String, List<String>> next : response.getHeaders().entrySet()) {
						List<String> list = next.getValue();
						String key = next.getKey();
						// Null header names, null value lists and null values are skipped.
						if (key != null && list != null) {
							if (list.size() > 0 && list.get(0) != null) {
								// Example: Set-Cookie with values a and b gives
								// RESPONSE_HEADER_Set-Cookie and RESPONSE_HEADER_UPPER_SET-COOKIE
								// as a, then RESPONSE_HEADER_1_Set-Cookie and
								// RESPONSE_HEADER_UPPER_1_SET-COOKIE as b.
								props.put("RESPONSE_HEADER_" + key, list.get(0));
								props.put("RESPONSE_HEADER_UPPER_" + key.toUpperCase(), list.get(0));
								if ("true".equals(props.get("SHOW_LOGS"))) {
									LOG.info("CONTENTLOGZ RESPONSE_HEADER: " + key + " : " + list.get(0));
								}
							}
							if (list.size() > 1) {
								for (int i = 1; i < list.size(); i++) {
									if (list.get(i) != null) {
										props.put("RESPONSE_HEADER_" + i + "_" + key, list.get(i));
										props.put("RESPONSE_HEADER_UPPER_" + i + "_" + key.toUpperCase(), list.get(i));
										if ("true".equals(props.get("SHOW_LOGS"))) {
											LOG.info("CONTENTLOGZ RESPONSE_HEADER: " + key + " : " + list.get(i));
										}
									}
								}
							}
						}
					}
				}
			}
			props.put("SOLICIT_RESPONSE", solicitResponse);
			if ("true".equals(props.get("SHOW_LOGS"))) {
				LOG.info("CONTENTLOGZ SOLICIT_RESPONSE ADRESPONSE:");
				for (int i = 0; i < solicitResponse.length(); i += 2048) {
					LOG.info(solicitResponse.substring(i, Math.min(solicitResponse.length(), i + 2048)));
				}
				LOG.info("SOLICIT_RESPONSE " + solicitResponse);
			}

			// No fill pass follows this merge, so post-request results reach the caller as the
			// evaluator returned them.
			props.putAll(new ExpressionEvaluator("POST_REQUEST_IDENTIFIERS", props, temp).evaluate());

			TimingsReporterProxy.getInstance().slotParamsAfterRequest(props.get("PLACEMENT_ID"), props.get("REQUEST_GROUP_ID"), props.get("FULL_SLOT_ID"),
					new HashMap<>(props));

			if ("true".equals(props.get("SHOW_LOGS"))) {
				LOG.info("SOLICIT_RESPONSE " + solicitResponse);
				for (Entry<String, String> next2 : props.entrySet()) {
					logLong("POST POST REQUEST CONDITIONAL PROPERTY: " + next2.getKey() + " :", next2.getValue());
				}
			}

			if ("true".equals(props.get("DUMP_PROPERTIES"))) {
				dumpProperties(this.deviceInfo, props);
			}

			try {
				// Each UrlPinger setting is parsed and applied on its own; a bad value is logged
				// and skipped without affecting the others or the load.
				if (null != props.get("NUMBER_OF_TRACKING_RETRIES")) {
					UrlPinger.setMaxRetries(Integer.parseInt(props.get("NUMBER_OF_TRACKING_RETRIES")));
				}
			} catch (Exception e) {
				LOG.error("NUMBER_OF_TRACKING_RETRIES", e);
			}

			try {
				if (null != props.get("TRACKING_RETRY_DELAY")) {
					UrlPinger.setRetryDelay(Integer.parseInt(props.get("TRACKING_RETRY_DELAY")));
				}
			} catch (Exception e) {
				LOG.error("TRACKING_RETRY_DELAY", e);
			}

			try {
				if (null != props.get("NUMBER_OF_TRACKING_THREADS")) {
					UrlPinger.setThreadCount(Integer.parseInt(props.get("NUMBER_OF_TRACKING_THREADS")));
				}
			} catch (Exception e) {
				LOG.error("NUMBER_OF_TRACKING_THREADS", e);
			}

			return props;

		} catch (final MalformedURLException e) {
			LOG.error("MalformedURL " + e.getMessage(), e);
			throw new RenderException("MalformedURL", e);
		} catch (final IOException e) {
			LOG.error("IOException " + e.getMessage(), e);
			throw new RenderException("IOException ", e);
		} catch (final HttpException e) {
			LOG.error("FourOhOneException " + e.getMessage(), e);
			throw new RenderException("FourOhOneException", e);
		} catch (final Throwable t) {
			// Any other failure, such as a non-numeric NEEDS_GUID_COUNT, is rethrown as
			// RenderException with the message Throwable.
			LOG.error("Throwable " + t + " " + t.getMessage(), t);
			throw new RenderException("Throwable", t);
		}
	}

	/**
	 * Sends all properties as one error report from a new thread, so no failure reaches the
	 * caller; the thread reads the very map buildParams returned.
	 */
	public void dumpProperties(final AdConfig3 deviceInfo, final Map<String, String> props) {
		new Thread(new Runnable() {
			public void run() {
				try {
					ErrorReportConfig er = new ErrorReportConfig("");
					ErrorReportSink errorSink = new ErrorReportSink("");
					try {
						// A non-numeric PI throws here and the report is silently dropped; a
						// missing PI gives -1 and a missing CV gives "0".
						int slotId = props.containsKey("PI") ? Integer.parseInt(props.get("PI")) : -1;
						String version = props.containsKey("CV") ? props.get("CV") : "0";
						String bundle = "0", deviceModel = "PropertiesDump", connectionType = "2", pvi = "0";

						int errorCode = 3;

						Set<String> set = new HashSet<String>();

						for (Entry<String, String> entry : props.entrySet()) {
							set.add(entry.getKey() + "===" + entry.getValue());
						}

						String errorMessage = StringUtils.join(set, "!!!");

						String charset = "UTF-8";

						String safeErrorMessage = "error encoding";
						try {
							safeErrorMessage = URLEncoder.encode(errorMessage, charset);
						} catch (UnsupportedEncodingException e2) {
							LOG.error("<Postitial><11>, ERrror encoding", e2);
						}

						String adURL = deviceInfo.getUserAgent();
						AdResultHolder holder = new AdResultHolder<String>();
						holder.set(adURL);
						
						ErrorReporter errorReporter = new ErrorReporter(er, errorSink, new Callback<Void, AdConfigResponse>() {
							public Void call(AdConfigResponse input) {
								return null;
							}
						}, holder);
						AdPlacementInfo info = new AdPlacementInfo(pvi, "", slotId, version, bundle, deviceModel, errorCode, safeErrorMessage, connectionType);

						try {
							errorReporter.send(info);
						} catch (Throwable e) {
							LOG.error("<Postitial><22>, Couldn't send logError", e);
						}
					} catch (Throwable e) {
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public static void logLong(String mLog, String text) {
		final int maxSize = 3500;
		// Example: 8000 characters log as three debug lines of 3500, 3500 and 1000 characters,
		// each after the prefix; empty text logs nothing.
		for (int i = 0; i < text.length(); i += maxSize) {
			int location = (text.length() < i + maxSize) ? text.length() : i + maxSize;
			LOG.debug(mLog + " " + text.substring(i, location));
		}
	}

	public Map<String, String> getParams() {
		return params;
	}
	
	public static void blankGdprValues(Map<String, String> props) {
		// Needs BLANK_GDPR_VALUES and GDPR_APPLIES true, ignoring case, and GDPR_CONSENT_AVAILABLE
		// not true; a missing consent flag counts as no consent.
		if (props.get("BLANK_GDPR_VALUES") != null
				&& Boolean.parseBoolean(props.get("BLANK_GDPR_VALUES"))
				&& Boolean.parseBoolean(props.get("GDPR_APPLIES"))
				&& !Boolean.parseBoolean(props.get("GDPR_CONSENT_AVAILABLE"))) {
			Set<String> valuesToBlank = new HashSet<>();
			valuesToBlank.add("DEVICE_IP_ADDRESS");
			valuesToBlank.add("DEVICE_IP_ADDRESS_SECONDARY");
			valuesToBlank.add("COUNTRY_THREE_DIGIT");
			valuesToBlank.add("GPS_LAT");
			valuesToBlank.add("GPS_LONG");
			valuesToBlank.add("GPS_FOUND");
			valuesToBlank.add("GPS_COUNTRY");
			valuesToBlank.add("COUNTRY");
			valuesToBlank.add("LOCALE_COUNTRY");
			valuesToBlank.add("IMEI");
			valuesToBlank.add("UNHASHED_APPLE_IDFA_OR_GOOGLE_ADID");
			valuesToBlank.add("GOOGLE_ID");
			valuesToBlank.add("LOCALE");
			valuesToBlank.add("IOS_IDA");
			valuesToBlank.add("IOS_IDV");
			valuesToBlank.add("ANDROID_ID");
			valuesToBlank.add("ANDROID_ID_SHA1");
			valuesToBlank.add("ANDROID_ID_MD5");
			valuesToBlank.add("ENCODED_USER_AGENT");
			valuesToBlank.add("ENCODED_USER_AGENT_ALT");
			valuesToBlank.add("USER_AGENT");
			// Add each individual "USER_DATA" values that are set
			for (String key : props.keySet()) {
				if (key.startsWith("USER_DATA_")) {
					valuesToBlank.add(key);
				}
			}
			for (String key : valuesToBlank) {
				// Listed keys become empty strings even when absent, so later steps find them
				// present.
				props.put(key, "");
			}
		}
	}
}

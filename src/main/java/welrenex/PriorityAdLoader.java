/*
 * Builds the request environment for one ad load, runs the units of a priority list and picks the
 * winner. loadAd invalidates config under a class lock and fills adEnv from the device context,
 * user data and locale. It then filters units by a random draw and splits them into groups by
 * delay. Groups run in ascending delay order: each creates an AdLoader2 per unit and polls them
 * until a loaded unit outranks every pending one by timeout, or all of them end without an ad.
 * tryLoad is a static fallback chain across schema codes, and the hex helpers produce the hashed
 * id values.
 */
package welrenex;

import com.welrenex.engine.CoreValues;
import com.welrenex.engine.loader.LoadedAd;

import welrenex.AdClientStateLoader.AdClientState;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;

public class PriorityAdLoader {

	private static final Logger log = LoggerFactory.getLogger(PriorityAdLoader.class);

	private final ExecutorService executor;

	/**
	 * Read from the callbacks once at construction and reused for PLACEMENT_ID and for the timing
	 * reports.
	 */
	private final String placementId;

	private final AdController2 tracker;
	private final AdClientCallbacks requestParams;
	
	private final AdClientState adSource;

	private final Cache2<AdUnit, AdSource> loaderCache;
	private final Map<String, String> userData;
	
	private final AdPolicy rules;
	private final AdConfig3 context;
	/**
	 * Seeded from the clock and used by shouldSkip for its draws.
	 */
	private final Random random = new Random(System.currentTimeMillis());
	
	private boolean gdprConsent;
	private boolean gdprApplies;

	public PriorityAdLoader(AdConfig3 context, AdEventListener sink, AdClientState adSource, 
							AdPolicy rules, Cache2<AdUnit, AdSource> cache,
							Map<String, String> userData, ExecutorService executor, 
							boolean gdprApplies, boolean gdprConsent, 
							AdClientCallbacks callbacks, AdController2 sessionInfo) {
		this.requestParams = callbacks;
		this.tracker = sessionInfo;
		this.placementId = callbacks.getPlacementId();
		this.gdprConsent = gdprConsent;
		this.gdprApplies = gdprApplies;
		this.executor = executor;
		this.userData = userData;
		this.loaderCache = cache;
		this.rules = rules;
		this.context = context;
		this.adSource = adSource;
	}

	public AdResult loadAd() throws AdLoadException {
		log.debug("priorityAdLoader.loadAd() " + System.currentTimeMillis());
		// The class-level lock serializes config invalidation across every PriorityAdLoader
		// instance; the provider returns adSource.getConfigKey() each time it is asked.
		synchronized (PriorityAdLoader.class) {
			ConfigInvalidator invalidator = new ConfigInvalidator(context, new ValueProvider() {
				public String value() {
					return adSource.getConfigKey();
				}

				@Override
				public Object get() {
					return value();
				}
			});
	
			invalidator.invalidate();
		}

		List<AdUnit> units = adSource.getPriorities();
		// An empty priority list is an error, which AdLoader3 turns into NoAdResult.
		if (units.size() == 0) {
			throw new AdLoadException("priority size 0");
		}
		
		final Stopwatch sw = new Stopwatch();
		sw.start();
		
		// The public IP is refreshed on this thread only when none is cached, before the
		// environment is built.
		if (!TextUtil.hasText(IpAddressUpdater.getIpAddress())) {
			IpAddressUpdater.refreshIpAddress(false);
		}
		
		log.debug("TIMINGLOGS getpublicip: " + sw.elapsed());

		String userAgentString = context.getUserAgent();
		
		final Map<String, String> adEnv = new HashMap<String, String>();
		
		try
		{
			// Caller data goes in first with a USER_DATA_ prefix, for example key age becomes
			// USER_DATA_age, which keeps it apart from the fixed keys.
			for (Map.Entry<String, String> entryComp : userData.entrySet()) {
				adEnv.put("USER_DATA_" + entryComp.getKey(), entryComp.getValue());
			}
			adEnv.put("DEVICE_IP_ADDRESS", IpAddressUpdater.getIpAddress());
			adEnv.put(
					"DEVICE_IP_ADDRESS_SECONDARY", /* Single IP */
					IpAddressUpdater.getIpAddress());
			// A dimension of -1 means unknown and is sent as an empty string.
			adEnv.put("SCREEN_WIDTH",
					context.getScreenSize()[0] != -1 ? Integer
							.toString(context.getScreenSize()[0]) : "");
					adEnv.put("SCREEN_HEIGHT",
							context.getScreenSize()[1] != -1 ? Integer
									.toString(context.getScreenSize()[1]) : "");
									adEnv.put("SCREEN_WIDTH_DP",
											context.getAdSizes()[0] != -1 ? Integer
													.toString(context.getAdSizes()[0]) : "");
											adEnv.put("SCREEN_HEIGHT_DP",
													context.getAdSizes()[1] != -1 ? Integer
															.toString(context.getAdSizes()[1]) : "");
															adEnv.put("DEVICE_DENSITY", context.getCountry());
															adEnv.put("PLACEMENT_ID", placementId);
															adEnv.put("COUNTRY_THREE_DIGIT", context.getAppId());
															adEnv.put("GDPR_CONSENT_AVAILABLE", String.valueOf(gdprConsent));
															adEnv.put("GDPR_APPLIES", String.valueOf(gdprApplies));

															Map<String, String> extras = context.getExtras();
															/* PARSE GPS location */
															adEnv.put("GPS_FOUND", extras.get("GPS_FOUND"));
															adEnv.put("GPS_LAT", extras.get("GPS_LAT"));
															adEnv.put("GPS_LONG", extras.get("GPS_LONG"));
															// GPS_COUNTRY must be present in extras, because a
															// missing value throws NullPointerException, which
															// the outer catch logs and rethrows; a blank value
															// falls back to the default locale country.
															if (!extras.get("GPS_COUNTRY").trim().equals("")) {
																adEnv.put("COUNTRY", extras.get("GPS_COUNTRY"));
															} else {
																adEnv.put("COUNTRY", Locale.getDefault().getCountry());
															}
															adEnv.put("LOCALE_COUNTRY", Locale.getDefault().getCountry());
															/* End GPS location parse */

															adEnv.put("DO_NOT_TRACK_SETTING", String.valueOf(context.getLimitAdTracking() ? 1 : 0));

															String connType = context.getAdvertisingId();
															adEnv.put("NETWORK_CONNECTION", connType);
															// A case-insensitive match on wifi gives 2 and
															// anything else gives 3; a null value throws here.
															adEnv.put("NETWORK_TYPE", (connType.equalsIgnoreCase("wifi") ? "2" : "3"));
															adEnv.put("CARRIER", context.getStoreUrl());
															adEnv.put("MAX_DL_SPEED", context.getSessionKey());
															adEnv.put("APPLICATION_NAME", context.getAppName());
															adEnv.put("UNHASHED_APPLE_IDFA_OR_GOOGLE_ADID", userAgentString);
															adEnv.put("GOOGLE_ID", userAgentString);
															adEnv.put("LOCALE", Locale.getDefault().toString());

															String dtz = ""; // e.g. -18000000
															String tzn = "";
															try
															{
																TimeZone tz = TimeZone.getDefault();
																// The offset is taken for the current instant, so it
																// includes daylight saving; if this fails, both
																// timezone values stay empty strings.
																dtz = String.valueOf(tz.getOffset(System
																		.currentTimeMillis()));
																tzn = tz.getDisplayName(false, TimeZone.SHORT)
																		+ " " + tz.getID();
															} catch (Exception e)
															{
																e.printStackTrace();
															}

															adEnv.put("TIMEZONE", dtz);
															adEnv.put("TIMEZONE_DISPLAYNAME", tzn);
															adEnv.put("LANGUAGE", Locale.getDefault().getLanguage());
															adEnv.put("APP_LANGUAGE", context.getToken());
															adEnv.put("APP_VERSION_NUMBER", context.getDeviceId());
															adEnv.put("APP_BUILD_NUMBER", context.getConnectionSpeed());

															adEnv.put("DEVICE_MAKE", context.getBuildId());
															adEnv.put("DEVICE_MANUFACTURER", context.getModel());
															adEnv.put("DEVICE_PRODUCT", context.getManufacturer());
															adEnv.put("DEVICE_MODEL", context.getOsVersion());
															adEnv.put("DEVICE", context.getLocale());
															adEnv.put("DEVICE_OS", context.getRegion());
															adEnv.put("DEVICE_OSV", context.getTimezone());
															adEnv.put("DEVICE_OSV_NAME", context.getNetworkType());
															adEnv.put("DEVICE_TYPE", context.isTablet() ? "tablet" : "phone");
															adEnv.put("PACKAGE_NAME", context.getCarrier());

															adEnv.put("IOS_IDA", userAgentString);
															adEnv.put("IOS_IDV", context.getRequestId());

															// A fresh Random per call gives values from 100 to
															// 1000099.
															adEnv.put("CACHEBUSTER", Integer.toString(new Random()
															.nextInt(1000000) + 100));

															String androidId = context.getHostName();
															adEnv.put("ANDROID_ID", androidId);
											adEnv.put("CORE_CV", CoreValues.getCV());
											adEnv.put("CORE_PI", String.valueOf(CoreValues.getPI()));
											try
															{
																// If a digest is unavailable, its key is left out of
																// the map and the load goes on.
																adEnv.put("ANDROID_ID_SHA1", sha1Hex(androidId));
															} catch (NoSuchAlgorithmException e)
															{
																log.error("ERROR: ", e);
															} catch (UnsupportedEncodingException e)
															{
																log.error("ERROR: ", e);
															}
															try
															{
																adEnv.put("ANDROID_ID_MD5", md5Hex(androidId));
															} catch (NoSuchAlgorithmException e)
															{
																log.error("ERROR: ", e);
															} catch (UnsupportedEncodingException e)
															{
																log.error("ERROR: ", e);
															}

															String userAgent = "";
															String userAgentEncoded = "";
															String userAgentAltEncoded = "";
															String applicationNameEncoded = "";
															QueryStringEncoder queryStringEncoder = new QueryStringEncoder();
															AltQueryStringEncoder queryStringEncoderAlt = new AltQueryStringEncoder();
															
															try {
															userAgent = context.getVersionName();
															userAgent = (userAgent == null) ? "" : userAgent;
															
															userAgentEncoded = queryStringEncoder
																	.encode(userAgent);
															userAgentAltEncoded = queryStringEncoderAlt
																	.encode(userAgent);
															log.debug("USERAGENT = " + userAgentEncoded);
															applicationNameEncoded = queryStringEncoder.encode(context.getPackageName());
															} catch (AdException e2)
															{
																log.error("ERROR:", e2);
																userAgentEncoded = "";
																userAgentAltEncoded = "";
																applicationNameEncoded = "";
															}
					
															adEnv.put("DEVICE_MODEL_ENCODED", applicationNameEncoded);		
															adEnv.put("ENCODED_USER_AGENT", userAgentEncoded);
															adEnv.put("ENCODED_USER_AGENT_ALT", userAgentAltEncoded);
					
															adEnv.put("USER_AGENT", userAgent.toString());
		}catch(Throwable ex){
			log.error("ERROR", ex);
			throw ex;
		}

		Map<Integer, Set<AdUnit>> groups = new HashMap<Integer, Set<AdUnit>>();

		for (AdUnit unit : units) {
			log.debug("determining group " + unit.getDelayMs() + " " + unit.getTimeoutMs());
			// One unit that is not picked ends the whole load with SkippedAdResult before any
			// AdLoader2 is created; units after it are not examined.
			if (shouldSkip(unit)) {
				log.debug("skipping " + unit.getKey());
				return new SkippedAdResult();
			} else {
				// Units are grouped by delay in milliseconds; each group's units are polled
				// together, and the groups run one after another.
				Set<AdUnit> inGroup = groups.get(unit.getDelayMs());
				
				if (inGroup == null) {
					inGroup = new HashSet<AdUnit>();
					groups.put(unit.getDelayMs(), inGroup);
				}
				
				inGroup.add(unit);
			}
		}

		List<Integer> groupKeys = new ArrayList<Integer>(groups.keySet());
		Collections.sort(groupKeys);
		
		// Tracking data is sent once per load, before the first group, and only when no unit was
		// skipped.
		tracker.track(requestParams.getTrackingData());
		
		for (Integer groupKey : groupKeys) {
			try
			{
				// Reporter failures are logged and swallowed so timing reports cannot abort the
				// load.
				TimingsReporterProxy.getInstance().groupStarted(placementId,
						groupKey.toString());
			} catch (Throwable e)
			{
				log.error("ERROR", e);
			}
				Stopwatch sw3 = new Stopwatch();
				sw3.start();
				try {
					final Set<AdUnit> group = groups.get(groupKey);
					final Map<AdUnit, AdLoader2> loaders = new HashMap<AdUnit, AdLoader2>();
				
					Stopwatch sw2 = new Stopwatch();
					sw2.start();
					try {
						for (AdUnit unit : group) {
							// Each unit gets its own AdLoader2, but all of them share the same
							// adEnv map.
							loaders.put(unit, 
							new AdLoader2(context, unit, loaderCache, adEnv, executor, placementId, groupKey.toString()));
						}
						
						log.debug("group creation took " + sw3.elapsed() + "ms types " + group.size());
	 					
						// poll until the loaded unit with the highest timeout outranks every unit still pending
						while (true) {
							try {
								// The loop has no time limit of its own; it ends on a winning
								// unit, when all units end in NoAdResult, or on interruption,
								// which returns NoAdResult.
								Thread.sleep(10);
							} catch (InterruptedException e) {
								log.warn("Interrupted, thread probably shut down", e);
								
								return new NoAdResult();
							}
							
							AdUnit heaviest = null;
							// Stays at Integer.MIN_VALUE when no unit is pending, so any loaded
							// unit then wins.
							int maxTimeout = Integer.MIN_VALUE;
							boolean allNoads = true;
							for (AdUnit unit : group) {
								AdLoader2 loader = loaders.get(unit);
								AdResult result = loader.getResult();
		
								// True only when every unit has finished with NoAdResult; a
								// pending unit with a null result keeps it false.
								allNoads = allNoads && result != null
										&& result instanceof NoAdResult;
		
								if (result == null) {
									if (unit.getTimeoutMs() > maxTimeout) {
										maxTimeout = unit.getTimeoutMs();
									}
								} else if (!(result instanceof NoAdResult)) {
									// The strict comparison keeps the first loaded unit met among
									// equal timeouts, and HashSet iteration order decides which
									// one that is.
									if (heaviest == null
											|| heaviest.getTimeoutMs() < unit.getTimeoutMs()) {
										heaviest = unit;
									}
								}
							}
		
							if (allNoads) {
								// Moves on to the next delay group, so later groups are tried only
								// when every unit of the earlier group produced no ad.
								break;
							}
		
							// For example, a loaded unit with timeout 500 waits while a unit with
							// timeout 800 is pending. It is returned once that unit ends in
							// NoAdResult, while the 800 unit wins if it loads. On equal timeouts
							// the loaded unit wins.
							if (heaviest != null && heaviest.getTimeoutMs() >= maxTimeout) {
								AdLoader2 ad = loaders.get(heaviest);
								
								log.debug("heaviest loaded is : " + heaviest.getKey());
								log.debug("priorityAdLoader.loadAd() returning " + System.currentTimeMillis());
								return ad.getResult();
							}
						}
					} finally {
						// The group's loaders are cancelled on the executor whether the group
						// returned, ran out or threw, so the caller does not wait for the cancels.
						executor.execute(new Runnable() {
							@Override
							public void run() {
								for (AdLoader2 loader : loaders.values()) {
									loader.cancel();
								}
							}
						});
					}
				} finally {
					try
					{
						// Runs in finally, so groupEnded is reported even when the group returns a
						// result.
						TimingsReporterProxy.getInstance().groupEnded(placementId,
								groupKey.toString());
					} catch (Throwable e)
					{
						log.error("ERROR", e);
					}
					log.debug("group took " + sw3.elapsed());
				}
		}  
		log.debug("priorityAdLoader.loadAd() noAd " + System.currentTimeMillis());
		// Reached only when every group ended with all of its units NoAdResult.
		return new NoAdResult();
	}

	/**
	 * Tries serialCode first, then takes codes from the front of serialCodes, removing them from
	 * the caller's list, until a LoadedAd2 is made. Each attempt gets its own copy of the
	 * configuration, so one factory call cannot change what the next sees. An empty list after a
	 * failure yields NoAdResult.
	 */
	public static AdResult tryLoad(AdFactory factory,
			final Integer serialCode, AdUnit unit, List<Integer> serialCodes,
			final Map<String, String> configuration) {
		try {
			Ad ad = factory.createAd(AdSchemaParser.adSpecForCode(serialCode), new HashMap<String, String>(
					configuration));

			if (ad instanceof LoadedAd2) {
				return new LoadedAd((LoadedAd2) ad, unit, serialCode);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			log.debug("UNCAUGHT EXCEPTION " +e.getMessage(), e );
		}

		if (serialCodes.size() > 0) {
			return tryLoad(factory, serialCodes.remove(0), unit,
					serialCodes, new HashMap<String, String>(configuration));
		}

		return new NoAdResult();
	}

	// skip holds whether the unit was picked to load; the method returns true when it is not
	private synchronized boolean shouldSkip(AdUnit unit) {
		boolean skip = false;
		
		// The chance is a percentage, taken from getRetries for a first possibility and from
		// getMaxRetries otherwise.
		AdPolicy.Possibility pref = rules.getPossibility(unit);
		int nextChance = (pref == AdPolicy.Possibility.FIRST_POSSIBILITY ? unit
				.getRetries() : unit.getMaxRetries());
		
		if (nextChance == 0) {
			skip = false;
		}else if (nextChance == 100) {
			skip = true;
		}else {
			// Example: a chance of 30 picks the unit for draws 1 to 30, which is 30 of 99
			// outcomes. A chance of 99 or more always picks, and a negative chance never does.
			int val = random.nextInt(99) + 1; // from [1 to 99]

			skip = (val <= nextChance);
		}

		// recordSkip is called only for a unit that was not picked, the same case in which true is
		// returned.
		if (!skip) {
			rules.recordSkip(unit);
		}

		return !skip;
	}

	/**
	 * Writes each byte as two lowercase hex digits, high nibble first; the inner loop runs exactly
	 * twice, so byte 0x3F gives 3f.
	 */
	private static String toHex(byte[] buffer) {
		StringBuilder hex = new StringBuilder();

		for (byte b : buffer) {
			// Masking after the unsigned shift keeps the high nibble in 0 to 15, also for negative
			// bytes.
			byte nibble = (byte) ((b >>> 4) & 0x0F);
			for (int i = 0;; i++) {
				if (0 <= nibble && nibble <= 9) {
					hex.append((char) ('0' + nibble));
				} else {
					hex.append((char) ('a' + (nibble - 10)));
				}

				nibble = (byte) (b & 0x0F);

				if (i > 0) {
					break;
				}
			}
		}

		return hex.toString();
	}

	private static String md5Hex(String message) throws UnsupportedEncodingException,
			NoSuchAlgorithmException {

		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] dataBytes = message.getBytes("UTF-8");
		byte[] mdbytes = md.digest(dataBytes);
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < mdbytes.length; i++) {
			// Or-ing in 0x100 forces three hex digits, so substring(1, 3) keeps a leading zero:
			// byte 0x0A gives 10a and then 0a.
			String temp = Integer.toHexString(0x100 | (mdbytes[i] & 0xff));
			hexString.append(temp.substring(1, 3));
		}

		return hexString.toString();		
	}

	private static String sha1Hex(String message) throws UnsupportedEncodingException,
	NoSuchAlgorithmException {

		byte[] bytes = null;

		MessageDigest md = MessageDigest.getInstance("SHA-1");
		// ISO-8859-1 has one byte per char, so message.length() matches the byte count; characters
		// outside that set become ? before hashing.
		md.update(message.getBytes(("iso-8859-1")), 0, message.length());
		byte[] sha1hashBytes1 = md.digest();
		bytes = sha1hashBytes1;

		String hexEncode = toHex(bytes);
		return hexEncode;
	}	
}

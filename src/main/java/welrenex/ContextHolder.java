package welrenex;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.iab.omid.library.iqzone.adsession.Partner;
import com.welrenex.android.nativeads.BaseWelreNexNativeViewBinder;
import com.welrenex.imd.JSWebViewInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * The environment the engine runs in: the app's Android context, its worker pool, the main-thread
 * handler and scheduler, the device, app and request values the request macros read, storage
 * locations, and the factories for the ad-network modules and the engine's own renderers.
 * <p>
 * Every public class builds one with {@code new ContextHolder(context, executor)} and hands it to
 * the engine. It is the only implementation of {@link AdConfig3} (also seen as
 * {@link AdEnvironment} and {@link AppContext}).
 * <p>
 * Several getters are named for something other than the value the engine reads from them; each
 * returns what the macro it fills (PriorityAdLoader, AdLoader2, SolicitEngine) needs, and its
 * javadoc names that macro.
 */
public class ContextHolder implements AppContext {

	private static final Logger LOG = LoggerFactory.getLogger(ContextHolder.class);

	/** Version of this SDK, as the rewarded completion URL also reports it ("nv"). */
	private static final String SDK_VERSION = "4.8.0";

	/** Preferences that keep the ids this environment generates for the install. */
	private static final String IDS_PREFERENCES = "welrenex-ids";

	/** One id for the life of the process. */
	private static final String SESSION_ID = UUID.randomUUID().toString();

	/** The address the assets folder is filled from; see {@link #setAssetsAddress(String)}. */
	private static volatile String assetsAddress;

	/** One OMID script source per environment, built on first use. */
	private static final Map<AdConfig3, OmidScriptLoader> OMID_LOADERS = new WeakHashMap<AdConfig3, OmidScriptLoader>();

	private final Context context;
	private final ExecutorService worker;
	private final BaseWelreNexNativeViewBinder viewBinder;
	private final Handler uiHandler;
	private final TaskScheduler scheduler;
	private final Partner partner;

	public ContextHolder(Context context, ExecutorService worker) {
		this(context, worker, null);
	}

	/**
	 * @param viewBinder the binder native ads are laid out with; the native network modules get
	 *                   it. May be null.
	 */
	public ContextHolder(Context context, ExecutorService worker, BaseWelreNexNativeViewBinder viewBinder) {
		this.context = context;
		this.worker = worker;
		this.viewBinder = viewBinder;
		// The handler is tied to the main looper, so the constructor may run on any thread.
		this.uiHandler = new MainThreadHandler(Looper.getMainLooper());
		this.scheduler = new DefaultScheduler();
		// One Partner per environment, handed to every ad session made through it.
		this.partner = new Partner();
	}

	/*
	 * Context, threads and storage
	 */

	@Override
	public Context getContext() {
		return context;
	}

	/** The worker pool this environment was built with. */
	public Executor getWorker() {
		// The pool is handed out as a plain Executor, so callers cannot shut it down through this
		// getter.
		return worker;
	}

	/** A handler on the main thread; a task that throws is logged, not raised. */
	public Handler getUiHandler() {
		return uiHandler;
	}

	/** Same as {@link #getUiHandler()}. */
	public Handler getUiExecutor() {
		// All three handler getters return the same instance.
		return uiHandler;
	}

	@Override
	public Handler getHandler() {
		return uiHandler;
	}

	@Override
	public TaskScheduler getScheduler() {
		return scheduler;
	}

	/** A private directory of the app by that name, created when missing. */
	@Override
	public File getFile(String name) {
		// Android's getDir prefixes the name with "app_" on disk and creates the directory if it
		// is missing.
		return context.getDir(name, Context.MODE_PRIVATE);
	}

	@Override
	public File getCacheDir() {
		return context.getCacheDir();
	}

	/** A boolean store on the app's shared preferences file of that name. */
	@Override
	public PreferenceStore getPreferences(String name) {
		final SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		return new PreferenceStore() {

			@Override
			public boolean getBoolean(String key, boolean defaultValue) {
				return preferences.getBoolean(key, defaultValue);
			}

			@Override
			public void putBoolean(String key, boolean value) {
				// commit writes to disk before returning, so the value survives a crash straight
				// after; it also blocks the calling thread.
				preferences.edit().putBoolean(key, value).commit();
			}
		};
	}

	/**
	 * Loads an image file of the assets folder as a {@link DrawableHolder}; a missing file is first
	 * fetched from the assets address ({@link #fetchAsset(File)}). Null when there is no such image.
	 */
	@Override
	public ConfigSource loadConfig(File file) {
		// A missing file triggers a blocking download, so this must not run on the main thread.
		if (file == null || !(file.isFile() || fetchAsset(file))) {
			LOG.info("no image at " + file);
			return null;
		}
		// decodeFile returns null for a file that is not a decodable image, including one left
		// truncated.
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap == null) {
			LOG.info("could not decode " + file);
			return null;
		}
		return new DrawableHolder(new BitmapDrawable(context.getResources(), bitmap));
	}

	/**
	 * Sets the address the assets folder (postitial-configuration/postitial-assets) is filled from:
	 * the assets address the placement config gives (AdClientState's assets).
	 */
	public static void setAssetsAddress(String address) {
		assetsAddress = address;
	}

	public static String getAssetsAddress() {
		return assetsAddress;
	}

	/**
	 * Makes sure a file of the assets folder is on disk: when it is missing, it is fetched from the
	 * assets address by its name. Returns whether the file is there. Blocks, so call it off the main
	 * thread. One fetch at a time, so loads asking for the same file at once do not race on it.
	 */
	public static synchronized boolean fetchAsset(File file) {
		// Checked again inside the lock: a caller that waited while another fetched the same file
		// finds it here and skips the download.
		if (file.isFile()) {
			return true;
		}
		// The volatile field is read once, so a concurrent setAssetsAddress cannot change the
		// address in the middle of a fetch.
		String address = assetsAddress;
		if (address == null || address.length() == 0) {
			return false;
		}
		File parent = file.getParentFile();
		// mkdirs also returns false when the directory already exists, hence the isDirectory
		// check.
		if (parent != null && !parent.mkdirs() && !parent.isDirectory()) {
			return false;
		}
		// The body is written under a ".part" name and renamed at the end, so a half-written file
		// never appears under the real name.
		File part = new File(parent, file.getName() + ".part");
		FileOutputStream out = null;
		try {
			String url = address.endsWith("/") ? address + file.getName() : address + "/" + file.getName();
			byte[] body = HttpFetcher.fetchBytes(new URL(url), new HashMap<String, String>());
			out = new FileOutputStream(part);
			out.write(body);
			// Closed before the rename so every byte is on disk. Nulling out stops the finally
			// block from closing it twice.
			out.close();
			out = null;
			return part.renameTo(file);
		} catch (Exception e) {
			LOG.error("ERROR fetching asset " + file.getName(), e);
			return false;
		} finally {
			HttpUtils.closeQuietly(out);
			// After a successful rename the ".part" file no longer exists, so this delete only
			// clears what a failed fetch left behind.
			part.delete();
		}
	}

	/** True when the app is built debuggable. */
	@Override
	public boolean isDebug() {
		// Reflects the built APK's debuggable flag, not whether a debugger is attached.
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Whether a banner is presented the moment its first load completes (AdStrategyFactory). Off:
	 * the public classes present through their own calls.
	 */
	@Override
	public boolean isLoggingEnabled() {
		// A constant, so the setting cannot be changed at run time.
		return false;
	}

	/** The config and log runners start again two minutes after they stop. */
	@Override
	public boolean isRestartEnabled() {
		return true;
	}

	/*
	 * Ad-network modules
	 */

	/**
	 * The network module for an ad unit's sourceTypeID, or null for any other id, so that
	 * AdModuleLoader falls back to the engine's own HighlanderAdModule (0 is such an id).
	 * <p>
	 * The code gives only the demo module's number (10, UpdateConfigRunner's demo unit); the others
	 * are numbered in the order of the module list, skipping 10:
	 * 1 AdMob (RewardedModule), 2 AppLovin (AppLovinAdProvider), 3 IronSource (IronSourceAdapter),
	 * 4 Chartboost (AdLoaderFactory), 5 Vungle (WindowFocusTracker), 6 Unity (OrientationMonitor),
	 * 7 Mintegral (AdManager), 8 InMobi (OtherAdProvider), 9 MoPub (NativeAdProvider),
	 * 11 Flurry (ActivityAdSourceFactory), 12 Tapjoy (AdSourceImpl), 13 AdColony
	 * (InterstitialModule), 14 Ogury (OguryAdFactory), 15 HyprMX (HyperMxAdProvider), 16 Smaato
	 * (ZoneAdFactory), 17 Zplay (ZplayAdapterFactory), 10 demo (DemoAdSourceFactory).
	 */
	@Override
	public AdSource createAdTask(int sourceTypeId, DataSource dataSource, ExecutorService executor) {
		// Ids that no module claims, 0 and negative ids included, return null so that the engine's
		// own module is used.
		switch (sourceTypeId) {
			case 1: return new RewardedModule(this, dataSource, executor);
			case 2: return new AppLovinAdProvider(this, dataSource, executor);
			case 3: return new IronSourceAdapter(this, dataSource, executor);
			case 4: return new AdLoaderFactory(this, dataSource, executor);
			case 5: return new WindowFocusTracker(this, dataSource, executor);
			case 6: return new OrientationMonitor(this, dataSource, executor);
			case 7: return new AdManager(this, dataSource, executor);
			case 8: return new OtherAdProvider(this, dataSource, executor);
			// The only module that gets the view binder, which may be null.
			case 9: return new NativeAdProvider(this, dataSource, executor, viewBinder);
			case 10: return new DemoAdSourceFactory(this, dataSource, executor);
			case 11: return new ActivityAdSourceFactory(this, dataSource, executor);
			case 12: return new AdSourceImpl(this, dataSource, executor);
			case 13: return new InterstitialModule(this, dataSource, executor);
			case 14: return new OguryAdFactory(this, dataSource, executor);
			case 15: return new HyperMxAdProvider(this, dataSource, executor);
			case 16: return new ZoneAdFactory(this, dataSource, executor);
			case 17: return new ZplayAdapterFactory(this, dataSource, executor);
			default:
				return null;
		}
	}

	/*
	 * The engine's own renderers
	 */

	/**
	 * The root an ad's view is linked into: a fresh RelativeLayout on this context (the renderers
	 * size their views with its layout params), whose view is the
	 * one the presenters show (LoadedAd4.adView()); the renderer's view is added to it once the
	 * renderer reports it loaded (AdRefresher).
	 */
	@Override
	public DependentPromise getRootPromise() {
		// A new layout on every call, so no two ads share a root.
		return new ViewGroupAdContainer(this, new RelativeLayout(context));
	}

	/** Render engine 1 and SELECT_ENGINE_TYPE_URL_WEBVIEW: the markup in WEBVIEW_CONTENT. */
	@Override
	public AdRenderer buildWebViewRenderer(AdConfig3 config, Map<String, String> params, AdRenderListener listener) throws RenderException {
		return new WebViewAdRenderer(context, config, params, listener, worker);
	}

	/** Render engines 2 and 6 and SELECT_ENGINE_TYPE_URL_VIDEO: a video file by its URL. */
	@Override
	public AdRenderer buildVideoRenderer(AdConfig3 config, Map<String, String> params, AdRenderListener listener) throws RenderException {
		return new VideoAdEngine(context, this, params, listener, worker);
	}

	/** The custom video engine, the same as {@link #buildVideoRenderer}. */
	@Override
	public AdRenderer buildCustomVideoRenderer(AdConfig3 config, Map<String, String> params, AdRenderListener listener) throws RenderException {
		// Delegates, so any change to buildVideoRenderer applies here too.
		return buildVideoRenderer(config, params, listener);
	}

	/** Render engine 3 and SELECT_ENGINE_TYPE_VAST: the VAST document in VAST_BODY. */
	@Override
	public AdRenderer buildVastRenderer(AdConfig3 config, Map<String, String> params, AdRenderListener listener) throws RenderException {
		return new VastAdRenderer(context, config, params, listener, worker);
	}

	/** Render engine 5 and SELECT_ENGINE_TYPE_IMAGE: an image ad. */
	@Override
	public AdRenderer buildImageRenderer(AdConfig3 config, Map<String, String> params, AdRenderListener listener) throws RenderException {
		return new ImageViewRenderEngine(context, this, params, listener, worker);
	}

	/** SELECT_ENGINE_TYPE_MRAID: an MRAID creative in WEBVIEW_CONTENT. */
	@Override
	public AdRenderer buildMraidRenderer(AdConfig3 config, Map<String, String> params, AdRenderListener listener) throws RenderException {
		return new MraidAdView(context, config, params, listener, worker);
	}

	/*
	 * The request builders by ad kind: each builds the renderer that kind is shown with.
	 */

	/** A web view ad, as {@link #buildWebViewRenderer}. */
	@Override
	public AdRenderer buildAdRequest(AdConfig3 config, Map<String, String> params, AdRenderListener listener) {
		try {
			return buildWebViewRenderer(config, params, listener);
		} catch (RenderException e) {
			// Rather than throwing, a build failure becomes a renderer that reports it to its
			// listener. The caller handles both cases through the same listener path.
			return failed(e);
		}
	}

	/** A VAST ad, as {@link #buildVastRenderer}. */
	@Override
	public AdRenderer buildConfigRequest(AdConfig3 config, Map<String, String> params, AdRenderListener listener) {
		try {
			return buildVastRenderer(config, params, listener);
		} catch (RenderException e) {
			return failed(e);
		}
	}

	/** An MRAID ad, as {@link #buildMraidRenderer}. */
	@Override
	public AdRenderer buildBannerRequest(AdConfig3 config, Map<String, String> params, AdRenderListener listener) {
		try {
			return buildMraidRenderer(config, params, listener);
		} catch (RenderException e) {
			return failed(e);
		}
	}

	/** A native image ad, as {@link #buildImageRenderer}. */
	@Override
	public AdRenderer buildNativeRequest(AdConfig3 config, Map<String, String> params, AdRenderListener listener) {
		try {
			return buildImageRenderer(config, params, listener);
		} catch (RenderException e) {
			return failed(e);
		}
	}

	/** A web view ad, as {@link #buildWebViewRenderer}. */
	@Override
	public AdRenderer buildInterstitialRequest(AdConfig3 config, Map<String, String> params, AdRenderListener listener) {
		// Goes through buildAdRequest, so a build failure reaches the listener the same way.
		return buildAdRequest(config, params, listener);
	}

	/** A video ad, as {@link #buildVideoRenderer}; a renderer that cannot be built is a failed request. */
	@Override
	public AdRenderer buildVideoRequest(AdConfig3 config, Map<String, String> params, AdRenderListener listener) throws RequestException {
		try {
			return buildVideoRenderer(config, params, listener);
		} catch (RenderException e) {
			// Only the message is carried into RequestException; callers of this method get an
			// exception rather than a failing renderer.
			throw new RequestException(e.getMessage());
		}
	}

	/** A renderer that could not be built: it reports the failure to the listener it is given. */
	private static AdRenderer failed(final RenderException e) {
		return new AdRenderer() {

			@Override
			public void setListener(AdLoadListener listener) {
				// The failure is reported as soon as a listener is set, before any load call, and
				// load does nothing. A null listener throws NullPointerException.
				listener.onLoadFailed(e);
			}

			@Override
			public void load() {
			}
		};
	}

	/** How long a JavaScript redirect page has to report adLoaded or adUnavailable. */
	private static final int JS_REDIRECT_TIMEOUT_MS = 10000;

	/**
	 * The JavaScript redirect request (JavascriptRedirectEngine): on the main thread, a WebView
	 * with the {@link JSWebViewInterface} bridge registered (as "JSWebViewInterface") loads the
	 * markup in WEBVIEW_CONTENT (relative to BASE_URL when given). The page reports through the
	 * bridge: adLoaded gives the handler a WebViewRenderEngine on that WebView, adUnavailable a
	 * failed outcome; without either within {@link #JS_REDIRECT_TIMEOUT_MS}, the outcome is a
	 * failure too.
	 */
	@Override
	public void fetchConfig(final AdConfig3 config, final Map<String, String> params, final AdRenderListener listener, final Callback<Void, LoadOutcome> handler) {
		// Posted to the main thread, because a WebView must be created and driven on the UI
		// thread; this method may be called from any thread.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					WebView webView = new WebView(context);
					webView.getSettings().setJavaScriptEnabled(true);
					JSWebViewInterface bridge = new JSWebViewInterface(context, config, params, listener, worker, webView, handler);
					// The bridge is registered before the markup loads, so page script can reach
					// it from its first run.
					webView.addJavascriptInterface(bridge, "JSWebViewInterface");
					// The timer starts before loading, so a page that never reports, or loads
					// slowly, still ends in a failure.
					bridge.timeoutTimerStart(handler, JS_REDIRECT_TIMEOUT_MS);
					String baseUrl = params.get("BASE_URL");
					// A blank BASE_URL is treated as none. A null base makes the WebView load the
					// markup as about:blank.
					if (baseUrl == null || baseUrl.trim().length() == 0) {
						baseUrl = null;
					}
					webView.loadDataWithBaseURL(baseUrl, params.get("WEBVIEW_CONTENT"), "text/html", "UTF-8", null);
				} catch (RuntimeException e) {
					// The engine waits for an outcome with no timeout of its own.
					LOG.error("ERROR loading the javascript redirect", e);
					handler.call(new LoadOutcome(false, null));
				}
			}
		});
	}

	/*
	 * OMID
	 */

	/** The OMID integration partner the ad sessions are created for. */
	@Override
	public Partner getPartner() {
		return partner;
	}

	/** The OMID script source of an environment, one per environment. */
	public static OmidScriptLoader get(AdConfig3 config) {
		// A WeakHashMap is not thread-safe, hence the lock. Its keys are weak, so the map does not
		// keep a dropped environment's loader alive.
		synchronized (OMID_LOADERS) {
			OmidScriptLoader loader = OMID_LOADERS.get(config);
			if (loader == null) {
				loader = new OmidScriptLoader(config);
				OMID_LOADERS.put(config, loader);
			}
			return loader;
		}
	}

	/** Same as {@link #get(AdConfig3)}. */
	public static OmidScriptLoader getInstance(AdConfig3 config) {
		return get(config);
	}

	/** Same as {@link #get(AdConfig3)}. */
	public static ContextDescriptor forConfig(AdConfig3 config) {
		// Returns the same loader instance as get, seen as its ContextDescriptor.
		return get(config);
	}

	/*
	 * Device, app and request values, by the macro each fills
	 */

	/** GOOGLE_ID, IOS_IDA, UNHASHED_APPLE_IDFA_OR_GOOGLE_ADID: the advertising id of the install. */
	@Override
	public String getUserAgent() {
		// A random UUID made for the install and stored in its preferences, not read from the
		// platform. It lasts until the app's data is cleared.
		return storedId("advertising-id");
	}

	/** DO_NOT_TRACK_SETTING: whether ad tracking is limited; the install's id is not limited. */
	@Override
	public Boolean getLimitAdTracking() {
		// Always FALSE, matching the id above, which is not the platform's advertising id.
		return Boolean.FALSE;
	}

	/** IOS_IDV: an id of the install kept for this vendor's SDK. */
	@Override
	public String getRequestId() {
		return storedId("vendor-id");
	}

	/** ANDROID_ID (and its hashes): the device's Android id, "" when there is none. */
	@Override
	public String getHostName() {
		// Settings.Secure may return null for ANDROID_ID, hence the "" fallback.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/** IMEI: the device id, "" when the app may not read it. */
	@Override
	public String getMediationKey() {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId throws SecurityException when the app lacks phone-state permission; that
			// case is caught below.
			String imei = tm == null ? null : tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (SecurityException e) {
			return "";
		}
	}

	/** SCREEN_WIDTH, SCREEN_HEIGHT: the screen in pixels. */
	@Override
	public int[] getScreenSize() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}

	/** SCREEN_WIDTH_DP, SCREEN_HEIGHT_DP: the screen in density-independent pixels. */
	@Override
	public int[] getAdSizes() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Example: 1080 px at density 2.625 gives 411.4, rounded to 411 dp.
		return new int[] { Math.round(metrics.widthPixels / metrics.density),
				Math.round(metrics.heightPixels / metrics.density) };
	}

	/** DEVICE_DENSITY: the screen's density scale, e.g. "2.0". */
	@Override
	public String getCountry() {
		// Example: String.valueOf of the float 2.0f gives "2.0", never "2".
		return String.valueOf(context.getResources().getDisplayMetrics().density);
	}

	/** COUNTRY_THREE_DIGIT: the ISO 3166 alpha-3 code of the default locale's country. */
	@Override
	public String getAppId() {
		try {
			// Throws MissingResourceException when the country has no alpha-3 code, and gives ""
			// when the locale names no country.
			return Locale.getDefault().getISO3Country();
		} catch (MissingResourceException e) {
			return "";
		}
	}

	/**
	 * The GPS values: GPS_FOUND, GPS_LAT, GPS_LONG from the last known location when the app may
	 * read it, and GPS_COUNTRY, always present, blank so the locale's country is used.
	 */
	@Override
	public HashMap<String, String> getExtras() {
		HashMap<String, String> extras = new HashMap<String, String>();
		Location location = lastKnownLocation();
		extras.put("GPS_FOUND", String.valueOf(location != null));
		extras.put("GPS_LAT", location == null ? "" : String.valueOf(location.getLatitude()));
		extras.put("GPS_LONG", location == null ? "" : String.valueOf(location.getLongitude()));
		extras.put("GPS_COUNTRY", "");
		return extras;
	}

	private Location lastKnownLocation() {
		// Either location permission is enough; only when both are missing is the read skipped.
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// The passive provider returns the last fix any app obtained and starts no new
			// request. It may be null.
			return lm == null ? null : lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		} catch (RuntimeException e) {
			LOG.error("ERROR reading location", e);
			return null;
		}
	}

	/** NETWORK_CONNECTION: "wifi", "mobile" or another connection kind; "none" when offline. */
	@Override
	public String getAdvertisingId() {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			if (info == null || info.getTypeName() == null) {
				return "none";
			}
			// Locale.US keeps the lower-casing independent of the device language; for example,
			// Turkish would turn "WIFI" into a dotless-i spelling.
			return info.getTypeName().toLowerCase(Locale.US);
		} catch (SecurityException e) {
			return "none";
		}
	}

	/** MAX_DL_SPEED: the active network's downstream bandwidth in kbps, "" when unknown. */
	@Override
	public String getSessionKey() {
		// getActiveNetwork exists only from API 23 (M), so older devices report "".
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return "";
		}
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			Network network = cm == null ? null : cm.getActiveNetwork();
			NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
			// The platform's estimate in kbps, not a measured speed.
			return caps == null ? "" : String.valueOf(caps.getLinkDownstreamBandwidthKbps());
		} catch (SecurityException e) {
			return "";
		}
	}

	/** CARRIER: the mobile network operator's name. */
	@Override
	public String getStoreUrl() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String name = tm == null ? null : tm.getNetworkOperatorName();
		return name == null ? "" : name;
	}

	/** APPLICATION_NAME: the app's label. */
	@Override
	public String getAppName() {
		CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
		return label == null ? "" : label.toString();
	}

	/** APP_LANGUAGE: the language the app's resources are shown in. */
	@Override
	public String getToken() {
		Configuration configuration = context.getResources().getConfiguration();
		// getLocales exists from API 24 (N); older devices use the single locale field.
		Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? configuration.getLocales().get(0) : configuration.locale;
		return locale == null ? Locale.getDefault().getLanguage() : locale.getLanguage();
	}

	/** APP_VERSION_NUMBER: the app's version name. */
	@Override
	public String getDeviceId() {
		PackageInfo info = packageInfo();
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	/** APP_BUILD_NUMBER: the app's version code. */
	@Override
	public String getConnectionSpeed() {
		PackageInfo info = packageInfo();
		if (info == null) {
			return "";
		}
		// getLongVersionCode exists from API 28 (P) and also carries the major part that the int
		// versionCode drops.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? String.valueOf(info.getLongVersionCode()) : String.valueOf(info.versionCode);
	}

	private PackageInfo packageInfo() {
		try {
			// The package looked up is the app's own, so NameNotFoundException is not expected; it
			// yields "" in the callers.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			LOG.error("ERROR reading package info", e);
			return null;
		}
	}

	/** DEVICE_MAKE: the brand. */
	@Override
	public String getBuildId() {
		return Build.BRAND;
	}

	/** DEVICE_MANUFACTURER: the manufacturer. */
	@Override
	public String getModel() {
		return Build.MANUFACTURER;
	}

	/** DEVICE_PRODUCT: the product name. */
	@Override
	public String getManufacturer() {
		return Build.PRODUCT;
	}

	/** DEVICE_MODEL: the model. */
	@Override
	public String getOsVersion() {
		return Build.MODEL;
	}

	/** DEVICE_MODEL_ENCODED: the model, which the engine URL-encodes. */
	@Override
	public String getPackageName() {
		return Build.MODEL;
	}

	/** DEVICE: the device's industrial design name. */
	@Override
	public String getLocale() {
		return Build.DEVICE;
	}

	/** DEVICE_OS: the platform, "android" (AdLoader2 compares it so). */
	@Override
	public String getRegion() {
		return "android";
	}

	/** DEVICE_OSV: the API level (AdLoader2 reads it as a number). */
	@Override
	public String getTimezone() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	/** DEVICE_OSV_NAME: the platform release, e.g. "14". */
	@Override
	public String getNetworkType() {
		return Build.VERSION.RELEASE;
	}

	/** DEVICE_TYPE: a tablet when the smallest screen width is 600dp or more. */
	@Override
	public boolean isTablet() {
		// Uses the smallest width, so the answer is the same in either orientation.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** PACKAGE_NAME: the app's package. */
	@Override
	public String getCarrier() {
		return context.getPackageName();
	}

	/** USER_AGENT and its encodings: the web view user agent. */
	@Override
	public String getVersionName() {
		try {
			// getDefaultUserAgent can throw, for example when no WebView implementation is usable;
			// HttpUtils then supplies one.
			return WebSettings.getDefaultUserAgent(context);
		} catch (RuntimeException e) {
			return HttpUtils.getUserAgent(context);
		}
	}

	/** SYSTEM_PACKAGES: the packages installed on the device. */
	@Override
	public List<String> getTrackers() {
		List<String> names = new ArrayList<String>();
		// Flags of 0 fetch names only. On recent Android versions, the list holds only packages
		// the app's manifest lets it see.
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			names.add(info.packageName);
		}
		return names;
	}

	/** An id for the life of the process. */
	@Override
	public String getSessionId() {
		// Static, so every environment in the process shares it; a new process gets a new id.
		return SESSION_ID;
	}

	@Override
	public String getSdkVersion() {
		return SDK_VERSION;
	}

	/** A random id made once for the install and kept in its preferences. */
	private String storedId(String key) {
		// Locked on the class, so two environments on one app cannot both create and store
		// different ids for the same key.
		synchronized (ContextHolder.class) {
			SharedPreferences preferences = context.getSharedPreferences(IDS_PREFERENCES, Context.MODE_PRIVATE);
			String id = preferences.getString(key, null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				// commit is synchronous, so the id is on disk before it is returned, and later
				// reads in any environment see it.
				preferences.edit().putString(key, id).commit();
			}
			return id;
		}
	}
}

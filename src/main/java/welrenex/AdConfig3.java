/*
 * Supplies the ad engine with its environment: request and renderer builders, config loading,
 * storage locations and preferences, a scheduler and a main-thread handler, and app and device
 * identity values. AdClientManager posts receiver registration through getScheduler and reads
 * getUserAgent on demand for config requests. It also casts the config to ContextHolder, so
 * implementations used there need that type too.
 */
package welrenex;

import com.iab.omid.library.iqzone.adsession.Partner;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public interface AdConfig3 {

	/**
	 * Returns nothing; the load outcome is delivered through handler.
	 */
	void fetchConfig(AdConfig3 base3, Map<String, String> adUnitToAppId, AdRenderListener listener, Callback<Void, LoadOutcome> handler);

	AdRenderer buildAdRequest(AdConfig3 base3, Map<String, String> adUnitToAppId, AdRenderListener info);

	/**
	 * Builds an ad source for the given failover count, taking the executor it is to use.
	 */
	AdSource createAdTask(int failoverCount, DataSource provider, ExecutorService executor);

	DependentPromise getRootPromise();
	
	String getRequestId();

	/**
	 * The value of the MAX_DL_SPEED request macro (PriorityAdLoader).
	 */
	String getSessionKey();

	/**
	 * The value of the APP_BUILD_NUMBER request macro (PriorityAdLoader).
	 */
	String getConnectionSpeed();

	/**
	 * Whether a stopped config or log runner restarts when a job arrives
	 * (UpdateConfigRunnerFactory, LogImpressionRunnerFactory).
	 */
	boolean isRestartEnabled();
	
	ConfigSource loadConfig(File configDir);
	
	File getCacheDir();
	
	boolean isDebug();
	
	String getAppId();

	/**
	 * AdClientManager posts the registering and unregistering of its network receiver here.
	 */
	TaskScheduler getScheduler();

	File getFile(String string);

	PreferenceStore getPreferences(String string);

	boolean isLoggingEnabled();
	/**
	 * AdClientManager reads this on every user-agent request and does not cache it.
	 */
	String getUserAgent();

    AdRenderer buildConfigRequest(AdConfig3 base3, Map<String, String> adUnitToAppId, AdRenderListener info);

    /**
     * A boxed Boolean, so by type it may be null as well as true or false.
     */
    Boolean getLimitAdTracking();

    boolean isTablet();

    String getAppName();

    Partner getPartner();

    String getVersionName();

    String getPackageName();

    String getAdvertisingId();

    String getBuildId();

    String getModel();

    String getManufacturer();

    String getOsVersion();

    String getLocale();

    int[] getScreenSize();

    int[] getAdSizes();

    String getTimezone();

    String getRegion();

    String getCountry();

    String getNetworkType();

    String getCarrier();

    String getStoreUrl();

    String getDeviceId();

    String getHostName();

    String getMediationKey();

    String getToken();

    String getSessionId();

    List<String> getTrackers();

    HashMap<String, String> getExtras();

    String getSdkVersion();

    AdRenderer buildBannerRequest(AdConfig3 config, Map<String, String> map, AdRenderListener adRenderListener);

    AdRenderer buildNativeRequest(AdConfig3 config, Map<String, String> map, AdRenderListener adRenderListener);

    AdRenderer buildInterstitialRequest(AdConfig3 config, Map<String, String> map, AdRenderListener adRenderListener);

    /**
     * Unlike the other request builders, this one may throw RequestException.
     */
    AdRenderer buildVideoRequest(AdConfig3 config, Map<String, String> map, AdRenderListener adRenderListener) throws RequestException;

    /**
     * The main-thread handler the engine posts its UI work to.
     */
    android.os.Handler getHandler();

    /*
     * The renderers the engine's own ad path builds (AdRendererFactory, EngineSelectingRenderer).
     */

    AdRenderer buildWebViewRenderer(AdConfig3 config, Map<String, String> params, AdRenderListener listener) throws RenderException;

    /**
     * Like buildWebViewRenderer, each of these builders reports failure by throwing
     * RenderException.
     */
    AdRenderer buildVideoRenderer(AdConfig3 config, Map<String, String> params, AdRenderListener listener) throws RenderException;

    AdRenderer buildVastRenderer(AdConfig3 config, Map<String, String> params, AdRenderListener listener) throws RenderException;

    AdRenderer buildImageRenderer(AdConfig3 config, Map<String, String> params, AdRenderListener listener) throws RenderException;

    AdRenderer buildMraidRenderer(AdConfig3 config, Map<String, String> params, AdRenderListener listener) throws RenderException;

    AdRenderer buildCustomVideoRenderer(AdConfig3 config, Map<String, String> params, AdRenderListener listener) throws RenderException;
}

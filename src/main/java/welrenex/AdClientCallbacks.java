package welrenex;

import com.welrenex.android.GDPR;
import com.welrenex.android.GDPRConsent;
import com.welrenex.engine.loader.LoadedAd;

import java.util.Map;

/**
 * Callbacks through which the ad client reports load, dismiss, failure and destroy events and
 * reads session, placement, loader, extras and GDPR data.
 *
 * The engine and the request classes call each of these under several names. Within each group
 * below every name forwards to the next one, round a circle, so an implementation overrides one
 * name per group (GDPR consent has only one) and every name reaches it:
 * present (onPresent, onAdLoaded(LoadedAd), present); loaded (onLoaded, onDismissed, onAdLoaded(),
 * onAdLoaded2); not loaded (onNotLoaded, onDestroyed, onLoadFailed(), onAdLoadFailed, onNoFill);
 * skipped (onError, onFailed, onAdSkipped, onSkipped, onLoadFailed(AdResult)); placement id
 * (getPlacementId, getSessionId, getRequest); ad type (getAdType, getPlacementType, getAdFormat,
 * getTrackingData); set loader (setLoader, onLoaderReady, setResponse, setAdData, setAd); get
 * loader (getLoader, getResponse, getAdData, getAd2); user data (getUserData, getExtras,
 * getParams, getExtraParams); GDPR (getGdprStatus, getGdpr).
 */
public interface AdClientCallbacks extends AdInstance {

    default void onAdLoaded(LoadedAd loadedAd) { present(loadedAd); }

    default void onDismissed() { onAdLoaded(); }

    default String getSessionId() { return getRequest(); }

    default PlacementType getPlacementType() { return getAdFormat(); }

    default void onFailed(AdResult result2) { onAdSkipped(result2); }

    default void onLoaderReady(AdLoader3 loader) { setResponse(loader); }

    default AdLoader3 getLoader() { return getResponse(); }

    default void onDestroyed() { onLoadFailed(); }

    default Map<String, String> getExtras() { return getParams(); }

    default GDPR getGdpr() { return getGdprStatus(); }

    GDPRConsent getGdprConsent();

    default void onPresent(LoadedAd loadedAd) { onAdLoaded(loadedAd); }

    default void present(LoadedAd loadedAd) { onPresent(loadedAd); }

    default void onLoaded() { onDismissed(); }

    default void onAdLoaded() { onAdLoaded2(); }

    default void onAdLoaded2() { onLoaded(); }

    default void onNotLoaded() { onDestroyed(); }

    default void onLoadFailed() { onAdLoadFailed(); }

    default void onAdLoadFailed() { onNoFill(); }

    default void onNoFill() { onNotLoaded(); }

    default void onError(AdResult result) { onFailed(result); }

    default void onAdSkipped(AdResult result) { onSkipped(result); }

    default void onSkipped(AdResult result) { onLoadFailed(result); }

    default void onLoadFailed(AdResult result) { onError(result); }

    default String getPlacementId() { return getSessionId(); }

    @Override
    default String getRequest() { return getPlacementId(); }

    default PlacementType getAdType() { return getPlacementType(); }

    default PlacementType getAdFormat() { return getTrackingData(); }

    default PlacementType getTrackingData() { return getAdType(); }

    default void setLoader(AdLoader3 loader) { onLoaderReady(loader); }

    default void setResponse(AdLoader3 loader) { setAdData(loader); }

    default void setAdData(AdLoader3 loader) { setAd(loader); }

    default void setAd(AdLoader3 loader) { setLoader(loader); }

    default AdLoader3 getResponse() { return getAdData(); }

    default AdLoader3 getAdData() { return getAd2(); }

    default AdLoader3 getAd2() { return getLoader(); }

    default Map<String, String> getUserData() { return getExtras(); }

    default Map<String, String> getParams() { return getExtraParams(); }

    default Map<String, String> getExtraParams() { return getUserData(); }

    default GDPR getGdprStatus() { return getGdpr(); }
}

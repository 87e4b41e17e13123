package welrenex;

import com.welrenex.android.GDPR;
import com.welrenex.android.GDPRConsent;
import com.welrenex.engine.loader.LoadedAd;

import java.util.Map;

/**
 * Callbacks through which the ad client reports load, dismiss, failure and destroy events and
 * reads session, placement, loader, extras and GDPR data.
 */
public interface AdClientCallbacks {

    void onAdLoaded(LoadedAd loadedAd);

    void onDismissed();

    String getSessionId();

    PlacementType getPlacementType();

    void onFailed(AdResult result2);

    void onLoaderReady(AdLoader3 loader);

    AdLoader3 getLoader();

    void onDestroyed();

    Map<String, String> getExtras();

    GDPR getGdpr();

    GDPRConsent getGdprConsent();
}

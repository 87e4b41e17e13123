package welrenex;

import android.widget.RelativeLayout;

import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.welrenex.android.context.module.admob.AdMobRefreshedBannerAd;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives a loaded native app-install ad and turns it into an ad result in the AdResultHolder. A
 * video ad is dropped when SKIP_VIDEO is true. Otherwise the ad gets a full-size layout, a
 * PropertyStates shared with the install view's click listener, and a lifecycle listener that
 * cleans up when the ad is closed.
 */
class AdMobNativeLoadListener implements NativeAppInstallAd.OnAppInstallAdLoadedListener {

    final AdMobAdLoader adLoader;
    final Map params;
    final AdResultHolder holder;
    final boolean nativeMode;
    NativeAppInstallAd installAd;
    NativeAdView adView;

    AdMobNativeLoadListener(AdMobAdLoader adLoader, Map params, AdResultHolder holder, boolean nativeMode){
        this.adLoader = adLoader;
        this.params = params;
        this.holder = holder;
        this.nativeMode = nativeMode;
    }

    @Override
    public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
        // Kept so ViewCleanupTask can destroy the ad when it is closed.
        installAd = nativeAppInstallAd;

        // equalsIgnoreCase returns false for a null value, so a missing SKIP_VIDEO never skips,
        // while "TRUE" does.
        if("true".equalsIgnoreCase((String) params.get("SKIP_VIDEO")) && nativeAppInstallAd.getVideoController().hasVideoContent()){
            nativeAppInstallAd.destroy();
            holder.setResult(new EmptyAppInstallResult(this));
            return;
        }

        RelativeLayout layout = new RelativeLayout(adLoader.context);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        AppInstallStartCallback startCallback = new AppInstallStartCallback(this, nativeAppInstallAd, layout);

        long now = System.currentTimeMillis();
        // The same states object goes to both the click listener and the result, so a click shows
        // up in the result's property states.
        PropertyStates states = new PropertyStates(new HashMap(params));
        adLoader.installAdView.setOnClickListener(new AdClickListener(this, states));
        AdMobRefreshedBannerAd result = new AdMobRefreshedBannerAd(now, startCallback, new ViewAdView(adLoader.deviceInfo, layout), states, new NativeAdLifecycleListener(this, layout), nativeAppInstallAd);

        holder.setResult(result);
    }
}

package com.welrenex.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.mediation.MediationBannerAdapter;
import com.google.android.gms.ads.mediation.MediationBannerListener;
import com.google.android.gms.ads.mediation.MediationInterstitialAdapter;
import com.google.android.gms.ads.mediation.MediationInterstitialListener;
import com.google.android.gms.ads.mediation.MediationNativeAdapter;
import com.google.android.gms.ads.mediation.MediationNativeListener;
import com.google.android.gms.ads.mediation.NativeAdMapper;
import com.google.android.gms.ads.mediation.NativeMediationAdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdAdapter;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;
import com.welrenex.ads.mediation.adapter.WelreNexAdapter;
import com.welrenex.ads.mediation.adapter.WelreNexBundleBuilder;

/**
 * The example's stand-in for AdMob's SDK, the host of WelreNexAdapter: it does the host's part
 * once for each kind (the mediation forms, the ad unit as the bundle key "ad_unit", or as
 * "ad_unit=&lt;id&gt;" under "parameter" for rewarded; a null ad unit sends none), loads the
 * rewarded video once its initialization succeeded, shows the interstitial and the rewarded video
 * as soon as they load, and prints every callback it hears. Use one host per Activity:
 * {@code new ExampleAdapterHost(activity).requestBanner("adapter-banner")}, and {@link #destroy()}
 * when the Activity goes.
 */
public class ExampleAdapterHost implements MediationBannerListener, MediationInterstitialListener,
        MediationNativeListener, MediationRewardedVideoAdListener {

    private final Activity activity;
    private final WelreNexAdapter adapter = new WelreNexAdapter();
    /**
     * Kept so that onInitializationSucceeded loads with the same bundle that initialize received.
     */
    private Bundle rewardedParameters;

    /** The callbacks heard so far ("banner onAdLoaded", ...), in order. */
    public final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    public ExampleAdapterHost(Activity activity) {
        this.activity = activity;
        // The context is set before resuming. destroy undoes these steps in reverse: pause, clear
        // the context, then destroy.
        adapter.onContextChanged(activity);
        adapter.onResume();
    }

    public void requestBanner(String adUnit) {
        // The null is passed for the mediation ad request, and the size is fixed at AdSize.BANNER.
        adapter.requestBannerAd(activity, this, adUnit("ad_unit", adUnit), AdSize.BANNER, null, extras());
    }

    public void requestInterstitial(String adUnit) {
        adapter.requestInterstitialAd(activity, this, adUnit("ad_unit", adUnit), null, extras());
    }

    public void requestRewarded(String adUnit) {
        // For example, "adapter-rewarded" becomes parameter "ad_unit=adapter-rewarded". A null ad
        // unit gives an empty bundle.
        rewardedParameters = adUnit("parameter", adUnit == null ? null : "ad_unit=" + adUnit);
        // This only initializes. The video is loaded in onInitializationSucceeded.
        adapter.initialize(activity, null, null, this, rewardedParameters, extras());
    }

    public void requestNative(String adUnit) {
        // Default native ad options only.
        adapter.requestNativeAd(activity, this, adUnit("ad_unit", adUnit), new NativeMediationAdRequest() {
            @Override
            public NativeAdOptions getNativeAdOptions() {
                return new NativeAdOptions.Builder().build();
            }
        }, extras());
    }

    /** The banner view the adapter gives the host, to be added to the app's layout once loaded. */
    public View getBannerView() {
        return adapter.getBannerView();
    }

    public void destroy() {
        adapter.onPause();
        adapter.onContextChanged(null);
        adapter.onDestroy();
    }

    /**
     * A null value adds no key at all, so the adapter sees an ad unit that is absent rather than
     * empty.
     */
    private static Bundle adUnit(String key, String value) {
        Bundle bundle = new Bundle();
        if (value != null) {
            bundle.putString(key, value);
        }
        return bundle;
    }

    /** The app's network extras, as WelreNexBundleBuilder makes them. */
    private static Bundle extras() {
        // A fresh bundle is built for every request, always with age "30".
        WelreNexBundleBuilder builder = new WelreNexBundleBuilder();
        builder.setAge("30");
        return builder.build();
    }

    private void print(String kind, String line) {
        // Entries look like "interstitial onAdClosed". ExampleApp waits for a line containing such
        // text.
        heard.add(kind + " " + line);
        System.out.println("admob host: " + kind + " " + line);
    }

    // Banner
    @Override public void onAdLoaded(MediationBannerAdapter a) { print("banner", "onAdLoaded, view " + ExampleApp.describe(a.getBannerView())); }
    @Override public void onAdFailedToLoad(MediationBannerAdapter a, int code) { print("banner", "onAdFailedToLoad " + code); }
    @Override public void onAdOpened(MediationBannerAdapter a) { print("banner", "onAdOpened"); }
    @Override public void onAdClicked(MediationBannerAdapter a) { print("banner", "onAdClicked"); }
    @Override public void onAdLeftApplication(MediationBannerAdapter a) { print("banner", "onAdLeftApplication"); }
    @Override public void onAdClosed(MediationBannerAdapter a) { print("banner", "onAdClosed"); }

    // Interstitial: shown as soon as it has loaded
    @Override public void onAdLoaded(MediationInterstitialAdapter a) { print("interstitial", "onAdLoaded"); a.showInterstitial(); }
    @Override public void onAdFailedToLoad(MediationInterstitialAdapter a, int code) { print("interstitial", "onAdFailedToLoad " + code); }
    @Override public void onAdOpened(MediationInterstitialAdapter a) { print("interstitial", "onAdOpened"); }
    @Override public void onAdClicked(MediationInterstitialAdapter a) { print("interstitial", "onAdClicked"); }
    @Override public void onAdLeftApplication(MediationInterstitialAdapter a) { print("interstitial", "onAdLeftApplication"); }
    @Override public void onAdClosed(MediationInterstitialAdapter a) { print("interstitial", "onAdClosed"); }

    // Native: the mapper carries the assets the app lays out in its own views
    @Override public void onAdLoaded(MediationNativeAdapter a, NativeAdMapper ad) {
        // getIcon may be null, and then the line prints "icon null".
        print("native", "onAdLoaded \"" + ad.getHeadline() + "\" / \"" + ad.getBody() + "\" / \"" + ad.getCallToAction()
                + "\" icon " + (ad.getIcon() != null ? ad.getIcon().getUri() : null));
    }
    @Override public void onAdFailedToLoad(MediationNativeAdapter a, int code) { print("native", "onAdFailedToLoad " + code); }
    @Override public void onAdOpened(MediationNativeAdapter a) { print("native", "onAdOpened"); }
    @Override public void onAdClicked(MediationNativeAdapter a) { print("native", "onAdClicked"); }
    @Override public void onAdLeftApplication(MediationNativeAdapter a) { print("native", "onAdLeftApplication"); }
    @Override public void onAdClosed(MediationNativeAdapter a) { print("native", "onAdClosed"); }

    // Rewarded: the video is shown as soon as it has loaded
    @Override public void onInitializationSucceeded(MediationRewardedVideoAdAdapter a) {
        print("rewarded", "onInitializationSucceeded");
        // Loads with the same parameters initialize was given, plus fresh extras.
        a.loadAd(null, rewardedParameters, extras());
    }
    /**
     * Shown right after loading, so the ad's activity starts without a separate request.
     */
    @Override public void onAdLoaded(MediationRewardedVideoAdAdapter a) { print("rewarded", "onAdLoaded"); a.showVideo(); }
    @Override public void onAdFailedToLoad(MediationRewardedVideoAdAdapter a, int code) { print("rewarded", "onAdFailedToLoad " + code); }
    @Override public void onAdOpened(MediationRewardedVideoAdAdapter a) { print("rewarded", "onAdOpened"); }
    @Override public void onVideoStarted(MediationRewardedVideoAdAdapter a) { print("rewarded", "onVideoStarted"); }
    @Override public void onAdClicked(MediationRewardedVideoAdAdapter a) { print("rewarded", "onAdClicked"); }
    @Override public void onRewarded(MediationRewardedVideoAdAdapter a, RewardItem reward) {
        // The reward is printed as amount, then type.
        print("rewarded", "onRewarded " + reward.getAmount() + " " + reward.getType());
    }
    @Override public void onAdClosed(MediationRewardedVideoAdAdapter a) { print("rewarded", "onAdClosed"); }
}

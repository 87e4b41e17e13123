package com.welrenex.ads.mediation.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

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
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdAdapter;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;
import com.welrenex.activities.InterstitialActivity;
import com.welrenex.android.InterstitialJobTest;
import com.welrenex.example.ExampleApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.WithStandInServer;
import welrenex.ViewIds;

/**
 * Plays AdMob's SDK, the host, against WelreNexAdapter: one request of each kind
 * against the stand-in ad server's t7-* placements, and a request without an ad unit.
 */
@RunWith(RobolectricTestRunner.class)
public class WelreNexAdapterTest extends WithStandInServer {

    private ActivityController<Activity> app;
    private WelreNexAdapter adapter;
    /**
     * One Host stands for every listener kind and records events in the order they arrive.
     */
    private final Host host = new Host();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume before the adapter sees it.
        app = Robolectric.buildActivity(Activity.class).setup();
        adapter = new WelreNexAdapter();
        // The adapter needs its context and resume before any request is made.
        adapter.onContextChanged(app.get());
        adapter.onResume();
    }

    /**
     * The host pauses the adapter but does not destroy it or clear its context: that detaches the
     * engine (a process singleton), and an attach within the next few seconds, as the next test's
     * would be, leaves its config runner stopped (AdClientManager.stopAfterDelay/resume).
     */
    @After
    public void tearDown() {
        adapter.onPause();
        app.pause().stop().destroy();
        ExampleApp.idle(300);
    }

    @Test
    public void bannerGivesTheHostItsViewAndOnAdLoaded() {
        // The custom-event banner call takes its server parameter as a string, "ad_unit=...". The
        // cast selects that overload.
        adapter.requestBannerAd(app.get(), (CustomEventBannerListener) host, "ad_unit=t7-banner", AdSize.BANNER,
                null, new WelreNexBundleBuilder().build());

        host.await("onAdLoaded");
        assertNotNull(adapter.getBannerView());
        // The host must receive the very view the adapter holds, not another one.
        assertSame(adapter.getBannerView(), host.bannerView);
    }

    @Test
    public void interstitialLoadsAndShowsOpenedClickedThenClosed() {
        adapter.requestInterstitialAd(app.get(), (MediationInterstitialListener) host, adUnit("ad_unit", "t7-interstitial"),
                null, new WelreNexBundleBuilder().build());
        host.await("onAdLoaded");

        adapter.showInterstitial();
        // The adapter starts InterstitialActivity on its own; the test has to open that started
        // activity to drive it.
        final ActivityController<InterstitialActivity> ad = openStartedAdActivity();
        host.await("onAdOpened");
        // The creative's WebView appears only after loading, so it is polled for up to 5 s.
        WebView web = ExampleApp.waitFor(new Callable<WebView>() {
            @Override
            public WebView call() {
                return InterstitialJobTest.find(ad.get().getWindow().getDecorView(), WebView.class);
            }
        }, 5000);
        // A URL the creative's WebView would follow counts as the ad's click.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.getBase() + "creative/landing.html");
        host.await("onAdClicked");
        // The close button is used when the layout has one; otherwise a back press must close the
        // ad just the same.
        View close = ad.get().findViewById(ViewIds.closeButton);
        if (close != null) {
            close.performClick();
        } else {
            ad.get().onBackPressed();
        }
        host.await("onAdClosed");
        // Destroying the ad's activity keeps it from running into the next test.
        ad.pause().stop().destroy();
    }

    @Test
    public void rewardedVideoWatchedToItsEndRewards() {
        // The rewarded path reads the ad unit from a "parameter" entry whose value is itself the
        // "ad_unit=..." string.
        adapter.initialize(app.get(), null, null, host, adUnit("parameter", "ad_unit=t7-rewarded"),
                new WelreNexBundleBuilder().build());
        host.await("onInitializationSucceeded");
        adapter.loadAd(null, adUnit("parameter", "ad_unit=t7-rewarded"), new WelreNexBundleBuilder().build());
        host.await("onAdLoaded");

        adapter.showVideo();
        ActivityController<InterstitialActivity> ad = openStartedAdActivity();
        // The network's video is over when its window closes (see the stand-in RewardedVideoAd).
        Dialog video = InterstitialJobTest.networkWindow();
        assertNotNull("the network's video was not shown", video);
        video.dismiss();

        // The reward must reach the host with type "reward" and amount 1.
        host.await("onRewarded reward 1");
        ad.pause().stop().destroy();
    }

    @Test
    public void nativeInMobiAdIsMappedAndAnyOtherFails() {
        adapter.requestNativeAd(app.get(), (MediationNativeListener) host, adUnit("ad_unit", "t7-native"),
                nativeRequest(), new WelreNexBundleBuilder().build());

        host.await("onAdLoaded");
        NativeAdMapper ad = host.nativeAd;
        // These texts are what the server returns for placement 1704 behind t7-native.
        assertEquals("InMobi ad 1704", ad.getHeadline());
        assertEquals("Native ad for placement 1704", ad.getBody());
        assertEquals("Learn more", ad.getCallToAction());
        assertNotNull("the icon was not downloaded", ad.getIcon().getDrawable());
        assertEquals(1, ad.getImages().size());

        // A fresh adapter keeps the first mapped ad apart from this request. The t4-native
        // placement must fail with code 0.
        new WelreNexAdapter().requestNativeAd(app.get(), (MediationNativeListener) host, adUnit("ad_unit", "t4-native"),
                nativeRequest(), new WelreNexBundleBuilder().build());
        host.await("onAdFailedToLoad 0");
    }

    /** AdMob's custom-event native call: its own listener hears the mapped ad, or a failure. */
    @Test
    public void customEventNativeRequestReportsItsLoadOrFailure() {
        // The custom-event path accepts a null bundle. Its load is told apart by the "custom
        // event" suffix.
        adapter.requestNativeAd(app.get(), (CustomEventNativeListener) host, "ad_unit=t7-native", nativeRequest(), null);
        host.await("onAdLoaded custom event");
        assertEquals("InMobi ad 1704", host.nativeAd.getHeadline());
        assertEquals("Native ad for placement 1704", host.nativeAd.getBody());

        // A placement without an ad fails with code 0, while a request without an ad unit fails
        // with code 1.
        new WelreNexAdapter().requestNativeAd(app.get(), (CustomEventNativeListener) host, "ad_unit=t7-none",
                nativeRequest(), null);
        host.await("onAdFailedToLoad 0");
    }

    @Test
    public void requestsWithoutAnAdUnitFailWithCodeOne() {
        // There are four ways to lack an ad unit: an empty Bundle, an empty string, "ad_unit" with
        // no value, and a parameter without "ad_unit=".
        adapter.requestBannerAd(app.get(), (MediationBannerListener) host, new Bundle(), AdSize.BANNER, null, null);
        adapter.requestInterstitialAd(app.get(), (CustomEventInterstitialListener) host, "", null, null);
        adapter.requestNativeAd(app.get(), (CustomEventNativeListener) host, "ad_unit", null, null);
        adapter.initialize(app.get(), null, null, host, adUnit("parameter", "placement"), null);

        // No await comes first, so all four failures must be reported before the calls return.
        assertEquals("[onAdFailedToLoad 1, onAdFailedToLoad 1, onAdFailedToLoad 1, onAdFailedToLoad 1]",
                host.events.toString());
        // A failed initialize leaves the adapter uninitialized.
        assertTrue(!adapter.isInitialized());
    }

    private static NativeMediationAdRequest nativeRequest() {
        return new NativeMediationAdRequest() {
            @Override
            public NativeAdOptions getNativeAdOptions() {
                // The native requests use default options.
                return new NativeAdOptions.Builder().build();
            }
        };
    }

    private static Bundle adUnit(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    /** Opens the ad's activity the library started, as ExampleApp does. */
    private ActivityController<InterstitialActivity> openStartedAdActivity() {
        return InterstitialJobTest.openStartedAdActivity(app.get(), host.events);
    }

    /** AdMob's side: every listener the adapter reports to, writing down what it hears. */
    private static class Host implements CustomEventBannerListener, MediationBannerListener,
            CustomEventInterstitialListener, MediationInterstitialListener, CustomEventNativeListener,
            MediationNativeListener, MediationRewardedVideoAdListener {

        final List<String> events = new ArrayList<String>();
        View bannerView;
        NativeAdMapper nativeAd;

        /**
         * Callbacks may arrive on another thread while await reads the list.
         */
        synchronized void hear(String event) {
            events.add(event);
        }

        /** Waits (at most 20 s) until the host has heard the event. */
        void await(final String event) {
            Boolean heard = ExampleApp.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    synchronized (Host.this) {
                        return events.contains(event);
                    }
                }
            }, 20000);
            synchronized (this) {
                // heard may be null; Boolean.TRUE.equals counts that as not heard. The list is
                // read under the lock for the message.
                assertTrue("the host did not hear " + event + ", only " + events, Boolean.TRUE.equals(heard));
            }
        }

        /**
         * Only this banner overload gets the view, which is why the banner test uses the
         * custom-event listener.
         */
        @Override public void onAdLoaded(View view) { bannerView = view; hear("onAdLoaded"); }
        @Override public void onAdLoaded() { hear("onAdLoaded"); }
        @Override public void onAdLoaded(MediationBannerAdapter a) { hear("onAdLoaded"); }
        @Override public void onAdLoaded(MediationInterstitialAdapter a) { hear("onAdLoaded"); }
        @Override public void onAdLoaded(MediationRewardedVideoAdAdapter a) { hear("onAdLoaded"); }
        @Override public void onAdLoaded(MediationNativeAdapter a, NativeAdMapper mapper) { nativeAd = mapper; hear("onAdLoaded"); }
        /**
         * The distinct name lets a test tell the custom-event native load from the mediation one.
         */
        @Override public void onAdLoaded(NativeAdMapper mapper) { nativeAd = mapper; hear("onAdLoaded custom event"); }
        @Override public void onAdFailedToLoad(int code) { hear("onAdFailedToLoad " + code); }
        @Override public void onAdFailedToLoad(MediationBannerAdapter a, int code) { hear("onAdFailedToLoad " + code); }
        @Override public void onAdFailedToLoad(MediationInterstitialAdapter a, int code) { hear("onAdFailedToLoad " + code); }
        @Override public void onAdFailedToLoad(MediationNativeAdapter a, int code) { hear("onAdFailedToLoad " + code); }
        @Override public void onAdFailedToLoad(MediationRewardedVideoAdAdapter a, int code) { hear("onAdFailedToLoad " + code); }
        @Override public void onAdOpened() { hear("onAdOpened"); }
        @Override public void onAdOpened(MediationBannerAdapter a) { hear("onAdOpened"); }
        @Override public void onAdOpened(MediationInterstitialAdapter a) { hear("onAdOpened"); }
        @Override public void onAdOpened(MediationNativeAdapter a) { hear("onAdOpened"); }
        @Override public void onAdOpened(MediationRewardedVideoAdAdapter a) { hear("onAdOpened"); }
        @Override public void onAdClicked() { hear("onAdClicked"); }
        @Override public void onAdClicked(MediationBannerAdapter a) { hear("onAdClicked"); }
        @Override public void onAdClicked(MediationInterstitialAdapter a) { hear("onAdClicked"); }
        @Override public void onAdClicked(MediationNativeAdapter a) { hear("onAdClicked"); }
        @Override public void onAdClicked(MediationRewardedVideoAdAdapter a) { hear("onAdClicked"); }
        @Override public void onAdLeftApplication() { hear("onAdLeftApplication"); }
        @Override public void onAdLeftApplication(MediationBannerAdapter a) { hear("onAdLeftApplication"); }
        @Override public void onAdLeftApplication(MediationInterstitialAdapter a) { hear("onAdLeftApplication"); }
        @Override public void onAdLeftApplication(MediationNativeAdapter a) { hear("onAdLeftApplication"); }
        @Override public void onAdClosed() { hear("onAdClosed"); }
        @Override public void onAdClosed(MediationBannerAdapter a) { hear("onAdClosed"); }
        @Override public void onAdClosed(MediationInterstitialAdapter a) { hear("onAdClosed"); }
        @Override public void onAdClosed(MediationNativeAdapter a) { hear("onAdClosed"); }
        @Override public void onAdClosed(MediationRewardedVideoAdAdapter a) { hear("onAdClosed"); }
        @Override public void onInitializationSucceeded(MediationRewardedVideoAdAdapter a) { hear("onInitializationSucceeded"); }
        @Override public void onVideoStarted(MediationRewardedVideoAdAdapter a) { hear("onVideoStarted"); }
        @Override public void onRewarded(MediationRewardedVideoAdAdapter a, RewardItem reward) {
            // This records, for example, "onRewarded reward 1".
            hear("onRewarded " + reward.getType() + " " + reward.getAmount());
        }
    }
}

package com.welrenex.android;

import static com.welrenex.android.InterstitialJobTest.find;
import static com.welrenex.android.InterstitialJobTest.findText;
import static com.welrenex.android.InterstitialJobTest.networkWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdView;
import com.welrenex.activities.InterstitialActivity;
import com.welrenex.android.context.module.admob.AdMobRefreshedBannerAd;
import com.welrenex.android.nativeads.AdViewHolder;
import com.welrenex.android.nativeads.InflatedWelreNexNativeViewBinderBuilder;
import com.welrenex.android.nativeads.WelreNexNativeAd;
import com.welrenex.engine.loader.LoadedAd;
import com.welrenex.example.ExampleApp;
import com.welrenex.android.InterstitialJobTest.Heard;

import java.lang.reflect.Field;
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
import welrenex.InterstitialAdHandler;
import welrenex.ViewIds;

/**
 * The network modules as an app reaches them: for each module a placement whose
 * only unit names that network (configs t9-*.json) loads through WelreNexInterstitialAd with the
 * app's Activity attached, is presented in InterstitialActivity and shows through the network's
 * stand-in, which closes its window by a later post (InMobi's is closed by the test). AdMob's
 * banner and native ad go through WelreNexBannerView and WelreNexNativeAd.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkModulesTest extends WithStandInServer {

    private static final long WAIT = 20000;

    /**
     * Placement, the module's ad class the loaded ad must be, and whether the network's stand-in
     * closes its own window (a later post) with the app hearing adDismissed. InMobi's window stays up
     * until the user closes it; the app then hears its video's start and end and adDismissed. MoPub's
     * first request only starts its SDK and ends in adFailedToLoad; the app's next request loads.
     */
    private static final Object[][] NETWORKS = {
        {"t9-applovin", "AppLovinLoadedAd", true},
        {"t9-ironsource", "IronSourceAd", true},
        {"t9-chartboost", "ChartboostRefreshableAd", true},
        {"t9-vungle", "VungleAd", true},
        {"t9-unity", "UnityLoadedAd", true},
        {"t9-mintegral", "ActivityBoundAd", true},
        {"t9-inmobi", "InterstitialLoadedAd2", false},
        {"t9-mopub", "MoPubRefreshableAd", true},
        {"t9-flurry", "SessionAd", true},
        {"t9-tapjoy", "TapjoyLoadedAd", true},
        {"t9-adcolony", "ColonyAd", true},
        {"t9-ogury", "OguryAd", true},
        {"t9-hyprmx", "HyperMxAd", true},
        {"t9-smaato", "InterstitialLoadedAd", true},
        {"t9-playable", "ZplayAd", true},
    };

    private ActivityController<Activity> app;
    private ActivityController<InterstitialActivity> adActivity;

    @Before
    public void openApp() {
        app = Robolectric.buildActivity(Activity.class).setup();
        WelreNexInterstitialAd.attach(app.get());
    }

    @After
    public void closeApp() {
        closeAdActivity();
        WelreNexInterstitialAd.detach();
        app.pause().stop().destroy();
        ExampleApp.idle(200);
    }

    /**
     * Each network placement loads through its module into a LoadedAd of the module's class,
     * presented it shows the network's own window through the stand-in, the app hears
     * adImpression, and adDismissed once that window is closed.
     */
    @Test
    public void eachNetworkInterstitialLoadsShowsAndIsDismissed() {
        List<String> failures = new ArrayList<String>();
        for (Object[] network : NETWORKS) {
            String placement = (String) network[0];
            try {
                showAndClose(placement, (String) network[1], (Boolean) network[2]);
            } catch (AssertionError e) {
                failures.add(placement + ": " + e.getMessage());
            } finally {
                closeAdActivity();
                // back in the app, which attaches again in its onResume as ExampleActivity does:
                // InterstitialActivity's onPause took the Activity from AdColony's module
                WelreNexInterstitialAd.attach(app.get());
            }
        }
        // the loop fires about as many loads as the engine allows in ten seconds: wait its window
        // out so later tests in this JVM start with a fresh one
        ExampleApp.idle(10000);
        assertTrue(failures.toString(), failures.isEmpty());
    }

    /**
     * The demo shows its image, and on the next request its video (the files served by the stand-in
     * server); its close button closes InterstitialActivity. Which of the two comes first depends on
     * the demo's process-wide request count, so the test asks for one of each in turn.
     */
    @Test
    public void demoShowsImageThenVideoOnTheNextRequest() {
        List<String> kinds = new ArrayList<String>();
        for (int i = 0; i < 2; i++) {
            Heard heard = new Heard();
            WelreNexInterstitialAd ad = new WelreNexInterstitialAd(app.get(), "t9-demo", heard);
            assertTrue("adLoaded, heard " + heard, waitFor(heard, "adLoaded"));
            ad.presentIfLoaded();
            openStartedAdActivity(heard);
            assertEquals("LoadedAd3", shownAd().getClass().getSimpleName());
            assertTrue("adImpression, heard " + heard, waitFor(heard, "adImpression"));
            final View window = adActivity.get().getWindow().getDecorView();
            String kind = ExampleApp.waitFor(new Callable<String>() {
                @Override
                public String call() {
                    return find(window, VideoView.class) != null ? "video" : image(window) != null ? "image" : null;
                }
            }, 5000);
            assertNotNull("the demo shows an image or a video: " + ExampleApp.describe(window), kind);
            kinds.add(kind);
            overlayCloseButton().performClick();
            assertTrue(adActivity.get().isFinishing());
            assertTrue("adDismissed, heard " + heard, waitFor(heard, "adDismissed"));
            closeAdActivity();
        }
        assertTrue("one image and one video in turn: " + kinds, kinds.contains("image") && kinds.contains("video"));
        assertTrue("the video came from the stand-in server's assets", !server.received("/assets/ad1.mp4").isEmpty()
                || !server.received("/assets/ad2.mp4").isEmpty() || !server.received("/assets/ad3.mp4").isEmpty());
    }

    /**
     * Vungle keeps one ad a placement: of two ads an app loads ahead for one placement, the one
     * shown second has nothing to play (the SDK reports an error), and the app hears its
     * adDismissed all the same.
     */
    @Test
    public void vungleAdThatFailsToPlayIsDismissed() {
        Heard first = new Heard();
        WelreNexInterstitialAd firstAd = new WelreNexInterstitialAd(app.get(), "t9-vungle", first);
        assertTrue("adLoaded, heard " + first, waitFor(first, "adLoaded"));
        Heard second = new Heard();
        WelreNexInterstitialAd secondAd = new WelreNexInterstitialAd(app.get(), "t9-vungle", second);
        assertTrue("adLoaded, heard " + second, waitFor(second, "adLoaded"));

        firstAd.presentIfLoaded();
        openStartedAdActivity(first);
        assertTrue("adDismissed, heard " + first, waitFor(first, "adDismissed"));
        closeAdActivity();
        WelreNexInterstitialAd.attach(app.get());

        secondAd.presentIfLoaded();
        openStartedAdActivity(second);
        assertTrue("adDismissed after the play error, heard " + second, waitFor(second, "adDismissed"));
    }

    private void showAndClose(String placement, String adClass, boolean closesItself) {
        Heard heard = new Heard();
        WelreNexInterstitialAd ad = new WelreNexInterstitialAd(app.get(), placement, heard);
        assertTrue("adLoaded or adFailedToLoad, heard " + heard, waitFor(heard, "adLoaded", "adFailedToLoad"));
        if (placement.equals("t9-mopub") && heard.has("adFailedToLoad")) {
            heard = new Heard();
            ad = new WelreNexInterstitialAd(app.get(), placement, heard);
        }
        assertTrue("adLoaded, heard " + heard, waitFor(heard, "adLoaded"));

        ad.presentIfLoaded();
        openStartedAdActivity(heard);
        assertEquals("the loaded ad comes from the network's module", adClass, shownAd().getClass().getSimpleName());
        assertTrue("adImpression, heard " + heard, waitFor(heard, "adImpression"));

        if (closesItself) {
            assertTrue("adDismissed once the network's window closed, heard " + heard, waitFor(heard, "adDismissed"));
        } else {
            Dialog window = networkWindow();
            assertNotNull("the network's window is shown", window);
            assertFalse("no adDismissed while the window is up, heard " + heard, heard.has("adDismissed"));
            window.dismiss();
            assertTrue("adDismissed once its window is closed, heard " + heard, waitFor(heard, "adDismissed"));
            assertTrue("video started and completed, heard " + heard, heard.has("videoStarted") && heard.has("videoCompleted"));
        }
        assertEquals("one impression, heard " + heard, 1, heard.count("adImpression"));
    }

    /** An AdMob unit with BANNER_MODE=true fills a WelreNexBannerView with the module's AdView. */
    @Test
    public void adMobBannerShowsInBannerView() {
        LinearLayout layout = new LinearLayout(app.get());
        final WelreNexBannerView banner = new WelreNexBannerView(app.get());
        layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150));
        app.get().setContentView(layout);
        banner.onAttached(app.get());
        Heard heard = new Heard();
        banner.loadAd("t9-admob-banner", 0, heard);

        View shown = ExampleApp.waitFor(new Callable<View>() {
            @Override
            public View call() {
                return banner.getChildCount() > 0 ? find(banner.getChildAt(0), AdView.class) : null;
            }
        }, WAIT);
        assertNotNull("the banner shows the AdMob AdView, heard " + heard + ": "
                + ExampleApp.describe(banner), shown);
        assertTrue("adImpression, heard " + heard, waitFor(heard, "adImpression"));
        banner.setAutoRender(false);
        banner.setRefreshProperty(0);
    }

    /**
     * An AdMob unit with NATIVE_MODE=true loads into the module's native ad, which the app reaches
     * through isAdMob and whose own view shows the unit's headline once the impression is reported
     * (NativeAdPresenter gives an AdMob ad an empty container in the app's views).
     */
    @Test
    public void adMobNativeAdLoadsIntoTheModulesNativeAd() {
        Activity activity = app.get();
        LinearLayout root = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(0x7f0a0901);
        root.addView(title);
        TextView cta = new TextView(activity);
        cta.setId(0x7f0a0902);
        root.addView(cta);
        activity.setContentView(new LinearLayout(activity));
        Heard heard = new Heard();
        WelreNexNativeAd ad = new WelreNexNativeAd(activity, "t9-admob-native", heard, null,
                new InflatedWelreNexNativeViewBinderBuilder(root).titleId(0x7f0a0901).callToActionId(0x7f0a0902).build());
        ad.loadAd();
        assertTrue("adLoaded, heard " + heard, waitFor(heard, "adLoaded"));
        ad.renderAd();
        assertTrue("adImpression, heard " + heard, waitFor(heard, "adImpression"));

        AdViewHolder holder = ad.getAdView();
        AdMobRefreshedBannerAd adMob = WelreNexNativeAd.isAdMob(holder);
        assertNotNull("the native ad is AdMob's", adMob);
        final View network = (View) adMob.adView().getValue();
        assertNotNull("the AdMob native view shows the unit's headline: " + ExampleApp.describe(network),
                ExampleApp.waitFor(new Callable<TextView>() {
                    @Override
                    public TextView call() {
                        return findText(network, "t9-native");
                    }
                }, 5000));
    }

    private void openStartedAdActivity(Heard heard) {
        adActivity = InterstitialJobTest.openStartedAdActivity(app.get(), heard);
    }

    private void closeAdActivity() {
        if (adActivity != null) {
            adActivity.pause().stop().destroy();
            adActivity = null;
            ExampleApp.idle(100);
        }
    }

    /** The ad InterstitialActivity presents: the refreshed ad of its handler's LoadedAd. */
    private Object shownAd() {
        try {
            Field field = InterstitialActivity.class.getDeclaredField("adController");
            field.setAccessible(true);
            InterstitialAdHandler handler = (InterstitialAdHandler) field.get(adActivity.get());
            return ((LoadedAd) handler.getAdData().getResult()).getRefreshedAd();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the app has heard one of the events. */
    private static boolean waitFor(final Heard heard, final String... events) {
        return ExampleApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String event : events) {
                    if (heard.has(event)) {
                        return true;
                    }
                }
                return false;
            }
        }, WAIT) != null;
    }

    /** InterstitialActivity's own close button, beside the ad's container in the overlay. */
    private View overlayCloseButton() {
        ViewGroup overlay = (ViewGroup) ((ViewGroup) adActivity.get().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < overlay.getChildCount(); i++) {
            if (overlay.getChildAt(i).getId() == ViewIds.closeButton) {
                return overlay.getChildAt(i);
            }
        }
        throw new AssertionError("no close button in " + ExampleApp.describe(overlay));
    }

    /** An ImageView that is not the close button. */
    private static ImageView image(View view) {
        if (view instanceof ImageView && !(view instanceof ImageButton)) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = image(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

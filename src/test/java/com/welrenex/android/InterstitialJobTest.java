package com.welrenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.welrenex.activities.InterstitialActivity;
import com.welrenex.example.ExampleApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import standin.WithStandInServer;
import welrenex.ViewIds;

/**
 * The interstitial job as an app runs it: an Activity attaches the library,
 * creates a WelreNexInterstitialAd for a placement, calls presentIfLoaded once it has loaded, and
 * opens InterstitialActivity from the intent the library starts. The placements' configs are
 * t1-*.json in the stand-in server's data.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialJobTest extends WithStandInServer {

    /**
     * Wait in milliseconds for loads, started activities and network windows. The public static
     * helpers use it too.
     */
    private static final long WAIT = 20000;

    private ActivityController<Activity> app;
    private ActivityController<InterstitialActivity> adActivity;
    private final Heard heard = new Heard();

    @Before
    public void openApp() {
        app = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void closeApp() {
        // Tests that never present an ad leave adActivity null.
        if (adActivity != null) {
            adActivity.pause().stop().destroy();
        }
        // Detach runs after every test, even one that has already detached and attached again.
        WelreNexInterstitialAd.detach();
        app.pause().stop().destroy();
        ExampleApp.idle(200);
    }

    /**
     * An own-path placement (sourceTypeID 0, schema from the server) loads after its config was
     * fetched, shows the served markup in a WebView inside InterstitialActivity, cannot be presented
     * a second time, is dismissed by the close button, and its event batch reaches the server.
     */
    @Test
    public void ownPathPlacementShowsServedMarkupAndIsDismissedByCloseButton() throws Exception {
        WelreNexInterstitialAd ad = load("t1-web");

        // hasBody parses every body the server got on the path as JSON. A body that is not JSON
        // throws instead of being skipped.
        assertTrue("the server got t1-web's config request", hasBody("/config", "t1-web"));
        // The whole list of received requests is turned into one string, so the placement may
        // appear in any of them.
        assertTrue("the schema's request for the markup names the placement",
                server.received("/creative/web.html").toString().contains("placement=t1-web"));

        ad.presentIfLoaded();
        openStartedAdActivity();
        assertTrue("adImpression, heard " + heard, waitFor("adImpression"));

        WebView webView = find(adActivity.get().getWindow().getDecorView(), WebView.class);
        assertNotNull("the ad's activity holds a WebView: "
                + ExampleApp.describe(adActivity.get().getWindow().getDecorView()), webView);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertNotNull("the WebView was given content", loaded);
        String served = new String(Files.readAllBytes(new File("stubs/server/data/files/creative/web.html").toPath()),
                StandardCharsets.UTF_8).replace("${server}", server.getBase()).trim();
        assertTrue("the WebView shows the served markup, got: " + loaded.data, loaded.data.contains(served));

        // Presenting again after the ad has been shown must start nothing.
        ad.presentIfLoaded();
        ExampleApp.idle(300);
        // getNextStartedActivity removes each intent it returns. The first intent was taken in
        // openStartedAdActivity, so any intent here would be a second start.
        assertNull("a shown ad is not presented again", nextStartedActivity());

        adActivity.get().findViewById(ViewIds.closeButton).performClick();
        assertTrue("adDismissed after the close button, heard " + heard, waitFor("adDismissed"));
        assertTrue(adActivity.get().isFinishing());
        // Exactly one impression, despite the second presentIfLoaded.
        assertEquals(1, heard.count("adImpression"));

        // The event batch is sent later than the dismissal, so it is polled for up to WAIT.
        assertNotNull("the server got t1-web's event batch", ExampleApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return hasBody("/log", "t1-web");
            }
        }, WAIT));
    }

    /**
     * A network placement (AdMob unit) loads through the AdMob module; presented, the network's own
     * ad window shows the unit from the config, the app hears adImpression, and adDismissed once that
     * window is closed.
     */
    @Test
    public void networkPlacementShowsNetworkWindowAndIsDismissedWhenItCloses() {
        WelreNexInterstitialAd ad = load("t1-admob");

        ad.presentIfLoaded();
        openStartedAdActivity();
        assertTrue("adImpression, heard " + heard, waitFor("adImpression"));
        Dialog window = networkWindow();
        assertNotNull("the network's ad window shows, heard " + heard, window);
        // findText matches substrings, so a text that only contains the unit name also counts.
        assertNotNull("the network's ad window shows the unit named in the config",
                findText(window.getWindow().getDecorView(), "ca-app-standin/t1-interstitial"));

        // Dismissing the dialog stands for the user closing the network's window.
        window.dismiss();
        assertTrue("adDismissed after the network's window closed, heard " + heard, waitFor("adDismissed"));
    }

    /** A rewarded AdMob placement reports videoStarted when shown and videoCompleted when its window closes. */
    @Test
    public void rewardedPlacementReportsVideoStartedAndCompleted() {
        WelreNexInterstitialAd ad = load("t1-rewarded");

        ad.presentIfLoaded();
        openStartedAdActivity();
        assertTrue("videoStarted, heard " + heard, waitFor("videoStarted"));
        Dialog window = networkWindow();
        assertNotNull("the network's ad window shows, heard " + heard, window);
        assertNotNull("the rewarded window shows the unit named in the config",
                findText(window.getWindow().getDecorView(), "ca-app-standin/t1-rewarded"));

        window.dismiss();
        assertTrue("videoCompleted after the rewarded window closed, heard " + heard, waitFor("videoCompleted"));
        assertTrue("adDismissed, heard " + heard, waitFor("adDismissed"));
    }

    /** A placement the server has no ad units for reports adFailedToLoad, and presenting opens nothing. */
    @Test
    public void unknownPlacementFailsToLoad() throws Exception {
        // The ad is created before the Activity is attached, in the same order load() uses.
        WelreNexInterstitialAd ad = new WelreNexInterstitialAd(app.get(), "t1-unknown", heard);
        WelreNexInterstitialAd.attach(app.get());

        assertTrue("adFailedToLoad, heard " + heard, waitFor("adFailedToLoad"));
        assertTrue("the server got t1-unknown's config request", hasBody("/config", "t1-unknown"));
        assertFalse(heard.toString(), heard.has("adLoaded"));
        ad.presentIfLoaded();
        // Gives a wrongly started activity time to appear before checking that none did.
        ExampleApp.idle(300);
        assertNull("nothing is presented", nextStartedActivity());
    }

    /**
     * The app's Activity coming back within five seconds of leaving keeps the library's runners
     * going (after screen changes, loads would otherwise wait on stopped runners); leaving for
     * longer stops them.
     */
    @Test
    public void comingBackWithinFiveSecondsKeepsTheRunnersGoing() {
        load("t1-web");
        WelreNexInterstitialAd.detach();
        // Attaching again at once, with no gap. The 6-second idle that follows is longer than the
        // five-second stop delay.
        WelreNexInterstitialAd.attach(app.get());
        ExampleApp.idle(6000);
        assertFalse("the runners stopped although the app came back", runnersStopped());

        WelreNexInterstitialAd.detach();
        // Up to 10 seconds, double the five-second delay, for the stop to be logged.
        assertNotNull("the runners stop once the app has been away five seconds", ExampleApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return runnersStopped();
            }
        }, 10000));
        // Back again, so the next load finds the runners going: UpdateConfigRunner drops a config
        // update asked for while they are stopped.
        WelreNexInterstitialAd.attach(app.get());
    }

    private static boolean runnersStopped() {
        // Runner state is read from the AdClientManager log. Once the stop message has been
        // logged, this stays true for the rest of the test, even after a later attach.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdClientManager")) {
            if ("update config runner stopped".equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    /** Creates the interstitial and attaches the app's Activity, as ExampleActivity does, and waits for adLoaded. */
    private WelreNexInterstitialAd load(String placement) {
        WelreNexInterstitialAd ad = new WelreNexInterstitialAd(app.get(), placement, heard);
        WelreNexInterstitialAd.attach(app.get());
        // Fails after WAIT unless adLoaded is heard. A placement that fails to load ends up here
        // too.
        assertTrue("adLoaded for " + placement + ", heard " + heard, waitFor("adLoaded"));
        return ad;
    }

    private void openStartedAdActivity() {
        adActivity = openStartedAdActivity(app.get(), heard);
    }

    /** Opens InterstitialActivity from the intent presentIfLoaded started (heard: what the app heard, for the message). */
    public static ActivityController<InterstitialActivity> openStartedAdActivity(final Activity app, Object heard) {
        Intent started = ExampleApp.waitFor(new Callable<Intent>() {
            @Override
            public Intent call() {
                // Returns null until the library starts an activity, so the wait keeps polling.
                // Each started intent is returned only once.
                return shadowOf(app.getApplication()).getNextStartedActivity();
            }
        }, WAIT);
        assertNotNull("presentIfLoaded started an activity, heard " + heard, started);
        assertEquals(InterstitialActivity.class.getName(), started.getComponent().getClassName());
        // The activity is built from the started intent itself, so whatever the library put in it
        // reaches InterstitialActivity.
        return Robolectric.buildActivity(InterstitialActivity.class, started).setup();
    }

    private Intent nextStartedActivity() {
        Application application = app.get().getApplication();
        return shadowOf(application).getNextStartedActivity();
    }

    /** The network's own ad window, once it shows; null when none shows within the wait. */
    public static Dialog networkWindow() {
        return ExampleApp.waitFor(new Callable<Dialog>() {
            @Override
            public Dialog call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                // Only a dialog that is still showing counts. A dismissed dialog left over from
                // earlier yields null.
                return latest != null && latest.isShowing() ? latest : null;
            }
        }, WAIT);
    }

    private boolean waitFor(String event) {
        return ExampleApp.waitFor(heard.hears(event), WAIT) != null;
    }

    /** Whether a JSON body the server got on the path names the placement. */
    private static boolean hasBody(String path, String placement) throws Exception {
        for (String body : server.received(path)) {
            // A body without placementId never matches a placement.
            if (placement.equals(new JSONObject(body).optString("placementId"))) {
                return true;
            }
        }
        return false;
    }

    /** The first view of the type under a view, depth first, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // The view itself is checked before its children, so the first match in depth-first
        // pre-order is returned.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static TextView findText(View view, String text) {
        // Matches a TextView whose text contains the string anywhere, not only one whose text
        // equals it.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The listener events, in order. */
    public static class Heard implements AdEventsListener {
        /**
         * Names are kept in arrival order with duplicates, so count can tell one impression from
         * two. Methods that touch the list are synchronized because the test polls it while the
         * library's callbacks add to it.
         */
        private final List<String> names = new ArrayList<String>();

        public synchronized boolean has(String name) {
            return names.contains(name);
        }

        /** For ExampleApp.waitFor: true once the event is heard. */
        public Callable<Boolean> hears(final String name) {
            return new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return has(name);
                }
            };
        }

        synchronized int count(String name) {
            int n = 0;
            for (String each : names) {
                n += each.equals(name) ? 1 : 0;
            }
            return n;
        }

        private synchronized void add(String name) {
            names.add(name);
        }

        @Override
        public synchronized String toString() {
            return names.toString();
        }

        @Override
        public void adLoaded() {
            add("adLoaded");
        }

        @Override
        public void adImpression() {
            add("adImpression");
        }

        @Override
        public void adFailedToLoad() {
            add("adFailedToLoad");
        }

        @Override
        public void videoStarted() {
            add("videoStarted");
        }

        @Override
        public void videoCompleted(boolean skipped) {
            // Only the event name is kept. A skipped video and a watched one are recorded the same
            // way.
            add("videoCompleted");
        }

        @Override
        public void adDismissed() {
            add("adDismissed");
        }

        @Override
        public void adClicked() {
            add("adClicked");
        }
    }
}

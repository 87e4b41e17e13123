package com.welrenex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.welrenex.activities.InterstitialActivity;
import com.welrenex.activities.PostitialActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.WithStandInServer;
import welrenex.ViewIds;

/**
 * Runs the example app under Robolectric, which stands in for the device: it starts the stand-in
 * ad server on loopback, points the library at it, opens {@link ExampleActivity} for a few
 * interstitial placements ({@code -Dexample.placements}, default demo,web,admob,unknown), then for
 * its banner, its native card and its postitial, plays AdMob's SDK against the adapter
 * ({@link ExampleAdapterHost}), and last shows an interstitial with GDPR values, metadata and timing
 * analysis on. It opens the ad's activity when the library asks for it, and closes the ad as a user
 * would. Run it with {@code mvn -B test -Dtest=ExampleApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp extends WithStandInServer {

    /**
     * Time of the latest open, which settle measures its wait from.
     */
    private static long opened;

    @BeforeClass
    public static void printServer() {
        System.out.println("host: stand-in ad server at " + server.getBase());
    }

    @Test
    public void run() {
        // Comma-separated with no trimming, so "demo, web" asks for the placement " web".
        for (String placement : System.getProperty("example.placements", "demo,web,admob,unknown").split(",")) {
            showInterstitial(placement);
        }
        showBanner();
        showNative();
        showPostitial();
        runAdapterHost();
        showGdprWithTimings();
    }

    /** Opens the example for a placement and, if the library opens its ad, shows it and closes it. */
    public static void showInterstitial(String placement) {
        showInterstitial("interstitial", placement);
    }

    private static void showInterstitial(String kind, String placement) {
        ActivityController<ExampleActivity> app = open(kind, placement);
        // False when no activity was started within 30 s, or when a failed load was heard first.
        if (!showStartedAd(app.get().getApplication(), app.get().heard)) {
            System.out.println("host: no ad was opened for " + placement);
        }
        close(app);
    }

    /** Opens the example with its banner, and prints the banner's views once the ad has loaded. */
    public static void showBanner() {
        ActivityController<ExampleActivity> app = open("banner", "banner");
        // The return value is ignored, so the banner is described even if no impression came
        // within 30 s.
        await(app.get(), "adImpression");
        System.out.println("host: the banner shows " + describe(app.get().findViewById(ExampleActivity.BANNER)));
        close(app);
    }

    /** Opens the example with its native card, and prints what the card shows once the ad is rendered. */
    public static void showNative() {
        ActivityController<ExampleActivity> app = open("native", "native");
        await(app.get(), "adImpression");
        // text casts to TextView, which holds for these ids because nativeCard makes them
        // TextViews.
        System.out.println("host: the native card shows \"" + text(app.get(), ExampleActivity.TITLE) + "\" / \""
                + text(app.get(), ExampleActivity.TEXT) + "\" / \"" + text(app.get(), ExampleActivity.CALL_TO_ACTION) + "\"");
        close(app);
    }

    /**
     * Opens the example with its postitial, then leaves the app as a user would (pause, stop):
     * opens the PostitialActivity the library starts and closes the ad in its overlay window.
     */
    public static void showPostitial() {
        ActivityController<ExampleActivity> app = open("postitial", "postitial");
        await(app.get(), "adLoaded");
        System.out.println("host: leaving the app");
        // Pausing and then stopping is what makes the library start the PostitialActivity.
        app.pause().stop();
        final Application application = app.get().getApplication();
        Intent started = startedActivity(application, app.get().heard);
        if (started != null) {
            // On a device the started activity is created after the work already posted to the main thread.
            idle(500);
            ActivityController<PostitialActivity> ad = Robolectric.buildActivity(PostitialActivity.class, started).setup();
            // The overlay is the first window whose ad container has children, checked for up to 5
            // s.
            View overlay = waitFor(new Callable<View>() {
                @Override
                public View call() {
                    for (View window : windows(application)) {
                        View container = window.findViewById(ViewIds.AD_CONTAINER);
                        if (container instanceof ViewGroup && ((ViewGroup) container).getChildCount() > 0) return window;
                    }
                    return null;
                }
            }, 5000);
            if (overlay != null) {
                System.out.println("host: the windows over the app are " + describeAll(windows(application)));
                overlay.findViewById(ViewIds.CLOSE_BUTTON).performClick();
            }
            await(app.get(), "adDismissed");
            // Advances the looper clock by one second so posts delayed up to that long run before
            // the windows are listed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("host: after closing, the windows over the app are " + describeAll(windows(application)));
            ad.pause().stop().destroy();
        } else {
            System.out.println("host: no postitial was opened");
        }
        app.destroy();
        // Waits for the detach stops before the next screen opens.
        settle();
    }

    /** Plays AdMob's SDK once for each kind against WelreNexAdapter, and once without an ad unit. */
    public static void runAdapterHost() {
        ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();
        ExampleAdapterHost host = new ExampleAdapterHost(app.get());
        host.requestBanner("adapter-banner");
        await(host.heard, "banner onAdLoaded");
        host.requestInterstitial("adapter-interstitial");
        await(host.heard, "interstitial onAdLoaded");
        // The result is ignored. If no activity opens, the next await simply waits its 30 s.
        showStartedAd(app.get().getApplication(), host.heard);
        await(host.heard, "interstitial onAdClosed");
        host.requestRewarded("adapter-rewarded");
        await(host.heard, "rewarded onAdLoaded");
        showStartedAd(app.get().getApplication(), host.heard);
        await(host.heard, "rewarded onAdClosed");
        host.requestNative("adapter-native");
        await(host.heard, "native onAdLoaded");
        // Sends a bundle without "ad_unit". No callback is awaited before the host is destroyed.
        host.requestBanner(null);
        host.destroy();
        app.pause().stop().destroy();
        idle(500);
    }

    /**
     * Opens the example's interstitial with GDPR values and metadata and its request timed, and
     * prints the query the stand-in received for it and the first lines of the timing report.
     */
    public static void showGdprWithTimings() {
        // Taken before the show, so only reports written by this run qualify.
        long start = System.currentTimeMillis();
        showInterstitial("gdpr", "gdpr");
        // Only queries that start with this placement, which excludes those of earlier placements.
        for (String query : server.received("/creative/web.html")) {
            if (query.startsWith("placement=gdpr&")) System.out.println("host: the stand-in received ?" + query);
        }
        // The same directory the timings reporter writes to.
        final File dir = new File(Environment.getExternalStorageDirectory(), "welrenex/timings");
        final long from = start;
        String report = waitFor(new Callable<String>() {
            @Override
            public String call() throws Exception {
                File[] files = dir.listFiles();
                // listFiles gives null while the directory is missing, which is treated as no
                // files.
                for (File file : files == null ? new File[0] : files) {
                    String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    // A report must be a timings_ file, modified since the start, with the gdpr
                    // placement as its first line.
                    if (file.getName().startsWith("timings_") && file.lastModified() >= from
                            && text.startsWith("Placement: gdpr\r\n")) return text;
                }
                return null;
            }
        }, 10000);
        // Reports use CRLF line ends. "(none)" is printed when no report appears within 10 s.
        String[] lines = report == null ? new String[] {"(none)"} : report.split("\r\n");
        for (int i = 0; i < Math.min(4, lines.length); i++) {
            System.out.println("host: timing report: " + lines[i]);
        }
    }

    /** Opens the example for a kind of ad and a placement. */
    private static ActivityController<ExampleActivity> open(String kind, String placement) {
        // Recorded before setup, so settle counts from before the library attached.
        opened = System.currentTimeMillis();
        Intent intent = new Intent().putExtra(ExampleActivity.KIND, kind).putExtra(ExampleActivity.PLACEMENT, placement);
        return Robolectric.buildActivity(ExampleActivity.class, intent).setup();
    }

    private static void close(ActivityController<ExampleActivity> app) {
        app.pause().stop().destroy();
        settle();
    }

    /**
     * Runs the main looper until at least 5.5 s have passed since the example was opened. The
     * engine stops its runners five seconds after a detach, one stop after the other: screens
     * opened and closed faster than that pile the stops up, and a new placement waits for its
     * config until they are through.
     */
    private static void settle() {
        // For example, opened 2 s ago gives 5500 − 2000 = 3500 ms of idling. Anything opened more
        // than 5 s ago still idles 500 ms.
        idle(Math.max(500, opened + 5500 - System.currentTimeMillis()));
    }

    /**
     * Opens the ad's activity the library started, if it does within 30 s and before the callbacks
     * heard tell of a failure, shows it and closes it.
     */
    private static boolean showStartedAd(Application application, List<String> heard) {
        Intent started = startedActivity(application, heard);
        if (started == null) {
            return false;
        }
        ActivityController<InterstitialActivity> ad = Robolectric.buildActivity(InterstitialActivity.class, started).setup();
        // Gives the ad two seconds to show its content before the views are described.
        idle(2000);
        System.out.println("host: the ad's activity shows " + describe(ad.get().getWindow().getDecorView()));
        // A network may show its own dialog over the activity, and it has to go before the close
        // button is reached.
        Dialog networkAd = ShadowDialog.getLatestDialog();
        if (networkAd != null && networkAd.isShowing()) {
            System.out.println("host: closing the network's own ad window");
            networkAd.dismiss();
            idle(1000);
        }
        View close = ad.get().findViewById(ViewIds.closeButton);
        if (close != null) {
            close.performClick();
        } else {
            // Without a close button, the back key stands in for the user leaving the ad.
            ad.get().onBackPressed();
        }
        idle(2000);
        ad.pause().stop().destroy();
        return true;
    }

    /** The activity the library started, or null when none is within 30 s or the load failed. */
    private static Intent startedActivity(final Application application, final List<String> heard) {
        Object started = waitFor(new Callable<Object>() {
            @Override
            public Object call() {
                Intent intent = shadowOf(application).getNextStartedActivity();
                // "dFailedToLoad" matches both "adFailedToLoad" and "onAdFailedToLoad", so a
                // failure from either host stops the wait.
                return intent != null ? intent : find(heard, "dFailedToLoad");
            }
        }, 30000);
        // A heard failure comes back as a String, not an Intent, and so gives null.
        return started instanceof Intent ? (Intent) started : null;
    }

    /** Waits (at most 30 s) until the example has heard the callback. */
    private static void await(ExampleActivity app, String callback) {
        await(app.heard, callback);
    }

    /** Waits (at most 30 s) until a line heard holds the text. */
    private static void await(final List<String> heard, final String text) {
        waitFor(new Callable<String>() {
            @Override
            public String call() {
                return find(heard, text);
            }
        }, 30000);
    }

    private static String find(List<String> heard, String text) {
        // Iterating a synchronized list needs its lock, because callbacks may add to it meanwhile.
        synchronized (heard) {
            for (String line : heard) {
                if (line.contains(text)) return line;
            }
        }
        return null;
    }

    private static String text(Activity app, int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    /** The windows the library added over the activities' own (blanking, overlay). */
    private static List<View> windows(Application application) {
        WindowManager wm = (WindowManager) application.getSystemService(Application.WINDOW_SERVICE);
        List<View> windows = new ArrayList<View>();
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // Activities' own decor windows are skipped by class name, and so are views no longer
            // attached.
            if (window.isAttachedToWindow() && !"DecorView".equals(window.getClass().getSimpleName())) windows.add(window);
        }
        return windows;
    }

    /**
     * Runs the main looper, its clock moving with real time, until the condition gives a value or
     * the time is up; null then. The clock has to move for posts delayed by the library or the
     * stand-ins (Tapjoy's dismissal a second after its content closes) to run.
     */
    public static <T> T waitFor(Callable<T> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // The looper runs before each check, so work posted since the last round is seen. The
            // loop runs once even when millis is 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                T value = condition.call();
                // Boolean.FALSE counts as not met, so a Callable<Boolean> works too.
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait ends as if the time were up.
                Thread.currentThread().interrupt();
                return null;
            } catch (Exception e) {
                // Other failures, such as an IOException while reading a report, fail the run.
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Runs the main looper for a while, so that work posted from other threads lands. */
    public static void idle(long millis) {
        // The condition never holds, so the looper runs for the whole time.
        waitFor(new Callable<Object>() {
            @Override
            public Object call() {
                return null;
            }
        }, millis);
    }

    /** The view classes under each view, as short trees. */
    private static String describeAll(List<View> views) {
        // An empty list prints "none", and only later entries get a separating comma.
        StringBuilder out = new StringBuilder(views.isEmpty() ? "none" : "");
        for (View view : views) {
            out.append(out.length() > 0 ? ", " : "").append(describe(view));
        }
        return out.toString();
    }

    /** The view classes under a view, as a short tree (an anonymous class under its superclass's name). */
    public static String describe(View view) {
        // An anonymous class has an empty simple name, so its superclass's name is printed.
        Class<?> type = view.getClass().isAnonymousClass() ? view.getClass().getSuperclass() : view.getClass();
        StringBuilder out = new StringBuilder(type.getSimpleName());
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            out.append('[');
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(i > 0 ? ", " : "").append(describe(((ViewGroup) view).getChildAt(i)));
            }
            out.append(']');
        }
        return out.toString();
    }
}

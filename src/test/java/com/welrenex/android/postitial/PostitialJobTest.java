package com.welrenex.android.postitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.welrenex.activities.PostitialActivity;
import com.welrenex.android.GDPR;
import com.welrenex.android.GDPRConsent;
import com.welrenex.android.InterstitialJobTest.Heard;
import com.welrenex.example.ExampleApp;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.WithStandInServer;
import welrenex.AdBlankingManager;
import welrenex.AdItem;
import welrenex.BaseAdController;
import welrenex.ViewIds;

/**
 * J4, the postitial: an app screen creates a WelreNexPostitial and feeds it its activity; when the
 * user leaves the app (ActivityObserver) or moves on from a tagged screen (ActivityWatcher) the
 * library covers the screen with the blanking window, starts PostitialActivity and shows the ad in
 * its overlay window; closing the overlay gives adDismissed and takes both windows away. Also the
 * base activity AbstractNewInjectingActivity binding its items over its lifecycle.
 * <p>
 * AdBlankingManager is a process singleton whose triggers watch the Application it was first built
 * with; Robolectric gives each test a new Application, so each test lets the manager build anew.
 */
@RunWith(RobolectricTestRunner.class)
public class PostitialJobTest extends WithStandInServer {

    /**
     * AdBlankingManager keeps a private started flag. Clearing it lets the next getInstance build
     * its triggers on this test's Application instead of the one from the first test. Renaming
     * that field makes every test here fail with NoSuchFieldException.
     */
    @Before
    public void newApplicationForTheTriggers() throws Exception {
        Field started = AdBlankingManager.class.getDeclaredField("started");
        started.setAccessible(true);
        started.setBoolean(AdBlankingManager.getInstance(), false);
    }

    /** The app's screen: attaches the postitial on resume and detaches it on pause, as an app does. */
    public static class AppScreen extends Activity {
        WelreNexPostitial postitial;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new LinearLayout(this));
        }

        @Override
        protected void onResume() {
            super.onResume();
            if (postitial != null) postitial.onAttached(this);
        }

        @Override
        protected void onPause() {
            if (postitial != null) postitial.onDetached();
            super.onPause();
        }
    }

    /** A screen named by the t5-return placement's tags (config "impressionUrl"). */
    public static class TaggedScreen extends AppScreen {
    }

    @Test
    public void leavingTheAppShowsTheAdOverBlankingAndClosingDismissesIt() {
        ActivityController<AppScreen> app = Robolectric.buildActivity(AppScreen.class).setup();
        Heard events = new Heard();
        loadPostitial(app, "t5-leave", events);

        // Home pressed: the screen pauses (the app detaches), then the app's last activity stops.
        app.pause();
        assertNotNull("the blanking window covers the screen while the trigger decides", blanking());
        app.stop();
        showAndClose(events, true);
    }

    @Test
    public void movingOnFromATaggedScreenShowsTheAd() {
        ActivityController<TaggedScreen> tagged = Robolectric.buildActivity(TaggedScreen.class).setup();
        Heard events = new Heard();
        loadPostitial(tagged, "t5-return", events);

        tagged.pause();
        assertNotNull("the blanking window covers the screen while the trigger decides", blanking());
        // The user goes on to another screen of the app, which attaches the postitial.
        ActivityController<AppScreen> next = Robolectric.buildActivity(AppScreen.class);
        // The shared postitial must be set before setup, because setup runs onResume, and onResume
        // is where the next screen attaches it.
        next.get().postitial = tagged.get().postitial;
        next.setup();
        // The next screen's resume settles ActivityObserver first (no show, blanking hidden), then
        // its onAttached lets ActivityWatcher decide (show): the ad comes without blanking under it.
        showAndClose(events, false);
    }

    @Test
    public void returningToTheTaggedScreenShowsNothing() {
        ActivityController<TaggedScreen> tagged = Robolectric.buildActivity(TaggedScreen.class).setup();
        Heard events = new Heard();
        loadPostitial(tagged, "t5-return", events);
        Application application = tagged.get().getApplication();
        // Earlier starts are cleared, so the null check below sees only activities started by this
        // pause and resume.
        shadowOf(application).clearNextStartedActivities();

        tagged.pause();
        tagged.resume();
        // Gives the trigger's posted work time to run before checking that it started nothing.
        ExampleApp.idle(300);
        assertNull("no postitial when the user comes back to the same screen",
                shadowOf(application).getNextStartedActivity());
        assertNull("the blanking window is taken away", blanking());
        tagged.pause().stop().destroy();
    }

    @Test
    public void injectingActivityBindsAndReleasesItsItemsWithItsLifecycle() {
        ActivityController<InjectingScreen> screen = Robolectric.buildActivity(InjectingScreen.class).setup();
        final List<String> log = screen.get().log;
        awaitLog(log, "init", "reset", "start");
        assertTrue("the controller was given the item bound to the activity, not the raw item",
                screen.get().bound != null && screen.get().bound != screen.get().item);
        // The call made in onStart may reach the item later, so the main looper is run before the
        // thread is checked.
        ExampleApp.idle(200);
        assertEquals("calls through the bound item reach the item on the main thread",
                Looper.getMainLooper().getThread(), screen.get().item.calledOn);

        // Each pause adds one "stop" and each resume adds one "start". "init" and "reset" appear
        // only once for the activity's life.
        screen.pause();
        awaitLog(log, "init", "reset", "start", "stop");
        screen.resume();
        awaitLog(log, "init", "reset", "start", "stop", "start");
        screen.pause().stop().destroy();
        awaitLog(log, "init", "reset", "start", "stop", "start", "stop");
    }

    /** Creates the postitial on the screen as the app would and waits for it to load. */
    private static void loadPostitial(ActivityController<? extends AppScreen> screen, String placement,
            final Heard events) {
        final AppScreen activity = screen.get();
        // No extra parameters; GDPR does not apply, and consent is given.
        activity.postitial = new WelreNexPostitial(activity, placement, events, new HashMap<String, String>(),
                GDPR.DOES_NOT_APPLY, GDPRConsent.CONSENTED);
        activity.postitial.onAttached(activity);
        // Waiting for either event means a failed load ends the wait at once instead of running
        // for 20 seconds. The next line then requires that only adLoaded was heard.
        assertEquals(Boolean.TRUE, ExampleApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.has("adLoaded") || events.has("adFailedToLoad");
            }
        }, 20000));
        assertEquals("[adLoaded]", events.toString());
        assertTrue(activity.postitial.isAdLoaded());
    }

    /** Opens the started PostitialActivity, checks the ad over the blanking window, closes the ad. */
    private static void showAndClose(final Heard events, boolean overBlanking) {
        final Application application = RuntimeEnvironment.getApplication();
        Intent started = ExampleApp.waitFor(new Callable<Intent>() {
            @Override
            public Intent call() {
                return shadowOf(application).getNextStartedActivity();
            }
        }, 5000);
        assertNotNull("PostitialActivity was started", started);
        assertEquals(PostitialActivity.class.getName(), started.getComponent().getClassName());
        // On a device the started activity is created after the work already posted to the main thread.
        ExampleApp.idle(500);
        // The activity is built from the started intent, so it gets the extras the library put
        // there.
        ActivityController<PostitialActivity> shown = Robolectric.buildActivity(PostitialActivity.class, started).setup();
        assertFalse("the activity took the ad", shown.get().isFinishing());

        View overlay = ExampleApp.waitFor(new Callable<View>() {
            @Override
            public View call() {
                return adOverlay();
            }
        }, 5000);
        assertNotNull("the ad's view is in the overlay window", overlay);
        if (overBlanking) {
            // A lower index means the window was added earlier and lies below. The ">= 0" check is
            // needed because a missing blanking window gives -1, which would also compare as
            // lower.
            List<View> windows = windows();
            assertTrue("the overlay lies over the blanking window",
                    windows.indexOf(blanking()) >= 0 && windows.indexOf(blanking()) < windows.indexOf(overlay));
        }
        assertNotNull(ExampleApp.waitFor(events.hears("adImpression"), 5000));

        overlay.findViewById(ViewIds.CLOSE_BUTTON).performClick();
        assertNotNull("closing gives adDismissed", ExampleApp.waitFor(events.hears("adDismissed"), 5000));
        assertTrue("closing finishes PostitialActivity", shown.get().isFinishing());
        // Window removal may be posted, so a second of main-looper time passes before both windows
        // are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull("the overlay window goes", adOverlay());
        assertNull("the blanking window goes", blanking());
        shown.pause().stop().destroy();
    }

    /** The views the WindowManager holds as windows of their own. */
    private static List<View> windows() {
        // The looper is run first so pending window adds and removes are applied before the views
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Application.WINDOW_SERVICE);
        return new ArrayList<View>(((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews());
    }

    /** The black blanking window, or null. */
    private static View blanking() {
        for (View window : windows()) {
            // The blanking window is told apart by these checks. It is attached and has one child,
            // and that child has an opaque black (0xFF000000) background. That child must also
            // hold no ad container, so an overlay that also uses black is not taken for it.
            if (window.isAttachedToWindow() && window instanceof ViewGroup && ((ViewGroup) window).getChildCount() == 1) {
                View content = ((ViewGroup) window).getChildAt(0);
                if (content.getBackground() instanceof ColorDrawable
                        && ((ColorDrawable) content.getBackground()).getColor() == 0xFF000000
                        && content.findViewById(ViewIds.AD_CONTAINER) == null) {
                    return window;
                }
            }
        }
        return null;
    }

    /** The overlay window holding the ad's view in its ad container, or null. */
    private static View adOverlay() {
        for (View window : windows()) {
            View container = window.findViewById(ViewIds.AD_CONTAINER);
            // An ad container with no children does not count. Until the ad's view is added,
            // waitFor keeps polling.
            if (window.isAttachedToWindow() && container instanceof ViewGroup && ((ViewGroup) container).getChildCount() > 0) {
                return window;
            }
        }
        return null;
    }

    private static void awaitLog(final List<String> log, String... expected) {
        // The logs are compared in string form, for example "[init, reset, start]".
        final String want = java.util.Arrays.asList(expected).toString();
        // The wait's result is ignored. On timeout, the assertion below reports the actual log.
        ExampleApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return want.equals(log.toString());
            }
        }, 5000);
        assertEquals(want, log.toString());
    }

    /** An item an app binds to its screen. */
    public interface Greeter extends AdItem {
        void greet();
    }

    static class GreeterItem implements Greeter {
        /**
         * Volatile, because the field is written on the thread greet runs on and read by the test.
         */
        volatile Thread calledOn;

        @Override
        public void greet() {
            calledOn = Thread.currentThread();
        }
    }

    /** An app screen built on AbstractNewInjectingActivity with one controller and one item. */
    public static class InjectingScreen extends AbstractNewInjectingActivity {
        /**
         * Synchronized, because the callbacks may add entries while awaitLog reads the log from
         * the test thread.
         */
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        final GreeterItem item = new GreeterItem();
        volatile Greeter bound;

        @Override
        protected void initialize() {
            log.add("init");
        }

        @Override
        protected Set<BaseAdController<?>> getListeners() {
            Set<BaseAdController<?>> controllers = new HashSet<BaseAdController<?>>();
            controllers.add(new BaseAdController<Greeter>(Greeter.class) {
                @Override
                protected void onReset() {
                    log.add("reset");
                }

                @Override
                protected void onStart(Greeter greeter) {
                    // Kept so the test can check that onStart got the bound object, not the item
                    // itself.
                    bound = greeter;
                    greeter.greet();
                    log.add("start");
                }

                @Override
                protected void onStop(Greeter greeter) {
                    log.add("stop");
                }
            });
            return controllers;
        }

        @Override
        protected Set<AdItem> getConnections() {
            Set<AdItem> items = new HashSet<AdItem>();
            items.add(item);
            return items;
        }
    }
}

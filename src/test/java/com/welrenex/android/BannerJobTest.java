package com.welrenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welrenex.example.ExampleApp;
import com.welrenex.android.InterstitialJobTest.Heard;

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

/**
 * The banner job: a WelreNexBannerView in an Activity's layout loads a banner placement
 * through the engine's BANNER branch, shows the ad's view inside itself, replaces it after its
 * refresh interval, expands into a container on the Activity and collapses on backPressed, stays
 * empty when the placement has no ad, and stops loading once detached.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerJobTest extends WithStandInServer {

    private ActivityController<Activity> app;
    private WelreNexBannerView banner;
    private final Heard events = new Heard();

    @Before
    public void openActivity() {
        // setup() takes the Activity through create, start and resume before the banner is built
        // on it.
        app = Robolectric.buildActivity(Activity.class).setup();
        LinearLayout layout = new LinearLayout(app.get());
        banner = new WelreNexBannerView(app.get());
        // The banner gets the full width and a fixed 150-pixel height in the layout.
        layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150));
        app.get().setContentView(layout);
        // The banner is attached to the Activity before any loadAd in the tests.
        banner.onAttached(app.get());
    }

    /**
     * Stops the banner's timers without detaching: a detach followed by an attach within five
     * seconds leaves the engine's config runners stopped (AdClientManager), which would starve the
     * next test's loads.
     */
    @After
    public void closeActivity() {
        banner.setAutoRender(false);
        banner.setRefreshProperty(0);
        app.pause().stop().destroy();
        // Gives work still posted by the banner and the engine time to run before the next test.
        ExampleApp.idle(200);
    }

    /** The loaded ad's view fills the banner, and after the refresh interval a new ad's view replaces it. */
    @Test
    public void showsLoadedAdAndReplacesItAfterRefreshInterval() {
        // The refresh interval of 2 means a replacement should arrive well inside waitForChild's
        // 20-second wait.
        banner.loadAd("t3-banner", 2, events);

        // Passing null makes any child end the wait.
        final View first = waitForChild(null);
        assertNotNull("banner shows an ad view, events " + events, first);
        assertTrue(events.toString(), events.has("adLoaded"));
        assertTrue(events.toString(), events.has("adImpression"));
        assertEquals(1, banner.getChildCount());

        // Passing the first view means the wait ends only when a different view has taken its
        // place. Seeing the same view again keeps the wait going.
        View second = waitForChild(first);
        assertNotNull("a new ad replaces the first after the refresh interval, events " + events, second);
        assertNotSame(first, second);
        assertEquals(1, banner.getChildCount());
        // The refill's impression may arrive after its view does, so it is polled rather than
        // checked at once.
        assertNotNull("the refill's impression reaches the app, events " + events, ExampleApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.count("adImpression") >= 2;
            }
        }, 5000));
    }

    /** A holder already on screen shows a banner it is given after that banner has loaded. */
    @Test
    public void holderOnScreenShowsTheBannerItIsGivenLater() {
        WaitToShowViewHolder holder = new WaitToShowViewHolder(app.get());
        ((ViewGroup) banner.getParent()).addView(holder);
        final WelreNexBannerView later = new WelreNexBannerView(app.get());
        // With auto-rendering off, the loaded ad is not put into `later` by itself. It shows only
        // once the holder is given the banner.
        later.setAutoRender(false);
        later.onAttached(app.get());
        // A refresh of 0 keeps this second banner from loading again during the test.
        later.loadAd("t3-banner", 0, events);
        assertNotNull("adLoaded, events " + events, ExampleApp.waitFor(events.hears("adLoaded"), 20000));

        holder.setShowable(later);
        assertNotNull("the banner shows its ad, events " + events, ExampleApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return later.getChildCount() > 0;
            }
        }, 5000));
    }

    /** A placement the server has no ad units for reports adFailedToLoad and leaves the banner empty. */
    @Test
    public void unknownPlacementFailsAndLeavesViewEmpty() {
        banner.loadAd("t3-unknown", 0, events);

        assertTrue("adFailedToLoad, events " + events, ExampleApp.waitFor(events.hears("adFailedToLoad"), 20000) != null);
        // Leaves time for a view that arrives late to show up before the banner is checked for
        // being empty.
        ExampleApp.idle(500);
        assertEquals(0, banner.getChildCount());
        assertTrue(events.toString(), !events.has("adLoaded"));
    }

    /**
     * An ad marked CLICK_TO_EXPAND (a unit parameter, which becomes an ad property) moves into a
     * container on the Activity on a finger-up; backPressed collapses it and a new ad shows in the
     * banner again.
     */
    @Test
    public void expandsOnTouchAndCollapsesOnBackPressed() {
        banner.loadAd("t3-banner-expand", 1, events);
        final View ad = waitForChild(null);
        assertNotNull("banner shows an ad view, events " + events, ad);

        // A lone ACTION_UP at (10, 10), with no ACTION_DOWN before it, is the finger-up that
        // expands the ad.
        banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // The result is not asserted here. The container checks below fail if the ad never left
        // the banner.
        ExampleApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ad.getParent() != banner;
            }
        }, 5000);
        final ViewGroup container = (ViewGroup) ad.getParent();
        assertNotNull("the ad left the banner for the expand container", container);
        assertNotSame(banner, container);
        // The expand container must be a direct child of the Activity's content frame.
        assertSame(app.get().findViewById(android.R.id.content), container.getParent());
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(0, banner.getChildCount());

        // backPressed returns true only when there was an expanded ad to collapse.
        assertTrue(banner.backPressed());
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
        assertNotNull("a new ad shows in the banner after collapsing", waitForChild(null));
        assertTrue("a second backPressed has nothing to collapse", !banner.backPressed());
    }

    /**
     * Once detached, the banner stays empty and neither loads nor shows another ad, though its
     * refresh was on. (The wait also lets the engine's delayed stop finish before the next attach.)
     */
    @Test
    public void detachedBannerStopsRefreshing() {
        banner.loadAd("t3-banner", 1, events);
        assertNotNull("banner shows an ad view, events " + events, waitForChild(null));
        // Lets the first ad's events arrive before the counts are taken, so late ones are not
        // mistaken for loads after the detach.
        ExampleApp.idle(300);

        banner.onDetached();
        // Counts are taken right after detaching. Any increase during the 7-second idle fails the
        // test. That idle spans several refresh intervals of 1 and outlasts the engine's
        // five-second delayed stop.
        int loaded = events.count("adLoaded");
        int impressions = events.count("adImpression");
        ExampleApp.idle(7000);

        assertEquals(0, banner.getChildCount());
        assertEquals("no load after detaching, events " + events, loaded, events.count("adLoaded"));
        assertEquals("no impression after detaching, events " + events, impressions, events.count("adImpression"));
    }

    /** Waits until the banner holds a child other than the given one. */
    private View waitForChild(final View other) {
        return ExampleApp.waitFor(new Callable<View>() {
            @Override
            public View call() {
                View child = banner.getChildCount() > 0 ? banner.getChildAt(0) : null;
                // Returns null while the banner is empty or still holds `other`, which keeps the
                // wait polling.
                return child != other ? child : null;
            }
        }, 20000);
    }
}

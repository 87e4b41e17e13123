package com.welrenex.android.nativeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.inmobi.ads.InMobiNative;
import com.welrenex.android.AdEventsListener;
import com.welrenex.android.context.module.inmobi.InMobiRefreshedNativeAd;
import com.welrenex.android_lib.R;
import com.welrenex.example.ExampleApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.WithStandInServer;

/**
 * The native job as an app does it: the app builds its own layout with ids, binds them with
 * InflatedWelreNexNativeViewBinderBuilder, creates a WelreNexNativeAd, loads it, and on adLoaded
 * renders it and takes getAdView(). The ad's title, text, call to action and images must land in
 * the app's views, a click on the call to action must open the ad's address, and the impression
 * must be reported.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeJobTest extends WithStandInServer {

    /**
     * Ids for the views the test builds by hand; they need only be distinct within appLayout, so
     * each binder id finds its own view.
     */
    private static final int TITLE = 0x7f0a0001;
    private static final int TEXT = 0x7f0a0002;
    private static final int CTA = 0x7f0a0003;
    private static final int MAIN_IMAGE = 0x7f0a0004;
    private static final int ICON = 0x7f0a0005;
    private static final int PRIVACY_ICON = 0x7f0a0006;

    /** The callbacks an app hears, in order; they come from the library's threads. */
    static class Events implements AdEventsListener {
        /**
         * Guarded by this object's lock in add and has.
         */
        final List<String> heard = new ArrayList<String>();

        synchronized void add(String event) {
            heard.add(event);
        }

        synchronized boolean has(String event) {
            return heard.contains(event);
        }

        Callable<Boolean> waitsFor(final String event) {
            return new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return has(event);
                }
            };
        }

        @Override public void adLoaded() { add("adLoaded"); }
        @Override public void adImpression() { add("adImpression"); }
        @Override public void adFailedToLoad() { add("adFailedToLoad"); }
        @Override public void videoStarted() { add("videoStarted"); }
        /**
         * Only the event name is kept; whether the video was skipped is dropped.
         */
        @Override public void videoCompleted(boolean skipped) { add("videoCompleted"); }
        @Override public void adDismissed() { add("adDismissed"); }
        @Override public void adClicked() { add("adClicked"); }
    }

    /** The app's own native layout: title, text, call to action, a main image frame, an icon and a privacy icon. */
    private static View appLayout(Activity activity) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView icon = new ImageView(activity);
        icon.setId(ICON);
        root.addView(icon);
        TextView title = new TextView(activity);
        title.setId(TITLE);
        root.addView(title);
        TextView text = new TextView(activity);
        text.setId(TEXT);
        root.addView(text);
        FrameLayout mainImage = new FrameLayout(activity);
        mainImage.setId(MAIN_IMAGE);
        root.addView(mainImage);
        TextView cta = new TextView(activity);
        cta.setId(CTA);
        root.addView(cta);
        ImageView privacy = new ImageView(activity);
        privacy.setId(PRIVACY_ICON);
        root.addView(privacy);
        return root;
    }

    /** Opens an app screen, loads a native ad for the placement into its layout, renders it on adLoaded. */
    private static class App {
        /**
         * Each App opens its own activity; close() must be called to tear it down.
         */
        final ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        final Activity activity = screen.get();
        final View layout = appLayout(activity);
        final Events events = new Events();
        final WelreNexNativeAd ad;

        App(String placement) {
            // The app's layout is not placed here; render() adds the ad view to the content frame
            // after adImpression.
            activity.setContentView(new LinearLayout(activity));
            BaseWelreNexNativeViewBinder binder = new InflatedWelreNexNativeViewBinderBuilder(layout)
                    .titleId(TITLE).textId(TEXT).callToActionId(CTA).mainImageId(MAIN_IMAGE).iconImageId(ICON)
                    .privacyInformationIconImageId(PRIVACY_ICON).build();
            ad = new WelreNexNativeAd(activity, placement, events, null, binder);
            // Loading starts in the constructor, and render() waits for its outcome.
            ad.loadAd();
        }

        /** Waits for adLoaded, then renders, adds the ad view to the screen and waits for adImpression. */
        AdViewHolder render() {
            assertNotNull("adLoaded " + events.heard, ExampleApp.waitFor(events.waitsFor("adLoaded"), 20000));
            ad.renderAd();
            assertNotNull("adImpression " + events.heard, ExampleApp.waitFor(events.waitsFor("adImpression"), 10000));
            AdViewHolder holder = ad.getAdView();
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(holder.getAdView());
            return holder;
        }

        String text(int id) {
            return ((TextView) layout.findViewById(id)).getText().toString();
        }

        /** Clicks the call to action and gives the address of the view intent it started. */
        String clickCallToAction() {
            final Application application = activity.getApplication();
            // Cleared so an activity started earlier is not taken for the click's.
            shadowOf(application).clearNextStartedActivities();
            layout.findViewById(CTA).performClick();
            Intent started = ExampleApp.waitFor(new Callable<Intent>() {
                @Override
                public Intent call() {
                    return shadowOf(application).getNextStartedActivity();
                }
            }, 5000);
            assertNotNull("no activity was started by the click", started);
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            return started.getDataString();
        }

        void close() {
            screen.pause().stop().destroy();
            ExampleApp.idle(200);
        }
    }

    /**
     * Waits until the view shows an image. Image loads are handed back through the image loader's
     * own delayed messages, which under Robolectric run only as the clock moves, so the wait lets
     * the clock run as a device's would.
     */
    private static boolean showsImage(ImageView view, long millis) {
        // The deadline is wall-clock time because the loop itself moves the looper's clock.
        long end = System.currentTimeMillis() + millis;
        while (view.getDrawable() == null && System.currentTimeMillis() < end) {
            // Moves the main looper's clock by 50 ms so the loader's delayed messages come due;
            // the 20 ms sleep gives background fetches real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt status for the caller and stops waiting; the result then
                // reflects the drawable as it is.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return view.getDrawable() != null;
    }

    /** The first ImageView under a view, or null. */
    private static ImageView firstImage(View view) {
        // Depth-first, in child order, with the view itself checked before its children.
        if (view instanceof ImageView) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = firstImage(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void ownPathNativeAdFillsTheAppsViewsFromTheResponse() {
        App app = new App("t4-native");
        AdViewHolder holder = app.render();
        String base = server.getBase();

        // The holder hands back the app's own layout, not a wrapper around it.
        assertSame(app.layout, holder.getAdView());
        assertEquals("Stand-in native title", app.text(TITLE));
        assertEquals("Stand-in native text for the own path", app.text(TEXT));
        assertEquals("Install now", app.text(CTA));
        assertEquals("Stand-in native title", holder.getAssets().getTitle());
        assertEquals(base + "creative/companion.png", holder.getAssets().getIconImageURL());
        assertEquals(base + "creative/image.png", holder.getAssets().getMainImageURL());

        ImageView icon = (ImageView) app.layout.findViewById(ICON);
        assertTrue("icon image", showsImage(icon, 10000));
        // The main image slot is a FrameLayout, so the image the library puts into it is looked up
        // beneath it.
        ImageView main = firstImage(app.layout.findViewById(MAIN_IMAGE));
        assertNotNull("no ad view in the main image frame", main);
        assertTrue("main image", showsImage(main, 10000));
        assertTrue("main image not fetched", !server.received("/creative/image.png").isEmpty());

        // The query part comes from the served response for this placement.
        assertEquals(base + "creative/landing.html?from=t4-native", app.clickCallToAction());
        assertNotNull("adClicked " + app.events.heard, ExampleApp.waitFor(app.events.waitsFor("adClicked"), 5000));
        app.close();
    }

    @Test
    public void networkNativeAdFillsTheAppsViewsFromTheNetworksAd() {
        App app = new App("t4-inmobi");
        AdViewHolder holder = app.render();
        // Null when the loaded ad did not come from InMobi.
        InMobiRefreshedNativeAd network = WelreNexNativeAd.isInMobiNative(holder);
        assertNotNull("not an InMobi native ad", network);
        InMobiNative inMobi = network.getInMobiNative();

        assertSame(app.layout, holder.getAdView());
        assertEquals(inMobi.getAdTitle(), app.text(TITLE));
        assertEquals(inMobi.getAdDescription(), app.text(TEXT));
        assertEquals(inMobi.getAdCtaText(), app.text(CTA));
        assertEquals(inMobi.getAdIconUrl(), holder.getAssets().getIconImageURL());
        assertTrue("icon image", showsImage((ImageView) app.layout.findViewById(ICON), 10000));
        ImageView main = firstImage(app.layout.findViewById(MAIN_IMAGE));
        assertNotNull("no network view in the main image frame", main);
        // The network's view carries the title as its content description.
        assertEquals(inMobi.getAdTitle(), main.getContentDescription());
        // No wait here, unlike for the icon: the network's main image must already be set.
        assertNotNull("main image", main.getDrawable());

        assertEquals(inMobi.getAdLandingPageUrl(), app.clickCallToAction());
        assertNotNull("adClicked " + app.events.heard, ExampleApp.waitFor(app.events.waitsFor("adClicked"), 5000));
        app.close();
    }

    @Test
    public void layoutIdBinderInflatesTheLayoutAndFillsIt() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        Events events = new Events();
        // Given a layout id, the binder inflates the library's layout itself, and the ids below
        // are that layout's.
        WelreNexNativeAd ad = new WelreNexNativeAd(screen.get(), "t4-native-layout", events, null,
                new WelreNexNativeViewBinderBuilder(R.layout.flurry_med_recrt)
                        .titleId(R.id.title_view).textId(R.id.text_view).callToActionId(R.id.call_to_action_view)
                        .mainImageId(R.id.main_content).iconImageId(R.id.icon_image)
                        .privacyInformationIconImageId(R.id.privacy_icon_image).build());
        ad.loadAd();
        assertNotNull("adLoaded " + events.heard, ExampleApp.waitFor(events.waitsFor("adLoaded"), 20000));
        ad.renderAd();
        assertNotNull("adImpression " + events.heard, ExampleApp.waitFor(events.waitsFor("adImpression"), 10000));

        // The inflated view is reached through the holder, since the test has no other reference
        // to it.
        View view = ad.getAdView().getAdView();
        assertEquals("Stand-in native title", ((TextView) view.findViewById(R.id.title_view)).getText().toString());
        assertEquals("Install now", ((TextView) view.findViewById(R.id.call_to_action_view)).getText().toString());
        assertNotNull("no ad view in the main image frame", firstImage(view.findViewById(R.id.main_content)));
        screen.pause().stop().destroy();
        ExampleApp.idle(200);
    }

    @Test
    public void placementTheServerDoesNotKnowFailsToLoad() {
        App app = new App("t4-unknown");
        assertNotNull("adFailedToLoad " + app.events.heard, ExampleApp.waitFor(app.events.waitsFor("adFailedToLoad"), 20000));
        // A failed placement must not also have reported adLoaded.
        assertTrue(app.events.heard.toString(), !app.events.has("adLoaded"));
        app.close();
    }
}

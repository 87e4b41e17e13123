package com.welrenex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.welrenex.activities.InterstitialActivity;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInAdServer;
import welrenex.ConfigStore;
import welrenex.ViewIds;

/**
 * Runs the example app under Robolectric, which stands in for the device: it starts the stand-in
 * ad server on loopback, points the library at it, opens {@link ExampleActivity} for a few
 * placements, opens the ad's activity when the library asks for it, and closes the ad as a user
 * would. Run it with {@code mvn -B test -Dtest=ExampleApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    private static StandInAdServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (System.getProperty("example.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        server = new StandInAdServer(new File("stubs/server/data"));
        System.setProperty(ConfigStore.SERVER_SETTING, server.start(0));
        System.out.println("host: stand-in ad server at " + server.getBase());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void run() {
        for (String placement : System.getProperty("example.placements", "demo,web,admob,unknown").split(",")) {
            showInterstitial(placement);
        }
    }

    /** Opens the example for a placement and, if the library opens its ad, shows it and closes it. */
    public static void showInterstitial(String placement) {
        Intent intent = new Intent().putExtra(ExampleActivity.PLACEMENT, placement);
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        final Application application = app.get().getApplication();
        Intent started = waitFor(new Callable<Intent>() {
            @Override
            public Intent call() {
                return shadowOf(application).getNextStartedActivity();
            }
        }, 30000);
        if (started != null) {
            ActivityController<InterstitialActivity> ad = Robolectric.buildActivity(InterstitialActivity.class, started).setup();
            idle(2000);
            System.out.println("host: the ad's activity shows " + describe(ad.get().getWindow().getDecorView()));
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
                ad.get().onBackPressed();
            }
            idle(2000);
            ad.pause().stop().destroy();
        } else {
            System.out.println("host: no ad was opened for " + placement);
        }
        app.pause().stop().destroy();
        idle(500);
    }

    /** Runs the main looper until the condition gives a value or the time is up; null then. */
    public static <T> T waitFor(Callable<T> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                T value = condition.call();
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Runs the main looper for a while, so that work posted from other threads lands. */
    public static void idle(long millis) {
        waitFor(new Callable<Object>() {
            @Override
            public Object call() {
                return null;
            }
        }, millis);
    }

    /** The view classes under a view, as a short tree. */
    public static String describe(View view) {
        StringBuilder out = new StringBuilder(view.getClass().getSimpleName());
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

package welrenex;

import static com.welrenex.example.ExampleApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welrenex.android.AdEventsListener;
import com.welrenex.android.WelreNexInterstitialAd;
import com.welrenex.engine.AdEngineImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.WithStandInServer;

/**
 * The engine's rules on a load, through WelreNexInterstitialAd, InterstitialAdHandler and
 * AdEngineImpl as an app reaches them: a load beyond twenty within ten seconds is turned away at
 * once, and a placement whose state is ready but disabled (its config says "fullscreen": false)
 * ends in adFailedToLoad although it has an ad unit that would load.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EngineRulesTest extends WithStandInServer {

    /** What an app hears from one interstitial. */
    static class Heard implements AdEventsListener {
        volatile long loaded;
        volatile long failed;

        @Override
        public void adLoaded() {
            loaded = System.currentTimeMillis();
        }

        @Override
        public void adFailedToLoad() {
            failed = System.currentTimeMillis();
        }

        @Override
        public void adImpression() {
        }

        @Override
        public void videoStarted() {
        }

        @Override
        public void videoCompleted(boolean skipped) {
        }

        @Override
        public void adDismissed() {
        }

        @Override
        public void adClicked() {
        }
    }

    @Test
    public void loadBeyondTwentyInTenSecondsFailsAtOnce() throws Exception {
        waitForEmptyRateWindow();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Heard> first = new ArrayList<Heard>();
        long firstLoad = System.currentTimeMillis();
        try {
            for (int i = 0; i < 20; i++) {
                Heard heard = new Heard();
                first.add(heard);
                new WelreNexInterstitialAd(host, "t2-rate", heard, host);
            }
            final Heard twentyFirst = new Heard();
            long asked = System.currentTimeMillis();
            new WelreNexInterstitialAd(host, "t2-rate", twentyFirst, host);
            assertNotNull("the 21st load is turned away", waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return twentyFirst.failed != 0;
                }
            }, 2000));
            assertTrue("turned away at once, not after a load", twentyFirst.failed - asked < 1000);

            // The placement does load: the first twenty get their ads and none is turned away.
            assertNotNull("the first twenty load", waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    for (Heard heard : first) {
                        if (heard.loaded == 0 && heard.failed == 0) {
                            return false;
                        }
                    }
                    return true;
                }
            }, 20000));
            for (Heard heard : first) {
                assertEquals("none of the first twenty fails", 0, heard.failed);
            }
            assertEquals("the 21st never loads", 0, twentyFirst.loaded);
        } finally {
            // The window is global to the process: let it pass so that later tests load freely.
            long left = firstLoad + 10000 + 200 - System.currentTimeMillis();
            if (left > 0) {
                Thread.sleep(left);
            }
        }
    }

    @Test
    public void readyButDisabledPlacementFailsToLoad() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final Heard heard = new Heard();
        new WelreNexInterstitialAd(host, "t2-disabled", heard, host);
        assertNotNull("the load ends", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard.failed != 0 || heard.loaded != 0;
            }
        }, 20000));
        assertFalse("a disabled placement gives no ad", heard.loaded != 0);
        assertTrue("the app hears adFailedToLoad", heard.failed != 0);
        boolean asked = false;
        for (String body : server.received("/config")) {
            asked |= body.contains("\"t2-disabled\"");
        }
        assertTrue("its config came from the server", asked);
    }

    /**
     * Waits until no load of an earlier test is left in the engine's process-wide window of the
     * last ten seconds, so that this test's count starts at zero.
     */
    @SuppressWarnings("unchecked")
    private static void waitForEmptyRateWindow() throws Exception {
        Field field = AdEngineImpl.class.getDeclaredField("recentRequests");
        field.setAccessible(true);
        LinkedList<Long> recent = (LinkedList<Long>) field.get(null);
        long newest;
        synchronized (recent) {
            newest = recent.isEmpty() ? 0 : recent.peekFirst();
        }
        long left = newest + 10000 + 200 - System.currentTimeMillis();
        if (left > 0) {
            Thread.sleep(left);
        }
    }
}

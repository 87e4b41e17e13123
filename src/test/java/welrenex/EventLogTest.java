package welrenex;

import static com.welrenex.example.ExampleApp.waitFor;
import static com.welrenex.android.InterstitialJobTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.welrenex.activities.InterstitialActivity;
import com.welrenex.android.InterstitialJobTest.Heard;
import com.welrenex.android.WelreNexInterstitialAd;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInAdServer;
import standin.WithStandInServer;

/**
 * What happens to a placement's ads reaches the log server: EventLogger's jobs, queued by the log
 * runner (started when an Activity is attached) and sent by LogEventBatchRunner as batches per
 * placement, which the stand-in ad server records. Event types: requested 1, impression 18,
 * retrieved 20, clicked 29 (the event's "count"; its "eventId" is the sequence number).
 */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest extends WithStandInServer {

    private static final int REQUESTED = 1;
    private static final int IMPRESSION = 18;
    private static final int RETRIEVED = 20;
    private static final int CLICKED = 29;

    @Test
    public void loadPresentAndClickArriveInOrder() throws Exception {
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final Heard heard = new Heard();
        WelreNexInterstitialAd ad = new WelreNexInterstitialAd(host, "t2-events", heard, host);
        assertNotNull("the ad loads", waitFor(heard.hears("adLoaded"), 20000));

        ad.presentIfLoaded();
        Intent started = waitFor(new Callable<Intent>() {
            @Override
            public Intent call() {
                return shadowOf(host.getApplication()).getNextStartedActivity();
            }
        }, 5000);
        assertNotNull("the ad's activity is started", started);
        ActivityController<InterstitialActivity> shown = Robolectric.buildActivity(InterstitialActivity.class, started).setup();
        final View decor = shown.get().getWindow().getDecorView();
        WebView web = waitFor(new Callable<WebView>() {
            @Override
            public WebView call() {
                return find(decor, WebView.class);
            }
        }, 5000);
        assertNotNull("the ad's view is shown", web);

        // The user follows the ad's link: the WebView asks its client whether to load it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.getBase() + "creative/landing.html");
        assertNotNull("the app hears the click", waitFor(heard.hears("adClicked"), 5000));

        assertNotNull("the click reaches the log server", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return types(sent("t2-events")).contains(CLICKED);
            }
        }, 20000));
        List<Sent> events = sent("t2-events");
        List<Sent> ours = new ArrayList<Sent>();
        for (Sent each : events) {
            if (Arrays.asList(REQUESTED, RETRIEVED, IMPRESSION, CLICKED).contains(each.type)) {
                ours.add(each);
            }
        }
        assertEquals("requested, retrieved, impression, click, in that order",
                Arrays.asList(REQUESTED, RETRIEVED, IMPRESSION, CLICKED), types(ours));
        for (int i = 1; i < ours.size(); i++) {
            assertTrue("sequence numbers rise", ours.get(i).seq > ours.get(i - 1).seq);
        }
        shown.pause().stop().destroy();
    }

    @Test
    public void refusedBatchStaysQueuedAndArrivesWithNextSend() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        server.refuseNext("/log", 1);
        Heard first = new Heard();
        new WelreNexInterstitialAd(host, "t2-refused", first, host);
        assertNotNull("the first ad loads", waitFor(first.hears("adLoaded"), 20000));
        assertNotNull("a batch is refused", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return refusalsLeft("/log") == 0;
            }
        }, 10000));
        assertTrue("nothing of the refused batch arrived", sent("t2-refused").isEmpty());

        // The next load's jobs start the next send, which carries the kept ones first.
        Heard second = new Heard();
        new WelreNexInterstitialAd(host, "t2-refused", second, host);
        assertNotNull("the second ad loads", waitFor(second.hears("adLoaded"), 20000));
        assertNotNull("the kept jobs and the new ones arrive", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return sent("t2-refused").size() >= 4;
            }
        }, 20000));
        List<Sent> events = sent("t2-refused");
        assertEquals(Arrays.asList(REQUESTED, RETRIEVED, REQUESTED, RETRIEVED), types(events));
        assertEquals("the kept jobs come in the same send as the next load's request",
                events.get(0).batch, events.get(2).batch);
        for (int i = 1; i < events.size(); i++) {
            assertTrue("sequence numbers rise", events.get(i).seq > events.get(i - 1).seq);
        }
    }

    @Test
    public void newDeviceIdIsUsedInNextBatch() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String newId = "t2-device-" + System.nanoTime();
        server.setDeviceId(newId);
        try {
            Heard first = new Heard();
            new WelreNexInterstitialAd(host, "t2-device", first, host);
            assertNotNull("the first ad loads", waitFor(first.hears("adLoaded"), 20000));
            assertNotNull("its events arrive", waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return types(sent("t2-device")).contains(RETRIEVED);
                }
            }, 20000));
            assertNotEquals("the first batch carries the old device id", newId, sent("t2-device").get(0).deviceId);
            final int before = sent("t2-device").size();

            Heard second = new Heard();
            new WelreNexInterstitialAd(host, "t2-device", second, host);
            assertNotNull("the second ad loads", waitFor(second.hears("adLoaded"), 20000));
            assertNotNull("its events arrive", waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return sent("t2-device").size() > before;
                }
            }, 20000));
            List<Sent> events = sent("t2-device");
            assertEquals("the next batch carries the device id the server gave", newId, events.get(events.size() - 1).deviceId);
        } finally {
            server.setDeviceId("device-1");
        }
    }

    /** One event of a placement as the server received it. */
    static final class Sent {
        final int type;
        final int seq;
        final int batch;
        final String deviceId;

        Sent(int type, int seq, int batch, String deviceId) {
            this.type = type;
            this.seq = seq;
            this.batch = batch;
            this.deviceId = deviceId;
        }
    }

    /** The placement's events in the batches the server received, in the order received. */
    private static List<Sent> sent(String placement) throws JSONException {
        List<Sent> out = new ArrayList<Sent>();
        List<String> bodies = server.received("/log");
        for (int b = 0; b < bodies.size(); b++) {
            JSONObject body = new JSONObject(bodies.get(b));
            if (!placement.equals(body.optString("placementId"))) {
                continue;
            }
            JSONArray events = body.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                out.add(new Sent(event.getInt("count"), event.getInt("eventId"), b, body.optString("deviceId")));
            }
        }
        return out;
    }

    private static List<Integer> types(List<Sent> events) {
        List<Integer> out = new ArrayList<Integer>();
        for (Sent each : events) {
            out.add(each.type);
        }
        return out;
    }

    /** How many refusals the stand-in server has left for a path. */
    @SuppressWarnings("unchecked")
    private static int refusalsLeft(String path) throws Exception {
        Field field = StandInAdServer.class.getDeclaredField("refusals");
        field.setAccessible(true);
        synchronized (server) {
            Integer left = ((Map<String, Integer>) field.get(server)).get(path);
            return left == null ? 0 : left;
        }
    }
}

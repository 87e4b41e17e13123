package com.welrenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.welrenex.android.InterstitialJobTest.Heard;
import com.welrenex.example.ExampleApp;
import com.welrenex.timings.ReflectedTimingsReporter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WithStandInServer;

/**
 * Timing reports and GDPR values, as an app turns them on: a load with timing analysis on writes a
 * report of the placement's request, group and slot to external storage; GDPR values and metadata
 * reach the request the own (schema) path sends to the stand-in server, and BLANK_GDPR_VALUES in
 * the unit key blanks the identifiers, the IMEI that QUERY_IMEI asks for among them, when GDPR
 * applies without consent.
 */
@RunWith(RobolectricTestRunner.class)
public class TimingsAndGdprTest extends WithStandInServer {

    /** A device whose IMEI the app may read (the engine keeps the Application of the first test). */
    @Before
    public void deviceWithImei() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
    }

    @Test
    public void loadWithTimingAnalysisWritesReportOfPlacementGroupAndSlot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What WelreNexAdapter does with timingAnalysis on: give the reporter a context, then
        // enable analysis on the ad object.
        ReflectedTimingsReporter.getInstance().setContext(app);
        long before = System.currentTimeMillis();
        final Heard listener = new Heard();
        WelreNexInterstitialAdManager manager = new WelreNexInterstitialAdManager(app, "t6-timings", listener);
        manager.enableTimingsAnalysis();
        manager.loadInterstitial();
        assertNotNull("t6-timings loads", ExampleApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listener.has("adLoaded") || listener.has("adFailedToLoad") ? listener.has("adLoaded") : null;
            }
        }, 20000));
        long after = System.currentTimeMillis();

        final File dir = new File(Environment.getExternalStorageDirectory(), "welrenex/timings");
        final Pattern start = Pattern.compile("Request Start Time: (\\d+)UTC ms");
        final long from = before;
        final long to = after;
        String report = ExampleApp.waitFor(new Callable<String>() {
            @Override
            public String call() throws Exception {
                File[] files = dir.listFiles();
                for (File file : files == null ? new File[0] : files) {
                    if (!file.getName().startsWith("timings_")) continue;
                    String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    Matcher m = start.matcher(text);
                    if (m.find() && Long.parseLong(m.group(1)) >= from && Long.parseLong(m.group(1)) <= to) {
                        return text;
                    }
                }
                return null;
            }
        }, 10000);
        assertNotNull("a report of the t6-timings request in " + dir, report);
        assertTrue(report, report.startsWith("Placement: t6-timings\r\n"));
        long startTime = number(report, "Request Start Time: (\\d+)UTC ms");
        long endTime = number(report, "Request End Time: (\\d+)UTC ms");
        assertTrue(report, startTime > 0 && endTime >= startTime && endTime <= to);
        // The config's one unit makes one group and its one slot, named by its unit key.
        String unitKey = "DEFAULT_SCHEMA=" + server.getBase() + "schema/web.json;LOAD_TIMEOUT_MS=15000";
        long groupStart = number(report, "Group \\S+ Start Time:(\\d+)UTC ms");
        long groupEnd = number(report, "Group \\S+ End Time:(\\d+)UTC ms");
        assertTrue(report, report.contains("Slot:\r\n" + unitKey + "\r\n"));
        long slotStart = number(report, "Slot:\r\n[^\r]*\r\nStart Time:(\\d+)UTC ms");
        long slotEnd = number(report, "Slot:\r\n[^\r]*\r\nStart Time:\\d+UTC ms\r\nEnd Time:(\\d+)UTC ms");
        long wireStart = number(report, "Request Wire Start Time:(\\d+)UTC ms");
        assertTrue(report, groupStart >= startTime && slotStart >= groupStart && wireStart >= slotStart
                && slotEnd >= wireStart && endTime >= groupEnd);
        assertTrue("the combined file has it too", new String(Files.readAllBytes(new File(dir, "all_timings.txt").toPath()),
                StandardCharsets.UTF_8).contains(report));
        manager.cancel();
    }

    @Test
    public void gdprConsentAndMetadataReachTheOwnPathRequest() {
        Application app = RuntimeEnvironment.getApplication();
        WelreNexInterstitialAdManager manager = new WelreNexInterstitialAdManager(app, "t6-gdpr", new Heard());
        manager.setGDPRApplies(GDPR.APPLIES, GDPRConsent.CONSENTED);
        Map<String, String> meta = new HashMap<>();
        meta.put("AGE", "33");
        manager.setMetaData(meta);
        manager.loadInterstitial();
        Map<String, String> query = sent("t6-gdpr");
        assertEquals("true", query.get("gdpr"));
        assertEquals("true", query.get("consent"));
        assertEquals("33", query.get("age"));
        // With consent, BLANK_GDPR_VALUES or not, identifiers are sent.
        assertTrue(query.toString(), !query.get("locale").isEmpty() && !query.get("ip").isEmpty());
        manager.cancel();
    }

    @Test
    public void blankGdprValuesBlanksIdentifiersWhenGdprAppliesWithoutConsent() {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, String> meta = new HashMap<>();
        meta.put("AGE", "33");
        // The config's unit key carries BLANK_GDPR_VALUES=true and QUERY_IMEI=true.
        Heard listener = new Heard();
        WelreNexInterstitialAd ad = new WelreNexInterstitialAd(app, "t6-blank", listener, null, meta, GDPR.APPLIES,
                GDPRConsent.DOES_NOT_CONSENT);
        Map<String, String> query = sent("t6-blank");
        assertEquals("true", query.get("gdpr"));
        assertEquals("false", query.get("consent"));
        for (String key : new String[] {"age", "ip", "locale", "ua", "imei"}) {
            assertEquals(query.toString(), "", query.get(key));
        }
        ad.cancel();
    }

    /** The query of the own path's request for a placement, as the stand-in server received it. */
    private static Map<String, String> sent(final String placement) {
        String query = ExampleApp.waitFor(new Callable<String>() {
            @Override
            public String call() {
                for (String q : server.received("/creative/web.html")) {
                    if (q.startsWith("placement=" + placement + "&")) return q;
                }
                return null;
            }
        }, 20000);
        assertNotNull("the own path's request for " + placement, query);
        Map<String, String> values = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            values.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return values;
    }

    private static long number(String text, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(text);
        assertTrue(pattern + " in " + text, m.find());
        return Long.parseLong(m.group(1));
    }
}

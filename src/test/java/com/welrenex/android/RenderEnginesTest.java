package com.welrenex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.welrenex.activities.InterstitialActivity;
import com.welrenex.example.ExampleApp;
import com.welrenex.imd.JSWebViewInterface;
import com.welrenex.imd.MraidInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import standin.WithStandInServer;
import welrenex.MraidBridgeScript;

/**
 * The engine's own render engines other than the WebView one, and the JavaScript redirect
 * request engine: for each, a placement whose unit names a schema with that engine loads
 * through WelreNexInterstitialAd and, presented in
 * InterstitialActivity, shows the creative the schema's request got from the stand-in server. The
 * placements' configs are t8-*.json, their schemas schema/t8-*.json and creatives creative/t8-*.
 */
@RunWith(RobolectricTestRunner.class)
public class RenderEnginesTest extends WithStandInServer {

    private static final long WAIT = 20000;
    private static final File FILES = new File("stubs/server/data/files");

    private ActivityController<Activity> app;
    private ActivityController<InterstitialActivity> adActivity;
    private final InterstitialJobTest.Heard heard = new InterstitialJobTest.Heard();

    @Before
    public void openApp() {
        app = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void closeApp() {
        if (adActivity != null) {
            adActivity.pause().stop().destroy();
        }
        WelreNexInterstitialAd.detach();
        app.pause().stop().destroy();
        ExampleApp.idle(200);
    }

    /**
     * Render engine 3: the schema's response is a VAST document; the ad plays its MediaFile in a
     * video view (the media fetched from the server, played from its cached copy or the URL itself).
     */
    @Test
    public void vastSchemaPlaysTheVastMediaFile() throws Exception {
        show("t8-vast");
        assertTrue("the VAST document was requested for the placement",
                server.received("/creative/t8-vast.xml").toString().contains("placement=t8-vast"));

        final String media = server.getBase() + "creative/video.mp4";
        VideoView video = waitForView(VideoView.class, new Check<VideoView>() {
            @Override
            public boolean ok(VideoView view) {
                return shadowOf(view).getVideoURIString() != null;
            }
        });
        String uri = shadowOf(video).getVideoURIString();
        if (!uri.equals(media)) {
            Uri played = Uri.parse(uri);
            assertEquals("the video view plays the VAST media or a local copy of it: " + uri, "file", played.getScheme());
            assertFalse("the media file was fetched from the server", server.received("/creative/video.mp4").isEmpty());
            assertArrayEquals("the local copy holds the VAST media",
                    Files.readAllBytes(new File(FILES, "creative/video.mp4").toPath()),
                    Files.readAllBytes(new File(played.getPath()).toPath()));
        }
    }

    /** Render engine 5: the image the schema's response names is shown in an image view. */
    @Test
    public void imageSchemaShowsTheImage() throws Exception {
        show("t8-image");

        final int[] size = pngSize(new File(FILES, "creative/image.png"));
        ImageView image = waitForView(ImageView.class, new Check<ImageView>() {
            @Override
            public boolean ok(ImageView view) {
                Drawable drawable = view.getDrawable();
                if (!(drawable instanceof BitmapDrawable)) {
                    return false;
                }
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                return bitmap != null && bitmap.getWidth() == size[0] && bitmap.getHeight() == size[1];
            }
        });
        assertNotNull(image);
        assertFalse("the image was fetched from the server", server.received("/creative/image.png").isEmpty());
    }

    /**
     * Render engine 4 with SELECT_ENGINE_TYPE_MRAID: the MRAID creative is loaded into the MRAID
     * view, and the creative's close (mraid.close(), which the injected bridge hands to the
     * MraidInterface registered on the WebView) closes the ad. A video the creative played, muted,
     * gives the music volume back as the ad goes.
     */
    @Test
    public void mraidSchemaShowsTheCreativeAndItsCloseClosesTheAd() throws Exception {
        show("t8-mraid");

        WebView webView = waitForView(WebView.class, new Check<WebView>() {
            @Override
            public boolean ok(WebView view) {
                return shadowOf(view).getLastLoadDataWithBaseURL() != null
                        && shadowOf(view).getJavascriptInterface("MraidInterface") != null;
            }
        });
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView).getLastLoadDataWithBaseURL();
        String served = new String(Files.readAllBytes(new File(FILES, "creative/t8-mraid.html").toPath()),
                StandardCharsets.UTF_8).replace("${server}", server.getBase()).trim();
        assertTrue("the MRAID view holds the served creative, got: " + loaded.data, loaded.data.contains(served));

        // A creative's mraid://fail is a command the view handles: the failure goes to the ad's
        // load listener, which logs it.
        assertTrue("mraid://fail is handled", shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mraid://fail"));
        List<String> logged = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdRefresher")) {
            logged.add(item.msg);
        }
        assertTrue("the load listener heard the failure: " + logged, logged.toString().contains("FAILED TO CREATE AD VIEW"));

        // JavaScript does not run here: mraid.close() in the injected bridge calls the interface.
        assertTrue("the bridge's mraid.close() calls window.MraidInterface.close()",
                MraidBridgeScript.SCRIPT.contains("window.MraidInterface.close()"));
        MraidInterface bridge = (MraidInterface) shadowOf(webView).getJavascriptInterface("MraidInterface");
        final AudioManager audio = (AudioManager) app.get().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        bridge.loadVideo(server.getBase() + "creative/video.mp4", "");
        waitForView(VideoView.class, new Check<VideoView>() {
            @Override
            public boolean ok(VideoView view) {
                return true;
            }
        });
        bridge.close();

        assertTrue("adDismissed after the creative's close, heard " + heard, waitFor("adDismissed"));
        // The schema sets FINISH_ON_DISMISS, so the dismissal also closes the ad's activity.
        assertNotNull("the ad's activity finishes", ExampleApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adActivity.get().isFinishing();
            }
        }, 5000));
        // The video's dismissal comes as the ad's activity goes.
        adActivity.pause().stop().destroy();
        adActivity = null;
        assertNotNull("the music volume is back after the ad", ExampleApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 7;
            }
        }, 5000));
    }

    /** Render engine 2: the video URL the schema's response names plays in a video view. */
    @Test
    public void videoSchemaPlaysTheVideoUrl() throws Exception {
        show("t8-video");

        VideoView video = waitForView(VideoView.class, new Check<VideoView>() {
            @Override
            public boolean ok(VideoView view) {
                return shadowOf(view).getVideoURIString() != null;
            }
        });
        String uri = shadowOf(video).getVideoURIString();
        if (!uri.equals(server.getBase() + "creative/video.mp4")) {
            Uri played = Uri.parse(uri);
            assertEquals("the video view plays the video or a local copy of it: " + uri, "file", played.getScheme());
            assertArrayEquals("the local copy holds the video",
                    Files.readAllBytes(new File(FILES, "creative/video.mp4").toPath()),
                    Files.readAllBytes(new File(played.getPath()).toPath()));
        }
    }

    /**
     * Request engine 3: the served page goes into a WebView with the JSWebViewInterface bridge. Its
     * script's adLoaded() loads the ad, and its adVideoComplete(), a method JavaScript can reach,
     * marks the video done: the unit's rewarded-completion address is pinged.
     */
    @Test
    @Config(shadows = BridgeRecorder.class)
    public void javascriptRedirectPageLoadsTheAdAndReportsItsVideoDone() throws Exception {
        assertTrue("adVideoComplete is exposed to JavaScript", JSWebViewInterface.class
                .getMethod("adVideoComplete").isAnnotationPresent(JavascriptInterface.class));
        WelreNexInterstitialAd ad = new WelreNexInterstitialAd(app.get(), "t8-js", heard);
        WelreNexInterstitialAd.attach(app.get());
        JSWebViewInterface bridge = ExampleApp.waitFor(new Callable<JSWebViewInterface>() {
            @Override
            public JSWebViewInterface call() {
                return BridgeRecorder.bridge;
            }
        }, WAIT);
        assertNotNull("the page's WebView holds the bridge", bridge);
        bridge.adLoaded();
        present(ad, "t8-js");

        bridge.adVideoComplete();
        assertNotNull("the rewarded-completion address was pinged", ExampleApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.received("/reward/t8-js").isEmpty();
            }
        }, WAIT));
    }

    /** Keeps the JSWebViewInterface bridge a WebView is given, as the page's script would reach it. */
    @Implements(WebView.class)
    public static class BridgeRecorder extends ShadowWebView {
        static volatile JSWebViewInterface bridge;

        @Implementation
        @Override
        protected void addJavascriptInterface(Object object, String name) {
            super.addJavascriptInterface(object, name);
            if (object instanceof JSWebViewInterface) {
                bridge = (JSWebViewInterface) object;
            }
        }
    }

    /** Loads the placement, presents it, opens InterstitialActivity and waits for adImpression. */
    private void show(String placement) {
        WelreNexInterstitialAd ad = new WelreNexInterstitialAd(app.get(), placement, heard);
        WelreNexInterstitialAd.attach(app.get());
        present(ad, placement);
    }

    private void present(WelreNexInterstitialAd ad, String placement) {
        assertTrue("adLoaded for " + placement + ", heard " + heard, waitFor("adLoaded"));
        ad.presentIfLoaded();
        adActivity = InterstitialJobTest.openStartedAdActivity(app.get(), heard);
        assertTrue("adImpression, heard " + heard, waitFor("adImpression"));
    }

    interface Check<T> {
        boolean ok(T view);
    }

    /** Waits for a view of the type in the ad's activity that passes the check. */
    private <T extends View> T waitForView(final Class<T> type, final Check<T> check) {
        T found = ExampleApp.waitFor(new Callable<T>() {
            @Override
            public T call() {
                List<T> views = new ArrayList<T>();
                collect(adActivity.get().getWindow().getDecorView(), type, views);
                for (T view : views) {
                    if (check.ok(view)) {
                        return view;
                    }
                }
                return null;
            }
        }, WAIT);
        assertNotNull("the ad's activity shows a " + type.getSimpleName() + " with the creative: "
                + ExampleApp.describe(adActivity.get().getWindow().getDecorView()) + ", heard " + heard, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> into) {
        if (type.isInstance(view)) {
            into.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, into);
            }
        }
    }

    private boolean waitFor(String event) {
        return ExampleApp.waitFor(heard.hears(event), WAIT) != null;
    }

    /** Width and height from a PNG's header. */
    private static int[] pngSize(File png) throws Exception {
        byte[] b = Files.readAllBytes(png.toPath());
        return new int[] {readInt(b, 16), readInt(b, 20)};
    }

    private static int readInt(byte[] b, int at) {
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }
}

/*
 * Renders a VAST video ad into a RelativeLayout and reports it to tracking URLs and, where
 * possible, to an Open Measurement session. The constructor unescapes and parses the VAST body
 * into a VastConfig, picks a stream URL or else a media/fallback URL, and decides whether OM stays
 * enabled. setListener builds the container and OM session, gives the view to the listener, then
 * queues the download and playback work. playVideo creates the player on the main thread and polls
 * it, first until playback starts and then until it ends, showing a companion ad on completion.
 * load() marks the tracking start time and calls start() on videoLoadQueue, the queue that holds
 * the start-of-playback steps.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.iab.omid.library.iqzone.adsession.AdEvents;
import com.iab.omid.library.iqzone.adsession.AdSession;
import com.iab.omid.library.iqzone.adsession.AdSessionConfiguration;
import com.iab.omid.library.iqzone.adsession.AdSessionContext;
import com.iab.omid.library.iqzone.adsession.Owner;
import com.iab.omid.library.iqzone.adsession.VerificationScriptResource;
import com.iab.omid.library.iqzone.adsession.video.Position;
import com.iab.omid.library.iqzone.adsession.video.VastProperties;
import com.iab.omid.library.iqzone.adsession.video.VideoEvents;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.SneakyThrows;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class VastAdRenderer extends BaseRenderRequest {

    /**
     * One static single-thread executor shared by every renderer instance and passed to each
     * VideoPlayer created in playVideo.
     */
    private static final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    static final Logger log = LoggerFactory.getLogger(VastAdRenderer.class);
    /**
     * The pool behind both SerialExecutor wrappers built in the constructor; it is also passed to
     * each VideoPlayerView.
     */
    private final ExecutorService workerExecutor;
    /**
     * Created at most once, in setListener, and only while omsdkEnabled is true. It is finished
     * and cleared on close, or right away if OM setup throws.
     */
    private AdSession omsdkSession;
    final VastParser vastParser;
    /**
     * Local copy of the streamed video made by downloadAndPlay. It is deleted on close, in
     * finalize, or right after the download if a stream is already playing.
     */
    private File cachedVideoFile;
    /**
     * Shared by videoLoadQueue and secondaryQueue, so tasks from both wrappers go through one
     * SerialExecutor.
     */
    private final SerialExecutor serialQueue;
    /**
     * load() calls start() on this queue. downloadAndPlay and playVideo put their
     * start-of-playback tasks here, and downloadAndPlay reads isStarted() from it.
     */
    DeferredExecutor videoLoadQueue;
    private DeferredExecutor secondaryQueue;
    /**
     * A second SerialExecutor over the same pool, separate from serialQueue. It runs the video
     * download and the companion image fetch.
     */
    final Executor downloadQueue;
    final AdConfig3 playerHost;
    final AdRenderListener adListener;
    /**
     * Set to true by VideoClickHandler and never reset, so click trackers and the click-through
     * fire at most once per renderer.
     */
    private boolean clicked = false;
    String videoUrl;
    String fallbackVideoUrl;
    final VastConfig vastConfig;
    final Context context;
    /**
     * Set at the top of playVideo. After the download finishes, downloadAndPlay reads it to decide
     * whether the cached file is still needed.
     */
    private boolean streamStarted = false;
    private String streamUrl;
    private String omsdkPartner;
    /**
     * The constructor overwrites this default with the parsed setting. Boolean.parseBoolean
     * returns false for null, so a missing OMSDK_ENABLED turns OM off.
     */
    private boolean omsdkEnabled = true;
    private AdEvents adEvents;
    VideoEvents videoEvents;
    private String adVerificationsXml;
    /**
     * Built from both verification sources when OM is on; it is handed to the AdSessionContext in
     * setListener.
     */
    private List<VerificationScriptResource> verificationResources = new ArrayList<VerificationScriptResource>();
    private RelativeLayout adContainer;
    TrackingUrls trackingEvents;
    final MacroExpander trackingHelper;
    /**
     * Null until playVideo runs on the main thread, which is why onClosed checks it before reading
     * completion.
     */
    VideoPlayer videoStateTracker;

    @SneakyThrows
    public VastAdRenderer(Context context, AdConfig3 playerHost, Map<String, String> settings, AdRenderListener adListener, ExecutorService workerExecutor) {
        super(settings);
        // Both SerialExecutors wrap separate ExecutorAdapters over the same workerExecutor, giving
        // two independent serial lanes on one pool.
        this.downloadQueue = new SerialExecutor(new ExecutorAdapter(workerExecutor));
        this.workerExecutor = workerExecutor;

        this.serialQueue = new SerialExecutor(new ExecutorAdapter(workerExecutor));

        this.videoLoadQueue = new DeferredExecutor(serialQueue);
        this.secondaryQueue = new DeferredExecutor(serialQueue);

        this.playerHost = playerHost;
        this.context = context;
        this.adListener = adListener;

        trackingEvents = new TrackingUrls(settings);

        // VAST_BODY is required: a null or whitespace-only value fails construction before any
        // parsing.
        String body = getParams().get("VAST_BODY");

        if (body == null || body.trim().isEmpty()) {
            log.info("Empty vast body");
            throw new RenderException("ERROR getting vast body");
        }

        // The body is logged in 2048-character slices. For a 5000-character body, i takes 0, 2048
        // and 4096, giving slices [0,2048), [2048,4096) and [4096,5000).
        if ("true".equals(getParams().get("SHOW_LOGS"))) {
            log.info("CONTENTLOGZ " + "ORIGINALCONTENT" + "VAST" + ":");
            for (int i = 0; i < body.length(); i += 2048) {
                log.info(body.substring(i, Math.min(body.length(), i + 2048)));
            }
        }

        if ("true".equals(getParams().get("TRIM_BODY"))) {
            body = body.trim();
        }

        // The regex matches a backslash followed by 'n' and puts a real newline in its place. It
        // must run before the next step, which deletes every backslash. In the other order, an
        // escaped "\n" would become a plain "n".
        if ("true".equals(getParams().get("REPLACE_NEWLINES"))) {
            body = body.replaceAll("\\\\n", "\n");
        }

        // Strips every backslash character from the body, whatever the setting's name suggests.
        if ("true".equals(getParams().get("REMOVE_FORWARDSLASHES"))) {
            body = body.replaceAll("\\\\", "");
        }

        if ("true".equals(getParams().get("SHOW_LOGS"))) {
            log.info("CONTENTLOGZ " + "VASTFINAL" + "BASE" + ":");
            for (int i = 0; i < body.length(); i += 2048) {
                log.info(body.substring(i, Math.min(body.length(), i + 2048)));
            }
        }


        // Any null configuration from the parser aborts construction with RenderException.
        vastParser = new VastParser(context, getParams());
        vastConfig = vastParser.parse(body);

        if (vastConfig == null) {
            log.info("Couldn't extract configuration");
            throw new RenderException("ERROR parsing vast ad");
        }

        // A stream URL takes priority. When it is present, the media and fallback URLs are never
        // read, so videoUrl stays null and setListener takes the download-and-play path.
        String url = vastConfig.getStreamUrl();

        if (url != null) {
            log.info("extracted URL" + url);
            streamUrl = url;
        } else {
            videoUrl = vastConfig.getMediaUrl();
            fallbackVideoUrl = vastConfig.getFallbackUrl();
            // Without a stream URL, at least one of the media or fallback URLs must be present.
            if (videoUrl == null && fallbackVideoUrl ==null) {
                log.info("Vast url was null");
                throw new RenderException("Failed to get ad URL");
            }
        }

        // Captured once so the time provider can report elapsed milliseconds before any video view
        // exists.
        final long startTime= System.currentTimeMillis();

        // Reports the video position once the player exists, otherwise the time since creation
        TimeProvider boundTimeProvider = new TimeProvider() {
            public Long currentTime() {
                if(adContainer != null) {
                    // The player view is found by id inside the container, so until playVideo adds
                    // it, the elapsed-time fallback is used.
                    VideoView2 video = (VideoView2)adContainer.findViewById(ViewIds.videoView);
                    if(video != null) {
                        return (long)video.getCurrentPosition();
                    }
                }
                return (System.currentTimeMillis() - startTime);
            }

            @Override
            public Object get() {
                return currentTime();
            }
        };

        // Every tracking URL list below goes through this expander's expandAll before it is
        // pinged. The expander gets the parameters and the time provider above.
        trackingHelper = new MacroExpander(getParams(), boundTimeProvider);

        try {
            // parseBoolean does not throw; anything other than a case-insensitive "true" gives
            // false. The catch only guards the getParams lookup.
            omsdkEnabled = Boolean.parseBoolean(getParams().get("OMSDK_ENABLED"));
        } catch (Exception e) {
            log.info("Unable to parse OMSDK_ENABLED: " + e);
        }

        if (omsdkEnabled) {
            // OM needs a partner id from the descriptor for this player host; without one, OM is
            // switched off for this ad.
            ContextDescriptor descriptor = ContextHolder.forConfig(playerHost);
            omsdkPartner = descriptor.getPartnerId();

            if (omsdkPartner == null) {
                omsdkEnabled = false;
            } else {
                adVerificationsXml = getParams().get("AD_VERIFICATIONS");
                // Either a non-blank AD_VERIFICATIONS setting or non-empty verifications XML in
                // the VAST keeps OM on. The VAST resources are always parsed first and the
                // setting's resources are appended after them.
                if ((adVerificationsXml != null && !adVerificationsXml.trim().isEmpty())
                        || (vastConfig.getVerificationsXml() != null && !vastConfig.getVerificationsXml().isEmpty())) {
                    verificationResources = AdVerifications.toVerificationScriptResources(AdVerifications.parseAdVerifications(vastConfig.getVerificationsXml()));
                    if (adVerificationsXml != null && !adVerificationsXml.trim().isEmpty()) {
                        verificationResources.addAll(AdVerifications.toVerificationScriptResources(AdVerifications.parseAdVerifications(adVerificationsXml)));
                    }

                    log.info("omSDKAdVerifications: ");
                    for (VerificationScriptResource r : verificationResources) {
                        log.info("omSDKAdVerification: " + r.getResourceUrl());
                    }
                } else {
                    // With no verification source at all, OM is turned off and the not-executed
                    // trackers below fire.
                    omsdkEnabled = false;
                    log.info("omSDKAdVerifications: NONE");
                }
            }

            // Reached only when OMSDK_ENABLED was true but OM was then turned off, for lack of a
            // partner id or of verifications. If the setting was false to begin with, these
            // trackers are never fired.
            if (!omsdkEnabled) {
                try {
                    Collection<String> trackers = AdVerifications.getNotExecutedTrackers(settings);
                    // VAST not-executed trackers are added unless
                    // DONT_USE_VAST_VERIFICATIONNOTEXECUTED_TRACKERS is "true". Each [REASON]
                    // macro is replaced with the code 3 before it is added.
                    if (!"true".equalsIgnoreCase(getParams().get("DONT_USE_VAST_VERIFICATIONNOTEXECUTED_TRACKERS"))) {
                        List<String> adVerificationNotExecutedTrackers = vastConfig.getNotExecutedTrackers();
                        for (String adVerificationNotExecutedTracker : adVerificationNotExecutedTrackers) {
                            log.info("adVerificationNotExecutedTrackers: " + adVerificationNotExecutedTracker);
                            String notExecReason = adVerificationNotExecutedTracker;
                            if (notExecReason.contains("[REASON]")) {
                                notExecReason = notExecReason.replace("[REASON]", "3");
                            }
                            trackers.add(notExecReason);
                        }
                    }
                    // Every failure while collecting or pinging these trackers is logged and
                    // swallowed, so construction still succeeds.
                    UrlPinger.pingWhenReady(new ConnectivityChecker(context), trackingHelper.expandAll(trackers));
                } catch (Exception e) {
                    log.info("Failed firing AdVerificationsNotExecutedTracker.");
                }
            }
        }

    }


    /**
     * Deletes the cached video when the renderer is garbage-collected, in case onClosed never ran.
     */
    @Override
    protected void finalize() throws Throwable {
        FileUtils.delete(cachedVideoFile);
        super.finalize();
    }

    /**
     * Runs after construction. Each call makes a new container, but the OM session is created only
     * if none exists yet. Loading starts only after the listener has received the view.
     */
    @Override
    @SneakyThrows
    public void setListener(final AdLoadListener listener) {
        adContainer = new RelativeLayout(context);

        if (omsdkEnabled && omsdkSession == null) {
            Owner impressionOwner = Owner.NATIVE;
            Owner videoEventsOwner = Owner.NATIVE;

            try {
                String customRefData = "";
                // The local named context shadows the Context field: inside this try block,
                // context is the AdSessionContext. Both impression and video events are owned
                // natively.
                AdSessionContext context = AdSessionContext.createNativeAdSessionContext(playerHost.getPartner(), omsdkPartner, verificationResources, customRefData);
                AdSessionConfiguration adSessionConfiguration;
                adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(impressionOwner, videoEventsOwner, false);
                omsdkSession = AdSession.createAdSession(adSessionConfiguration, context);


                // The container is the measured view. A close button found under its root view is
                // registered as a friendly obstruction, and any error there is logged without
                // ending OM setup.
                omsdkSession.registerAdView(adContainer);
                try {
                    View adCloseButton = null;
                    if (NonVastCloseButton.hasCloseButtonDescendant((ViewGroup) adContainer.getRootView())) {
                        adCloseButton = adContainer.getRootView().findViewById(ViewIds.closeButton);
                        omsdkSession.addFriendlyObstruction(adCloseButton);
                    }
                } catch (Exception e) {
                    log.info("vast couldn't get close button for omsdk");
                }


                // The event objects are created before start(), as the OM SDK requires. Other
                // methods call them only while omsdkEnabled is true.
                adEvents = AdEvents.createAdEvents(omsdkSession);
                videoEvents = VideoEvents.createVideoEvents(omsdkSession);

                omsdkSession.start();

                // The skip offset comes from HIDE_VIDEO_CLOSE: "5" gives 5.0f. A missing value
                // makes Double.valueOf throw, so the offset stays 0.0.
                double skipOffset = 0.0;

                try {
                    skipOffset = Double.valueOf(getParams().get("HIDE_VIDEO_CLOSE"));
                    boolean isSkippable = "true".equalsIgnoreCase(getParams().get("HIDE_VIDEO_CLOSE_IN_SECONDS"));
                } catch (Exception e) {
                    log.info("vast couldn't get skip offset");
                }


                // The properties always describe a skippable, autoplaying, standalone video,
                // whatever the offset is.
                VastProperties vastProperties = VastProperties.createVastPropertiesForSkippableVideo((float) skipOffset, true, Position.STANDALONE);
                videoEvents.loaded(vastProperties);

            } catch (Exception e) {
                e.printStackTrace();
                omsdkEnabled = false;
                adEvents = null;
                videoEvents = null;
                if (omsdkSession != null) {
                    try {
                        omsdkSession.finish();
                    } catch (Exception ignored) {
                    }
                    omsdkSession = null;
                }
            }
        }




        // The listener gets a view that wraps the container, plus callbacks for when the ad is
        // shown and closed.
        final AdView bannerView = new ViewAdView(playerHost, adContainer);
        final AdEventListener2 visibilityListener = new AdEventListener2() {


            @Override
            public void onShown() {
                WebViewAdRenderer.fillParent(adContainer);
            }

            // Stops the video and reports a skip to OM unless the tracker saw completion. Close
            // tracking, the visibility callback and the session finish run 500 ms later. The
            // cached file is deleted at once rather than after that delay.
            @Override
            public void onClosed() {
                VideoView2 video = (VideoView2)adContainer.findViewById(ViewIds.videoView);
                if(video != null) {
                    video.stop();
                }
                if (omsdkEnabled) {
                    log.info("OMSDK DEBUG videoStuff = " + videoStateTracker);
                    if (videoStateTracker != null) {
                        log.info("OMSDK DEBUG videoStuff.getFiredCompleted() = " + videoStateTracker.isCompleted());
                    }
                    if (videoStateTracker != null && videoStateTracker.isCompleted()) {
                        log.info("OMSDK DEBUG videoStuff.getFiredCompleted() = true onDismiss");
                    } else {
                        try {
                            videoEvents.skipped();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }

                final Handler handler = new SafeHandler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A HashSet drops URLs that appear both in the settings and in the VAST
                        // close trackers, so each is pinged once.
                        Collection<String> closeUrls = new HashSet<String>();
                        if (trackingEvents != null) {
                            closeUrls.addAll(trackingEvents.getCloseUrls());
                        }

                        if (vastConfig != null) {
                            closeUrls.addAll(vastConfig.getCloseTrackingUrls());
                        }

                        Collection<String> urls = trackingHelper.expandAll(closeUrls);

                        UrlPinger.pingWhenReady(new ConnectivityChecker(context), urls);
                        listener.onVisibilityChanged(true);

                        // The session is finished after the close trackers are sent, and the field
                        // is cleared.
                        if (omsdkEnabled) {
                            log.info("OMSDK DEBUG adSession.finish onDismiss");
                            omsdkSession.finish();
                            omsdkSession = null;
                        }
                    }
                }, 500);

                FileUtils.delete(cachedVideoFile);
            }
        };

        // The view is handed over before any media is loaded. The download and playback below run
        // on worker queues, not on this call.
        listener.onAdLoaded(bannerView, visibilityListener, trackingHelper);

        // The constructor ensures a stream URL or a media/fallback URL exists, so the last branch
        // is reached only if those fields were cleared afterwards.
        if (streamUrl != null) {
            downloadAndPlay(listener, adContainer);
        } else if (videoUrl != null || fallbackVideoUrl != null) {
            loadVideoAd(listener, adContainer);
        } else {
            throw new RenderException("Invalid ad type");
        }
    }

    /**
     * Requires videoUrl itself, so an ad with only a fallback URL throws here even though
     * setListener's check passed.
     */
    private void loadVideoAd(AdLoadListener listener, RelativeLayout container) throws RenderException {
        if (videoUrl == null) {
            throw new RenderException("failed");
        }
        downloadQueue.execute(new VideoLoadRunnable(this, listener, container));
    }

    /**
     * On downloadQueue: fires the impression early if configured and queues the start steps on
     * videoLoadQueue. Unless ALWAYS_STREAM is set, it then caches the stream and plays the file.
     */
    private void downloadAndPlay(final AdLoadListener listener, final RelativeLayout container) {
        downloadQueue.execute(new Runnable() {
            @Override
            public void run() {

                try {

                    // IMPRESSIONS_ON_LOAD fires the impression at download time; otherwise the
                    // first videoLoadQueue task fires it. Either way it fires exactly once on this
                    // path.
                    if ("true".equalsIgnoreCase(getParams().get("IMPRESSIONS_ON_LOAD"))) {
                        fireImpression(vastConfig);
                    }

                    // The first start task pings the start URLs, calls onClicked on the listener,
                    // and may start streaming before the download completes.
                    videoLoadQueue.execute(new Runnable() {

                        @Override
                        public void run() {
                            UrlPinger.pingWhenReady(new ConnectivityChecker(context), trackingHelper.expandAll(trackingEvents.getStartUrls()));
                            listener.onClicked();

                            if (!"true".equalsIgnoreCase(getParams().get("IMPRESSIONS_ON_LOAD"))) {
                                fireImpression(vastConfig);
                            }

                            // STREAM_BEFORE_LOAD plays the stream only if the download has not yet
                            // produced a cached file.
                            if (cachedVideoFile == null) {
                                if ("true".equalsIgnoreCase(getParams().get("STREAM_BEFORE_LOAD"))) {
                                    playVideo(Uri.parse(streamUrl), listener, container);
                                }
                            }

                            // ALWAYS_STREAM plays the stream every time. The download task also
                            // returns before caching, so no file is written.
                            if ("true".equalsIgnoreCase(getParams().get("ALWAYS_STREAM"))) {
                                playVideo(Uri.parse(streamUrl), listener, container);
                            }
                            
                        }
                    });

                    // The second start task hides the close button on the main thread, because
                    // view changes must happen there.
                    videoLoadQueue.execute(new Runnable() {
                        @Override
                        public void run() {

                            final Handler handler = new SafeHandler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    VideoCloseHelper.hideCloseButton(container, getParams());
                                }
                            });

                        }
                    });

                    if ("true".equalsIgnoreCase(getParams().get("ALWAYS_STREAM"))) {
                        return;
                    }

                    // MAX_VIDS defaults to 5 and is passed to cacheVideo along with the stream
                    // URL.
                    String maxVids = getParams().get("MAX_VIDS");
                    int maxVidsInt = Integer.valueOf(maxVids != null ? maxVids : "5");
                    cachedVideoFile = FileUtils.cacheVideo(context, streamUrl, maxVidsInt);

                    // If the queue has started and playVideo has already run, a stream is playing,
                    // so the new file is deleted. Otherwise the cached file is played, for example
                    // when neither streaming option is set.
                    if(videoLoadQueue.isStarted() && streamStarted) {
                        FileUtils.delete(cachedVideoFile);
                    } else {
                        playVideo(Uri.fromFile(cachedVideoFile), listener, container);
                    }

                } catch (FileNotFoundException e) {
                    log.error("ERROR:", e);
                    listener.onLoadFailed(new RenderException("FILE NOT FOUND", e));
                } catch (MalformedURLException e) {
                    log.error("ERROR:", e);
                    listener.onLoadFailed(new RenderException("MalformedURLException", e));
                } catch (IOException e) {
                    log.error("ERROR:", e);
                    listener.onLoadFailed(new RenderException("IOException", e));
                }
            }
        });
    }

    /**
     * Can run on a worker thread. streamStarted is set before anything is posted, so a download
     * finishing meanwhile already sees the flag.
     */
    public void playVideo(final Uri uri, final AdLoadListener listener, final RelativeLayout container) {

        streamStarted = true;

        // All view work below is posted to the main looper through this handler, which the
        // progress check also uses.
        final Handler handler = new SafeHandler(Looper.getMainLooper());
        // Read once here and handed to VideoClickHandler for taps on the video.
        final String clickUrl = vastConfig.getClickThroughUrl();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // A centered, wrap-content window; on completion it is reused to hold the
                // companion ad.
                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                final RelativeLayout videoWindow = new RelativeLayout(context);
                videoWindow.setLayoutParams(params);

                // The player view is built against the container and is then looked up by id in
                // it, so this lookup must follow construction.
                final VideoPlayerView playerView = new VideoPlayerView(context, playerHost, uri, new Callback2<Void, Void>() {
                    @Override
                    public Void handleResult(Void input) {
                        return null;
                    }
                }, container, handler, workerExecutor, null, 0, false);
                final VideoView2 videoView = (VideoView2)container.findViewById(ViewIds.videoView);

                // videoEvents is null when OM is off; the tracker is created here before the touch
                // callback that reads it.
                videoStateTracker = new VideoPlayer(videoView, null, vastConfig, context, singleThreadExecutor, videoEvents, trackingHelper);
                playerView.setTouchCallback(new VideoClickHandler(clickUrl, videoStateTracker, container, listener, playerView));
                // These start steps go to videoLoadQueue, so mute, resume and polling go through
                // the same queue as the download path's start tasks.
                videoLoadQueue.execute(new Runnable() {
                    @Override
                    public void run() {
                        log.info("player.mute and player.start VIDEO");

                        playerView.mute();
                        playerView.resume();

                        // Times how long playback takes to begin; it is checked against the limit
                        // below.
                        final Stopwatch2 watch = new Stopwatch2();
                        watch.start();

                        // Has two phases: it waits for playback to start, then tracks progress
                        // until the video ends or stops. The started field keeps the OM start
                        // event to a single call.
                        final Runnable progressCheck = new Runnable() {
                            boolean started;

                            @Override
                            public void run() {
                                log.info("progressCheck fired VIDEO");
                                log.info("progressCheck fired VIDEO videoView.isPlaying() = " + videoView.isPlaying());
                                log.info("progressCheck fired VIDEO watch.getTime() = " + watch.getElapsed());


                                // The OM start event gets the player's duration and a volume of
                                // 0f, which matches the mute() call made just before.
                                if (videoView.isPlaying() && !started) {
                                    started = true;
                                    if (omsdkEnabled) {
                                        try {
                                            videoEvents.start(videoView.getDuration(), 0f);
                                        } catch (IllegalStateException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // Give playback up to 30 seconds to start before failing
                                if (!started && watch.getElapsed() < 30000) {
                                    // The start-wait phase re-posts itself on the main handler
                                    // every 100 ms.
                                    handler.postDelayed(this, 100L);
                                    return;
                                }
                                else if (!started && watch.getElapsed() > 30000) {
                                    // After 30 s without playback, the load fails and polling
                                    // stops for good.
                                    listener.onLoadFailed(new RenderException("failed to start"));
                                    return;
                                }

                                log.info("progressCheck fired VIDEO. Running videoStuff.check()");
                                // The progress phase runs the tracker's check on every tick.
                                videoStateTracker.check();

                                // Once the video completes or stops playing, the follow-up runs
                                // after 500 ms. Otherwise the check is rescheduled on the host's
                                // scheduler every 100 ms.
                                if (videoStateTracker.isCompleted() || !videoView.isPlaying()) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A stop without completion ends tracking here:
                                            // nothing is rescheduled after this point.
                                            if (!videoStateTracker.isCompleted()) {
                                                log.info("Done but not completed");
                                                return;
                                            }

                                            // On completion the complete URLs are pinged and the
                                            // visibility callback is told false. A companion ad,
                                            // if the VAST has one, then replaces the player.
                                            UrlPinger.pingWhenReady(new ConnectivityChecker(context), trackingHelper.expandAll(trackingEvents.getCompleteUrls()));
                                            listener.onVisibilityChanged(false);

                                            CompanionAd companionAd = vastConfig.getCompanionAd();

                                            if (companionAd != null) {

                                                // The companion's resource URL is used as an image
                                                // URL or as a page URL, depending on
                                                // COMPANION_AD_IMAGE.
                                                final String vastCompanionAdUrl = companionAd.getResourceUrl();

                                                
                                                log.info("vastCompanionAdUrl = " + vastCompanionAdUrl);
                                                final CompanionAd currentCompanionAd = companionAd;


                                                // Shows a black layer and a loading overlay, then
                                                // pings the companion click trackers. It opens the
                                                // companion click-through, or else the main
                                                // click-through; with neither, only the trackers
                                                // fire.
                                                final View.OnClickListener onClick = new View.OnClickListener() {
                                                    public void onClick(View view) {
                                                        log.info("derpderp clicked vast");

                                                        RelativeLayout loadingOverlay = (RelativeLayout) new LoadingOverlayInflater(context).createView();
                                                        final RelativeLayout content = new RelativeLayout(context);

                                                        content.setBackgroundColor(Color.BLACK);

                                                        container.addView(content);
                                                        container.addView(loadingOverlay);

                                                        adListener.onShown();

                                                        UrlPinger.pingWhenReady(new ConnectivityChecker(context), trackingHelper.expandAll(currentCompanionAd.getClickTrackingUrls()));

                                                        Intent intent = null;
                                                        if (currentCompanionAd.getClickThroughUrl() != null) {
                                                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentCompanionAd.getClickThroughUrl()));
                                                        } else if (vastConfig.getClickThroughUrl() != null) {
                                                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(vastConfig.getClickThroughUrl()));
                                                        }

                                                        if (intent != null) {

                                                            // Starting an activity from a context that is not an
                                                            // Activity requires FLAG_ACTIVITY_NEW_TASK.
                                                            if (!(context instanceof Activity)) {
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                                            }

                                                            final Intent finalIntent = intent;
                                                            // The browser intent is started 100 ms later, after
                                                            // the overlay has been added.
                                                            final Handler handler2 = new SafeHandler();
                                                            handler2.postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    context.startActivity(finalIntent);
                                                                }

                                                            }, 100);
                                                        }
                                                    }
                                                };


                                                log.info("vastCompanionAd COMPANION_AD_IMAGE = " + getParams().get("COMPANION_AD_IMAGE"));

                                                // In image mode the bitmap is fetched on
                                                // downloadQueue, off the main thread, and the
                                                // ImageView is built back on the main handler. Any
                                                // fetch error is printed and no companion is shown.
                                                if ("true".equalsIgnoreCase(getParams().get("COMPANION_AD_IMAGE"))) {

                                                    downloadQueue.execute(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            try {
                                                                URL imageUrl = new URL(vastCompanionAdUrl);
                                                                final Bitmap bitmap = BitmapFactory.decodeStream(imageUrl.openConnection().getInputStream());

                                                                handler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        log.info("vastCompanionAd COMPANION_AD_IMAGE = true 2");
                                                                        ImageView imageView = new ImageView(context);
                                                                        imageView.setImageBitmap(bitmap);
                                                                        imageView.setBackgroundColor(Color.BLACK);
                                                                        imageView.setAdjustViewBounds(true);
                                                                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                                                                        imageView.setOnClickListener(onClick);

                                                                        ViewGroup.LayoutParams imageViewParams = null;

                                                                        // The companion's width and height may be absent; a
                                                                        // missing dimension falls back to wrap-content sizing.
                                                                        Integer w = currentCompanionAd.getWidth();
                                                                        Integer h = currentCompanionAd.getHeight();


                                                                        // Size order: COMPANION_AD_SCALE gives full width.
                                                                        // Otherwise explicit pixel settings win, and if they
                                                                        // are missing or bad the companion's dp size is
                                                                        // used. A width "300" with no height makes
                                                                        // parseInt(null) throw, which falls back to the dp
                                                                        // size.
                                                                        if ("true".equalsIgnoreCase(getParams().get("COMPANION_AD_SCALE"))) {
                                                                            imageViewParams = new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                                                                        } else {
                                                                            if (null != getParams().get("COMPANION_AD_SIZE_WIDTH")) {
                                                                                try {
                                                                                    int imageViewWidth = Integer.parseInt(getParams().get("COMPANION_AD_SIZE_WIDTH"));
                                                                                    int imageViewHeight = Integer.parseInt(getParams().get("COMPANION_AD_SIZE_HEIGHT"));
                                                                                    imageViewParams = new ViewGroup.LayoutParams(imageViewWidth, imageViewHeight);
                                                                                } catch (Exception ex) {
                                                                                    imageViewParams = new ViewGroup.LayoutParams(companionPixels(w), companionPixels(h));
                                                                                }
                                                                            } else {
                                                                                imageViewParams = new ViewGroup.LayoutParams(companionPixels(w),
                                                                                        companionPixels(h));
                                                                            }

                                                                        }
                                                                        imageView.setLayoutParams(imageViewParams);

                                                                        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                                                                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                                                                        // Clearing the container removes the video view, so
                                                                        // the companion takes its place inside the reused,
                                                                        // centered window.
                                                                        container.removeAllViews();
                                                                        videoWindow.addView(imageView, relativeLayoutParams);
                                                                        container.addView(videoWindow);
                                                                        container.updateViewLayout(videoWindow, params);
                                                                        imageView.bringToFront();
                                                                    }
                                                                });
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    // In web mode the companion page loads in a WebView
                                                    // with a plain WebViewClient.
                                                    final WebView webView = new WebView(context);

                                                    webView.loadUrl(vastCompanionAdUrl);
                                                    webView.setWebViewClient(new WebViewClient());
                                                    log.info("vastCompanionAdUrl using webview = " + vastCompanionAdUrl);
                                                    webView.setBackgroundColor(Color.BLACK);
                                                    webView.setOnTouchListener(new View.OnTouchListener() {
                                                        @Override
                                                        public boolean onTouch(View view, MotionEvent motionEvent) {
                                                            // Only ACTION_UP triggers the click. It returns true
                                                            // only when an intent was launched, so every other
                                                            // touch still reaches the WebView.
                                                            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                                                log.info("derpderp clicked vast");

                                                                RelativeLayout loadingOverlay = (RelativeLayout) new LoadingOverlayInflater(context).createView();
                                                                final RelativeLayout content = new RelativeLayout(context);

                                                                content.setBackgroundColor(Color.BLACK);

                                                                container.addView(content);
                                                                container.addView(loadingOverlay);

                                                                adListener.onShown();

                                                                UrlPinger.pingWhenReady(new ConnectivityChecker(context), trackingHelper.expandAll(currentCompanionAd.getClickTrackingUrls()));

                                                                Intent intent = null;
                                                                if (currentCompanionAd.getClickThroughUrl() != null) {
                                                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentCompanionAd.getClickThroughUrl()));
                                                                } else if (vastConfig.getClickThroughUrl() != null) {
                                                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(vastConfig.getClickThroughUrl()));
                                                                }

                                                                if (intent != null) {

                                                                    if (!(context instanceof Activity)) {
                                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                                                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                                                    }

                                                                    final Intent finalIntent = intent;
                                                                    final Handler handler2 = new SafeHandler();
                                                                    handler2.postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            context.startActivity(finalIntent);
                                                                        }

                                                                    }, 100);
                                                                    return true;
                                                                }
                                                            }

                                                            return false;
                                                        }
                                                    });

                                                    RelativeLayout.LayoutParams windowParams = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);

                                                    // The companion size is applied only when both
                                                    // dimensions exist; each is converted from dp to
                                                    // pixels.
                                                    if (currentCompanionAd.getWidth() != null && currentCompanionAd.getHeight() != null) {
                                                        int w = currentCompanionAd.getWidth();
                                                        int h = currentCompanionAd.getHeight();
                                                        windowParams = new RelativeLayout.LayoutParams(DisplayUtils.toPixels(context.getResources(), w), DisplayUtils.toPixels(context.getResources(), h));
                                                    }

                                                    windowParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                                                    container.removeAllViews();
                                                    videoWindow.addView(webView, windowParams);
                                                    container.addView(videoWindow);
                                                    container.updateViewLayout(videoWindow, params);
                                                    
                                                    webView.bringToFront();
                                                }

                                            }


                                        }
                                    }, 500);
                                } else {
                                    playerHost.getScheduler().schedule(this, 100L);
                                }
                            }
                        };
                        playerHost.getScheduler().schedule(progressCheck);
                        startPlayback(videoStateTracker, videoView, listener, null, container);
                    }
                });
            }
        });
    }

    /**
     * Converts a dp size to pixels. A null size gives WRAP_CONTENT, so a missing dimension sizes
     * to content.
     */
    int companionPixels(Integer dp) {
        return dp != null ? DisplayUtils.toPixels(context.getResources(), dp) : WRAP_CONTENT;
    }

    /**
     * Pings the VAST impression URLs and records the OM impression when OM is on. The impression
     * URLs from the settings are pinged even if vastConfig is null.
     */
    private void fireImpression(VastConfig vastConfig) {
        if (vastConfig != null) {
            UrlPinger.pingWhenReady(new ConnectivityChecker(context), trackingHelper.expandAll(vastConfig.getImpressionUrls()));

            if (omsdkEnabled) {
                try {
                    adEvents.impressionOccurred();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }


        UrlPinger.pingWhenReady(new ConnectivityChecker(context), trackingHelper.expandAll(trackingEvents.getImpressionUrls()));
    }

    /**
     * Volume adjustment runs only with a MediaPlayer; playVideo passes null, so from there only
     * the close-button scheduling runs.
     */
    final void startPlayback(final VideoPlayer player, final VideoView2 view, final AdLoadListener listener, final MediaPlayer mediaPlayer, final RelativeLayout container) {
        if (mediaPlayer != null) {
            log.info("starting mediaPlayer");
            final AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // With a maximum of 15: ten percent is 1 and fifty percent is 7. A current volume of
            // 10 or of 1 is set to 7, while 4 is kept as is.
            int tenPercentVolume = (int) (manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.1);
            int fiftyPercentVolume = (int) (manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.5);

            // Raised to 1 so that a silent current volume always counts as too low.
            if (tenPercentVolume == 0) {
                tenPercentVolume = 1;
            }

            int currentVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);

            if (currentVolume > fiftyPercentVolume || currentVolume <= tenPercentVolume) {
                manager.setStreamVolume(AudioManager.STREAM_MUSIC, fiftyPercentVolume, 0);
            } else {
                manager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            }
            mediaPlayer.start();

            if (omsdkEnabled) {
                try {
                    videoEvents.start(mediaPlayer.getDuration(), 0f);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }

        VideoCloseHelper.scheduleCloseButton(container, view, getParams());
    }

    /**
     * Marks the start time for tracking macros and calls start() on videoLoadQueue.
     */
    @Override
    public void load() {
        trackingHelper.markStart();
        log.info("VAST adViewShown()");
        videoLoadQueue.start();
    }

    /**
     * Handles taps on the video: ignored when there is no click URL, before completion when
     * CLICK_AFTER_COMPLETE is "true", or once a click has been handled.
     */
    class VideoClickHandler implements Callback2<Void, Void> {

        private final String clickUrl;
        private final VideoPlayer videoState;
        private final RelativeLayout container;
        private final AdLoadListener callback;
        private final VideoPlayerView player;

        public VideoClickHandler(String clickUrl, VideoPlayer vs, RelativeLayout container, AdLoadListener callback, VideoPlayerView player) {

            this.player = player;
            this.callback = callback;
            this.container = container;
            this.videoState = vs;
            this.clickUrl = clickUrl;
        }

        @Override
        public Void handleResult(Void input) {
            if (clickUrl == null) {
                return null;
            }

            if (!videoState.isCompleted()) {
                if ("true".equals(getParams().get("CLICK_AFTER_COMPLETE"))) {
                    return null;
                }
            }

            log.info("Video clicked");

            if (clicked) {
                return null;
            }


            // A handled click first pings the complete URLs and reports the ad as no longer
            // visible, then marks itself clicked.
            UrlPinger.pingWhenReady(new ConnectivityChecker(context), trackingHelper.expandAll(trackingEvents.getCompleteUrls()));
            callback.onVisibilityChanged(false);

            clicked = true;
            adListener.onShown();

            log.info("Video click HANDLED");

            // Click trackers from both the settings and the VAST are pinged.
            UrlPinger.pingWhenReady(new ConnectivityChecker(context), trackingHelper.expandAll(trackingEvents.getClickUrls()));
            UrlPinger.pingWhenReady(new ConnectivityChecker(context), trackingHelper.expandAll(vastConfig.getClickTrackingUrls()));

            // Playback stops before the black layer and loading overlay cover the container.
            if (player.getVideoView().isPlaying()) {
                player.getVideoView().stop();
            }

            RelativeLayout loadingOverlay = (RelativeLayout) new LoadingOverlayInflater(context).createView();
            final RelativeLayout content = new RelativeLayout(context);

            content.setBackgroundColor(Color.BLACK);

            container.addView(content);
            container.addView(loadingOverlay);

            log.info("Video click, trying to open " + clickUrl);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
            // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start the browser activity.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            }

            final Intent finalIntent = intent;
            final Handler handler = new SafeHandler();
            // The click-through intent is launched 100 ms after the overlay is added.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    context.startActivity(finalIntent);
                }

            }, 100);

            return null;
        }
    }
}

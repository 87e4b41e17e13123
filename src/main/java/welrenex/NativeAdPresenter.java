/*
 * Presents a loaded native ad as an Android view and forwards its events to an AdEventsListener.
 * present takes the refreshed ad from the loaded result and subscribes once per ad to its property
 * changes, which turn into dismiss, click and video callbacks. It then posts the rendering work to
 * the dispatcher's handler. That task picks a branch by the ad's concrete type, preloads image
 * URLs and builds a view from the network's assets, which is either rendered into the binder's
 * layout or becomes adView itself. presentLoadedAd runs the same path with fromShow set, which
 * keeps the preload step but builds no view and reports no impression.
 */
package welrenex;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.applovin.nativeAds.AppLovinNativeAd;
import com.flurry.android.ads.FlurryAdNative;
import com.inmobi.ads.InMobiNative;
import com.welrenex.android.AdEventsListener;
import com.welrenex.android.GDPR;
import com.welrenex.android.GDPRConsent;
import com.welrenex.android.context.module.admob.AdMobRefreshedBannerAd;
import com.welrenex.android.context.module.applovin.AppLovinRefreshedNativeAd;
import com.welrenex.android.context.module.flurry.FlurryRefreshedBannerAd;
import com.welrenex.android.context.module.inmobi.InMobiRefreshedNativeAd;
import com.welrenex.android.context.module.mopub.MoPubRefreshedNativeAd;
import com.welrenex.android.nativeads.BaseWelreNexNativeViewBinder;
import com.welrenex.android.nativeads.WelreNexNativeViewBinder;
import com.welrenex.android.nativeads.InflatedWelreNexNativeViewBinder;
import com.welrenex.android.nativeads.NativeAdAssets;
import com.welrenex.android_lib.R;
import com.welrenex.engine.loader.LoadedAd;
import com.mintegral.msdk.out.Campaign;
import com.mintegral.msdk.out.Frame;
import com.mintegral.msdk.out.NativeListener;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.VideoNativeAd;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The loader reaches this class through AdClientCallbacks: present, onAdLoaded2, onAdLoadFailed
 * and onAdSkipped. One instance serves one placement and holds one adView at a time.
 */
public class NativeAdPresenter implements AdClientCallbacks {
    private static final Logger log = LoggerFactory.getLogger(NativeAdPresenter.class);
    /**
     * Both holders start as DOES_NOT_APPLY and CONSENTED from the constructor. After that only
     * setGdpr changes them.
     */
    private final AdSlot2<GDPR> gdprStatus;
    private final AdSlot2<GDPRConsent> gdprConsent;
    private final String placementId;
    private final Context context;
    private final AdEventsListener listener;
    /**
     * Supplies the Handler that runs both tasks posted by present, so all view creation and
     * rendering happen there and not on the caller's thread.
     */
    private final ContextHolder dispatcher;
    /**
     * May be null. getExtraParams turns null into an empty map.
     */
    private Map<String, String> extraParams;
    /**
     * Null means there is no custom layout, and each branch then uses the view it built as adView.
     */
    private BaseWelreNexNativeViewBinder viewBinder;
    /**
     * Optional hook that the click runnables run after the network's click handling. A null value
     * is skipped, and the ConfiguredAd branch never runs it.
     */
    private final Runnable clickCallback;
    /**
     * Holds either the binder's layout, which render receives to fill, or, without a binder, the
     * view a branch built. It is reassigned on the handler thread, so its value depends on which
     * render task has completed.
     */
    private View adView;
    /**
     * Set through setAd. presentLoadedAd reads its current result, so a call made before setAd
     * fails with a NullPointerException.
     */
    public AdLoader3 ad;
    /**
     * Assigned near the end of the render task, including fsh runs that build no view. An
     * exception thrown inside a branch skips the assignment.
     */
    private LoadedAd2 presentedAd;
    /**
     * Set to true on every present, then driven by the DISABLE_BACK property: the value "true"
     * clears it, and any other value sets it again.
     */
    private boolean backEnabled = false;
    /**
     * Started at the top of each present call, before any other work.
     */
    final Stopwatch stateTracker = new Stopwatch();
    /**
     * Read in two places. present snapshots it to decide whether to run the preload step, and
     * imageListener reads it live to decide whether an image error counts as a load failure.
     */
    private boolean preloadAssets;

    /**
     * True only during the synchronous part of present when presentLoadedAd calls it. When the
     * render task sees it as true, it preloads images but builds no view and reports no
     * impression.
     */
    private boolean fromShow;

    /**
     * The refreshed ad whose property listener is already attached. It is compared by identity
     * with each new refreshed ad.
     */
    private LoadedAd2 listenedAd;

    /**
     * Stores the arguments, sets the GDPR defaults and, when a binder is given, obtains the layout
     * that later renders fill. An inflated binder hands over its own layout. Any other binder is
     * cast to WelreNexNativeViewBinder and its layoutId is inflated with a null parent, so the
     * root's XML layout attributes are not applied.
     */
    public NativeAdPresenter(ContextHolder dispatcher, Context context, String placementId, AdEventsListener listener, Map<String, String> extraParams, BaseWelreNexNativeViewBinder viewBinder, Runnable clickCallback) {
        this.clickCallback = clickCallback;
        this.extraParams = extraParams;
        this.placementId = placementId;
        this.dispatcher = dispatcher;
        this.context = context;
        this.listener = listener;
        this.viewBinder = viewBinder;
        gdprStatus = new AdResultHolder<>();
        gdprConsent = new AdResultHolder<>();
        // AdResultHolder.set is declared to throw AdException. A failure here is only logged and
        // construction goes on.
        try {
            gdprStatus.set(GDPR.DOES_NOT_APPLY);
            gdprConsent.set(GDPRConsent.CONSENTED);
        } catch (AdException e) {
            log.error("ERROR", e);
        }
        // Same binder handling as setViewBinder. Without a binder, adView stays null until a
        // render task assigns one.
        if (viewBinder != null) {
            if (viewBinder instanceof InflatedWelreNexNativeViewBinder) {
                this.adView = ((InflatedWelreNexNativeViewBinder) viewBinder).getLayout();
            } else {
                WelreNexNativeViewBinder welreNexNativeViewBinder = (WelreNexNativeViewBinder) viewBinder;
                this.adView = LayoutInflater.from(context).inflate(welreNexNativeViewBinder.layoutId, null);

            }
        }

    }

    private boolean destroyed;

    /**
     * One listener serves every ImageLoader call in present. A successful load does nothing. An
     * error becomes adFailedToLoad only while preloadAssets is true and a listener exists, so
     * image errors during rendering without preloading are silent.
     */
    private ImageLoader.ImageLoadListener imageListener = new ImageLoader.ImageLoadListener() {
        @Override
        public void onSuccess2() {
        }

        @Override
        public void onError2() {
            if (listener != null && preloadAssets) {
                listener.adFailedToLoad();
            }
        }
    };

    @Override
    public void present(final LoadedAd loadedAd) {
        stateTracker.start();

        try {
            log.info("presenting1 " + loadedAd);

            log.info("presenting " + loadedAd);

            // All later steps work on the refreshed ad, not on loadedAd. loadedAd is used again
            // only for the present-end tracker call.
            final LoadedAd2 refreshedAd = loadedAd.getRefreshedAd();

            // Reset on every present, so a DISABLE_BACK left over from an earlier ad does not
            // carry over unless the new ad sets it again.
            backEnabled = true;

            // The listener is attached only when the refreshed ad differs from the last one seen.
            // Presenting the same ad again reuses the existing subscription, so each property
            // event is forwarded once and not once per present.
            if (listenedAd != refreshedAd) {
            listenedAd = refreshedAd;
            refreshedAd.getPropertyStates().addPropertyListener(new PropertyListener() {
                @Override
                public void onPropertyChanged(final String name, String valueNew, String valueOld) {
                    log.info("updated property " + name + " " + valueNew);

                    try {
                        // Listener calls are handed to the small pool, so they run off the thread
                        // that changed the property, and their order between events is up to the
                        // pool.
                        if ("ON_DISMISSED".equals(name) && "true".equals(valueNew)) {
                            log.info("ON_DISMISSED event ");
                            ExecutorHolder.getInstance().getSmallPool().execute(new Runnable() {
                                @Override
                                public void run() {
                                    listener.adDismissed();

                                }
                            });

                        } else if ("VIDEO_STARTED".equals(name) && "true".equals(valueNew)) {
                            ExecutorHolder.getInstance().getSmallPool().execute(new Runnable() {
                                @Override
                                public void run() {
                                    listener.videoStarted();
                                }
                            });

                        } else if ("VIDEO_DONE".equals(name) && "true".equals(valueNew)) {
                            ExecutorHolder.getInstance().getSmallPool().execute(new Runnable() {
                                @Override
                                public void run() {
                                    listener.videoCompleted(false);
                                }
                            });

                        } else if ("AD_CLICKED".equals(name) && "true".equals(valueNew)) {
                            log.info("AD_CLICKED event ");
                            ExecutorHolder.getInstance().getSmallPool().execute(new Runnable() {
                                @Override
                                public void run() {
                                    listener.adClicked();
                                }
                            });
                        } else if ("VIDEO_SKIPPED".equals(name) && "true".equals(valueNew)) {
                            ExecutorHolder.getInstance().getSmallPool().execute(new Runnable() {
                                @Override
                                public void run() {
                                    listener.videoCompleted(true);
                                }
                            });
                        } else if ("DISABLE_BACK".equals(name)) {
                            if ("true".equals(valueNew)) {
                                backEnabled = false;
                            } else {
                                backEnabled = true;
                            }
                        }
                    } catch (Throwable e) {
                        log.error("ERROR:", e);
                    }
                }
            });
            }

            // Posted before the render task to the same handler, so onPresentStart runs before any
            // view work. The format passed is whatever getAdFormat returns.
            dispatcher.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    refreshedAd.getLoadedParams().getTracker().onPresentStart(getAdFormat());
                }
            });

            // The ad's own view is read on the caller's thread and captured, and only the generic
            // branch at the end uses it. If the value is not a View, the cast throws, the outer
            // catch logs it, and the render task is never posted.
            final View view = (View) refreshedAd.adView().getValue();

            // snapshot the flags; the posted task runs after presentLoadedAd has reset fromShow
            final boolean preload = preloadAssets;
            final boolean fsh = fromShow;
            // The render task's outcome follows the two flags. With preload false and fsh false it
            // preloads images and builds the view. With preload true and fsh false it builds the
            // view without the separate preload call. With fsh true, the call from
            // presentLoadedAd, it preloads images but builds nothing.
            dispatcher.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    log.info("doing posted " + view + " " + preload + " " + fsh);

                    try {

                        // ConfiguredAd branch: assets come from the ad config, and the native
                        // handle learns of clicks through registerView rather than through an
                        // OnClickListener on adView.
                        if (refreshedAd instanceof ConfiguredAd) {
                            final ConfiguredAd configuredAd = (ConfiguredAd) refreshedAd;
                            // This preload condition appears in every branch. It runs unless
                            // assets were flagged as preloaded and this is a normal present, and
                            // any error goes to imageListener.
                            if (!preload || fsh) {
                                ImageLoader.preload(context, Arrays.<String>asList(configuredAd.getAdConfig().getIconUrl(), configuredAd.getAdConfig().getImageUrl()), imageListener);
                            }

                            if (!fsh) {
                                // This image view becomes the main image passed to render, or
                                // adView itself when there is no binder.
                                ImageView webView = new ImageView(context);
                                ImageLoader.loadInto(webView, configuredAd.getAdConfig().getImageUrl(), imageListener);


                                // Full width, height set by the content.
                                webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


                                // CENTER_INSIDE fits the whole image inside the view without
                                // cropping and never scales it up.
                                webView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                                // Argument order, as the generic branch's variable names show:
                                // title, text, click URL, CTA text, icon URL, main image URL,
                                // privacy icon URL, privacy URL, click runnable, privacy runnable,
                                // video flag.
                                final NativeAdAssets assets = new NativeAdAssets(
                                        configuredAd.getAdConfig().getTitle(),
                                        configuredAd.getAdConfig().getDescription(),
                                        configuredAd.getAdConfig().getClickUrl(),
                                        "Click",
                                        configuredAd.getAdConfig().getIconUrl(),
                                        configuredAd.getAdConfig().getImageUrl(),
                                        null,
                                        "https://www.mintegral.com/en/privacy", new Runnable() {
                                    // Only reports the click to the listener. Network click
                                    // handling comes from the views registered with the native
                                    // handle.
                                    @Override
                                    public void run() {
                                        try {


                                            listener.adClicked();
                                        } catch (Exception e) {
                                            log.error("ERROR", e);
                                        }

                                    }
                                }, new Runnable() {
                                    // Opens the privacy page with ACTION_VIEW.
                                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a
                                    // non-activity Context, and a failure such as no app to handle
                                    // the link is only logged.
                                    @Override
                                    public void run() {
                                        try {

                                            String url = "https://www.mintegral.com/en/privacy";

                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            i.setData(Uri.parse(url));
                                            context.startActivity(i);
                                        } catch (Exception e) {
                                            log.error("ERROR", e);
                                        }
                                    }
                                },
                                        false);
                                // With a binder, the image view, assets and adView go to
                                // NativeAdRenderer.render. The privacy runnable is wrapped, so it
                                // is looked up from assets only when tapped.
                                if (viewBinder != null) {
                                    NativeAdRenderer.render(context, webView, viewBinder, assets, new Runnable() {
                                        @Override
                                        public void run() {
                                            assets.getPrivacyRunnable().run();
                                        }
                                    }, adView);

                                    // Looked up by the binder's callToActionId after render. The
                                    // view must be a TextView or the cast throws into the catch
                                    // below.
                                    TextView ctaView = (TextView) adView.findViewById(viewBinder.callToActionId);
                                    configuredAd.getAdConfig().getNativeHandle().registerView(ctaView, configuredAd.getAdConfig().getCampaign());

                                    // Of these callbacks only onAdClick acts, so in this branch
                                    // with a binder, adClicked comes from the SDK's click
                                    // callback.
                                    configuredAd.getAdConfig().getNativeHandle().setAdListener(new NativeListener.NativeAdListener() {
                                        @Override
                                        public void onAdLoaded(List<Campaign> list, int i) {

                                        }

                                        @Override
                                        public void onAdLoadError(String s) {

                                        }

                                        @Override
                                        public void onAdClick(Campaign campaign) {
                                            listener.adClicked();
                                        }

                                        @Override
                                        public void onAdFramesLoaded(List<Frame> list) {

                                        }

                                        @Override
                                        public void onLoggingImpression(int i) {

                                        }
                                    });
                                } else {
                                    // Without a binder the bare image view is the whole ad. The
                                    // title, text and CTA in assets are not shown anywhere.
                                    adView = webView;

                                }
                                // Runs on both paths, so with a binder the whole layout is
                                // registered in addition to the CTA view registered above.
                                configuredAd.getAdConfig().getNativeHandle().registerView(adView, configuredAd.getAdConfig().getCampaign());

                            }
                        } else if (refreshedAd instanceof InMobiRefreshedNativeAd) {
                            // InMobiRefreshedNativeAd branch: the SDK's primary view is placed in
                            // a RelativeLayout that serves as the ad's main content.
                            InMobiRefreshedNativeAd loadedAd = (InMobiRefreshedNativeAd) refreshedAd;
                            final InMobiNative nativeAd = loadedAd.getInMobiNative();

                            if (!preload || fsh) {
                                ImageLoader.preload(context, Arrays.<String>asList(nativeAd.getAdIconUrl(), nativeAd.getAdIconUrl()), imageListener);
                            }

                            if (!fsh) {
                                // The container is created here and passed to render before the
                                // primary view is added to it.
                                RelativeLayout layout = new RelativeLayout(context);
                                layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                final NativeAdAssets assets = new NativeAdAssets(nativeAd.getAdTitle(), nativeAd.getAdDescription(),
                                        nativeAd.getAdLandingPageUrl(),
                                        nativeAd.getAdCtaText(),
                                        nativeAd.getAdIconUrl(),
                                        nativeAd.getAdIconUrl(),
                                        null,
                                        "",
                                        new Runnable() {
                                            // The SDK reports the click and opens the landing page
                                            // first. Then the listener hears of the click, and
                                            // clickCallback runs last.
                                            @Override
                                            public void run() {

                                                nativeAd.reportAdClickAndOpenLandingPage();
                                                listener.adClicked();
                                                if (clickCallback != null) {
                                                    clickCallback.run();
                                                }
                                            }
                                        }

                                        , new Runnable() {
                                    @Override
                                    public void run() {
                                        try {

                                            String url = "https://www.inmobi.com/privacy-policy/";

                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            i.setData(Uri.parse(url));
                                            context.startActivity(i);
                                        } catch (Exception e) {
                                            log.error("ERROR", e);
                                        }
                                    }
                                },
                                        false);
                                if (viewBinder != null) {


                                    NativeAdRenderer.render(context, layout, viewBinder, assets, new Runnable() {
                                        @Override
                                        public void run() {
                                            assets.getPrivacyRunnable().run();
                                        }
                                    }, adView);


                                    // The layout has not been through a layout pass yet, so
                                    // layout.getWidth() is 0 at this point.
                                    View theView = nativeAd.getPrimaryViewOfWidth(context, null, layout, layout.getWidth());

                                    // MATCH_PARENT width and WRAP_CONTENT height let the primary
                                    // view span the container and take its own height.
                                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    theView.setLayoutParams(params);


                                    layout.addView(theView, params);

                                } else {
                                    // Without a binder the same primary view setup runs, and the
                                    // container itself becomes adView.
                                    View theView = nativeAd.getPrimaryViewOfWidth(context, null, layout, layout.getWidth());

                                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    theView.setLayoutParams(params);


                                    layout.addView(theView, params);
                                    adView = layout;
                                }


                                // A tap anywhere on adView runs the click runnable. With a binder,
                                // that means the whole inflated layout.
                                adView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        log.info("ad clicked");
                                        assets.getClickRunnable().run();
                                    }
                                });
                            }

                        } else if (refreshedAd instanceof AppLovinRefreshedNativeAd) {
                            // AppLovinRefreshedNativeAd branch: a null or empty video URL selects
                            // the image path, and any other value selects the VideoView path.
                            AppLovinRefreshedNativeAd loadedAd = (AppLovinRefreshedNativeAd) refreshedAd;
                            final AppLovinNativeAd nativeAd = loadedAd.getAppLovinNative();
                            // Read once and passed as the main image URL in both paths.
                            String mainImageUrl = nativeAd.getImageUrl();
                            if (nativeAd.getVideoUrl() == null || nativeAd.getVideoUrl().isEmpty()) {
                                if (!preload || fsh) {
                                    ImageLoader.preload(context, Arrays.<String>asList(nativeAd.getIconUrl(), nativeAd.getImageUrl()), imageListener);
                                }

                                if (!fsh) {
                                    ImageView webView = new ImageView(context);
                                    webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                                    ImageLoader.loadInto(webView, nativeAd.getImageUrl(), imageListener);

                                    final NativeAdAssets assets = new NativeAdAssets(nativeAd.getTitle(),
                                            nativeAd.getDescriptionText(),
                                            nativeAd.getClickUrl(),
                                            nativeAd.getCtaText(),
                                            nativeAd.getIconUrl(),
                                            mainImageUrl,
                                            null, "", new Runnable() {
                                        // launchClickTarget hands the click to the SDK with this
                                        // Context. Then the listener and clickCallback run.
                                        @Override
                                        public void run() {

                                            nativeAd.launchClickTarget(context);
                                            listener.adClicked();
                                            if (clickCallback != null) {
                                                clickCallback.run();
                                            }
                                        }
                                    }, new Runnable() {
                                        @Override
                                        public void run() {
                                            try {

                                                String url = "https://www.applovin.com/privacy";

                                                Intent i = new Intent(Intent.ACTION_VIEW);
                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                i.setData(Uri.parse(url));
                                                context.startActivity(i);
                                            } catch (Exception e) {
                                                log.error("ERROR", e);
                                            }
                                        }
                                    },
                                            false);
                                    if (viewBinder != null) {
                                        NativeAdRenderer.render(context, webView, viewBinder, assets, new Runnable() {
                                            @Override
                                            public void run() {
                                                assets.getPrivacyRunnable().run();
                                            }
                                        }, adView);
                                    } else {
                                        adView = webView;

                                    }
                                    // A tap on adView, whether the binder layout or the bare
                                    // image, runs the click runnable.
                                    adView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            log.info("ad clicked");
                                            assets.getClickRunnable().run();
                                        }
                                    });
                                }
                            } else {

                                if (!preload || fsh) {
                                    ImageLoader.preload(context, Arrays.<String>asList(nativeAd.getIconUrl(), mainImageUrl), imageListener);
                                }

                                if (!fsh) {
                                    // Video path: a VideoView plays the ad's video URL. The icon
                                    // and main image URLs are still preloaded and passed in the
                                    // assets.
                                    VideoView webView = new VideoView(context);
                                    webView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    // Playback starts as soon as the player is prepared, and the
                                    // SDK impression is tracked at that moment. A video that never
                                    // prepares produces no trackImpression call here.
                                    webView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                                        @Override
                                        public void onPrepared(MediaPlayer mediaPlayer) {
                                            if (mediaPlayer != null) {
                                                mediaPlayer.start();
                                                nativeAd.trackImpression();
                                            }
                                        }
                                    });

                                    webView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mediaPlayer) {

                                        }
                                    });
                                    // setVideoURI begins loading the video, and the prepared
                                    // listener above then starts playback.
                                    webView.setVideoURI(Uri.parse(nativeAd.getVideoUrl()));

                                    webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                                    // The video assets carry an empty click URL and the default
                                    // CTA text from the string resource. Clicks go through
                                    // launchClickTarget rather than a URL.
                                    final NativeAdAssets assets = new NativeAdAssets(nativeAd.getTitle(),
                                            nativeAd.getDescriptionText(),
                                            "",
                                            context.getString(R.string.welrenex_native_default_cta_text),
                                            nativeAd.getIconUrl(),
                                            mainImageUrl,
                                            null, "", new Runnable() {
                                        @Override
                                        public void run() {

                                            nativeAd.launchClickTarget(context);
                                            listener.adClicked();
                                            if (clickCallback != null) {
                                                clickCallback.run();
                                            }
                                        }
                                    }, new Runnable() {
                                        @Override
                                        public void run() {
                                            try {

                                                String url = "https://www.applovin.com/privacy";

                                                Intent i = new Intent(Intent.ACTION_VIEW);
                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                i.setData(Uri.parse(url));
                                                context.startActivity(i);
                                            } catch (Exception e) {
                                                log.error("ERROR", e);
                                            }
                                        }
                                    },
                                            true);
                                    if (viewBinder != null) {
                                        // The privacy runnable is passed directly here instead of
                                        // through a wrapper. Both forms end up running the same
                                        // runnable taken from assets.
                                        NativeAdRenderer.render(context, webView, viewBinder, assets, assets.getPrivacyRunnable(), adView);
                                    } else {
                                        adView = webView;

                                    }


                                    adView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            log.info("ad clicked");
                                            // The click runnable reports adClicked.
                                            assets.getClickRunnable().run();
                                        }
                                    });
                                }
                            }

                        } else if (refreshedAd instanceof MoPubRefreshedNativeAd) {
                            // MoPubRefreshedNativeAd branch: behaviour depends on the base ad's
                            // type. A base ad that is neither StaticNativeAd nor VideoNativeAd
                            // gets no preload and no view, only the event listener set at the end.
                            log.info("MOPUB NATIVE ");
                            MoPubRefreshedNativeAd loadedAd = (MoPubRefreshedNativeAd) refreshedAd;
                            final NativeAd nativeAd = loadedAd.getMoPubNativeAd();
                            if (!preload || fsh) {
                                // Static ads preload their icon and main image. Video ads preload
                                // only their icon, and their main content is the VAST video
                                // string.
                                if (nativeAd.getBaseNativeAd() instanceof StaticNativeAd) {

                                    final StaticNativeAd baseNativeAd = (StaticNativeAd) nativeAd.getBaseNativeAd();
                                    ImageLoader.preload(context, Arrays.<String>asList(baseNativeAd.getIconImageUrl(), baseNativeAd.getMainImageUrl()), imageListener);


                                    log.info("MOPUB getIconUrl = " + baseNativeAd.getIconImageUrl());
                                    log.info("MOPUB getMainImageUrl = " + baseNativeAd.getMainImageUrl());
                                    log.info("MOPUB getCtaText = " + baseNativeAd.getCallToAction());
                                    log.info("MOPUB getDescriptionText = " + baseNativeAd.getText());
                                    log.info("MOPUB getTitle = " + baseNativeAd.getTitle());

                                } else if (nativeAd.getBaseNativeAd() instanceof VideoNativeAd) {
                                    final VideoNativeAd baseNativeAd = (VideoNativeAd) nativeAd.getBaseNativeAd();

                                    ImageLoader.preload(context, Arrays.<String>asList(baseNativeAd.getIconImageUrl()), imageListener);


                                    log.info("MOPUB getIconUrl = " + baseNativeAd.getIconImageUrl());
                                    log.info("MOPUB getVideoUrl = " + baseNativeAd.getVastVideo());
                                    log.info("MOPUB getCtaText = " + baseNativeAd.getCallToAction());
                                    log.info("MOPUB getDescriptionText = " + baseNativeAd.getText());
                                    log.info("MOPUB getTitle = " + baseNativeAd.getTitle());
                                }

                            }
                            if (!fsh) {

                                if (nativeAd.getBaseNativeAd() instanceof StaticNativeAd) {

                                    final StaticNativeAd baseNativeAd = (StaticNativeAd) nativeAd.getBaseNativeAd();
                                    // Final because the click runnable passes this same view to
                                    // handleClick.
                                    final ImageView webView = new ImageView(context);
                                    webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                                    ImageLoader.loadInto(webView, baseNativeAd.getMainImageUrl(), imageListener);

                                    // Unlike most branches, the privacy icon URL and the privacy
                                    // click-through URL come from the ad itself.
                                    final NativeAdAssets assets = new NativeAdAssets(baseNativeAd.getTitle(),
                                            baseNativeAd.getText(),
                                            baseNativeAd.getClickDestinationUrl(),
                                            baseNativeAd.getCallToAction(),
                                            baseNativeAd.getIconImageUrl(),
                                            baseNativeAd.getMainImageUrl(),
                                            baseNativeAd.getPrivacyInformationIconImageUrl(),
                                            baseNativeAd.getPrivacyInformationIconClickThroughUrl(), new Runnable() {
                                        // handleClick lets the SDK process the click on the image
                                        // view. listener.adClicked is not called here; it comes
                                        // from the SDK event listeners set below.
                                        @Override
                                        public void run() {


                                            baseNativeAd.handleClick(webView);
                                            if (clickCallback != null) {
                                                clickCallback.run();
                                            }
                                        }
                                    }, new Runnable() {
                                        // Opens the ad's own privacy click-through URL. Any
                                        // failure, such as a URL that cannot be parsed or opened,
                                        // is only logged.
                                        @Override
                                        public void run() {
                                            try {
                                                String url = baseNativeAd.getPrivacyInformationIconClickThroughUrl();
                                                Intent i = new Intent(Intent.ACTION_VIEW);
                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                i.setData(Uri.parse(url));
                                                context.startActivity(i);
                                            } catch (Exception e) {
                                                log.error("ERROR", e);
                                            }
                                        }
                                    },
                                            false);
                                    if (viewBinder != null) {
                                        NativeAdRenderer.render(context, webView, viewBinder, assets, new Runnable() {
                                            @Override
                                            public void run() {
                                                assets.getPrivacyRunnable().run();
                                            }
                                        }, adView);


                                    } else {
                                        adView = webView;

                                    }


                                    adView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            log.info("ad clicked");
                                            assets.getClickRunnable().run();
                                        }
                                    });

                                    // The impression is recorded right after the view is built and
                                    // its click listener set, using the image view.
                                    baseNativeAd.recordImpression(webView);
                                    // onAdClicked forwards clicks the SDK detects to the listener.
                                    // onAdImpressed does nothing here.
                                    baseNativeAd.setNativeEventListener(new BaseNativeAd.NativeEventListener() {
                                        @Override
                                        public void onAdImpressed() {

                                        }

                                        @Override
                                        public void onAdClicked() {
                                            listener.adClicked();
                                        }
                                    });


                                } else if (nativeAd.getBaseNativeAd() instanceof VideoNativeAd) {
                                    final VideoNativeAd baseNativeAd = (VideoNativeAd) nativeAd.getBaseNativeAd();

                                    // VideoView playing the VAST video string as a URI. Playback
                                    // starts once the player is prepared, and this path makes no
                                    // impression call.
                                    VideoView webView = new VideoView(context);
                                    webView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    webView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                                        @Override
                                        public void onPrepared(MediaPlayer mediaPlayer) {
                                            if (mediaPlayer != null) {
                                                mediaPlayer.start();
                                            }
                                        }
                                    });

                                    webView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mediaPlayer) {

                                        }
                                    });
                                    webView.setVideoURI(Uri.parse(baseNativeAd.getVastVideo()));

                                    webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                                    // The VAST video string fills the main image slot of the
                                    // assets.
                                    final NativeAdAssets assets = new NativeAdAssets(baseNativeAd.getTitle(),
                                            baseNativeAd.getText(),
                                            baseNativeAd.getClickDestinationUrl(),
                                            baseNativeAd.getCallToAction(),
                                            baseNativeAd.getIconImageUrl(),
                                            baseNativeAd.getVastVideo(),
                                            baseNativeAd.getPrivacyInformationIconImageUrl(),
                                            baseNativeAd.getPrivacyInformationIconClickThroughUrl(), new Runnable() {
                                        // Opens the click destination URL and only then reports
                                        // the click. All three steps share one try, so if
                                        // startActivity throws, adClicked and clickCallback are
                                        // skipped and the error is logged.
                                        @Override
                                        public void run() {

                                            try {
                                                String url = baseNativeAd.getClickDestinationUrl();
                                                Intent i = new Intent(Intent.ACTION_VIEW);
                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                i.setData(Uri.parse(url));
                                                context.startActivity(i);
                                                listener.adClicked();
                                                if (clickCallback != null) {
                                                    clickCallback.run();
                                                }
                                            } catch (Exception e) {
                                                log.error("ERROR", e);
                                            }
                                        }
                                    }, new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                String url = baseNativeAd.getPrivacyInformationIconClickThroughUrl();
                                                Intent i = new Intent(Intent.ACTION_VIEW);
                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                i.setData(Uri.parse(url));
                                                context.startActivity(i);
                                            } catch (Exception e) {
                                                log.error("ERROR", e);
                                            }
                                        }
                                    },
                                            true);
                                    if (viewBinder != null) {
                                        NativeAdRenderer.render(context, webView, viewBinder, assets, assets.getPrivacyRunnable(), adView);
                                    } else {
                                        adView = webView;

                                    }


                                    adView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            log.info("MOPUB SDK adHolder ad clicked");
                                            assets.getClickRunnable().run();
                                        }
                                    });

                                }

                                // Set in every non-fsh MoPub case, including unknown base types.
                                // Its onClick reports adClicked, and onImpression only logs.
                                nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
                                    @Override
                                    public void onImpression(View view) {
                                        log.info("MOPUB SDK onImpression");
                                    }

                                    @Override
                                    public void onClick(View view) {
                                        listener.adClicked();
                                        log.info("MOPUB SDK onClick");
                                    }
                                });
                            }
                        } else if (refreshedAd instanceof AdMobRefreshedBannerAd) {
                            // AdMobRefreshedBannerAd: adView is replaced with an empty
                            // RelativeLayout. There is no fsh check, so this also happens on a
                            // presentLoadedAd run.
                            adView = new RelativeLayout(context);
                        } else if (refreshedAd instanceof NativeLoadedAd) {
                            // NativeLoadedAd branch: the SDK ad is wired directly into the
                            // binder's views, and a NativeAdRenderer instance holds the views
                            // looked up by id.
                            final com.smaato.soma.nativead.NativeAd nativeAd = ((NativeLoadedAd) refreshedAd).getNativeAd();
                            if (!fsh) {
                                final NativeAdAssets assets = new NativeAdAssets("title",
                                        "description",
                                        "landingPage URL",
                                        "Click Me",
                                        "icon url",
                                        "ad click url",
                                        null,
                                        "",
                                        new Runnable() {
                                            // Reports the click and runs clickCallback. The SDK
                                            // itself receives interaction through
                                            // registerViewForInteraction and the CTA button set
                                            // below.
                                            @Override
                                            public void run() {

                                                listener.adClicked();

                                                if (clickCallback != null) {
                                                    clickCallback.run();
                                                }

                                            }
                                        }, new Runnable() {
                                    @Override
                                    public void run() {
                                        try {

                                            String url = "https://www.smaato.com/privacy/";

                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            i.setData(Uri.parse(url));
                                            context.startActivity(i);
                                        } catch (Exception e) {
                                            log.error("ERROR", e);
                                        }
                                    }
                                },
                                        false);


                                // Registered with the SDK for interaction, and used as adView when
                                // there is no binder.
                                ImageView imageView = new ImageView(context);
                                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


                                if (viewBinder != null) {
                                    NativeAdRenderer nativeAdRenderer = new NativeAdRenderer();
                                    // This renderer instance only collects views found in adView
                                    // by the binder ids. No render call is made in this branch.
                                    nativeAdRenderer.view = adView;
                                    // Read before any setMainLayout call, so it is the SDK's main
                                    // layout as it stood before this wiring.
                                    RelativeLayout mainLayout = nativeAd.getMainLayout();
                                    nativeAd.registerViewForInteraction(imageView);

                                    nativeAdRenderer.titleView = (TextView) adView.findViewById(viewBinder.titleId);
                                    nativeAdRenderer.textView = (TextView) adView.findViewById(viewBinder.textId);
                                    nativeAdRenderer.ctaView = (TextView) adView.findViewById(viewBinder.callToActionId);
                                    // The main image slot must be a ViewGroup. A RelativeLayout
                                    // becomes the SDK's main layout directly, and any other
                                    // ViewGroup gets the SDK's earlier layout added as a child. A
                                    // missing view makes addView throw into the catch below.
                                    nativeAdRenderer.mainImageContainer = (ViewGroup) adView.findViewById(viewBinder.mainImageId);
                                    if (nativeAdRenderer.mainImageContainer instanceof RelativeLayout) {
                                        nativeAd.setMainLayout((RelativeLayout) nativeAdRenderer.mainImageContainer);
                                    } else {
                                        nativeAdRenderer.mainImageContainer.addView(mainLayout);
                                    }
                                    nativeAdRenderer.iconView = (ImageView) adView.findViewById(viewBinder.iconImageId);
                                    nativeAdRenderer.privacyIconView = (ImageView) adView.findViewById(viewBinder.privacyInformationIconImageId);
                                    nativeAd.setTitleView(nativeAdRenderer.getRootView());
                                    // swap the title view for a button that the SDK uses as its call to action
                                    ViewGroup titleViewParent = (ViewGroup) nativeAdRenderer.getTitleView().getParent();
                                    // The title view must have a ViewGroup parent. The button
                                    // takes the title view's layout params and, added without an
                                    // index, goes at the end of that parent.
                                    titleViewParent.removeView(nativeAdRenderer.getTitleView());
                                    Button button = new Button(context);
                                    titleViewParent.addView(button, nativeAdRenderer.getTitleView().getLayoutParams());
                                    nativeAd.setClickToActionButton(button);
                                    nativeAd.setIconImageView(nativeAdRenderer.getIconView());
                                    nativeAd.setTextView(nativeAdRenderer.getTextView());
                                    // When adView itself is a RelativeLayout, this call comes last
                                    // and so replaces any main layout set from the image container
                                    // above.
                                    if (adView instanceof RelativeLayout) {
                                        nativeAd.setMainLayout((RelativeLayout) adView);
                                    }
                                } else {
                                    adView = imageView;
                                }


                                // A tap on adView runs the click runnable, which reports the click
                                // and runs clickCallback.
                                adView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        log.info("ad clicked");
                                        assets.getClickRunnable().run();

                                    }
                                });
                            }
                        } else if (refreshedAd instanceof FlurryRefreshedBannerAd) {
                            log.info("APP NEXT NATIVE ");
                            // FlurryRefreshedBannerAd branch: assets are read by name from the SDK
                            // ad, and the secOrigImg asset supplies the main image URL, the icon
                            // slot and the preload URL.
                            FlurryRefreshedBannerAd loadedAd = (FlurryRefreshedBannerAd) refreshedAd;
                            final FlurryAdNative nativeAd = loadedAd.getAd();
                            final String mainImageUrl = nativeAd.getAsset("secOrigImg").getValue();
                            if (!nativeAd.isVideoAd()) {
                                if (!preload || fsh) {
                                    ImageLoader.preload(context, Arrays.<String>asList(nativeAd.getAsset("secOrigImg").getValue()), imageListener);
                                }
                                if (!fsh) {
                                    log.info("APP NEXT NATIVE not preloading ");
                                    final ImageView imageView = new ImageView(context);
                                    imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                    // Makes this image view the SDK's tracking view before the
                                    // asset is loaded into it. The click runnable below sends its
                                    // taps to this same view.
                                    nativeAd.setTrackingView(imageView);
                                    nativeAd.getAsset("secOrigImg").loadAssetIntoView(imageView);

                                    final NativeAdAssets assets = new NativeAdAssets(nativeAd.getAsset("headline").getValue(),
                                            nativeAd.getAsset("summary").getValue(),
                                            "",
                                            context.getString(R.string.welrenex_native_default_cta_text),
                                            nativeAd.getAsset("secOrigImg").getValue(),
                                            mainImageUrl,
                                            null, "", new Runnable() {
                                        @Override
                                        public void run() {
                                            log.info("ad clicked 2");

                                            // simulate a tap on the tracking view so the SDK registers the click
                                            imageView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                                    SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0,
                                                    0));
                                            // The up event follows the down event at the same
                                            // point (0,0) and the current uptime, completing one
                                            // tap on the tracking view before the listener is
                                            // told.
                                            imageView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                                    SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0,
                                                    0));

                                            listener.adClicked();
                                            if (clickCallback != null) {
                                                clickCallback.run();
                                            }

                                        }
                                    }, new Runnable() {
                                        @Override
                                        public void run() {
                                            try {

                                                String url = "https://developer.yahoo.com/flurry/legal-privacy/terms-service/";

                                                Intent i = new Intent(Intent.ACTION_VIEW);
                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                i.setData(Uri.parse(url));
                                                context.startActivity(i);
                                            } catch (Exception e) {
                                                log.error("ERROR", e);
                                            }
                                        }
                                    },
                                            false);
                                    if (viewBinder != null) {
                                        NativeAdRenderer.render(context, imageView, viewBinder, assets, new Runnable() {
                                            @Override
                                            public void run() {
                                                assets.getPrivacyRunnable().run();
                                            }
                                        }, adView);
                                    } else {
                                        adView = imageView;
                                    }


                                    adView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            log.info("ad clicked 1");
                                            assets.getClickRunnable().run();
                                        }
                                    });
                                }


                            } else {

                                if (preload && fsh) {

                                }


                                // Video path: the SDK loads its videoUrl asset into a
                                // RelativeLayout, which is also made the tracking view.
                                if (!fsh) {
                                    RelativeLayout layout = new RelativeLayout(context);
                                    layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    nativeAd.getAsset("videoUrl").loadAssetIntoView(layout);

                                    layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    nativeAd.setTrackingView(layout);

                                    final NativeAdAssets assets = new NativeAdAssets(nativeAd.getAsset("headline").getValue(),
                                            nativeAd.getAsset("summary").getValue(),
                                            "",
                                            context.getString(R.string.welrenex_native_default_cta_text),
                                            nativeAd.getAsset("secOrigImg").getValue(),
                                            mainImageUrl,
                                            null, "", new Runnable() {
                                        // Same simulated tap as the image path, sent to the
                                        // layout, followed by adClicked and clickCallback.
                                        @Override
                                        public void run() {
                                            log.info("ad clicked 3");
                                            layout.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                                    SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0,
                                                    0));
                                            layout.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                                    SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0,
                                                    0));
                                            listener.adClicked();
                                            if (clickCallback != null) {
                                                clickCallback.run();
                                            }

                                        }
                                    }, new Runnable() {
                                        @Override
                                        public void run() {
                                            try {

                                                String url = "https://developer.yahoo.com/flurry/legal-privacy/terms-service/";

                                                Intent i = new Intent(Intent.ACTION_VIEW);
                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                i.setData(Uri.parse(url));
                                                context.startActivity(i);
                                            } catch (Exception e) {
                                                log.error("ERROR", e);
                                            }
                                        }
                                    },
                                            true);
                                    if (viewBinder != null) {
                                        NativeAdRenderer.render(context, layout, viewBinder, assets, assets.getPrivacyRunnable(), adView);
                                    } else {
                                        adView = layout;

                                    }


                                    adView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            log.info("ad clicked 4");
                                            // When the tapped view is not the tracked container,
                                            // a tap first calls performClick on that container,
                                            // then runs the click runnable. The runnable also
                                            // dispatches the simulated taps and calls adClicked.
                                            // A tap on the container itself has reached it
                                            // already, and simulated taps would click it again.
                                            if (view != layout) {
                                                layout.performClick();
                                                assets.getClickRunnable().run();
                                            } else {
                                                listener.adClicked();
                                                if (clickCallback != null) {
                                                    clickCallback.run();
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            // Generic branch for any other ad type: every asset is read as a
                            // string property of the ad, and any of them may be null.
                            String nativeTitle = refreshedAd.getPropertyStates().getValue("NATIVE_TITLE_PROPERTY");
                            String nativeText = refreshedAd.getPropertyStates().getValue("NATIVE_TEXT_PROPERTY");
                            final String nativeClickUrl = refreshedAd.getPropertyStates().getValue("NATIVE_CALL_TO_ACTION_PROPERTY");
                            final String nativeCtaText = refreshedAd.getPropertyStates().getValue("NATIVE_CALL_TO_ACTION_TEXT_PROPERTY");
                            String nativeIconUrl = refreshedAd.getPropertyStates().getValue("NATIVE_ICON_PROPERTY");
                            String nativeMainImageUrl = refreshedAd.getPropertyStates().getValue("MAIN_IMAGE_PROPERTY");
                            String nativePrivacyIconUrl = refreshedAd.getPropertyStates().getValue("NATIVE_PRIVACY_ICON_PROPERTY");
                            final String nativePrivacyUrl = refreshedAd.getPropertyStates().getValue("NATIVE_PRIVACY_ACTION_PROPERTY");

                            String nativeIsVideo = refreshedAd.getPropertyStates().getValue("IS_NATIVE_VIDEO");

                            boolean isNativeVideo = false;
                            try {
                                // parseBoolean returns true only for "true" in any letter case.
                                // For example "TRUE" gives true, while "yes" or null gives false.
                                isNativeVideo = Boolean.parseBoolean(nativeIsVideo);
                            } catch (Exception e) {
                                log.info("CANT PARSE IS_NATIVE_VIDEO");
                            }

                            if (!preload || fsh) {
                                ImageLoader.preload(context, Arrays.<String>asList(nativeIconUrl, nativeMainImageUrl), imageListener);
                            }

                            if (!fsh) {
                                // Start time for the macro expander: its TimeProvider returns the
                                // milliseconds elapsed since this moment. A click 2500 ms after
                                // the view was built therefore expands with a time of 2500.
                                final long loadTime = System.currentTimeMillis();
                                MacroExpander macroExpander = new MacroExpander(refreshedAd.getPropertyStates().getAll(), new TimeProvider() {
                                    @Override
                                    public Long getTime() {
                                        return System.currentTimeMillis() - loadTime;
                                    }
                                });


                                // A null title or text falls back to fixed strings, a null CTA
                                // text to the default CTA string resource, and a null main image
                                // to an empty string. The icon and privacy icon URLs pass through
                                // unchanged, even when null.
                                final NativeAdAssets assets = new NativeAdAssets(nativeTitle == null ? "nativeTitle" : nativeTitle,
                                        nativeText == null ? "nativeText" : nativeText,
                                        nativeClickUrl == null ? "http://www.google.com" : nativeClickUrl,
                                        nativeCtaText == null ? context.getString(R.string.welrenex_native_default_cta_text) : nativeCtaText,
                                        nativeIconUrl,
                                        nativeMainImageUrl == null ? "" : nativeMainImageUrl,
                                        nativePrivacyIconUrl,
                                        nativePrivacyUrl == null ? "http://www.google.com" : nativePrivacyUrl, new Runnable() {
                                    // Opens the click URL, pings the ad's click tracking URLs with
                                    // macros expanded, then notifies the listener and
                                    // clickCallback. All steps share one try, so an exception from
                                    // startActivity skips the pings and both notifications.
                                    @Override
                                    public void run() {
                                        try {
                                            String url = nativeClickUrl == null ? "http://www.google.com" : nativeClickUrl;
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            i.setData(Uri.parse(url));
                                            context.startActivity(i);

                                            // Built at click time from the ad's current property
                                            // set, while the expander was built from the property
                                            // set when the view was created.
                                            TrackingUrls trackingUrls = new TrackingUrls(refreshedAd.getPropertyStates().getAll());
                                            UrlPinger.pingWhenReady(new ConnectivityChecker(context), macroExpander.expandAll(trackingUrls.getClickUrls()));

                                            listener.adClicked();
                                            if (clickCallback != null) {
                                                clickCallback.run();
                                            }
                                        } catch (Exception e) {
                                            log.error("ERROR", e);
                                        }
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            String url = nativePrivacyUrl == null ? "http://www.google.com" : nativePrivacyUrl;
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            i.setData(Uri.parse(url));
                                            context.startActivity(i);
                                        } catch (Exception e) {
                                            log.error("ERROR", e);
                                        }
                                    }
                                },
                                        isNativeVideo);


                                // The main content given to render is the ad's own view captured
                                // before posting, not a view built in this task.
                                if (viewBinder != null) {
                                    NativeAdRenderer.render(context, view, viewBinder, assets, assets.getPrivacyRunnable(), adView);
                                } else {
                                    adView = view;

                                }

                                // A tap on adView runs the click runnable, with its URL launch,
                                // tracking pings and notifications.
                                adView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        log.info("highlander ad clicked");
                                        assets.getClickRunnable().run();
                                    }
                                });
                            }
                        }

                        log.info("ad instance " + refreshedAd);
                        // Reached only when the branch code above did not throw.
                        presentedAd = refreshedAd;


                        // Impression URLs are pinged here only on a real presentation, and only
                        // when the ad sets this property to "true" in any letter case. The
                        // expander's clock starts just before the ping, so the elapsed time it
                        // reports is near 0.
                        if (!fsh &&
                                "true".equalsIgnoreCase(refreshedAd.getPropertyStates().getValue("IMPRESSIONS_ON_NATIVE_PRESENTATION_SHOW"))) {
                            final long loadTime = System.currentTimeMillis();
                            MacroExpander macroExpander = new MacroExpander(refreshedAd.getPropertyStates().getAll(), new TimeProvider() {
                                @Override
                                public Long getTime() {
                                    return System.currentTimeMillis() - loadTime;
                                }
                            });

                            TrackingUrls trackingUrls = new TrackingUrls(refreshedAd.getPropertyStates().getAll());
                            UrlPinger.pingWhenReady(new ConnectivityChecker(context), macroExpander.expandAll(trackingUrls.getImpressionUrls()));
                        }
                    } catch (Throwable x) {
                        log.error("ERROR: " + x.getMessage(), x);
                    }
                    // Sits outside the try, so a presentation whose branch code threw still
                    // reports present end and an impression. An fsh run reports neither.
                    if (!fsh) {


                        log.info("present ad " + presentedAd);

                        loadedAd.getRefreshedAd().getLoadedParams().getTracker().onPresentEnd(getAdFormat());


                        // adImpression goes to the small pool after onPresentEnd has run on this
                        // handler thread.
                        ExecutorHolder.getInstance().getSmallPool().execute(new Runnable() {
                            @Override
                            public void run() {

                                if (listener != null) {
                                    listener.adImpression();
                                }
                            }
                        });
                    }
                }
            });


        } catch (Throwable e) {
            log.error("ERROR: " + e.getMessage(), e);
        }

    }

    @Override
    public void onAdLoaded2() {

        ExecutorHolder.getInstance().getSmallPool().execute(new Runnable() {
            @Override
            public void run() {

                if (listener != null) {
                    listener.adLoaded();
                }

            }
        });


    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public PlacementType getAdFormat() {
        return PlacementType.INTERSTITIAL;
    }


    @Override
    public void onAdSkipped(AdResult adResult) {
        log.info("ad was skipped");
        ExecutorHolder.getInstance().getSmallPool().execute(new Runnable() {
            @Override
            public void run() {

                if (listener != null) {
                    listener.adFailedToLoad();
                }

            }
        });
    }

    @Override
    public void setAd(AdLoader3 adLoader) {
        // Stores the loader that presentLoadedAd reads its current result from.
        ad = adLoader;
    }

    @Override
    public AdLoader3 getAd2() {
        return ad;
    }

    @Override
    public void onAdLoadFailed() {
        log.info("coulnd't load ad");

        ExecutorHolder.getInstance().getSmallPool().execute(new Runnable() {
            @Override
            public void run() {

                if (listener != null) {
                    listener.adFailedToLoad();
                }

            }
        });

    }

    @Override
    public Map<String, String> getExtraParams() {
        if (extraParams == null) {
            return new HashMap<String, String>();
        }
        return new HashMap<String, String>(extraParams);
    }

    @Override
    public GDPR getGdprStatus() {
        try {
            return this.gdprStatus.get();
        } catch (AdException ex) {
            log.error("ERROR", ex);
            return GDPR.DOES_NOT_APPLY;
        }
    }

    @Override
    public GDPRConsent getGdprConsent() {
        try {
            return this.gdprConsent.get();
        } catch (AdException ex) {
            log.error("ERROR", ex);
            return GDPRConsent.DOES_NOT_CONSENT;
        }
    }

    /**
     * Affects the next present, which snapshots the value, while imageListener reads it live for
     * each image error.
     */
    public void setPreloadAssets(boolean preloadAssets) {
        this.preloadAssets = preloadAssets;
    }

    /**
     * setAd must have been called first. Only a LoadedAd result is presented, and anything else,
     * including null, is ignored. fromShow is true only while present runs synchronously, and the
     * render task's copy of it makes that task preload assets and build no view.
     */
    public void presentLoadedAd() {
        final AdResult result = getAd2().getCurrentAd();
        if (result instanceof LoadedAd) {
            LoadedAd loadedAd = (LoadedAd) result;
            fromShow = true;
            present(loadedAd);
            fromShow = false;
        }
    }

    public View getAdView() {
        // The value can change after this returns, because a pending render task may replace
        // adView on the handler thread.
        return adView;
    }

    /**
     * Setting a binder replaces adView with a fresh layout at once. Passing null keeps the current
     * adView. Any binder that is not an inflated one must be an WelreNexNativeViewBinder, or the
     * cast fails.
     */
    public void setViewBinder(BaseWelreNexNativeViewBinder viewBinder) {
        // Only changes the layout that later presents render into. An ad already on screen is not
        // re-rendered.
        this.viewBinder = viewBinder;
        if (viewBinder != null) {
            if (viewBinder instanceof InflatedWelreNexNativeViewBinder) {
                this.adView = ((InflatedWelreNexNativeViewBinder) viewBinder).getLayout();
            } else {
                WelreNexNativeViewBinder welreNexNativeViewBinder = (WelreNexNativeViewBinder) viewBinder;
                this.adView = LayoutInflater.from(context).inflate(welreNexNativeViewBinder.layoutId, null);

            }
        }
    }

    /**
     * Status is set before consent. If the first set throws, consent is left as it was and the
     * error is only logged.
     */
    public void setGdpr(GDPR gdpr, GDPRConsent aConsent) {
        try {
            gdprStatus.set(gdpr);
            gdprConsent.set(aConsent);
        } catch (AdException e) {
            log.error("ERROR", e);
        }
    }

    public void setExtraParams(Map<String, String> extraParams) {
        // Keeps a reference to the caller's map, not a copy. getExtraParams makes the copy on each
        // read.
        this.extraParams = extraParams;
    }

    public void markDestroyed() {
        destroyed = true;
    }
}

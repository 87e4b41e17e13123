/*
 * Shows an ad made of one image, fetched from the URL_PROPERTY parameter, in a full-size
 * ImageView, with an optional Open Measurement (OMID) session. The constructor reads the
 * parameters and settles whether OMID is used. It strips backslashes from the image and click
 * URLs, and it may start the fetch and fire impression trackers straight away. render builds the
 * view, starts the OMID session, wires the click handler and hands the view to the callback.
 * onAdViewShown fires impressions when they were not fired on load, and starts the fetch when it
 * was deferred to show time. The bitmap is shared between the background fetch and render, and
 * whichever of the two runs second puts it on the view.
 */
package welrenex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.iab.omid.library.iqzone.adsession.AdEvents;
import com.iab.omid.library.iqzone.adsession.AdSession;
import com.iab.omid.library.iqzone.adsession.AdSessionConfiguration;
import com.iab.omid.library.iqzone.adsession.AdSessionContext;
import com.iab.omid.library.iqzone.adsession.Owner;
import com.iab.omid.library.iqzone.adsession.VerificationScriptResource;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import lombok.SneakyThrows;

public class ImageViewRenderEngine extends BaseRenderRequest {
    private static final Logger logger = LoggerFactory.getLogger(ImageViewRenderEngine.class);
    private final Context context;
    private final AdRenderListener clickListener;
    private TrackingUrls adParams;
    private final AdEnvironment host;
    private final String url;
    private Executor executor;

    private ImageView imageView;
    private Bitmap bitmap;

    /**
     * Starts from OMSDK_ENABLED and is switched off when no OMID partner name or no ad
     * verifications are available.
     */
    private boolean omsdkEnabled = false;
    private AdSession adSession;
    private String adVerifications;
    /**
     * Starts empty and stays empty if the AD_VERIFICATIONS text cannot be parsed; OMID then stays
     * enabled with no scripts.
     */
    private List<VerificationScriptResource> verificationScripts = new ArrayList<>();
    private String omidPartnerName;

    /**
     * Expands macros in tracking URLs, including the elapsed time measured from the startTime
     * captured in the constructor.
     */
    private MacroExpander eventTracker;

    private String clickUrl;

    /**
     * Lets the constructor throw the checked RenderException without declaring it.
     */
    @SneakyThrows
    public ImageViewRenderEngine(final Context context,
                                 AdEnvironment aHost,
                                 Map<String, String> params,
                                 AdRenderListener aClickListener,
                                 Executor aExecutor) {
        super(params);
        logger.debug("NATIVE_CALL_TO_ACTION_TRACKER_PROPERTY property = " + getParams().get("NATIVE_CALL_TO_ACTION_TRACKER_PROPERTY"));
        logger.debug("MAIN_IMAGE_PROPERTY property = " + getParams().get("MAIN_IMAGE_PROPERTY"));
        logger.debug("NATIVE_ICON_PROPERTY property = " + getParams().get("NATIVE_ICON_PROPERTY"));
        logger.debug("NATIVE_CALL_TO_ACTION_TEXT_PROPERTY property = " + getParams().get("NATIVE_CALL_TO_ACTION_TEXT_PROPERTY"));
        logger.debug("NATIVE_CALL_TO_ACTION_PROPERTY property = " + getParams().get("NATIVE_CALL_TO_ACTION_PROPERTY"));
        logger.debug("NATIVE_TITLE_PROPERTY property = " + getParams().get("NATIVE_TITLE_PROPERTY"));
        logger.debug("NATIVE_TEXT_PROPERTY property = " + getParams().get("NATIVE_TEXT_PROPERTY"));
        logger.debug("url property = " + getParams().get("URL_PROPERTY"));
        executor = aExecutor;
        host = aHost;
        adParams = new TrackingUrls(params);
        clickListener = aClickListener;
        this.context = context;

        try {
            // parseBoolean yields false for null and for anything other than "true" in any case,
            // so a missing flag leaves OMID off.
            omsdkEnabled = Boolean.parseBoolean(getParams().get("OMSDK_ENABLED"));
        } catch (Exception e) {
            logger.debug("Unable to parse OMSDK_ENABLED: " + e);
        }

        // Captured once, so every elapsed-time macro counts from construction, e.g. an expansion
        // 1500 ms later yields 1500.
        final long startTime = System.currentTimeMillis();
        eventTracker = new MacroExpander(getParams(), new TimeProvider() {
            public Long getElapsedMs() {
                return System.currentTimeMillis() - startTime;
            }

            @Override
            public Object getValue() {
                return getElapsedMs();
            }
        });

        if (omsdkEnabled) {
            omidPartnerName = AppContext.get(host).getOmidScript();
            // Without a partner name no OMID session can be built, so OMID is turned off and the
            // not-executed trackers below fire.
            if (omidPartnerName == null) {
                omsdkEnabled = false;
            } else {
                adVerifications = getParams().get("AD_VERIFICATIONS");
                if (adVerifications != null && !adVerifications.trim().isEmpty()) {
                    try {
                        verificationScripts = OmsdkVerifications.toVerificationScriptResources(
                                OmsdkVerifications.parseAdVerifications(adVerifications));
                    } catch (Exception e) {
                        logger.debug("ImageViewRenderEngine failed to create adVerifications");
                    }
                } else {
                    // A missing or blank AD_VERIFICATIONS value also disables OMID.
                    omsdkEnabled = false;
                }
            }
            // Only reached when OMID was requested; when it ends up disabled, the trackers that
            // report verification as not executed are expanded and pinged.
            if (!omsdkEnabled) {
                try {
                    Collection<String> ownerNotExecutedTrackers = OmsdkVerifications.getNotExecutedTrackers(params);
                    UrlPinger.pingWhenReady(new ConnectivityChecker(context),
                            eventTracker.expandAll(ownerNotExecutedTrackers));
                } catch (Exception e) {
                    logger.debug("Failed firing AdVerificationsNotExecutedTracker.");
                }
            }
        }

        String textUrl = getParams().get("URL_PROPERTY");
        if (textUrl != null) {
            textUrl = textUrl.replaceAll("\\\\", "");
        }
        url = textUrl;
        // A null or empty URL aborts construction, so no engine exists without an image to fetch.
        if (StringUtils.isEmpty(url)) {
            throw new RenderException("Nothing to render");
        }

        if (getParams().get("CLICK_PROPERTY") == null) {
            clickUrl = null;
        } else {
            clickUrl = getParams().get("CLICK_PROPERTY").replaceAll("\\\\", "");
        }

        // The fetch starts now unless CONSTRUCT_ON_SHOW is exactly "true"; in that case
        // onAdViewShown starts it. Fetch errors are only logged.
        if (!"true".equals(getParams().get("CONSTRUCT_ON_SHOW"))) {
            executor.execute(new Runnable() {
                @Override public void run() {
                    try {loadImage();} catch (RenderException e) {
                        logger.error("Error:", e);
                    }
                }
            });
        }
        // Load-time impressions fire only when IMPRESSIONS_ON_LOAD is true and the native
        // image-view flag does not suppress them; onAdViewShown skips its own impressions whenever
        // IMPRESSIONS_ON_LOAD is true.
        if ("true".equalsIgnoreCase(getParams().get("IMPRESSIONS_ON_LOAD")) && !"true".equalsIgnoreCase(getParams().get("DONT_FIRE_IMGVIEW_IMP_ON_LOAD_NATIVE"))) {
            logger.debug("IMAGEVIEWRENDERENGINE FIRING IMPRESSIONS ONLOAD");
            UrlPinger.pingWhenReady(new ConnectivityChecker(context),
                    eventTracker.expandAll(adParams.getImpressionUrls()));
            if (omsdkEnabled) {
                try {
                    AdEvents adEvents = AdEvents.createAdEvents(adSession);
                    adEvents.impressionOccurred();
                } catch (IllegalArgumentException | IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the executor thread and fetches the image bytes with no extra headers, then decodes
     * them; a failed decode leaves bitmap null. If render has already made the view, the bitmap is
     * posted to it; otherwise render sets it later. Fetch errors are rethrown as RenderException.
     */
    private void loadImage() throws RenderException {
        try {

            HashMap<String, String> headers = new HashMap<>();
            URL url2 = new URL(url);
            byte[] responseBytes = HttpFetcher.fetchBytes(url2, headers);
            bitmap = BitmapFactory.decodeByteArray(responseBytes, 0, responseBytes.length);
            if (imageView != null && bitmap!= null){
                // The view is touched only through the host scheduler, because this code runs on
                // the executor thread.
                host.getScheduler().execute(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        }catch (MalformedURLException e) {
            throw new RenderException("MalformedURLException", e);
        } catch (IOException e) {
            throw new RenderException("IOException", e);
        } catch (HttpException e) {
            throw new RenderException("FourOhOneException", e);
        }
    }

    /**
     * Builds a transparent RelativeLayout holding the image view. It then sets up OMID and the
     * click handling, and passes the wrapped layout to the callback.
     */
    @Override public void render(AdLoadListener callback) {
        final RelativeLayout layout = new RelativeLayout(context);

        imageView = new ImageView(context);
        imageView.setBackgroundResource(android.R.color.transparent);
        //Native imageView to show.
        final AdView2 adView = new AdViewHolder(host, layout);

        // The null check keeps a second session from starting while one is live; onDismissed
        // clears the field.
        if (omsdkEnabled && adSession == null) {
            Owner impressionOwner = Owner.NATIVE;

            try {
                AdSessionContext adSessionContext = AdSessionContext.createNativeAdSessionContext(host.getPartner(),
                        omidPartnerName, verificationScripts, "");

                AdSessionConfiguration adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(impressionOwner,
                        null, false);

                adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext);
                adSession.registerAdView(imageView);

                try {

                    // Looks for a close button among the views of the ad view's parent; any
                    // failure here, such as there being no parent yet, is only logged, and the
                    // session still starts.
                    boolean containsCloseButton = NonVastCloseButton.hasCloseButtonDescendant(
                            (ViewGroup)adView.getParent());

                    logger.debug("IMAGEVIEWRENDERENGINE containsCloseButton = " + containsCloseButton);

                    if (containsCloseButton)  {
                        View rootView = imageView.getRootView();
                        View closeButtonView = rootView.findViewById(ResIds.closeButtonId);
                        // Registering the close button as a friendly obstruction keeps it from
                        // being measured as covering the ad.
                        adSession.addFriendlyObstruction(closeButtonView);
                    }
                } catch (Exception ex){
                    logger.debug("urlwebview couldn't get close button for omsdk");
                }
                adSession.start();
                // Unless DONT_FIRE_IMGVIEW_IMP_ON_LOAD_NATIVE is true, the session's load
                // impression is recorded right after it starts.
                if (!"true".equalsIgnoreCase(getParams().get("DONT_FIRE_IMGVIEW_IMP_ON_LOAD_NATIVE"))) {
                    recordImpressionOnLoad(adSession);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // With no CLICK_PROPERTY value the image takes no clicks.
        if (clickUrl != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                // Kept per listener, so only the first click reports, pings and opens the link;
                // later clicks do nothing.
                boolean clicked = false;

                @Override public void onClick(View v) {
                    if (!clicked) {
                        clicked = true;
                        clickListener.onAdClicked();
                        UrlPinger.pingWhenReady(new ConnectivityChecker(context),
                                eventTracker.expandAll(adParams.getClickUrls()));
                        try {
                            Intent browseWeb = new Intent(Intent.ACTION_VIEW);
                            browseWeb.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            browseWeb.setData(Uri.parse(clickUrl));
                            context.startActivity(browseWeb);
                        } catch (Exception e) {
                            try {
                                Intent browseWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                                browseWeb.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(browseWeb);
                            } catch (Exception e1) {
                                if (clickUrl.contains("market://")) {
                                    try {
                                        String replace = clickUrl.replace("market://", "https://");
                                        Intent browseWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(replace));
                                        browseWeb.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(browseWeb);
                                    } catch (Exception e2) {
                                        logger.error("ERROR", e2);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }

        // Covers the case where the fetch finished before render; otherwise loadImage posts the
        // bitmap when it arrives.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(imageView, params);

        layout.setBackgroundResource(android.R.color.transparent);

        callback.onAdLoaded(adView, new AdListener2() {

            @Override
            public void onOpened() {

            }

            @Override
            public void onDismissed() {
                // Finishing and clearing the session lets a later render create a fresh one.
                if (adSession != null) {
                    adSession.finish();
                    adSession = null;
                }
            }
        }, eventTracker);
    }

    /**
     * Marks the start on the macro expander, then fires show-time impressions when they were not
     * fired on load and DONT_FIRE_IMGVIEW_IMP_ON_SHOW_NATIVE is not true.
     */
    @Override
    public void onAdViewShown() {
        eventTracker.markStart();
        logger.debug("IMAGEVIEWRENDERENGINE ADVIEWSHOWN HIT");
        if (!"true".equalsIgnoreCase(getParams().get("IMPRESSIONS_ON_LOAD")) && !"true".equalsIgnoreCase(getParams().get("DONT_FIRE_IMGVIEW_IMP_ON_SHOW_NATIVE"))) {
            logger.debug("IMAGEVIEWRENDERENGINE FIRING IMPRESSIONS ONSHOW");
            UrlPinger.pingWhenReady(new ConnectivityChecker(context),
                    eventTracker.expandAll(adParams.getImpressionUrls()));

            if (omsdkEnabled) {
                try {
                    AdEvents adEvents = AdEvents.createAdEvents(adSession);
                    adEvents.impressionOccurred();
                } catch (IllegalArgumentException | IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
        // This is the deferred half of the CONSTRUCT_ON_SHOW choice made in the constructor.
        if ("true".equals(getParams().get("CONSTRUCT_ON_SHOW"))) {
            executor.execute(new Runnable() {
                @Override public void run() {
                    try {loadImage();} catch (RenderException e) {
                        logger.error("Error:", e);
                    }
                }
            });
        }

        NonVastCloseButton.hideNonVastCloseButton(imageView, getParams());
    }

}

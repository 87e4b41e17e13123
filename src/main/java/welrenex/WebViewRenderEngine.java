/*
 * Shows an HTML ad in a WebView supplied by the caller, placed in a new RelativeLayout. The
 * constructor sets up tracking. render installs a WebViewClient that turns navigations into close
 * events, store, deep-link, email or launch intents, and fires the click trackers once. It then
 * sizes the WebView from the parameters and hands the layout to the callback. The work for when
 * the ad is shown (start JavaScript, ON_SHOWN_JS, impressions) is queued in taskRunner, and
 * onAdViewShown releases it by calling start. adFuture carries the layout to the client, which is
 * created before the layout exists.
 */
package welrenex;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

public class WebViewRenderEngine extends BaseRenderRequest {
    private static final Logger logger = LoggerFactory.getLogger(WebViewRenderEngine.class);
    private final Context context;
    private final AdRenderListener clickListener;

    private WebView webView;

    private AdLoadListener callback;
    private TrackingUrls adParams;
    private final AdEnvironment host;
    private final RelativeLayout container;
	/**
	 * render queues its show-time task here, and onAdViewShown calls start on it.
	 */
	private final DeferredExecutor taskRunner;
    /**
     * Held by the engine rather than the client, so the click trackers fire at most once per
     * engine.
     */
    private boolean clickHandled = false;

    private MacroExpander eventTracker;

    public WebViewRenderEngine(Context context, AdEnvironment aHost, Map<String, String> params,
                               AdRenderListener aClickListener, Executor runner, WebView aWebView) {
        super(params);
        taskRunner = new DeferredExecutor(runner);
        host = aHost;
        clickListener = aClickListener;
        this.context = context;
        webView = aWebView;
        adParams = new TrackingUrls(params);

        container = (RelativeLayout) new LoadingOverlayInflater(context).createView();
        container.setBackgroundColor(Color.BLACK);
        // Captured once, so the elapsed-time macros count from construction.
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
        // When IMPRESSIONS_ON_LOAD is true, impressions fire at construction; otherwise the
        // show-time task queued in render fires them.
        if ("true".equalsIgnoreCase(getParams().get("IMPRESSIONS_ON_LOAD"))) {
            UrlPinger.pingWhenReady(new ConnectivityChecker(context),
                    eventTracker.expandAll(adParams.getImpressionUrls()));
        }

    }

    /**
     * The same, for callers that hold the environment as an AdConfig3 (ContextHolder is both).
     */
    public WebViewRenderEngine(Context context, AdConfig3 aHost, Map<String, String> params,
                               AdRenderListener aClickListener, Executor runner, WebView aWebView) {
        // The cast throws ClassCastException if aHost is not also an AdEnvironment.
        this(context, (AdEnvironment) aHost, params, aClickListener, runner, aWebView);
    }

    public AdLoadListener getCallback() {
        return callback;
    }

    /** The same as {@link #getCallback()}. */
    public AdLoadListener getAdListener() {
        return getCallback();
    }

    @Override
    public void render(final AdLoadListener aCallback) {
        // Stored so getCallback returns it; it stays null until render runs.
        callback = aCallback;

        for (Map.Entry<String, String> ent: getParams().entrySet()) {
            logger.debug("render prop " +ent.getKey() + " " + ent.getValue());
        }

        // Filled with the layout further down, once the layout is built; the client's navigation
        // handlers call get() on it later to add spinners or to resize.
        final AdFuture<RelativeLayout> adFuture = new AdFuture<>();

        logger.debug("DERPDERP BEFORE WEBVIEWCLIENT");
        // With EMPTY_WEBVIEWCLIENT set to "true", the WebView keeps whatever client it already
        // had.
        if (!"true".equals(getParams().get("EMPTY_WEBVIEWCLIENT"))) {
            webView.setWebViewClient(new WebViewClient() {
                // launched and lastLaunchTime belong to this client and throttle CLICK_LAUNCHES
                // launches.
                private boolean launched;
                private long lastLaunchTime;

                private boolean clickFreelyApplied;

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {

                        logger.debug("should override "+ url);
                        String closeUrl = getParams().get("CLOSE_URL");
                        // The close URL is consumed and reported as shown; with
                        // VIDEO_CALLBACKS_SPECIAL, a visibility change to false is reported first.
                        if (null != closeUrl && url.equals(closeUrl)) {
                            if ("true".equals(WebViewRenderEngine.this.getParams().get("VIDEO_CALLBACKS_SPECIAL"))) {
                                aCallback.onVisibilityChanged(false);
                            }
                            aCallback.onShown();
                            return true;
                        }

                        if ("true".equals(getParams().get("SHOULD_OVERRIDE_CLICK_TRACK"))) {
                            clickListener.onAdClicked();
                        }

                        // The first navigation other than the close URL counts as the click:
                        // trackers fire, and CLICK_FREELY makes the WebView fill the layout.
                        if (!clickFreelyApplied) {
                            if (!clickHandled) {
                            	clickHandled = true;
                                clickFreelyApplied = true;
                                UrlPinger.pingWhenReady(new ConnectivityChecker(context),
                                        eventTracker.expandAll(adParams.getClickUrls()));
                                if ("true".equals(getParams().get("CLICK_FREELY"))) {
	                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	                                        RelativeLayout.LayoutParams.MATCH_PARENT,
	                                        RelativeLayout.LayoutParams.MATCH_PARENT);
	                                params.addRule(RelativeLayout.CENTER_IN_PARENT);
	
	                                adFuture.get().updateViewLayout(webView, params);
                                }
                            }
                        }

                        logger.debug("should overriding url: " + url);


                        String deepLinkRegex = ".*?:\\/\\/";


                        Pattern deepLinkPattern = Pattern.compile(deepLinkRegex);
                        boolean isDeepLinkCorrectSchemeFormat = deepLinkPattern.matcher(url).find();

                        boolean isDeepLink = isDeepLinkCorrectSchemeFormat && !url.startsWith("http");

                        logger.debug("isDeepLink " + isDeepLink);

                        if (url.contains("intent://")) {
                            String pack = "package=";
                            String[] split = url.split(";");
                            for (String element: split) {
                                if (element.startsWith(pack)){

                                    element = element.replace(pack,"");
                                    String marketUrl = "market://details?id=" + element;

                                    try{
                                        logger.debug("marketURL url: " + marketUrl);
                                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                        adFuture.get().addView(new ProgressBar(context), params);

                                        context.startActivity(myIntent);

                                    }catch (ActivityNotFoundException e) {
                                        logger.error("ERROR:", e);
                                    }
                                    break;
                                }
                            }
                            return true;
                        } else if (url.contains("play.google") || url.contains("market://") || isDeepLink) {
                            try {
                                logger.debug("overriding url: " + url);
                                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	                                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	                           	params.addRule(RelativeLayout.CENTER_IN_PARENT);
	                                adFuture.get().addView(new ProgressBar(context), params);

                                
                                context.startActivity(myIntent);

                            } catch (ActivityNotFoundException e) {
                                logger.error("ERROR:", e);
                            }
                            return true;
                        } else if (url.contains("mailto:")) {
                            String[] parts = url.split(":");
                            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
                                    parts[1], null));
                            intent.putExtra(Intent.EXTRA_SUBJECT, "");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(Intent.createChooser(intent, "Send email..."));
                            return true;
                        } else if ("true".equals(getParams().get("CLICK_LAUNCHES"))) {
                            // Launches the first time, or again once more than 1000 ms have passed
                            // unless SKIP_SECOND_LAUNCH is true. A navigation 500 ms after a
                            // launch opens nothing. Both return flags default to true unless set
                            // to "false".
                            boolean delayPassed = System.currentTimeMillis() > lastLaunchTime + 1000;
                            boolean forceSecond = "true".equals(getParams().get("SKIP_SECOND_LAUNCH"));
                            boolean launchOverride = !"false".equals(getParams().get(
                                    "CLICK_LAUNCHES_LAUNCH_OVERRIDE"));
                            boolean noLaunchOverride = !"false".equals(getParams().get(
                                    "CLICK_LAUNCHES_NO_LAUNCH_OVERRIDE"));
                            if (!launched || (delayPassed && !forceSecond)) {
                                launched = true;
                                lastLaunchTime = System.currentTimeMillis();
                                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                adFuture.get().addView(new ProgressBar(context), params);
                                
                                context.startActivity(myIntent);
                                return launchOverride;
                            }

                            return noLaunchOverride;
                        } else {
                            return super.shouldOverrideUrlLoading(view, url);
                        }
                    } catch (Throwable e) {
                        logger.error("ERROR", e);
                    }
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }
            });
        }

        logger.debug("DERPDERP AFTER SET WEBCHROMECLIENT");

        RelativeLayout.LayoutParams params;
        // Fills the layout by default and is centered unless NOT_CENTERED is "true".
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        if (!"true".equals(getParams().get("NOT_CENTERED"))) {
            logger.debug("DERPDERP CENTERED IN PARENT");
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        // Sizes from AD_UNIT_SIZE_* in dp, falling back to AD_SPACE_*. A missing or unparsable
        // side stays WRAP_CONTENT, e.g. width "320" becomes 320 dp converted to pixels.
        if (getParams().get("WEBVIEW_SIZE_MEASURED") != null) {
            logger.debug("DERPDERP IN WEBVIEW SIZE MEASURED");
            int heightPixels = RelativeLayout.LayoutParams.WRAP_CONTENT;
            int widthPixels = RelativeLayout.LayoutParams.WRAP_CONTENT;
            String width = getParams().get("AD_UNIT_SIZE_WIDTH");
            String height = getParams().get("AD_UNIT_SIZE_HEIGHT");
            if (null == width) {
                width = getParams().get("AD_SPACE_WIDTH");
            }
            if (null == height) {
                height = getParams().get("AD_SPACE_HEIGHT");
            }
            logger.info(" ad content width " + width);
            logger.info("ad content height " + height);

            if (width != null) {
                try {
                    widthPixels = DimensionUtils.dpToPx(context.getResources(),
                            Integer.parseInt(width.trim()));
                } catch (NumberFormatException e) {
                    logger.error("ERROR:", e);
                }
            }
            if (height != null) {
                try {
                    heightPixels = DimensionUtils.dpToPx(context.getResources(),
                            Integer.parseInt(height.trim()));
                } catch (NumberFormatException e) {
                    logger.error("ERROR:", e);
                }
            }
            // These new params, like the wrap-content ones below, carry no centering rule.
            params = new RelativeLayout.LayoutParams(widthPixels, heightPixels);
            logger.debug("DERPDERP BEFORE WEBVIEW SIZE WRAP");
        }
        // Checked last, so wrap-content wins over the measured size.
        if (getParams().get("WEBVIEW_SIZE_WRAP_CONTENT") != null) {
            logger.debug("wrapping content");
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
        }

        logger.debug("DERPDERP AFTER SIZING SHIT");

        final RelativeLayout layout = new RelativeLayout(context);

        // Android rejects a child that already has a parent; onDismissed removes all views, which
        // detaches the WebView again.
        layout.addView(webView, params);

        adFuture.set(layout);

        logger.debug("DERPDERP BEFORE ONCOMPLETE");
        // Runs only after onAdViewShown calls start, injecting START_AD_EVENT and ON_SHOWN_JS and
        // firing impressions when they were not fired on load.
        taskRunner.execute(new Runnable() {
            @Override
            public void run() {
                logger.debug("DERPDERP ADVIEWSHOWN");
                String startEventJavaScript = getParams().get("START_AD_EVENT");
                if (startEventJavaScript != null && !startEventJavaScript.trim().isEmpty()) {
                    logger.debug("start ad event: " + startEventJavaScript);
                    WebViewJavaScriptInjector.injectJavaScript(startEventJavaScript,webView);
                } else {
                    logger.debug("Start Ad Event is empty, must start on visibility.");
                }
                String jsToInject = getParams().get("ON_SHOWN_JS");
                if (null != jsToInject) {   WebViewJavaScriptInjector.injectJavaScript(jsToInject,webView); }
                
                if (!"true".equalsIgnoreCase(getParams().get("IMPRESSIONS_ON_LOAD"))) {
                    UrlPinger.pingWhenReady(new ConnectivityChecker(context),
                            eventTracker.expandAll(adParams.getImpressionUrls()));
                }
            }
        });


        aCallback.onAdLoaded(new AdViewHolder(host, adFuture.get()), new AdListener2() {
            @Override
            public void onOpened() {

            }

            @Override
            public void onDismissed() {
                // Runs ON_DISMISSED_JS, blanks the page and detaches the WebView from the layout.
                String jsToInject = getParams().get("ON_DISMISSED_JS");
                if (null != jsToInject) {   WebViewJavaScriptInjector.injectJavaScript(jsToInject,webView); }
                if (webView != null) {
                    webView.loadUrl("");
                }
                if (layout.getChildCount() > 0) {
                    layout.removeAllViews();
                }
            }
        }, eventTracker);
    }

    /**
     * Marks the start on the macro expander before releasing the queued show-time task, so the
     * elapsed-time macros can count from show time.
     */
    @Override
    public void onAdViewShown() {
        eventTracker.markStart();
        taskRunner.start();
        NonVastCloseButton.hideNonVastCloseButton(webView, getParams());
    }


}

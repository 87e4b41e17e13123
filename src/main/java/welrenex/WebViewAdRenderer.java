/*
 * Renders an HTML ad from string parameters inside a WebView, wraps it in a RelativeLayout
 * container and reports clicks, impressions, closes and Open Measurement events. The constructor
 * reads the parameters, strips backslashes from the markup, optionally loads the measurement
 * script and builds the macro expander used for every tracking ping. render configures the
 * WebView, turns the content into final markup, picks a container layout, loads the page now or
 * leaves it to onShown, and hands the container to the load listener. render queues a task on
 * taskQueue that posts onShown to the main thread, and load starts that queue. The fields webView,
 * finalHtml, adSession and the two click flags are shared between these paths.
 */
package welrenex;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.iab.omid.library.iqzone.ScriptInjector;
import com.iab.omid.library.iqzone.adsession.AdEvents;
import com.iab.omid.library.iqzone.adsession.AdSession;
import com.iab.omid.library.iqzone.adsession.AdSessionConfiguration;
import com.iab.omid.library.iqzone.adsession.AdSessionContext;
import com.iab.omid.library.iqzone.adsession.Owner;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every behaviour switch is a string parameter from the map given to the constructor; most
 * switches act only on the exact value "true", and some act on a key merely being present.
 */
public class WebViewAdRenderer extends BaseRenderRequest {
   /**
    * Supplies the measurement script through ContextHolder, the partner for the measurement
    * session context, and the value wrapped into ViewAdView.
    */
   private final AdConfig3 adEnvironment;
   private final Context context;
   private final AdRenderListener interactionListener;
   private final RelativeLayout rootLayout;
   private final Executor executor;
   /**
    * Created anew by each render call; the WebViewClient, onShown, the JavaScript timers and the
    * dismiss handler all work on this instance.
    */
   private WebView webView;
   /**
    * WEBVIEW_CONTENT after backslash stripping; the constructor throws when it is empty, so render
    * can call contains and indexOf on it.
    */
   private final String htmlContent;
   private final MacroExpander tracker;
   /**
    * Built from the parameters; it is the source of the impression, click and close URL lists that
    * the tracker expands before pinging.
    */
   private TrackingUrls trackingUrls;
   /**
    * Wraps the executor passed to the constructor; render queues the task that leads to onShown,
    * and load calls start on it.
    */
   private final DeferredExecutor taskQueue;
   
   /**
    * Works with clickTracked so that handleClick runs its body at most once per renderer.
    */
   private boolean clickFired = false;

   /**
    * Null until render assigns it near its end; the load callback and onShown read it, and onShown
    * loads nothing while it is null.
    */
   private  String finalHtml;
   private static final Logger log = LoggerFactory.getLogger(WebViewAdRenderer.class);
   /**
    * Raw copy of WEBVIEW_CONTENT before any stripping, used only by the SHOW_LOGS output.
    */
   private final String webviewContent;
   
   /**
    * Measurement script text that ScriptInjector inserts into the markup before each load when
    * measurement is on.
    */
   private String omsdkPartner;
   
   /**
    * Created by the first onPageFinished while measurement is on, and finished and cleared by
    * onClosed.
    */
   private AdSession adSession;

   /**
    * Stays false unless OMSDK_ENABLED is "true" in any case and the measurement script could be
    * loaded.
    */
   private boolean omsdkEnabled = false;
   
   @SuppressLint("NewApi")
    public WebViewAdRenderer(Context context, final AdConfig3 adEnvironment, final Map<String, String> params, AdRenderListener interactionListener, final ExecutorService service) throws RenderException {
        super(params);
        // The stopwatch field initializer runs after super(params) returns, so the field is
        // already set when it is started here.
        stopwatch.start();
        this.taskQueue = new DeferredExecutor(service);
        this.adEnvironment = adEnvironment;
        this.executor = service;
        this.interactionListener = interactionListener;
        this.context = context;
        this.trackingUrls = new TrackingUrls(params);
        
        try{
            // Boolean.parseBoolean yields true only for "true" ignoring case, and false for null
            // or any other text.
            omsdkEnabled = Boolean.parseBoolean(getParams().get("OMSDK_ENABLED"));
        }catch(Exception e){
            log.debug("Unable to parse OMSDK_ENABLED: "+e);
        }
        
        if(omsdkEnabled){
            // A null script turns measurement off, so no later path tries to inject a null script
            // into the markup.
            omsdkPartner = ContextHolder.get(adEnvironment)
                    .loadOmidScript();
            if(omsdkPartner == null){
                omsdkEnabled = false;
            }
        }
        
        this.webviewContent = this.getParams().get("WEBVIEW_CONTENT");
        if ("true".equals(getParams().get("SHOW_LOGS"))) {
        if (webviewContent != null) {
        log.debug("CONTENTLOGZ ORIGINALCONTENTURL:");
        // Logs the content in slices of 2048 characters; a 5000-character string prints as 0 to
        // 2048, 2048 to 4096 and 4096 to 5000.
        for (int i = 0; i < webviewContent.length(); i += 2048) {
        log.debug(webviewContent.substring(i, Math.min(webviewContent.length(), i + 2048)));
        }
        }

        }
        String content = getParams().get("WEBVIEW_CONTENT");
        if(content != null){
            // The regex "\\\\" matches one backslash, so every backslash is removed, for example
            // <a href=\"x\"> becomes <a href="x">. DONT_ESCAPE_RAW set to "true" keeps the content
            // as received.
            if(!"true".equals(getParams().get("DONT_ESCAPE_RAW"))){
                content =  content.replaceAll("\\\\", "");
            }
        }
        this.htmlContent = content;
        
        // Rendering stops here with a RenderException when the content is reported empty, so no
        // page is ever built around nothing.
        if(StringUtils.isEmpty(htmlContent)){
            throw new RenderException("Nothing to render");
        }
        // Loading overlay that onShown adds into the WebView under CONSTRUCT_ON_SHOW and
        // onPageFinished removes again.
        rootLayout = (RelativeLayout) new LoadingOverlayInflater(context).createView();
        rootLayout.setBackgroundColor(Color.BLACK);
        
        if("".equals("dev")){
            new MainThreadHandler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        WebView.setWebContentsDebuggingEnabled(true);
                    }
                }
            });
        }

        // CookieManager is a process-wide singleton, so this switch changes cookie handling for
        // every WebView in the app, not only this one.
        if("true".equals(getParams().get("ENABLE_COOKIES_GLOBAL"))){
            CookieManager cookieManager = CookieManager.getInstance();
    
            CookieManager.setAcceptFileSchemeCookies(true);
            cookieManager.setAcceptCookie(true);
            cookieManager.acceptCookie();  
          }
        
        // Captured once here, so the macro time value counts milliseconds since construction; a
        // ping expanded 1500 ms later gets 1500.
        final long startTime = System.currentTimeMillis();

        // The expander receives all parameters plus a time provider whose get returns the elapsed
        // milliseconds as a Long.
        this.tracker = new MacroExpander(getParams(),new TimeProvider(){
            public Long elapsed() {
                long now = System.currentTimeMillis();
                return now-startTime;
            }

            @Override
            public Object get() {
                return elapsed();
            }
        });

    	// With IMPRESSIONS_ON_LOAD the impression URLs are pinged during construction, and onShown
    	// then skips its own impression ping, so the impression is counted once either way.
    	if("true".equalsIgnoreCase(getParams().get("IMPRESSIONS_ON_LOAD"))){
    		UrlPinger.pingWhenReady(new ConnectivityChecker(context), tracker.expandAll(trackingUrls.getImpressionUrls()));
    	        
    	        if(omsdkEnabled){
    	            AdEvents adEvents;
    	            try{
    	                adEvents = AdEvents.createAdEvents(adSession);
    	                adEvents.impressionOccurred();
    	            }catch (IllegalArgumentException e) {
    	                e.printStackTrace();
    	            } catch (IllegalStateException e) {
    	                e.printStackTrace();
    	            }
    	        }
    	} 
    }

   /**
    * Object exposed to page JavaScript; each of its two methods forwards to its callback with a
    * null argument.
    */
   @SuppressLint({ "NewApi", "SetJavaScriptEnabled" }) class JsBridge {
        private Callback2<Void,Void> closeCallback;
        private Callback2<Void,Void> installCallback;
      
        public JsBridge(Callback2<Void,Void> closeCallback, Callback2<Void,Void> installCallback) {
            this.closeCallback = closeCallback;
            this.installCallback = installCallback;
        }

        // The @JavascriptInterface annotation is what makes the method callable from page script
        // on current Android versions; methods without it are not exposed.
        @JavascriptInterface
        public void onCloseSelected() {
            closeCallback.call(null);
        }

        @JavascriptInterface 
        public void onInstallSelected() {
            installCallback.call(null);
        }
    }

    /**
     * Started in the constructor; render and the other methods here do not read it.
     */
    final Stopwatch stopwatch = new Stopwatch();
    
    @SuppressWarnings({ "unchecked", "rawtypes", "deprecation", "rawtypes" })
    @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
    @Override
    public void render(final AdLoadListener listener) {
        // Receives the container layout later in this method; the click paths, showProgressBar and
        // the onAdLoaded listener read it, so they rely on render having finished.
        final AdResultHolder<RelativeLayout> holder = new AdResultHolder<RelativeLayout>();
        this.webView = new WebView(context);
        
        // The queued task only posts onShown to the main thread, since onShown loads pages and
        // injects script into the WebView.
        this.taskQueue.execute(new Runnable(){
            @Override
            public void run() {
                log.debug("shown runner running");
                new MainThreadHandler(Looper.getMainLooper()).post(new Runnable(){
                    @Override
                    public void run() {
                        log.debug("shown runner running main");
                        onShown();
                    }
                    
                });
                
            }
        });
        

        // acceptThirdPartyCookies appeared with API 21; catching NoSuchMethodError lets older
        // devices skip it and carry on.
        if("true".equals(getParams().get("ENABLE_COOKIES"))){
            try{
                CookieManager.getInstance().acceptThirdPartyCookies(webView);
            }catch(NoSuchMethodError e){
            }
          }

        // Without PRE_RENDER the cache is cleared and the default policy used; with it, cached
        // resources are used without checking the network, so anything the pre-render view already
        // fetched can be served from cache.
        if (!"true".equals(getParams().get("PRE_RENDER"))) {
            webView.clearCache(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }else{
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        webView.setFocusable(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setScrollContainer(false);
        if ("true".equals(getParams().get("MIXED_CONTENT"))) {
            try{
                // setMixedContentMode appeared with API 21, so older devices fall into the empty
                // catch.
                webView.getSettings().setMixedContentMode(0);
            }catch(NoSuchMethodError e){

            }
        }
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(false); // WebView zoom control
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptEnabled(true);
        try{
            // Lets media in the page start without a tap; the setter appeared with API 17, hence
            // the catch.
            settings.setMediaPlaybackRequiresUserGesture(false);
        }catch(NoSuchMethodError e){
            
        }

        try {
            // Any value for this key, even "false", registers the bridge; a close from the page
            // calls listener.onShown and an install calls handleManualClick.
            if (null != getParams().get("ZPLAY_PLAYABLE_API_SDKMODS_ENABLED")) {
                webView.addJavascriptInterface(new JsBridge(new Callback2<Void,Void>(){
                    @Override
                    public Void call(Void v) {
                        listener.onShown();
                        return null;
                    }
                },new Callback2<Void,Void>(){
                    @Override
                    public Void call(Void arg0) {
                        handleManualClick(listener, holder);
                        return null;
                    }}), "ZPLAYAds");
            }
        } catch (Exception e) {
            log.debug(e.toString());
        }
        
        // Build.VERSION.SDK is the API level as a string; plugins are switched on only for level 7
        // and below.
        if (Integer.valueOf(android.os.Build.VERSION.SDK) <= 7) {
            settings.setPluginState(WebSettings.PluginState.ON);
        }

        // wide viewport implies support multiple resolution
        settings.setUseWideViewPort(false);

        // scroll
        if (getParams().get("WEBVIEW_SCROLL_ENABLE") != null) {
            webView.setVerticalScrollBarEnabled(true);
            webView.setHorizontalScrollBarEnabled(true);
        } else {
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
        }

        // lastLaunchTime and launched belong to this client and throttle the CLICK_LAUNCHES branch
        // across navigations.
        webView.setWebViewClient(new WebViewClient() {
        	private long lastLaunchTime;
        	private boolean launched;
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    String ignoreRedirect = getParams().get("IGNORE_REDIRECT");
                    if (ignoreRedirect != null) {
                        if(url.contains(ignoreRedirect)){
                            return true;
                        }
                    }
                    String close = getParams().get("CLOSE_URL");
                    log.debug("close URL "+close);
                    log.debug("URL "+url);
                    log.debug("close URL equals "+String.valueOf(url.equals(close)));
                    // Needs an exact match; a matching close URL is reported as shown and returns
                    // before handleClick, so a close is never counted as a click.
                    if (close != null) {
                        if (url.equals(close)) {
                            if ("true".equals(getParams().get("VIDEO_CALLBACKS_SPECIAL"))) {
                                listener.onVisibilityChanged(false);
                            }
                            
                            listener.onShown();
                            return true;
                        }
                    }
                    
                    log.debug("should override4 "+url);

                    // Every navigation that reaches this point is treated as a click, and
                    // handleClick's flags keep the trackers from firing twice.
                    handleClick(holder);

                    log.debug("should overriding url: " + url);
                    Pattern deepLinkRegex = Pattern.compile(".*?:\\/\\/"); // example china://

                    Matcher matcher = deepLinkRegex.matcher(url);
                    boolean isDeepLink = (matcher.find() && !url.startsWith("http")) ? true : false;
                    log.debug("isDeepLink "+isDeepLink);
                    if(url.contains("intent://")){
                        String[] split =  url.split(";");
                        for(String splitUnit: split){
                            if(splitUnit.startsWith("package=")){
                                String packageName = splitUnit.replace("package=", "");
                                String marketURL = "market://details?id="+packageName;
                                try {
                                    log.debug("marketURL url: " + marketURL);
                                   
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(marketURL));
                                    
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    
                                    showProgressBar(holder);

                                    if ("true".equals(getParams().get("VIDEO_CALLBACKS_SPECIAL"))) {        
                                        listener.onVisibilityChanged(false);
                                   }
                                    
                                    context.startActivity(i);
                                    return true;
                                } catch (ActivityNotFoundException anfe) {
                                    log.error("ERROR:", anfe);
                                    return true;
                                }
                            }
                            
                        }

                        return true;
                    }
                    
                    // Store links and deep links open in another app; the extra click ping under
                    // FIRE_CLICKS_FOR_PLAYSTORE comes on top of the single ping from handleClick.
                    if (url.contains("play.google") || url.contains("market://") || isDeepLink) {
                        try {
                            
                            log.debug("overriding url: " + url);

                            if ("true".equals(getParams().get("FIRE_CLICKS_FOR_PLAYSTORE"))) {
                                UrlPinger.pingWhenReady(new ConnectivityChecker(context), tracker.expandAll(trackingUrls.getClickUrls()));     
                            }
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called on a
                            // Context that is not an Activity, which the constructor does not rule
                            // out.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            
                            showProgressBar(holder);

                            if ("true".equals(getParams().get("VIDEO_CALLBACKS_SPECIAL"))) {        
                                listener.onVisibilityChanged(false);
                            }
                            context.startActivity(i);
                            
                            return true;
                        } catch (ActivityNotFoundException anfe) {
                            log.error("ERROR:", anfe);
                            return true;
                        }
                    } else if(url.contains("mailto:")){
                    	String substring = url;
                    	substring = substring.split(":")[1];
                        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                		        "mailto",substring, null));
                		i.putExtra(Intent.EXTRA_SUBJECT, "");
                		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                       
                       if ("true".equals(getParams().get("VIDEO_CALLBACKS_SPECIAL"))) {        
                            listener.onVisibilityChanged(false);
                       }

                	    // ACTION_SENDTO with a mailto URI limits the choice to mail apps, and the
                	    // chooser lets the user pick one.
                	    context.startActivity(Intent.createChooser(i, "Send email..."));
                	    return true;
                    }else if ("true".equals(getParams().get("CLICK_LAUNCHES"))) {
                    	// The first click always launches; later clicks launch only more than 1000
                    	// ms after the last launch and only without SKIP_SECOND_LAUNCH. A launch
                    	// at t=0 then clicks at 600 and 1200 ms: 600 is refused, 1200 launches.
                    	boolean timePassed =  System.currentTimeMillis()>(lastLaunchTime + 1000);
                    	boolean skipSecondLaunch = "true".equals(getParams().get("SKIP_SECOND_LAUNCH"));
                    	boolean launchOverride = !"false".equals(getParams().get("CLICK_LAUNCHES_LAUNCH_OVERRIDE"));
                        boolean noLaunchOverride = !"false".equals(getParams().get("CLICK_LAUNCHES_NO_LAUNCH_OVERRIDE"));
                    	if(!launched || (timePassed && !skipSecondLaunch)){//not launched yet
                    		launched = true;
                    		lastLaunchTime = System.currentTimeMillis();
                    		
                    		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            showProgressBar(holder);

                            if ("true".equals(getParams().get("VIDEO_CALLBACKS_SPECIAL"))) {        
                                listener.onVisibilityChanged(false);
                           }
                            
                            context.startActivity(i);
                    		// Both override flags are true unless set to exactly "false"; false
                    		// also lets the WebView load the URL in place.
                    		return launchOverride;
                    	}else{
                    	    return noLaunchOverride;
                    	}
                    }
                    // The base WebViewClient returns false, so any other URL loads inside the
                    // WebView.
                    return super.shouldOverrideUrlLoading(view, url);
                } catch (Throwable t) {
                    log.error("ERROR", t);
                }
                // Any Throwable in the checks above is logged and the WebView is left to load the
                // URL.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished can run for every page the WebView loads, so the null check keeps
                // it to one measurement session per renderer.
                if(omsdkEnabled && adSession == null){
                    final Owner owner = Owner.NATIVE;

                    try {
                        AdSessionContext adSessionContext = AdSessionContext.createHtmlAdSessionContext(adEnvironment.getPartner(), view, "");
                        // The impression owner is NATIVE and no video events owner is passed,
                        // matching an HTML display ad.
                        AdSessionConfiguration adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(owner, null, false);
                        adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext);
                        adSession.registerAdView(view); 
                        
                        try {
                            // Marks the close button as a friendly obstruction so measurement does
                            // not count it as covering the ad; a failed lookup is logged and the
                            // session still starts.
                            ViewGroup rootView = (ViewGroup) view.getRootView();
                            boolean contains = NonVastCloseButton.hasCloseButtonDescendant((ViewGroup) rootView);
                            if(contains){
                                
                                View selectedCloseButton = view.getRootView().findViewById(ViewIds.CLOSE_BUTTON);
                                adSession.addFriendlyObstruction(selectedCloseButton);

                            }
                        } catch (Exception e) {
                            
                            log.debug("vast couldn't get close button for omsdk");
                        }
                        
                        log.debug("DEBUG OMSDK adSession.start()");
                        adSession.start();
                        recordImpressionOnLoad(adSession);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } 
                }
            	
                try {
                    // Under VIDEO_CALLBACKS_SPECIAL a finished page is reported to the listener as
                    // onClicked.
                    if ("true".equals(getParams().get("VIDEO_CALLBACKS_SPECIAL"))) {
                        listener.onClicked();
                    }
                    log.debug("onpagefinished");
                    // Under CONSTRUCT_ON_SHOW the loading overlay that onShown added is taken out
                    // once the page has finished.
                    if ("true".equals(WebViewAdRenderer.this.getParams().get("CONSTRUCT_ON_SHOW"))) {
                        if (WebViewAdRenderer.this.webView != null) {
                            WebViewAdRenderer.this.webView.removeView(WebViewAdRenderer.this.rootLayout);
                        }
                    }
                    (new MainThreadHandler()).postDelayed(new Runnable() {
                        public void run() {
                            String javaScript = (String) WebViewAdRenderer.this.getParams().get("ON_PAGE_FINISHED_JS");
                            if (null != javaScript) {
                                WebViewJavaScriptInjector.injectJavaScript(javaScript, WebViewAdRenderer.this.webView);
                            }

                        }
                    }, 10L);

                } catch (Throwable e) {
                    log.error("ERROR", e);
                }
            }
       
        });
        webView.setWebChromeClient(new WebChromeClient(){});
        String prefixzRaw = getParams().get("AD_UNIT_HTML_PREFIX");
        String postfixzRaw = getParams().get("AD_UNIT_HTML_POSTFIX");
        String one = getParams().get("AD_UNIT_HTML_POSTFIX");
        String prefixz = null;
        String postfixz = null;
        
        // Prefix and postfix are used only as a pair; if either is missing both stay null, and the
        // pair has backslashes stripped the same way as the content.
        if (prefixzRaw != null && postfixzRaw != null) {
            prefixz = prefixzRaw.replaceAll("\\\\", "");
            postfixz = postfixzRaw.replaceAll("\\\\", "");
        }

        String html_base_setting = one!=null ? one : null;
        boolean ownHTML = false;
        // ownHTML is true only when the value read into one is exactly "true".
        if (html_base_setting != null) {
            ownHTML = "true".equals(html_base_setting);
        }
        // Matches only the literal "<body>", so a tag with attributes such as <body class="x">
        // counts as no body.
        boolean hasbody = htmlContent.contains("<body>");
        String htmlBase;
        // Four shapes: prefix plus content plus postfix; own html with body, where only the body's
        // inner text is rewrapped; own html without body, left untouched; otherwise the content
        // wrapped in a default black page.
        if (prefixz != null && postfixz != null) {//use our html
            log.debug("htmlBase uses our prefix/postfix html");
            htmlBase = prefixz + htmlContent + postfixz;
            log.debug("added together "+htmlBase);
        } else {
            if (htmlContent.contains("<html>") && ownHTML) {
                log.debug("htmlBase uses its own html");
                if (hasbody) {
            
                   final String beginning;
                   final String ending;
                   if (prefixz == null) {
                       beginning = "<!DOCTYPE HTML><html><head><style type='text/css'>body{background: black}img{position:absolute; left:0; top:0; height: 100%; width: 100%;}div{max-width: 100%; max-height: 100%;}</style></head><body>";
                   } else {
                       beginning = prefixz;
                   }
                   if (postfixz == null) {
                       ending = "</body></html>";
                   } else {
                       ending = postfixz;
                   }
                   {
                       // Six is the length of "<body>". For "<html><body>AB</body></html>" the tag
                       // is found at 6, start is 12, end is 14 and center becomes "AB".
                       int start = htmlContent.indexOf("<body>") + 6;//right at the end of the tag
                       int end = htmlContent.indexOf("</body>", start);
                       String center = htmlContent.substring(start, end);
                       htmlBase = beginning + center + ending;
                   }
            } else {
               log.debug("htmlbase untouched");
               htmlBase = htmlContent;
            }
            } else {
                log.debug("htmlBase uses our html");
                final String beginning = "<!DOCTYPE HTML><html><head><style type='text/css'>body{background: black}img{position:absolute; left:0; top:0; height: 100%; width: 100%;}div{max-width: 100%; max-height: 100%;}</style></head>";
                final String beginning2 = hasbody ? "" : "<body>";
                final String end = hasbody ? "" : "</body>";
                final String end2 = "</html>";
                // Body tags are added only when missing; "<p>x</p>" becomes the default head
                // followed by "<body><p>x</p></body></html>".
                htmlBase = beginning + beginning2 + htmlContent + end + end2;
            }
        }
         
        // USE_HTMLBASE and UNESCAPE_SPECIAL act on the key being present, whatever its value;
        // USE_HTMLBASE loads the content without any wrapper.
        if(getParams().containsKey("USE_HTMLBASE")){
            log.debug("use htmlbase");
            finalHtml = htmlContent;
        }else if(getParams().containsKey("UNESCAPE_SPECIAL")){
            String intermediate = htmlBase.replaceAll("u003d", "=").replaceAll("u0026", "&");
            // Strips a leading "CDATA[" and a trailing "]]>", so "CDATA[<div></div>]]>" becomes
            // "<div></div>"; the tail is trimmed only when the head matched.
            if(intermediate.startsWith("CDATA[")){
            intermediate = intermediate.substring("CDATA[".length(), intermediate.length());
            if(intermediate.endsWith("]]>")){
                intermediate = intermediate.substring(0, intermediate.length() - ("]]>".length()));
            }
            
            }
            finalHtml = intermediate;
        }else{
            finalHtml = htmlBase;
        }
                        if ("true".equals(getParams().get("SHOW_LOGS"))) {
                        log.debug("CONTENTLOGZ URLFINALBASE:");
                        for (int i = 0; i < finalHtml.length(); i += 2048) {
                        log.debug(finalHtml.substring(i, Math.min(finalHtml.length(), i + 2048)));
                        }

                        }
        
        // Loads the markup into the main WebView, except under CONSTRUCT_ON_SHOW, where onShown
        // loads it; with CONSTRUCT_ON_SHOW and PRE_RENDER it loads a hidden copy in a second
        // WebView instead.
        final Callback2 callback = new Callback2<Void, Void>() {

            @Override
            public Void call(Void nothing) {
                if(!"true".equals(getParams().get("CONSTRUCT_ON_SHOW"))){
                    log.debug("CONSTRUCT_ON_SHOW IS FALSE");
                    String baseUrl = getParams().get("BASE_URL");
                    // A blank or whitespace-only BASE_URL is treated as none, so the page loads
                    // without a base URL.
                    if(baseUrl == null || baseUrl.trim().equals("")){
                        baseUrl = null;
                    }
                    
                    SolicitEngine.logLong("finalBase ", finalHtml);
                    if(omsdkEnabled){
                        try {
                            // The measurement script goes into the markup before loading; if
                            // injection throws, the error is logged and the page is not loaded on
                            // this path.
                            String injectScriptContentIntoHtml = ScriptInjector.injectScriptContentIntoHtml(omsdkPartner, finalHtml);
                            webView.loadDataWithBaseURL(baseUrl, injectScriptContentIntoHtml, "text/html", "UTF-8", "");
                        } catch (IllegalArgumentException e) {
                            log.error("ERROR with omsdk", e);
                        } catch (IllegalStateException e) {
                            log.error("ERROR with omsdk", e);
                        }
                    }else{
                        webView.loadDataWithBaseURL(baseUrl, finalHtml, "text/html",
                                "UTF-8", null);
                    }
                    

                }else if ("true".equals(getParams().get("PRE_RENDER"))) {
                    log.debug("pre rendering");
                    // This second WebView is never added to a layout here; it loads the same
                    // markup so its resources are fetched ahead of time.
                    WebView wv = new WebView(context);
                    wv.getSettings().setJavaScriptEnabled(true);
                    wv.setWebViewClient(new WebViewClient(){
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            log.debug("pre render done ");
                            
                            // Uses the same null guard as the main client, so whichever WebView
                            // finishes first creates the one measurement session, registered on
                            // that view.
                            if(omsdkEnabled && adSession == null){
                                final Owner owner = Owner.NATIVE;

                                try {
                                    AdSessionContext adSessionContext = AdSessionContext.createHtmlAdSessionContext(adEnvironment.getPartner(), view, "");
                                    AdSessionConfiguration adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(owner, null, false);
                                    adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext);
                                    adSession.registerAdView(view); 
                                    
                                    try {
                                        ViewGroup rootView = (ViewGroup) view.getRootView();
                                        boolean contains = NonVastCloseButton.hasCloseButtonDescendant((ViewGroup) rootView);
                                        if(contains){
                                            
                                            View selectedCloseButton = view.getRootView().findViewById(ViewIds.CLOSE_BUTTON);
                                            adSession.addFriendlyObstruction(selectedCloseButton);

                                        }
                                    } catch (Exception e) {
                                        
                                        log.debug("vast couldn't get close button for omsdk");
                                    }
                                    
                                    log.debug("DEBUG OMSDK adSession.start() 2");
                                    adSession.start();
                                    recordImpressionOnLoad(adSession);
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                } 
                            }
                            
                        }
                        @Override
                        public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                            super.onReceivedError(view, errorCode, description, failingUrl);
                            log.debug("error:"+failingUrl);
                        }
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            log.debug("swallowing "+url);
                            return true;
                        }
                        @Override
                        public void onLoadResource(WebView view, String url) {
                            super.onLoadResource(view, url);
                            log.debug("resource "+url);
                        }
                        @SuppressLint("NewApi")
                        @Override
                        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                     String  url) {
                        log.debug("shouldInterceptRequest "+url);
                            String blacklist = getParams().get("PRE_RENDER_BLACKLIST");
                            if(blacklist != null && !blacklist.equals("")){
                                String[] blacklisted = blacklist.split("!!!");
                                for(String blacked:blacklisted){
                                    Pattern pattern = Pattern.compile(blacked);
                                    Matcher matcher = pattern.matcher(url);
                                    if(matcher.find()){
                                        log.debug("overriding "+url);
                                        ByteArrayInputStream is = new ByteArrayInputStream("{}".getBytes());
                                        return new WebResourceResponse("application/json","UTF-8",is);
                                    }
                                }
                                    
                            }
                            
                            // The base implementation returns null, which lets the request go to
                            // the network as usual.
                            return super.shouldInterceptRequest(view, url);
                        }
                       
                    });
                    String baseUrl = getParams().get("BASE_URL");
                    if(baseUrl == null || baseUrl.trim().equals("")){
                        baseUrl = null;
                    }
                    SolicitEngine.logLong("finalBase ", finalHtml);
                    
                    if(omsdkEnabled){
                        try {
                            String injectScriptContentIntoHtml = ScriptInjector.injectScriptContentIntoHtml(omsdkPartner, finalHtml);
                            wv.loadDataWithBaseURL(baseUrl, injectScriptContentIntoHtml, "text/html", "UTF-8", "");
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }else{
                    
                        wv.loadDataWithBaseURL(baseUrl, finalHtml, "text/html",
                                "UTF-8", null);

                    }

                }
                return null;
            }
            
        };
        webView.bringToFront();
        webView.requestFocus(View.FOCUS_DOWN);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // Compared ignoring case, so "TRUE" and "true" both enable manual clickthrough.
        final boolean manualClickthrough = "true".equalsIgnoreCase(getParams().get("MANUAL_CLICKTHROUGH"));
        // A tap delivers ACTION_DOWN and then ACTION_UP, so this block runs for each of them.
        // Returning false passes the event on to the WebView so the page still gets the tap.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_DOWN:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        interactionListener.onShown();
                                        
                        if(manualClickthrough){
                          handleManualClick(listener,holder);
                      }
                        break;
                }

                return false;
            }
        });
        webView.setBackgroundColor(Color.BLACK);
        // The width comes from AD_UNIT_SIZE_WIDTH, else AD_SPACE_WIDTH, and the height from
        // AD_UNIT_SIZE_HEIGHT, else AD_SPACE_HEIGHT; a value such as " 320 " is trimmed, parsed as
        // dp and converted by DimensionUtils.dpToPx. A value that does not parse is logged and
        // leaves that side at WRAP_CONTENT.
        if (getParams().get("WEBVIEW_SIZE_MEASURED") != null) {
            int measuredWidth = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            int measuredHeight = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

            {
                String ad_unit_height = getParams().get("AD_UNIT_SIZE_WIDTH");
                String adspacewidth = getParams().get("AD_UNIT_SIZE_HEIGHT");
                if (ad_unit_height == null) {
                    ad_unit_height = getParams().get("AD_SPACE_WIDTH");
                }
                if (adspacewidth == null) {
                    adspacewidth = getParams().get("AD_SPACE_HEIGHT");
                }

                log.info(" ad content width "+ ad_unit_height);
                log.info("ad content height "+ adspacewidth);
                if (ad_unit_height != null) {
                    try {
                        measuredWidth = DimensionUtils.dpToPx(context.getResources(), Integer.parseInt(ad_unit_height.trim()));
                    } catch (NumberFormatException e) {
                        log.error("ERROR:",e);
                    }
                }
                if (adspacewidth != null) {
                    try {
                        measuredHeight = DimensionUtils.dpToPx(context.getResources(), Integer.parseInt(adspacewidth.trim()));
                    } catch (NumberFormatException e) {
                        log.error("ERROR:",e);
                    }
                }
            }

            // The aspect-fit and scaling layouts receive the WebView and the load callback; only
            // the plain container branch calls the callback here. The scaling layout also needs
            // API 11 or later.
            if ("true".equals(getParams().get("DYNAMIC_FILL_SIZE"))) {
                log.debug("dynamic fill size");
                holder.set(new AspectFitLayout(context, measuredWidth, measuredHeight, webView, callback));
            } else if ("true".equals(getParams().get("WEBVIEW_SIZE_MEASURED_SCALED")) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    log.debug("webview size measured scaled");
                    holder.set(new ScalingLayout(context, measuredWidth, measuredHeight, webView, callback));
            }else{
                
                RelativeLayout.LayoutParams webviewParams = new RelativeLayout.LayoutParams(measuredWidth, measuredHeight);
                if(!"true".equals(getParams().get("NOT_CENTERED"))){
                    log.debug("centered in parent 1");
                    webviewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                }
                final RelativeLayout mainContainer = new RelativeLayout(context);
                // The page load starts before the WebView is added to its container.
                callback.call(null);
                holder.set(mainContainer);
                mainContainer.addView(webView, webviewParams);
            
            }
        } else {
            RelativeLayout.LayoutParams webviewParams;
            int ycoord;
            int xcoord2;
            // Presence alone picks WRAP_CONTENT for both sides; otherwise the WebView fills its
            // container in both directions.
            if(getParams().get("WEBVIEW_SIZE_WRAP_CONTENT") != null){
                ycoord = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
                log.debug("wrapping content");
            }else{
                ycoord = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            }
            
            xcoord2 = ycoord; 
            
            webviewParams = new RelativeLayout.LayoutParams(xcoord2, ycoord);
            
            if(!"true".equals(getParams().get("NOT_CENTERED"))){
                log.debug("centered in parent 2");
                webviewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            }

            final RelativeLayout mainContainer = new RelativeLayout(context);
            holder.set(mainContainer);
            callback.call(null);
            mainContainer.addView(webView, webviewParams);
        }

        // Resets the WebView's layout inside whichever container holder now holds, overriding the
        // sizes chosen above.
        if("true".equals(getParams().get("MATCH_PARENT"))){
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            if(!"true".equals(getParams().get("NOT_CENTERED"))){
                log.debug("centered in parent 3");
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
            }
            holder.get().updateViewLayout(webView, params);
        }
        // Only the exact value "true" makes the container transparent; anything else leaves it
        // black.
        String transparant = getParams().get("BACKGROUND_TRANSPARENT");
        if ("true".equals(transparant)) {
            (holder.get()).setBackgroundColor(Color.TRANSPARENT);
        } else {
            (holder.get()).setBackgroundColor(Color.BLACK);
        }
        // The listener gets the container and an event listener whose onShown widens both the
        // container and the WebView to fill their parents, and whose onClosed tears the ad down.
        listener.onAdLoaded(new ViewAdView(adEnvironment, holder.get()), new AdEventListener2() {
            @Override
            public void onShown() {
                fillParent(holder.get());
                fillParent(webView);
            }

            @Override
            public void onClosed() {
                log.debug("onDismissed url render engine");
                // Finishing and clearing the session means a second close does not finish it
                // again.
                if(omsdkEnabled && adSession != null){
                    adSession.finish();
                    adSession = null;
                }
                String javaScript = getParams().get("ON_DISMISSED_JS");
                if (null != javaScript) {
                    WebViewJavaScriptInjector.injectJavaScript(javaScript, webView);
                }
                // The blank load waits 1000 ms after the dismiss script was injected, so the page
                // is not replaced the moment the script is handed to it.
                new MainThreadHandler(Looper.getMainLooper()).postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        if(webView != null){
                            webView.loadUrl("");
                        }
                    }}, 1000);
                // Close URLs are pinged on every close, after the macros have been expanded.
                UrlPinger.pingWhenReady(new ConnectivityChecker(context),tracker.expandAll(trackingUrls.getCloseUrls()));
            }
           
        },tracker);
    }
    /**
     * Pings the click URLs unless FIRE_CLICKS_FOR_MANUAL_CLICKTHROUGH is exactly "false", then
     * opens CLICK_PROPERTY on the main thread; a missing or blank destination only pings. It is
     * also reached through the JavaScript bridge, which may call in off the main thread.
     */
    private void handleManualClick(final AdLoadListener listener,final AdResultHolder<RelativeLayout> holder ) {
        try{
            log.debug("handleManualClickthrough");
            if(!"false".equals(getParams().get("FIRE_CLICKS_FOR_MANUAL_CLICKTHROUGH"))){
                UrlPinger.pingWhenReady(new ConnectivityChecker(context), tracker.expandAll(trackingUrls.getClickUrls()));
            }
            final String clickDestUrl = getParams().get("CLICK_PROPERTY");
            log.debug("handleManualClickthrough manualClickDestURL = " + clickDestUrl);
        if(clickDestUrl != null && !clickDestUrl.trim().isEmpty()){
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable(){
                @Override
                public void run() {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(clickDestUrl));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    showProgressBar(holder);
                    if ("true".equals(getParams().get("VIDEO_CALLBACKS_SPECIAL"))) {
                        listener.onVisibilityChanged(false);
                    }

                    try {
                        // The posted runnable has its own catch because the outer try has already
                        // returned by the time this runs.
                        context.startActivity(i);
                    } catch (ActivityNotFoundException anfe) {
                        log.error("ERROR:", anfe);
                    }
                }});
        }}
        catch (ActivityNotFoundException anfe) {
            log.error("ERROR:", anfe);
        }
    }
    /**
     * Runs its body only once per renderer: it reports the interaction, pings the click URLs
     * unless DONT_FIRE_CLICK_TRACKERS is "true" in any case, and under CLICK_FREELY widens the
     * WebView to fill its container.
     */
    private void handleClick(AdResultHolder<RelativeLayout> holder) {
        if(!clickTracked && !clickFired){
            clickFired = true;
            clickTracked = true;
            interactionListener.onShown();
                            
            if(!"true".equalsIgnoreCase(getParams().get("DONT_FIRE_CLICK_TRACKERS"))){
                UrlPinger.pingWhenReady(new ConnectivityChecker(context), tracker.expandAll(trackingUrls.getClickUrls()));
            }
            if("true".equals(getParams().get("CLICK_FREELY"))){
                RelativeLayout.LayoutParams webviewParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                webviewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                holder.get().updateViewLayout(webView, webviewParams);
            }
        }
    }
    /**
     * Starts false; it is set together with clickFired in handleClick.
     */
    private boolean clickTracked;

    /**
     * Needs holder to be set, as it is once render has run; the spinner is centred in the
     * container and set to GONE after 2000 ms, but stays in the layout.
     */
    private void showProgressBar(final AdResultHolder<RelativeLayout> holder) {
        RelativeLayout.LayoutParams progressBarParam = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBarParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        final ProgressBar progress = new ProgressBar(context);
        progress.setVisibility(View.VISIBLE);
        holder.get().addView(progress, progressBarParam);
        Handler mainThreadHandler = new MainThreadHandler(Looper.getMainLooper());
        mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.GONE);
            }
        }, 2000);
    }

    /**
     * Does nothing when the view has no parent or the parent is not a ViewGroup; the view's layout
     * params must be RelativeLayout.LayoutParams or the cast throws.
     */
    public static void fillParent(View view) {
        final ViewParent pIn2 = view.getParent();
        if (pIn2 != null && pIn2 instanceof ViewGroup) {
            RelativeLayout.LayoutParams pLayoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            pLayoutParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            pLayoutParams.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            final ViewGroup pIn = (ViewGroup) pIn2;
            pIn.updateViewLayout(view, pLayoutParams);
        }
    }

    /**
     * Posted to the main thread by the task render queues, so it runs only after load has started
     * the queue. Under CONSTRUCT_ON_SHOW the page is first loaded here, with the loading overlay
     * inside the WebView.
     */
    private void onShown() {
        log.debug("do shown shit");
        
        if ("true".equals(getParams().get("CONSTRUCT_ON_SHOW"))) {
            if (webView != null && finalHtml != null) {
                log.debug("CONSTRUCT_ON_SHOW HIT");
                webView.addView(rootLayout);
                String baseUrl = getParams().get("BASE_URL");
                if(baseUrl == null || baseUrl.trim().equals("")){
                    baseUrl = null;
                }
                SolicitEngine.logLong("finalBase ", finalHtml);
                if(omsdkEnabled){    
                    try {
                        String injectScriptContentIntoHtml = ScriptInjector.injectScriptContentIntoHtml(omsdkPartner, finalHtml);
                        webView.loadDataWithBaseURL(baseUrl, injectScriptContentIntoHtml, "text/html", "UTF-8", "");
                        
                    } catch (IllegalArgumentException e) {
                        
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }else{
                    webView.loadDataWithBaseURL(baseUrl, finalHtml, "text/html",
                            "UTF-8", null);
                }
            }
        }

        // ON_SHOWN_JS_TIMER gives the delay in milliseconds; "500" waits 500 ms, and a value that
        // is not a whole number throws NumberFormatException from here.
        int delay = 200; // setting the default delay to be 200ms
        String onShownJSDelay = getParams().get("ON_SHOWN_JS_TIMER");
        if(null != onShownJSDelay)
            delay = Integer.parseInt(getParams().get("ON_SHOWN_JS_TIMER"));

        (new MainThreadHandler()).postDelayed(new Runnable() {
            public void run() {
                String javaScript = getParams().get("ON_SHOWN_JS");
                if (null != javaScript) {
                    WebViewJavaScriptInjector.injectJavaScript(javaScript, webView);
                }

            }
        }, delay);
        // Skipped when DONT_FIRE_IMP_TRACKERS is set or when IMPRESSIONS_ON_LOAD already pinged in
        // the constructor, both compared ignoring case.
        if (!"true".equalsIgnoreCase(getParams().get("DONT_FIRE_IMP_TRACKERS")) && !"true".equalsIgnoreCase(getParams().get("IMPRESSIONS_ON_LOAD"))) {//only if already has not happened
            UrlPinger.pingWhenReady(new ConnectivityChecker(context), tracker.expandAll(trackingUrls.getImpressionUrls()));
            if(omsdkEnabled){
                AdEvents adEvents;
                try{
                    adEvents = AdEvents.createAdEvents(adSession);
                    adEvents.impressionOccurred();
                }catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            
        }
        
        // The close button is hidden last, after the page has been loaded and the impression
        // handled.
        NonVastCloseButton.hideNonVastCloseButton(webView, getParams());
        
    }

    @Override
    public void load() {
        tracker.markStart();
        log.debug("ad view shown");
        taskQueue.start();
    }
}

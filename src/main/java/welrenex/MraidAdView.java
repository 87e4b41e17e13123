package welrenex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.iab.omid.library.iqzone.ScriptInjector;
import com.iab.omid.library.iqzone.adsession.AdEvents;
import com.iab.omid.library.iqzone.adsession.AdSession;
import com.iab.omid.library.iqzone.adsession.AdSessionConfiguration;
import com.iab.omid.library.iqzone.adsession.AdSessionContext;
import com.iab.omid.library.iqzone.adsession.Owner;
import com.welrenex.imd.MraidInterface;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Renders an MRAID ad inside a WebView and handles the mraid:// commands it sends.
 */
public class MraidAdView extends BaseRenderRequest {
	private static final Logger logger = LoggerFactory.getLogger(MraidAdView.class);
	private final AdConfig3 environment;
	private final AdRenderListener listener;
	private AdLoadListener adListener;
	/**
	 * Wraps the shared executor; load() hands it the task that posts onAdShown to the main thread,
	 * and show() calls its start().
	 */
	private final DeferredExecutor taskRunner;
	private RelativeLayout rootLayout;
	/**
	 * Creative WebView, assigned only in load(); loadHtml attaches it to rootLayout, and every
	 * JavaScript injection in this class targets it.
	 */
	private ProxyWebView mraidWebView;
	/**
	 * Created only by playVideo; blanked during the delayed dismiss teardown.
	 */
	private WebView videoWebView;
	private Context context;
	private TrackingUrls trackingUrls;
	private final MacroExpander tracker;
	/**
	 * Loading overlay that onAdShown adds to the WebView under CONSTRUCT_ON_SHOW; onPageFinished
	 * removes it.
	 */
	private final RelativeLayout containerLayout;
	private final ScreenMetrics screenMetrics;
	/**
	 * Null until setState is first called; resize treats null the same as DEFAULT.
	 */
	private ViewState state;
	/**
	 * Final HTML that loadHtml hands to the WebView; load() fills it before any call to loadHtml.
	 */
	private String htmlBase;
	private ExecutorService executor;
	private AdEventListener2 viewCallbacks;
	private String omsdkScript;
	/**
	 * Ends up true only when the flag parses as true and a script was found, so loadHtml can rely
	 * on omsdkScript being non-null.
	 */
	private boolean omsdkEnabled = false;
	/**
	 * Created on the first onPageFinished, then finished and reset to null in onDismissed.
	 */
	private AdSession adSession;
	
	/**
	 * Reads the flags, builds the tracking helpers and screen metrics, and optionally fires
	 * impressions; the WebView itself is built later in load().
	 */
	public MraidAdView(Context context, AdConfig3 environment, Map<String, String> params, final AdRenderListener listener, ExecutorService executor) {
		super(params);
		
		this.taskRunner = new DeferredExecutor(executor);
		this.environment = environment;
		this.executor = executor;
		
		try {
			// Boolean.parseBoolean yields false for null or any text other than "true" in any
			// case, so a missing flag leaves OMSDK off.
			omsdkEnabled = Boolean.parseBoolean(getParams().get("OMSDK_ENABLED"));
		} catch (Exception e) {
			logger.debug("Unable to parse OMSDK_ENABLED: " + e);
		}
		
		if (omsdkEnabled) {
			omsdkScript = ContextHolder.getInstance(environment).getOmsdkScript();
			// OMSDK stays on only when a script is available.
			omsdkEnabled = (omsdkScript != null);
		}
		
		if ("".equals("dev")) {
			Handler handler = new MainThreadHandler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						WebView.setWebContentsDebuggingEnabled(true);
					}
				}
			});
		}

		this.listener = listener;
		this.context = context;
		
		trackingUrls = new TrackingUrls(params);
		
		// The overlay is built once per instance and reused by onAdShown.
		containerLayout = (RelativeLayout) new LoadingOverlayInflater(context).createView();
		containerLayout.setBackgroundColor(Color.BLACK);
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Used by resize to turn dp into px and to supply the default and maximum ad rectangles.
		screenMetrics = new ScreenMetrics(context, metrics.density);
	
		// Turns on cookies for the whole process, file-scheme cookies included, not just for this
		// ad's WebView.
		if ("true".equals(getParams().get("ENABLE_COOKIES_GLOBAL"))) {
			CookieManager cookieManager = CookieManager.getInstance();
			CookieManager.setAcceptFileSchemeCookies(true);
			
			cookieManager.setAcceptCookie(true);
			cookieManager.acceptCookie();
		}
		
		// Fixed at construction, so the provider reports milliseconds since this object was
		// created; built at 1000 ms and asked at 3500 ms it returns 2500.
		final long startTime = System.currentTimeMillis();
		tracker = new MacroExpander(getParams(), new TimeProvider() {
			public Long elapsed() {
				return System.currentTimeMillis() - startTime;
			}

			@Override
			public Object get() {
				return elapsed();
			}
		});
		
		// Impressions fire either here, when IMPRESSIONS_ON_LOAD is "true" in any case, or in
		// onAdShown otherwise, since onAdShown checks the same flag negated.
		if ("true".equalsIgnoreCase(getParams().get("IMPRESSIONS_ON_LOAD"))) {
			UrlPinger.pingWhenReady(new ConnectivityChecker(context), tracker.expandAll(trackingUrls.getImpressionUrls()));
			
			// Exceptions from the measurement library are logged and not passed on, so
			// construction still completes.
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
	
	@Override
	public void load(final AdLoadListener listener) {
		// Stored first because loadHtml and executeCommand read adListener.
		adListener = listener;

		// onAdShown touches views, so the task re-posts it to the main looper instead of running
		// it on the executor thread.
		taskRunner.execute(new Runnable() {
			@Override
			public void run() {
				new MainThreadHandler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onAdShown();	
					}
				});
			}
		});

		logger.debug("creating mraid ad");
		
		rootLayout = new RelativeLayout(context);
		rootLayout.setBackgroundColor(Color.BLACK);
		
		// Pauses the WebView when it leaves the window and resumes it when it returns, calling
		// onPause and onResume by reflection; every failure is only logged.
		mraidWebView = new ProxyWebView(context, executor) {
			@Override
			protected void onDetachedFromWindow() {
				super.onDetachedFromWindow();
				logger.debug("detached, pausing webview");

				try {
					Method m = mraidWebView.getClass().getMethod("onPause", (Class[]) null);
					m.invoke(mraidWebView, (Object[]) null);
				} catch (java.lang.reflect.InvocationTargetException e1) {
					logger.error("Error in onPause mraid webview<1>: " + e1.getMessage());
				} catch (java.lang.NoSuchMethodException e2) {
					logger.error("Error in onPause mraid webview<2>: " + e2.getMessage());
				} catch (IllegalAccessException e3) {
					logger.error("Error in onPause mraid webview<3>: " + e3.getMessage());
				} catch (IllegalArgumentException e4) {
					logger.error("Error in onPause mraid webview<4>: " + e4.getMessage());
				} catch (Throwable t) {
					logger.error("Error in onPause mraid webview<4>: " + t.getMessage());
				}
			}

			@Override
			protected void onAttachedToWindow() {
				super.onAttachedToWindow();
				logger.debug("attached, resuming webview");

				try {
					Method m = mraidWebView.getClass().getMethod("onResume", (Class[]) null);
					m.invoke(mraidWebView, (Object[]) null);
				} catch (java.lang.reflect.InvocationTargetException e1) {
					logger.error("Error in onResume mraid webview<1>: " + e1.getMessage());
				} catch (java.lang.NoSuchMethodException e2) {
					logger.error("Error in onResume mraid webview<2>: " + e2.getMessage());
				} catch (IllegalAccessException e3) {
					logger.error("Error in onResume mraid webview<3>: " + e3.getMessage());
				} catch (IllegalArgumentException e4) {
					logger.error("Error in onResume mraid webview<4>: " + e4.getMessage());
				} catch (Throwable t) {
					logger.error("Error in onPause mraid webview<4>: " + t.getMessage());
				}
			}
		};
		
		// Unlike the global flag above, this allows third-party cookies for this WebView only.
		if ("true".equals(getParams().get("ENABLE_COOKIES"))) {
			CookieManager.getInstance().acceptThirdPartyCookies(mraidWebView);
		}
		
		// Built before any onAdLoaded call, because each such call passes viewCallbacks on.
		viewCallbacks = createViewCallbacks();
                
		// Passing true also clears the disk cache.
		mraidWebView.clearCache(true);
		mraidWebView.setFocusable(true);
		
		mraidWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mraidWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mraidWebView.setScrollContainer(true);
		
		if ("true".equals(getParams().get("MIXED_CONTENT"))) {
			mraidWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		
		mraidWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		
		WebSettings webSettings = mraidWebView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setJavaScriptEnabled(true);
		
		// NoSuchMethodError is swallowed so that runtimes without this setter still load the ad.
		try {
			webSettings.setMediaPlaybackRequiresUserGesture(false);
		} catch (NoSuchMethodError e) {
			logger.warn("NO SUCH METHOD SWALLOW", e);
		}
		
		// Build.VERSION.SDK is the API level as a string; plugins are switched on only for level 7
		// or below.
		if (Integer.valueOf(Build.VERSION.SDK).intValue() <= 7) {
			webSettings.setPluginState(WebSettings.PluginState.ON);
		}
		
		webSettings.setUseWideViewPort(false);
		mraidWebView.setVerticalScrollBarEnabled(false);
		mraidWebView.setHorizontalScrollBarEnabled(false);

		mraidWebView.setWebViewClient(new WebViewClient() {
			// Click-launch debounce state, shared by every navigation this client sees.
			private long lastClickTime;
			private boolean clickLaunched;
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					logger.debug("should override2 " + url);
					if (url == null)
						return false;

					String closeUrl = (String) getParams().get("CLOSE_URL");
					logger.debug("close URL " + closeUrl);
					logger.debug("URL " + url);
					logger.debug("close URL equals " + url.equals(closeUrl));

					// Only an exact match with CLOSE_URL counts; the ad then reports shown, and
					// visibility false first if VIDEO_CALLBACKS_SPECIAL is "true".
					if (closeUrl != null && url.equals(closeUrl)) {
						if ("true".equals(getParams().get("VIDEO_CALLBACKS_SPECIAL"))) {
							listener.onVisibilityChanged(false);
						}
						listener.onShown();
						return true;
					}
					
					if (null == getParams().get("DONT_FIRE_CLICK_TRACKERS_MRAID") && (!url.startsWith("mraid:") || url.startsWith("mraid://open"))) {
						UrlPinger.pingWhenReady(new ConnectivityChecker(context), tracker.expandAll(trackingUrls.getClickUrls()));
					}
					
					URI oURI = null;
					try {
						// An unparseable URL leaves oURI null and falls through to the plain
						// string checks below.
						oURI = new URI(url);
					} catch (URISyntaxException e) {
						logger.error("URIException:", e);
					}
					
					String protocol = null, command = null;
					if (oURI != null) {
						protocol = oURI.getScheme();
						command = oURI.getHost();
						oURI.getPath();

						if ("mraid".equals(protocol)) {
							Map<String, String> params = new HashMap<String, String>();
							try {
								Map<String, String> map = parseMraidParams(oURI, MraidAdView.this.listener);
			
								if (map != null) {
									params.putAll(map);
									if ("true".equalsIgnoreCase(getParams().get("SHOW_LOGS"))) {
										logger.debug("paramsSplit = " + map);
										logger.debug("params = " + params);
									}
								}
							} catch (UnsupportedEncodingException uee) {
								logger.error("ERROR:", uee);
							}
			
							executeCommand(command, context, params);
							return true;
						}
					}
					
					// A substring match anywhere in the URL, so a web link with "play.google" in
					// its query also goes to ACTION_VIEW; launch errors are logged and the URL is
					// still consumed.
					if (url.contains("play.google") || url.contains("market://")) {
						try {
							logger.debug("overriding url: " + url);
							Uri playUri = Uri.parse(url);
							
							Intent goToMarket = new Intent(Intent.ACTION_VIEW, playUri);
							goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(goToMarket);
							return true;
						} catch (Exception e) {
							logger.error("ERROR:", e);
							return true;
						}
					} else if (url.contains("mailto:")) {
						String[] parts = url.split(":");
						String to = parts[1];
						Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
						emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
						return true;
					}
					
					// With CLICK_LAUNCHES, a launch at t=0 opens the browser, a click at t=600 ms
					// is suppressed, and one at t=1500 ms opens again unless SKIP_SECOND_LAUNCH is
					// "true", which suppresses every launch after the first.
					if ("true".equals(getParams().get("CLICK_LAUNCHES"))) {
						boolean shouldLaunch = System.currentTimeMillis() > (lastClickTime + 1000);
						boolean noOverride = "true".equals(getParams().get("SKIP_SECOND_LAUNCH"));
						// Both overrides default to true; only the exact text "false" turns them
						// off.
						boolean launchOverride = !"false".equals(getParams().get("CLICK_LAUNCHES_LAUNCH_OVERRIDE"));
						boolean dontLaunchOverride = !"false".equals(getParams().get("CLICK_LAUNCHES_NO_LAUNCH_OVERRIDE"));
						
						if (clickLaunched && (shouldLaunch == false || noOverride == true)) {
							return dontLaunchOverride;
						} else {
							clickLaunched = true;
							lastClickTime = System.currentTimeMillis();
							
							Intent goToBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							goToBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(goToBrowser);
							
							if (launchOverride) {
								MraidAdView.this.listener.onClicked();
							}
							
							return launchOverride;
						}
					} else {
						// Without CLICK_LAUNCHES the default WebViewClient answer applies, letting
						// the WebView navigate.
						return super.shouldOverrideUrlLoading(view, url);
					}
				} catch(Throwable t) {
					logger.error("ERROR:", t);
					return false;
				}
			}
			
			@Override
			public void onPageFinished(WebView webView, String url) {
				super.onPageFinished(webView, url);
				
				if (omsdkEnabled) {
					if (adSession == null) {
						Owner impressionOwner = Owner.NATIVE;
						
						try {
							AdSessionContext mediaContext = AdSessionContext.createHtmlAdSessionContext(environment.getPartner(), webView, "");
							// Impressions are owned by the native side, which is why this class
							// calls AdEvents.impressionOccurred from Java.
							AdSessionConfiguration config = AdSessionConfiguration.createAdSessionConfiguration(impressionOwner, null, false);
							adSession = AdSession.createAdSession(config, mediaContext);
							
							adSession.registerAdView(webView);
							try {
		                        // The close button is registered as a friendly obstruction so it
		                        // does not count against viewability; a failed lookup is only
		                        // logged.
		                        if (NonVastCloseButton.hasCloseButtonDescendant((ViewGroup) mraidWebView.getRootView())) {
		                            View contentLayout = webView.getRootView();
		                            View closeButton = contentLayout.findViewById(ViewIds.CLOSE_BUTTON);
		                            adSession.addFriendlyObstruction(closeButton);
		                        }
		                    } catch (Exception e) {
		                        logger.debug("mraid couldn't get close button for omsdk");
		                    }
							
							adSession.start();
							recordImpressionOnLoad(adSession);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
					}
				}
				
				try {	
					mraidWebView.removeView(containerLayout);
					
					// With CREATE_ON_LOADED, onAdLoaded is reported here, after the page has
					// finished, instead of from load().
					if ("true".equals(getParams().get("CREATE_ON_LOADED"))) {
						listener.onAdLoaded(new ViewAdView(environment, rootLayout), viewCallbacks, tracker);
					}
					
					// The script passes the first video's src and the page's click_url to
					// MraidInterface.loadVideo and pauses it, or calls noVideoFound; it also hides
					// the first LM_spinner element. When this key exists, load() skips its own
					// onAdLoaded.
					if (getParams().containsKey("JAVASCRIPT_INJECTION_ON_PAGE_FINISHED")) {
						String video = "(function () {" +
								"var videos = document.getElementsByTagName('video');" +
								"if (videos.length > 0) {" +
								"window.MraidInterface.loadVideo(videos[0].src, click_url);" +
								"videos[0].pause();" +
								"} else {" +
								"window.MraidInterface.noVideoFound();" +
								"} " +
								"var loadings = document.getElementsByClassName('LM_spinner');" +
								"if (loadings.length > 0) {" +
								"loadings[0].style.display = 'none';" +
								"}" +
								"})()";

						WebViewJavaScriptInjector.injectJavaScript(video, mraidWebView);
					}
					
					if (getParams().containsKey("JAVASCRIPT_INJECTION_ON_PAGE_FINISHED_VALUE")) {
						WebViewJavaScriptInjector.injectJavaScript(getParams().get("JAVASCRIPT_INJECTION_ON_PAGE_FINISHED_VALUE"), mraidWebView);
					}
				} catch (Throwable t) {
					logger.error("ERROR:", t);
				}
			}
		});
		
		// Only logs console output, flagging the case where the page cannot call into
		// MraidInterface.
		mraidWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				try {
					logger.debug("console message " + consoleMessage.message() + " " + consoleMessage.lineNumber());
					
					if (consoleMessage.message().contains("MraidInterface") && consoleMessage.message().contains("not a function")) {
						logger.debug("Error with finding the MraidInterface - check if proguard is configured properly");
					}
				} catch (Throwable t) {
					logger.error("ERROR:", t);
				}
				
				return super.onConsoleMessage(consoleMessage);
			}
		});
		
		// A null value ends load() with a RenderException in the final else branch.
		final String mraid = getParams().get("WEBVIEW_CONTENT");
		
		if ("true".equals(getParams().get("SHOW_LOGS"))) {
			logger.debug("CONTENTLOGZ ORIGINALCONTENTMRAID:");
			// Logs in 2048-character chunks; 5000 characters log as 0–2048, 2048–4096 and
			// 4096–5000.
			for (int i = 0; i < mraid.length(); i += 2048) {
				logger.debug(mraid.substring(i, Math.min(mraid.length(), i + 2048)));
			}
		}
		
		if (mraid != null) {
			String content;
			
			if ("true".equals(getParams().get("DONT_ESCAPE_RAW"))) {
				content = getParams().get("WEBVIEW_CONTENT");
			} else {
				// The regex matches a single backslash, so every backslash is removed: <a
				// href=\"x\"> becomes <a href="x">.
				content = getParams().get("WEBVIEW_CONTENT").replaceAll("\\\\", "");
			}
			
			String adUnitHtmlPrefix = getParams().get("AD_UNIT_HTML_PREFIX");
			String adUnitHtmlPostfix = getParams().get("AD_UNIT_HTML_POSTFIX");
			String useOwnHtml = getParams().get("AD_UNIT_HTML_POSTFIX");
			
			// Prefix and postfix are used only as a pair; if either is missing both are dropped.
			if (adUnitHtmlPrefix != null && adUnitHtmlPostfix != null) {
				adUnitHtmlPrefix = adUnitHtmlPrefix.replaceAll("\\\\", "");
				adUnitHtmlPostfix = adUnitHtmlPostfix.replaceAll("\\\\", "");
			} else {
				adUnitHtmlPrefix = null;
				adUnitHtmlPostfix = null;
			}
			
			if (useOwnHtml != null) {
				useOwnHtml = useOwnHtml;
			} else {
				useOwnHtml = null;
			}
			
			// Only the exact lowercase tag "<body>" without attributes is detected.
			boolean containsBodyTag = content.contains("<body>");
			
			// Picks one of three ways to build htmlBase: server prefix and postfix, the creative's
			// own html, or the built-in black full-screen wrapper.
			if (adUnitHtmlPrefix != null && adUnitHtmlPostfix != null) {
				logger.debug("htmlBase uses our prefix/postfix html");
				htmlBase = adUnitHtmlPrefix + content + adUnitHtmlPostfix;
			} else if (content.contains("<html>") && useOwnHtml != null && useOwnHtml.equals("true")) {
				logger.debug("htmlBase uses its own html");
				
				if (containsBodyTag) {
					// Both values are always null on this branch, since the earlier block leaves
					// them both set or both null, so the built-in wrapper is always used here.
					if (adUnitHtmlPrefix == null) {
						adUnitHtmlPrefix = "<!DOCTYPE HTML>" +
								"<html>" +
								"<head>" +
									"<style type='text/css'>" +
										"body{background: black}" +
										"img{position:absolute; left:0; top:0; height: 100%; width: 100%;}" +
										"div{max-width: 100%; max-height: 100%;}" +
									"</style>" +
								"</head>" +
								"<body>";
					}
					
					if (adUnitHtmlPostfix == null) {
						adUnitHtmlPostfix = "</body></html>";
					}

					// Keeps only the body's inner HTML: for "<html><body><p>A</p></body></html>",
					// the start index is just after "<body>", the end is at "</body>", and
					// bodyHtml is "<p>A</p>".
					final String bodyStartString = "<body>";
					final String bodyEndString = "</body>";
					int bodyStartIndex = content.indexOf(bodyStartString) + bodyStartString.length();
					int bodyEndIndex = content.indexOf(bodyEndString, bodyStartIndex);
					String bodyHtml = content.substring(bodyStartIndex, bodyEndIndex);
		
					htmlBase = adUnitHtmlPrefix + bodyHtml + adUnitHtmlPostfix;
				} else {
					logger.debug("htmlbase untouched");
					htmlBase = content;
				}
			} else {
				logger.debug("htmlBase uses our html");
				
				// Adds body tags only when the creative has none of its own.
				htmlBase = "<!DOCTYPE HTML>" +
						"<html>" +
						"<head>" +
							"<style type='text/css'>" +
								"body{background: black}" +
								"img{position:absolute; left:0; top:0; height: 100%; width: 100%;}" +
								"div{max-width: 100%; max-height: 100%;}" +
							"</style>" +
						"</head>" +
						(containsBodyTag ? "" : "<body>") + content + (containsBodyTag ? "" : "</body>") +
						"</html>";
			}
			
			logger.debug("before htmlbase");

			String toUse;
			// USE_HTMLBASE discards the wrapper built above and sends the backslash-stripped
			// content as it is.
			if ("true".equals(getParams().get("USE_HTMLBASE"))) {
				logger.debug("use htmlbase");
				toUse = content;
			} else if ("true".equals(getParams().get("UNESCAPE_SPECIAL"))) {
				toUse = htmlBase.replaceAll("u003d", "=").replaceAll("u0026", "&");
				
				// the closing "]]>" is only stripped when the content started with "CDATA["
				if (toUse.startsWith("CDATA[")) {
					toUse = toUse.substring("CDATA[".length(), toUse.length());
				
					if (toUse.endsWith("]]>")) {
						toUse = toUse.substring(0, toUse.length() - "]]>".length());
					}
				}
			} else {
				toUse = htmlBase;
			}
			
			logger.debug("after htmlbase");
			// Overwritten with the final text because loadHtml reads this field.
			htmlBase = toUse;

			if ("true".equals(getParams().get("SHOW_LOGS"))) {
				logger.debug("CONTENTLOGZ MRAIDFINALBASE:");
				for (int i = 0; i < toUse.length(); i += 2048) {
					logger.debug(toUse.substring(i, Math.min(toUse.length(), i + 2048)));
				}
			}
                        
			mraidWebView.bringToFront();
			mraidWebView.requestFocus(View.FOCUS_DOWN);
			
			// Refocuses the WebView on each tap; returning false leaves the touch to the WebView's
			// normal handling.
			mraidWebView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					try {
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
							case MotionEvent.ACTION_UP:
								if (!v.hasFocus()) {
									v.requestFocus();
								}
							break;
						}
					} catch (Throwable t) {
						logger.error("ERROR:", t);
					}
					
					return false;
				}
			});
			
			mraidWebView.setBackgroundColor(Color.BLACK);

			// With CONSTRUCT_ON_SHOW, loading waits for onAdShown and onAdLoaded is reported at
			// once; otherwise the HTML loads now and onAdLoaded fires here unless it is deferred
			// to onPageFinished.
			if (!"true".equals(getParams().get("CONSTRUCT_ON_SHOW"))) {
				loadHtml();

				if (!getParams().containsKey("JAVASCRIPT_INJECTION_ON_PAGE_FINISHED") && !"true".equals(getParams().get("CREATE_ON_LOADED"))) {
					listener.onAdLoaded(new ViewAdView(environment, rootLayout), viewCallbacks, tracker);
				}
			} else {
				listener.onAdLoaded(new ViewAdView(environment, rootLayout), viewCallbacks, tracker);
			}
		} else {
			// sneakyThrow throws for itself; the throw keyword only satisfies the compiler's flow
			// check.
			throw sneakyThrow(new RenderException("HighlanderException<2>: mraid CONTENT_PROPERTY null"));
		}
	}
	
	/**
	 * Requires htmlBase to be set; called from load() or from onAdShown, and it also attaches the
	 * WebView to rootLayout.
	 */
	private void loadHtml() {
		// Passed to MraidInterface; when the video finishes it removes the LM_replay and LM_close
		// elements and runs any configured script.
		Callback2 onVideoDone = new Callback2<Void, VideoPlayerView>() {
			@Override
			public Void call(VideoPlayerView p) {
				if (getParams().containsKey("JAVASCRIPT_INJECTION_ON_VIDEO_DONE")) {
					logger.debug("calling vid done");
					WebViewJavaScriptInjector.injectJavaScript("L.first(\".LM_replay\").parentNode.removeChild(L.first(\".LM_replay\"));", mraidWebView);
					WebViewJavaScriptInjector.injectJavaScript("L.first(\".LM_close\").parentNode.removeChild(L.first(\".LM_close\"));", mraidWebView);
				}
				
				if (getParams().containsKey("JAVASCRIPT_INJECTION_ON_VIDEO_DONE_VALUE")) {
					WebViewJavaScriptInjector.injectJavaScript(getParams().get("JAVASCRIPT_INJECTION_ON_VIDEO_DONE_VALUE"), mraidWebView);
				}
				
				return null;
			}
		};

		String baseUrl = getParams().get("BASE_URL");
		
		// A blank or whitespace-only base URL is sent as null.
		if (baseUrl == null || baseUrl.trim().equals("")) {
			baseUrl = null;
		}
		
		if (omsdkEnabled) {
			try {
				// The measurement script is inserted into the HTML before loading.
				String fixedHtml = ScriptInjector.injectScriptContentIntoHtml(omsdkScript, htmlBase);
				mraidWebView.loadDataWithBaseURL(baseUrl, fixedHtml, "text/html", "UTF-8", "");
			} catch (IllegalArgumentException | IllegalStateException e) {
				e.printStackTrace();
			}
		} else {
			mraidWebView.loadDataWithBaseURL(baseUrl, htmlBase, "text/html", "UTF-8", null);
		}
		
		SolicitEngine.logLong("htmlbase:", htmlBase);
		
		// The bridge script, and any custom script after it, are injected right after the load
		// call is issued.
		WebViewJavaScriptInjector.injectJavaScript(MraidBridgeScript.SCRIPT, mraidWebView);
		
		if (getParams().containsKey("JAVASCRIPT_INJECTION_BEFORE_INTERFACE_ADDED")) {
			WebViewJavaScriptInjector.injectJavaScript(getParams().get("JAVASCRIPT_INJECTION_BEFORE_INTERFACE_ADDED"), mraidWebView);
		}
		
		// Exposed to page JavaScript as window.MraidInterface, the name the injected scripts call.
		mraidWebView.addJavascriptInterface(
				new MraidInterface(context, environment, adListener,
						getParams(), listener, onVideoDone, rootLayout, executor, tracker), "MraidInterface");
		
		RelativeLayout.LayoutParams allFilterParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		allFilterParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The WebView fills rootLayout, centered.
		rootLayout.addView(mraidWebView, allFilterParams);
	}
	
	public static Map<String, String> parseMraidParams(URI oURI, AdRenderListener listener) throws UnsupportedEncodingException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		String query = oURI.getQuery();
		logger.debug("query " + query + " " + oURI.toString());
		
		if (oURI.toString().equals("mraid://close")) {
			listener.onClosed();
		} else if (query != null) {
			if (oURI.toString().startsWith("mraid://open")) {
				params.put("url", query.substring(query.trim().indexOf("url=") + 4));
			} else {
				// Splits on "&" and the first "=", URL-decoding both sides; a repeated key keeps
				// its last value, and a pair without "=" makes substring throw, which the caller's
				// outer catch turns into a false return.
				for (String param : query.split("&")) {
					int separatorIndex = param.indexOf("=");
					params.put(URLDecoder.decode(param.substring(0, separatorIndex), "UTF-8"),
							URLDecoder.decode(param.substring(separatorIndex + 1), "UTF-8"));
				}
			}
		}
		
		return params;
	}

	/**
	 * Matches the lowercased command by substring, first hit wins, in the order close, vibrate,
	 * fail, resize, expand, playvideo, open; "useCustomClose" contains "close" but is skipped
	 * because of "usecustom".
	 */
	private void executeCommand(String command, Context context, Map<String, String> params) {
		try {
			if (command == null) {
				return;
			}
			
	        String commandLower = command.toLowerCase(Locale.US);
	        logger.debug("mraid command: " + command);
	        
	        if (commandLower.contains("close") && !commandLower.contains("usecustom")) {
				listener.onClosed();
	        } else if (commandLower.contains("vibrate")) {
	            try {
					// Vibrates for 500 ms; a missing permission is logged instead of thrown.
					Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					if (vibrator != null) {
						vibrator.vibrate(500);
					}
	            } catch (Exception e) {
	            	logger.error("Missing permission for vibrate");
	            }
	        } else if (commandLower.contains("fail")) {
	            adListener.onLoadFailed(new RenderException("HighlanderException<1>: mraid failed to load"));
	        } else if (commandLower.contains("resize")) {
	            // A missing or non-numeric value becomes -1, and checkRange only logs, so width=-1
	            // reaches resize unchanged.
	            int width = checkRange(parseIntOrDefault(params.get("width")), 0, 100000);
	            int height = checkRange(parseIntOrDefault(params.get("height")), 0, 100000);
	            int offsetX = checkRange(parseIntOrDefault(params.get("offsetX")), -100000, 100000);
	            int offsetY = checkRange(parseIntOrDefault(params.get("offsetY")), -100000, 100000);
				// An empty value gives TOP_RIGHT; an unknown value gives null, which resize also
				// treats as TOP_RIGHT.
				ClosePosition closePosition = parseClosePosition(params.get("customClosePosition"), ClosePosition.TOP_RIGHT);
				// Omitted or invalid text counts as true.
				boolean allowOffscreen = parseBooleanOrDefault(params.get("allowOffscreen"), true);
				
	            resize(width, height, offsetX, offsetY, closePosition, allowOffscreen);
			} else if (commandLower.contains("expand")) {
				// An expand with a url is only logged; without one it reports expansion and sets
				// EXPANDED, after which resize refuses to run.
				if (params.containsKey("url")) {
					Uri uri = Uri.parse(params.get("url"));
	                logger.debug("(unhandled)expand WITH uri = " + uri);
				} else {
					logger.debug("expand just hit");
	                adListener.onExpanded();
	                setState(ViewState.EXPANDED);
			    }
	        } else if (commandLower.contains("playvideo") && params.containsKey("uri")) {
	        	logger.debug("the playvideo url =" + params.get("uri"));
	        	playVideo(params.get("uri"));
	        } else if (commandLower.contains("open") && params.containsKey("url")) {
	        	logger.debug("clicked mraid, opening url: ");
	        	try {
	        		logger.debug(params.get("url"));
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
	        	
	        	// Click trackers fire here only when FIRE_CLICK_TRACKERS_MRAID_ON_OPEN is present
	        	// with any value.
	        	listener.onClicked();
	        	
				if (null != getParams().get("FIRE_CLICK_TRACKERS_MRAID_ON_OPEN")) {
					UrlPinger.pingWhenReady(new ConnectivityChecker(context), tracker.expandAll(trackingUrls.getClickUrls()));
				}
			
	        	Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(params.get("url")));
	        	launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	context.startActivity(launch);
	        }
		} catch (Throwable t) {
			// Rethrows unchanged as an unchecked throw, so it reaches the catch in
			// shouldOverrideUrlLoading.
			throw sneakyThrow(t);
		}
	}

    /**
     * Arguments are in dp; the new rectangle is placed at the default ad rectangle's origin plus
     * the offsets.
     */
    void resize(int width, int height, int offsetX, int offsetY, ClosePosition closePosition, boolean allowOffscreen) {
    	// Resizing is refused before a WebView exists and in the LOADING, HIDDEN and EXPANDED
    	// states.
    	if (mraidWebView == null || state == ViewState.LOADING || state == ViewState.HIDDEN || state == ViewState.EXPANDED) {
    		logger.error("Unable to resize WebView");
    		return;
    	}
    	
        width = screenMetrics.dpToPx(width, context);
        height = screenMetrics.dpToPx(height, context);
        offsetX = screenMetrics.dpToPx(offsetX, context);
        offsetY = screenMetrics.dpToPx(offsetY, context);
        
        int left = screenMetrics.getDefaultAdRect().left + offsetX;
        int top = screenMetrics.getDefaultAdRect().top + offsetY;
        Rect resizeRect = new Rect(left, top, left + width, top + height);

        // With allowOffscreen false the rectangle must fit the max rect and is slid inside it: max
        // width 0–1080 with left 1000 and width 300 gives clamp(0, 1000, 780) = 780.
        if (!allowOffscreen) {
        	Rect max = screenMetrics.getMaxSizeRect();

        	if (resizeRect.width() > max.width() || resizeRect.height() > max.height()) {
            	logger.error("resizeProperties specified a size that can't fit in the max size");
        		return;
        	}
        	
            resizeRect.offsetTo(clamp(max.left, resizeRect.left, max.right - resizeRect.width()), 
            		clamp(max.top, resizeRect.top, max.bottom - resizeRect.height()));
        }

        Rect testRect = new Rect();
        // Gravity.apply with size 0 yields an empty rect at the close corner: TOP_RIGHT on
        // (100,50,400,300) gives (400,50,400,50), which resizeRect contains because it checks its
        // own emptiness, not the argument's.
        Gravity.apply((closePosition != null ? closePosition : ClosePosition.TOP_RIGHT).gravity, 0, 0, resizeRect, testRect);
        if (!screenMetrics.getMaxSizeRect().contains(testRect)) {
        	logger.error("resizeProperties specified a size that can't fit in the max size 2");
        	return;
        }

        if (!resizeRect.contains(testRect)) {
        	logger.error("resizeProperties specified a size that can't fit in the max size 3");
        	return;
        }
        
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(resizeRect.width(), resizeRect.height());
        // The margins are relative to the max rect's origin, which is where rootLayout's
        // coordinate space starts.
        lp.leftMargin = resizeRect.left - screenMetrics.getMaxSizeRect().left;
        lp.topMargin = resizeRect.top - screenMetrics.getMaxSizeRect().top;
        
        if (state == ViewState.DEFAULT || state == null) {
        	rootLayout.updateViewLayout(mraidWebView, lp);
        } else if (state == ViewState.RESIZED) {
        	rootLayout.updateViewLayout(mraidWebView, lp);
        }
        
        // Set after the layout update, so the page sees "resized" only when the new size has been
        // applied.
        setState(ViewState.RESIZED);
    }
    
    /**
     * Sent to the page as lowercase names, for example RESIZED becomes "resized".
     */
    public enum ViewState {
        LOADING, DEFAULT, RESIZED, EXPANDED, HIDDEN;
        
    	public String toProtocolName() {
    		return toString().toLowerCase(Locale.US);
        }
    }
    
    /**
     * Each value maps to the Gravity bits resize uses to find the close control's corner.
     */
    public enum ClosePosition {
    	TOP_LEFT    (Gravity.TOP    | Gravity.LEFT),
    	TOP_CENTER  (Gravity.TOP    | Gravity.CENTER_HORIZONTAL),
    	TOP_RIGHT   (Gravity.TOP    | Gravity.RIGHT),
    	CENTER      (Gravity.CENTER),
    	BOTTOM_LEFT (Gravity.BOTTOM | Gravity.LEFT),
    	BOTTOM_CENTER(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL),
    	BOTTOM_RIGHT(Gravity.BOTTOM | Gravity.RIGHT);

    	private final int gravity;
    	
       private ClosePosition(int gravity) {
            this.gravity = gravity;
        }
    }
    
    /**
     * The field is updated first, then the page gets, for example,
     * mraidbridge.setState("expanded"), since JSONObject.quote adds the quotes.
     */
    void setState(ViewState state) {
        this.state = state;
        WebViewJavaScriptInjector.injectJavaScript("mraidbridge.setState(" + JSONObject.quote(state.toProtocolName()) + ")", mraidWebView);
    }

    /**
     * min wins when the bounds cross: clamp(0, 5, -3) returns 0.
     */
    int clamp(int min, int n, int max) {
    	return Math.max(min, Math.min(n, max));
    }
    
    private boolean parseBooleanOrDefault(String param, boolean defaultValue) {
    	if (param == null) {
    		return defaultValue;
    	}
    	return parseBoolean(param);
    }
    
    /**
     * Only the exact texts "true" and "false" are recognised; anything else, such as "TRUE" or
     * "no", is logged and counts as true.
     */
    private boolean parseBoolean(String param) {
    	if ("true".equals(param)) {
    		return true;
    	}
    	if ("false".equals(param)) {
    		return false;
    	}
    	logger.error("Invalid boolean parameter: " + param);
    	return true;
    }
    
    /**
     * Accepts only lowercase hyphenated names; null or empty gives the default, and an unknown
     * name gives null.
     */
    private ClosePosition parseClosePosition(String closePositionString, ClosePosition defaultPosition) {
    	if (TextUtils.isEmpty(closePositionString)) {
    		return defaultPosition;
    	}

    	if (closePositionString.equals("top-left")) {
    		return ClosePosition.TOP_LEFT;
    	} else if (closePositionString.equals("top-right")) {
    		return ClosePosition.TOP_RIGHT;
    	} else if (closePositionString.equals("center")) {
    		return ClosePosition.CENTER;
    	} else if (closePositionString.equals("bottom-left")) {
    		return ClosePosition.BOTTOM_LEFT;
    	} else if (closePositionString.equals("bottom-right")) {
    		return ClosePosition.BOTTOM_RIGHT;
    	} else if (closePositionString.equals("top-center")) {
    		return ClosePosition.TOP_CENTER;
    	} else if (closePositionString.equals("bottom-center")) {
    		return ClosePosition.BOTTOM_CENTER;
    	} else {
    		logger.error("parseClosePosition. Close position invalid: " + closePositionString);
    	}
    	
    	return null;
    }
    
    /**
     * Logs an out-of-range value but returns it unchanged.
     */
    private int checkRange(int value, int min, int max) {
    	if (value < min || value > max) {
    		logger.error("checkRange. parameter out of range: " + value);
    	}
    	
    	return value;
    }
    
    /**
     * "320" gives 320; null, "12.5" or "" give -1, since Integer.parseInt throws
     * NumberFormatException for all three.
     */
    private int parseIntOrDefault(String intString) {
    	int result = -1;
    	
		try {
			result = Integer.parseInt(intString, 10);
		} catch (NumberFormatException e) {
	    	logger.error("Invalid numeric parameter: " + intString);
		}
		
		return result;
    }
	
	/**
	 * Runs on the main thread via the task queued in load(); tracker.markStart is called first,
	 * before any impression or script work.
	 */
	private void onAdShown() {
		tracker.markStart();
		logger.debug("adViewShown mraid");
		
		if ("true".equals(getParams().get("CONSTRUCT_ON_SHOW"))) {
			// The loading overlay covers the WebView until onPageFinished removes it.
			mraidWebView.addView(containerLayout);
			loadHtml();
		}
		
		String onShownJs = getParams().get("ON_SHOWN_JS");
		if (null != onShownJs) {
			WebViewJavaScriptInjector.injectJavaScript(onShownJs, mraidWebView);
		}

		if (!"true".equalsIgnoreCase(getParams().get("IMPRESSIONS_ON_LOAD"))) {
			UrlPinger.pingWhenReady(new ConnectivityChecker(context), tracker.expandAll(trackingUrls.getImpressionUrls()));
			
			if (omsdkEnabled) {
				try {
					AdEvents adEvents = AdEvents.createAdEvents(adSession);
					adEvents.impressionOccurred();
				} catch (IllegalArgumentException | IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (getParams().containsKey("JAVASCRIPT_INJECTION_ON_AD_VIEW_SHOWN")) {
			// Starts playback through MraidInterface when the page contains a video element.
			String jitt = "(function () {" +
					"var videos = document.getElementsByTagName('video');" +
					"if (videos.length > 0) {" +
					"window.MraidInterface.startVideo();" +
					"}" +
					"})()";
			WebViewJavaScriptInjector.injectJavaScript(jitt, mraidWebView);
		}

		if (getParams().containsKey("JAVASCRIPT_INJECTION_ON_AD_VIEW_SHOWN_VALUE")) {
			WebViewJavaScriptInjector.injectJavaScript(getParams().get("JAVASCRIPT_INJECTION_ON_AD_VIEW_SHOWN_VALUE"), mraidWebView);
		}
		
		if (getParams().containsKey("JAVASCRIPT_INJECTION_AFTER_AD_VIEW_SHOWN_IMMEDIATE_VALUE")) {
			// The immediate script goes to the scheduler at once; the next one is scheduled with a
			// delay argument of 5000.
			environment.getScheduler().execute(new Runnable() {
				@Override
				public void run() {
					try {
						WebViewJavaScriptInjector.injectJavaScript(getParams().get("JAVASCRIPT_INJECTION_AFTER_AD_VIEW_SHOWN_IMMEDIATE_VALUE"), mraidWebView);
					} catch (Throwable t) {
						logger.error("ERROR", t);
					}
				}
			});
		}
		
		if (getParams().containsKey("JAVASCRIPT_INJECTION_AFTER_AD_VIEW_SHOWN_VALUE")) {
			environment.getScheduler().schedule(new Runnable() {
				@Override
				public void run() {
					try {
						WebViewJavaScriptInjector.injectJavaScript(getParams().get("JAVASCRIPT_INJECTION_AFTER_AD_VIEW_SHOWN_VALUE"), mraidWebView);
					} catch (Throwable t) {
						logger.error("ERROR", t);
					}
				}
			}, 5000);
		}
		
		NonVastCloseButton.hideNonVastCloseButton(mraidWebView, getParams());
	}
	
	@Override
	public void show() {
		taskRunner.start();
	}
	
	/**
	 * Each call builds a new full-size WebView on the main thread, stacks it on top of rootLayout
	 * and replaces the videoWebView reference.
	 */
	public void playVideo(final String url1) {
		logger.debug("mraidinterface.playVideo");
		
		Handler mainLooperHandler = new SafeHandler(Looper.getMainLooper());
		mainLooperHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					videoWebView = new WebView(context);
					videoWebView.setWebViewClient(new WebViewClient());
					videoWebView.getSettings().setJavaScriptEnabled(true);
					videoWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
					videoWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
					videoWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
					videoWebView.setWebChromeClient(new WebChromeClient());
					videoWebView.loadUrl(url1);

					RelativeLayout.LayoutParams allFilterParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					allFilterParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					// Added first, then given centered match-parent params through
					// updateViewLayout.
					rootLayout.addView(videoWebView);
					rootLayout.updateViewLayout(videoWebView, allFilterParams);
					videoWebView.bringToFront();
				} catch (Throwable t) {
					logger.error("ERROR:", t);
				}
			}
		});
	}
	
	/**
	 * onDisplay stretches the layout and the WebView to their parents; onDismissed tears the ad
	 * down.
	 */
	private AdEventListener2 createViewCallbacks() {
		return new AdEventListener2() {			
			@Override
			public void onDisplay() {
				WebViewAdRenderer.fillParent(rootLayout);
				WebViewAdRenderer.fillParent(mraidWebView);
			}
			
			@Override
			public void onDismissed() {
				// Reset to null after finishing so a second dismiss does not finish the session
				// again.
				if (omsdkEnabled && adSession != null) {
					adSession.finish();
					adSession = null;
				}
				
				String onDismissedJs = getParams().get("ON_DISMISSED_JS");
				if (null != onDismissedJs) {
					WebViewJavaScriptInjector.injectJavaScript(onDismissedJs, mraidWebView);
				}
				
				Handler mt = new MainThreadHandler(Looper.getMainLooper());
				// The teardown runs 1000 ms later on the main thread, after the dismiss script has
				// been injected: it blanks both WebViews and empties rootLayout.
				mt.postDelayed(new Runnable() {
				    @Override
				    public void run() {
				    	if (mraidWebView != null) {
				    		mraidWebView.loadUrl("");
				    	}

				    	if (videoWebView != null) {
				    		videoWebView.loadUrl("");
				    	}
				    	
				    	if (rootLayout.getChildCount() > 0) {
				    		rootLayout.removeAllViews();
				    	}
				    }
				}, 1000);
			}
		};
	}

	/** Rethrows any throwable, checked or not, without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Type erasure makes the cast unchecked, so checked exceptions escape without a throws
		// clause; the RuntimeException return type lets callers write "throw sneakyThrow(x)".
		throw (T) thrown;
	}
}

/*
 * Bridges JavaScript calls from an ad page in a WebView into the load flow. The page reports
 * success, failure, click-through and video end through the @JavascriptInterface methods. The
 * loaded and unavailable flags record which load result arrived. The timeout task then reports
 * failure only when neither did, and adUnavailable throws if it follows a success. A
 * WebViewRenderEngine is built only on success and is later used to mark video inactive.
 */
package com.welrenex.imd;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import welrenex.AdConfig3;
import welrenex.AdRenderListener;
import welrenex.Callback2;
import welrenex.LoadOutcome;
import welrenex.RenderException;
import welrenex.WebViewRenderEngine;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

public class JSWebViewInterface {

	private final Context context;
	private final AdRenderListener clickHandler;
	private final Executor executor;
	private final AdConfig3 adConfig;

	private Callback2<Void,LoadOutcome> loadCallback;
	private final WebView webView;
	private final Map<String,String> extras;

	public JSWebViewInterface(Context context, AdConfig3 adConfig,
			Map<String,String> extras, AdRenderListener clickHandler, Executor executor, WebView webView,
			Callback2<Void, LoadOutcome> loadCallback) {
		this.adConfig = adConfig;
		this.executor = executor;
		this.clickHandler = clickHandler;
		this.context = context;
		this.extras = extras;
		this.webView = webView;
		this.loadCallback = loadCallback;
	}

	private boolean loaded = false;
	private boolean unavailable = false;
	private WebViewRenderEngine adInstance;

	@JavascriptInterface
	public void adLoaded() {
		loaded = true;
		// The engine wraps the same WebView and is handed to loadCallback as a successful outcome;
		// until this runs, adVideoComplete does nothing.
		adInstance = new WebViewRenderEngine(context,adConfig,
				extras, clickHandler, executor,  webView);
		loadCallback.apply(new LoadOutcome(true, adInstance));
	}

	@JavascriptInterface
	public void adVideoComplete() {
		if(adInstance != null) {
			adInstance.getAdListener().setVideoActive(false);
		}
	}
	@JavascriptInterface
	public void adClickThru() {
		clickHandler.onClick();
	}
	
	@JavascriptInterface
	public void adUnavailable() throws RenderException {
		unavailable = true;
		// A failure after a success is raised as an error instead of being reported, so
		// loadCallback never receives both outcomes from these two calls.
		if(loaded) {
			throw new RenderException("adUnavailable hit AFTER adLoaded. Report this issue to LKQD.");
		}
		loadCallback.apply(new LoadOutcome(false, null));
	}

	// Reports a failed load if neither adLoaded nor adUnavailable arrived within the delay
	public void timeoutTimerStart(final Callback2<Void,LoadOutcome> callback, int delay) {
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				// Checked once, when the delay in milliseconds elapses; a later adLoaded still
				// reports success through loadCallback.
				if (loaded == false && unavailable == false) {
					callback.apply(new LoadOutcome(false, null));
				}
			}
		}, delay);
	}
}

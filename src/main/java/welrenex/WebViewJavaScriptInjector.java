/*
 * Runs a JavaScript string in a WebView by posting a "javascript:" URL load to the view's message
 * queue; any exception is logged and not thrown.
 */
package welrenex;

import android.webkit.WebView;

public class WebViewJavaScriptInjector {

    private static final Logger logger = LoggerFactory.getLogger(WebViewRenderEngine.class);

    public static void injectJavaScript(final String script, final WebView aWebView) {

        aWebView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final WebView webView = aWebView;
                    if (null == webView) {
                        logger.error("Attempted to inject Javascript into WebView while was not attached:\n\t" + script);
                        return;
                    }
                    // Logs the script in two halves split at its midpoint, e.g. a 9-character
                    // script logs characters 0 to 3, then 4 to 8.
                    int onShownIndx = script.length() / 2;
                    logger.debug("Injecting Javascript into WebView:\n\t" + script.substring(0, onShownIndx));
                    logger.debug(script.substring(onShownIndx, script.length()));
                    webView.loadUrl("javascript:" + script);
                } catch (Exception ex) {
                    logger.debug( "injectJavaScript blew up with error: " + ex);
                }
            }
        });

    }

}

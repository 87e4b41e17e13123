// Plain stand-in for the Open Measurement SDK (com.iab.omid.library.iqzone), written for this project: only what the project's code uses.
package com.iab.omid.library.iqzone.adsession;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What an ad session measures: a native ad with its measurement script and verification scripts,
 * or an HTML ad in a web view.
 */
public final class AdSessionContext {

    private final Partner partner;
    private final WebView webView;
    private final String omidJsScript;
    private final List<VerificationScriptResource> verificationScriptResources;
    private final String customReferenceData;

    private AdSessionContext(Partner partner, WebView webView, String omidJsScript,
            List<VerificationScriptResource> verificationScriptResources, String customReferenceData) {
        this.partner = partner;
        this.webView = webView;
        this.omidJsScript = omidJsScript;
        this.verificationScriptResources = verificationScriptResources;
        this.customReferenceData = customReferenceData;
    }

    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScript,
            List<VerificationScriptResource> verificationScriptResources, String customReferenceData) {
        List<VerificationScriptResource> copy = verificationScriptResources == null
                ? Collections.<VerificationScriptResource>emptyList()
                : new ArrayList<VerificationScriptResource>(verificationScriptResources);
        return new AdSessionContext(partner, null, omidJsScript, copy, customReferenceData);
    }

    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView,
            String customReferenceData) {
        return new AdSessionContext(partner, webView, null,
                Collections.<VerificationScriptResource>emptyList(), customReferenceData);
    }
}

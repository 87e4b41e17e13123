// Plain stand-in for the Open Measurement SDK (com.iab.omid.library.iqzone), written for this project: only what the project's code uses.
package com.iab.omid.library.iqzone.adsession;

import java.net.URL;

/**
 * A verification script a native ad session loads: the vendor, the script's url and its parameters.
 */
public final class VerificationScriptResource {

    private final String vendorKey;
    private final URL resourceUrl;
    private final String verificationParameters;

    private VerificationScriptResource(String vendorKey, URL resourceUrl, String verificationParameters) {
        this.vendorKey = vendorKey;
        this.resourceUrl = resourceUrl;
        this.verificationParameters = verificationParameters;
    }

    public static VerificationScriptResource createVerificationScriptResourceWithParameters(String vendorKey,
            URL resourceUrl, String verificationParameters) {
        return new VerificationScriptResource(vendorKey, resourceUrl, verificationParameters);
    }

    public URL getResourceUrl() {
        return resourceUrl;
    }
}

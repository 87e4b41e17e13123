/*
 * Holds one verification script's URL, vendor key and parameter string, as built by
 * OmsdkVerifications from VAST ad data or a delimited string.
 */
package welrenex;

class OmsdkAdVerification {

    private static final Logger logger = LoggerFactory.getLogger(OmsdkAdVerification.class);

    private String url;
    private String vendorKey;
    private String params;

    OmsdkAdVerification(String url, String vendorKey, String params) {
        // Null parts are only logged. The object is still built with them, so later use of the URL
        // can fail.
        if (url == null || vendorKey == null || params == null) {
            logger.info("Missing parts of OMSDKAdVerification");
        }
        this.url = url;
        this.vendorKey = vendorKey;
        this.params = params;
    }

    public String getUrl() {
        return url;
    }

    public String getVendorKey() {
        return vendorKey;
    }

    public String getParams() {
        return params;
    }

}

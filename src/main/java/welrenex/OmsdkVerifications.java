/*
 * Builds lists of OMSDK verification entries, either from VAST ad verifications or from one
 * delimited string. It turns those entries into the OMID library's VerificationScriptResource
 * objects and collects "not executed" tracker URLs from an ad instruction map.
 * convertAdVerifications and parseAdVerifications both produce OmsdkAdVerification lists that
 * toVerificationScriptResources consumes. In that step, an entry whose URL fails to build is
 * dropped and its stack trace is printed. Null input lists give empty results.
 */
package welrenex;

import com.iab.omid.library.iqzone.adsession.VerificationScriptResource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class OmsdkVerifications {

    private static final Logger logger = LoggerFactory.getLogger(OmsdkVerifications.class);

    /**
     * Yields one entry per input element, in the same order; a null list gives an empty list.
     */
    public static List<OmsdkAdVerification> convertAdVerifications(List<VastAd.AdVerification> adVerifications) {
        List<OmsdkAdVerification> omsdkAdVerifications = new ArrayList<>();
        if (adVerifications == null) {
            return omsdkAdVerifications;
        }
        logger.info("convertToOMSDKAdVerification adVerifications.size() = " + adVerifications.size());
        for (VastAd.AdVerification adVerification : adVerifications) {
            OmsdkAdVerification omsdkAdVerification = toOmsdkVerification(adVerification);
            omsdkAdVerifications.add(omsdkAdVerification);
        }
        return omsdkAdVerifications;
    }

    /**
     * Failures are caught per entry, such as the malformed-URL exception rethrown by
     * toScriptResource. The remaining entries still convert, so the result can be shorter than the
     * input.
     */
    public static List<VerificationScriptResource> toVerificationScriptResources(List<OmsdkAdVerification> omsdkAdVerifications) {
        List<VerificationScriptResource> verificationScriptResources = new ArrayList<>();
        if (omsdkAdVerifications == null) {
            return verificationScriptResources;
        }
        logger.info("convertToVerificationScriptResources adVerifications.size() = " + omsdkAdVerifications.size());
        for (OmsdkAdVerification omsdkAdVerification : omsdkAdVerifications) {
            try {
                VerificationScriptResource verificationScriptResource = toScriptResource(omsdkAdVerification);
                verificationScriptResources.add(verificationScriptResource);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return verificationScriptResources;
    }

    /**
     * Expects urls__KEYDELIMITER__keys__PARAMSDELIMITER__params, with several values in each part
     * joined by __DELIMITER__. Entries are paired by index. For example,
     * "u1__DELIMITER__u2__KEYDELIMITER__k1__DELIMITER__k2__PARAMSDELIMITER__p1" yields only (u1,
     * k1, p1), because params has one element. A null string, or one without both delimiters,
     * yields an empty list.
     */
    public static List<OmsdkAdVerification> parseAdVerifications(String omsdkAdVerificationsString) {
        logger.info("createOMSDKAdVerifications omsdkAdVerificationsString = " + omsdkAdVerificationsString);
        List<OmsdkAdVerification> omsdkAdVerifications = new ArrayList<>();
        if (omsdkAdVerificationsString != null && omsdkAdVerificationsString.contains("__KEYDELIMITER__")) {
            String[] sdkUrlsPart = omsdkAdVerificationsString.split("__KEYDELIMITER__");
            logger.info("createOMSDKAdVerifications 1");
            if (sdkUrlsPart[1].contains("__PARAMSDELIMITER__")) {
                logger.info("createOMSDKAdVerifications 2");
                // The part is known to contain the delimiter and the limit is -1, so this split
                // gives at least two elements and index 1 below exists.
                String[] keyParamPart = sdkUrlsPart[1].split("__PARAMSDELIMITER__", -1);

                // The whole URL part is treated as one URL unless it contains __DELIMITER__.
                String[] trackingUrls = new String[1];
                trackingUrls[0] = sdkUrlsPart[0];
                if (sdkUrlsPart[0].contains("__DELIMITER__")) {

                    trackingUrls = sdkUrlsPart[0].split("__DELIMITER__");

                }
                logger.info("createOMSDKAdVerifications 3");
                String[] vendorKeys = new String[1];
                vendorKeys[0] = keyParamPart[0];
                if (keyParamPart[0].contains("__DELIMITER__")) {
                    vendorKeys = keyParamPart[0].split("__DELIMITER__");

                }

                logger.info("createOMSDKAdVerifications 4");

                String[] params = new String[1];
                // Empty when nothing follows __PARAMSDELIMITER__, as the split above keeps trailing
                // empty strings.
                params[0] = keyParamPart[1];
                // This default-limit split drops trailing empty values. For example,
                // "p1__DELIMITER__" gives one element, which can cut entries off the end.
                if (keyParamPart[1].contains("__DELIMITER__")) {
                    params = keyParamPart[1].split("__DELIMITER__");
                }

                logger.info("createOMSDKAdVerifications 5");
                if (trackingUrls.length > 0) {
                    logger.info("createOMSDKAdVerifications 6");
                    for (int i = 0; i < trackingUrls.length; i++) {
                        logger.info("createOMSDKAdVerifications 77");
                        // A URL with no key or param at the same index is skipped.
                        if (i < vendorKeys.length && i < params.length) {
                            logger.info("createOMSDKAdVerifications 88");
                            logger.info("AdSDK", "tracking urls length = " + trackingUrls.length + ", url = " + trackingUrls[i] + ", vendorKey = " + vendorKeys[i] + ", params = " + params[i]);
                            omsdkAdVerifications.add(new OmsdkAdVerification(trackingUrls[i], vendorKeys[i], params[i]));
                            logger.info("createOMSDKAdVerifications 99");
                        }
                    }
                }
            }
        }
        logger.info("createOMSDKAdVerifications 10");
        return omsdkAdVerifications;
    }

    private static OmsdkAdVerification toOmsdkVerification(VastAd.AdVerification adVerification) {
        OmsdkAdVerification omsdkAdVerification = new OmsdkAdVerification(adVerification.getUrl(), adVerification.getVendorKey(), adVerification.getParams());

        return omsdkAdVerification;
    }

    /**
     * The URL is built twice, first inside the log line, so a malformed URL already fails there.
     * The MalformedURLException is rethrown unchecked, which lets toVerificationScriptResources
     * catch it per entry.
     */
    private static VerificationScriptResource toScriptResource(OmsdkAdVerification adVerification) {
        try {
            logger.info("adVerification.getVendorKey(): " + adVerification.getVendorKey());
            logger.info("new URL(adVerification.getURL()): " + new URL(adVerification.getUrl()));
            logger.info("adVerification.getParams(): " + adVerification.getParams());

            com.iab.omid.library.iqzone.adsession.VerificationScriptResource verificationScriptResource =
                    VerificationScriptResource.createVerificationScriptResourceWithParameters(adVerification
                            .getVendorKey(), new URL(adVerification.getUrl()), adVerification.getParams());
            return verificationScriptResource;
        } catch (MalformedURLException e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Reads VERIFICATION_NOT_EXECUTED_TRACKERS into a new ArrayList, so duplicates and order are
     * kept, then replaces each [REASON] macro with "3". The List casts hold because the collection
     * is created here as an ArrayList.
     */
    public static Collection<String> getNotExecutedTrackers(Map<String, String> adInstruction) {
        Collection<String> adVerificationNotExecutedTrackers = new ArrayList<>();
        TrackingUrls.collectUrls(adInstruction, "VERIFICATION_NOT_EXECUTED_TRACKERS", adVerificationNotExecutedTrackers);
        for (int i = 0; i < adVerificationNotExecutedTrackers.size(); i++) {
            logger.info("adVerificationNotExecutedTrackers: " + ((List<String>) adVerificationNotExecutedTrackers).get(i));
            if (((List<String>) adVerificationNotExecutedTrackers).get(i).contains("[REASON]")) {
                ((List<String>) adVerificationNotExecutedTrackers).set(i, ((List<String>) adVerificationNotExecutedTrackers).get(i).replace("[REASON]", "3"));
            }
        }
        return adVerificationNotExecutedTrackers;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Generic casts are erased at runtime, so the original checked exception propagates
        // unchanged. The RuntimeException return type only lets callers write "throw"; nothing is
        // ever returned.
        throw (T) thrown;
    }
}

package welrenex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed VAST ad (built by {@link VastParser}, wrappers followed): the video to play, the
 * click-through, the trackers per event, the companion and the OMID verifications.
 */
public class VastConfig {

	/**
	 * The fields are package-private so that VastParser can fill them. The lists are final because
	 * every wrapper level adds to the same ones.
	 */
	String streamUrl;
	String mediaUrl;
	String fallbackUrl;
	String clickThroughUrl;
	CompanionAd companionAd;
	final List<String> impressionUrls = new ArrayList<String>();
	final List<String> clickTrackingUrls = new ArrayList<String>();
	final Map<String, List<String>> trackingUrls = new HashMap<String, List<String>>();
	final List<AdVerification> adVerifications = new ArrayList<AdVerification>();
	final List<String> notExecutedTrackers = new ArrayList<String>();

	/**
	 * This is protected so that VastAd can extend it. VastParser, in the same package, builds
	 * instances directly.
	 */
	protected VastConfig() {
	}

	/** The video media file, played in the video view after it is cached. */
	public String getStreamUrl() {
		return streamUrl;
	}

	/** The audio media file of an audio ad, played by a MediaPlayer over an image. */
	public String getMediaUrl() {
		return mediaUrl;
	}

	/** The image shown while an audio ad plays. */
	public String getFallbackUrl() {
		return fallbackUrl;
	}

	public String getClickThroughUrl() {
		return clickThroughUrl;
	}

	public CompanionAd getCompanionAd() {
		return companionAd;
	}

	/**
	 * The getters hand out copies, so callers cannot change what VastParser collected.
	 */
	public Collection<String> getImpressionUrls() {
		return new ArrayList<String>(impressionUrls);
	}

	public Collection<String> getClickTrackingUrls() {
		return new ArrayList<String>(clickTrackingUrls);
	}

	/** The trackers of one linear tracking event (start, firstQuartile, midpoint, complete, ...). */
	public List<String> getTrackingUrls(String event) {
		List<String> urls = trackingUrls.get(event);
		// An event with no trackers gives an empty list, never null.
		return urls == null ? new ArrayList<String>() : new ArrayList<String>(urls);
	}

	public Collection<String> getCloseTrackingUrls() {
		// Both the "close" and the "closeLinear" trackers count, with the close ones first.
		List<String> urls = getTrackingUrls("close");
		urls.addAll(getTrackingUrls("closeLinear"));
		return urls;
	}

	/** The verificationNotExecuted trackers of the ad's verifications; they may hold [REASON]. */
	public List<String> getNotExecutedTrackers() {
		return new ArrayList<String>(notExecutedTrackers);
	}

	public List<AdVerification> getAdVerifications() {
		return new ArrayList<AdVerification>(adVerifications);
	}

	/**
	 * The ad's verifications in the form of the AD_VERIFICATIONS setting, which
	 * {@link OmsdkVerifications#parseAdVerifications} reads:
	 * urls__KEYDELIMITER__vendors__PARAMSDELIMITER__params, each list joined by __DELIMITER__.
	 * Only verifications with a script URL, a vendor and parameters fit that form; null when none
	 * do.
	 */
	public String getVerificationsXml() {
		List<String> urls = new ArrayList<String>();
		List<String> vendors = new ArrayList<String>();
		List<String> params = new ArrayList<String>();
		for (AdVerification v : adVerifications) {
			// A verification missing any of the three parts is left out. With two verifications
			// where one has no params, each joined list holds one entry:
			// "u__KEYDELIMITER__v__PARAMSDELIMITER__p".
			if (isSet(v.getUrl()) && isSet(v.getVendorKey()) && isSet(v.getParams())) {
				urls.add(v.getUrl());
				vendors.add(v.getVendorKey());
				params.add(v.getParams());
			}
		}
		if (urls.isEmpty()) {
			return null;
		}
		return StringUtils.join(urls, "__DELIMITER__") + "__KEYDELIMITER__" + StringUtils.join(vendors, "__DELIMITER__")
				+ "__PARAMSDELIMITER__" + StringUtils.join(params, "__DELIMITER__");
	}

	/**
	 * Text that is only whitespace counts as unset.
	 */
	private static boolean isSet(String s) {
		return s != null && !s.trim().isEmpty();
	}

	/** One VAST Verification: its JavaScript resource URL, vendor key and parameters. */
	public static class AdVerification {

		private final String url;
		private final String vendorKey;
		private final String params;

		public AdVerification(String url, String vendorKey, String params) {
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
}

/*
 * Holds the URLs of a video ad, read from a flat string map. The click destination, the media file
 * and the landscape image each come from a single key. Six sets of tracking URLs are gathered by
 * TrackingUrls.collectUrls under their base keys. The sets are filled in the constructor, and the
 * getters return the same collections rather than copies, so callers such as VideoTracker read,
 * and can change, the stored sets. Every value is logged once at construction.
 */
package welrenex;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

public class VideoAdConfig {

	/**
	 * The logger is named after VideoAdConfigTag rather than this class.
	 */
	private static final Logger log = LoggerFactory.getLogger(VideoAdConfigTag .class);

	private final Map<String, String> config;

	private String imgUrl;
	private String clickDestinationUrl;
	private String mediaFileUrl;

	/**
	 * A HashSet drops duplicate URLs, and its iteration order does not follow the order of the
	 * map.
	 */
	private Collection<String> progress25Urls = new HashSet<String>();
	private Collection<String> progress50Urls = new HashSet<String>();
	private Collection<String> progress75Urls = new HashSet<String>();
	private Collection<String> endUrls = new HashSet<String>();
	private Collection<String> impressionUrls = new HashSet<String>();
	private Collection<String> clickUrls = new HashSet<String>();

	public VideoAdConfig(Map<String, String> config) {
		super();
		this.config = config;
		// An absent key leaves its string field null, so callers must check before use.
		setClickDestinationUrl(config.get("video_clk_destination_url"));
		setMediaFileUrl(config.get("video_src_url"));
		setImgUrl(config.get("video_img_url_landscape"));

		TrackingUrls.collectUrls(config, "video_imp_url", impressionUrls);
		TrackingUrls.collectUrls(config, "video_evt_url_prog_25", progress25Urls);
		TrackingUrls.collectUrls(config, "video_evt_url_prog_50", progress50Urls);
		TrackingUrls.collectUrls(config, "video_evt_url_prog_75", progress75Urls);
		TrackingUrls.collectUrls(config, "video_evt_url_end", endUrls);
		TrackingUrls.collectUrls(config, "video_clk_url", clickUrls);

		// Logging runs after collection, so it shows the filled sets.
		log.info("leadbolt url " + "config.getImpTrackURL() = " + getImpressionUrls());
		log.info("leadbolt url " + "config.getClickURL() = " + getClickUrls());
		log.info("leadbolt url " + "config.getMediaFileURL() = " + getMediaFileUrl());
		log.info("leadbolt url " + "config.getImgURL() = " + getImgUrl());
		log.info("leadbolt url " + "config.getTrackingURL25() = " + getProgress25Urls());
		log.info("leadbolt url " + "config.getTrackingURL50() = " + getProgress50Urls());
		log.info("leadbolt url " + "config.getTrackingURL75() = " + getProgress75Urls());
		log.info("leadbolt url " + "config.getTrackingURL100() = " + getEndUrls());
	}

	public String getImgUrl() {
		return imgUrl;
	}

	/**
	 * Setters replace the value without any check and accept null.
	 */
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getClickDestinationUrl() {
		return clickDestinationUrl;
	}

	public void setClickDestinationUrl(String videoClkDestinationUrl) {
		this.clickDestinationUrl = videoClkDestinationUrl;
	}

	public String getMediaFileUrl() {
		return mediaFileUrl;
	}

	public void setMediaFileUrl(String mediaFileUrl) {
		this.mediaFileUrl = mediaFileUrl;
	}

	/**
	 * The live set is returned. Adding to it changes what later pings send.
	 */
	public Collection<String> getProgress25Urls() {
		return progress25Urls;
	}

	public Collection<String> getProgress50Urls() {
		return progress50Urls;
	}

	public Collection<String> getProgress75Urls() {
		return progress75Urls;
	}

	public Collection<String> getEndUrls() {
		return endUrls;
	}

	public Collection<String> getImpressionUrls() {
		return impressionUrls;
	}

	public Collection<String> getClickUrls() {
		return clickUrls;
	}

}

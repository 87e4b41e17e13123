package welrenex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A VAST companion ad: the URL of its resource (an image or a page), its click-through and click
 * trackers, and its size in dp when the VAST gives one.
 */
public class CompanionAd {

	private final String resourceUrl;
	private final String clickThroughUrl;
	private final List<String> clickTrackingUrls;
	private final Integer width;
	private final Integer height;

	public CompanionAd(String resourceUrl, String clickThroughUrl, Collection<String> clickTrackingUrls, Integer width, Integer height) {
		this.resourceUrl = resourceUrl;
		this.clickThroughUrl = clickThroughUrl;
		// The collection is copied, so later changes to the caller's collection never reach this
		// ad. A null collection throws NullPointerException here.
		this.clickTrackingUrls = new ArrayList<String>(clickTrackingUrls);
		this.width = width;
		this.height = height;
	}

	public String getResourceUrl() {
		return resourceUrl;
	}

	public String getClickThroughUrl() {
		return clickThroughUrl;
	}

	/**
	 * Another name for the click-through URL.
	 */
	public String getClickUrl() {
		return getClickThroughUrl();
	}

	public Collection<String> getClickTrackingUrls() {
		// A fresh copy on every call, so callers cannot change the stored trackers.
		return new ArrayList<String>(clickTrackingUrls);
	}

	public Collection<String> getTrackingUrls() {
		return getClickTrackingUrls();
	}

	/** Width in dp, or null when the VAST gives none. */
	public Integer getWidth() {
		return width;
	}

	/** Height in dp, or null when the VAST gives none. */
	public Integer getHeight() {
		return height;
	}
}

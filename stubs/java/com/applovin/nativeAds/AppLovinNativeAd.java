// Plain stand-in for the AppLovin SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.applovin.nativeAds;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import standin.ServedFiles;

/**
 * A native ad whose texts and addresses are built from its zone and its position in the load. It has no
 * video; its images are pictures that the stand-in ad server serves.
 */
public class AppLovinNativeAd {

	private final String zoneId;
	private final int position;
	private volatile boolean impressionTracked;

	public AppLovinNativeAd(String zoneId, int position) {
		this.zoneId = zoneId;
		this.position = position;
	}

	public String getZoneId() {
		return zoneId;
	}

	public String getTitle() {
		return "AppLovin ad " + position + " for " + zoneId;
	}

	public String getDescriptionText() {
		return "Native ad " + position + " of zone " + zoneId;
	}

	public String getCaptionText() {
		return "Zone " + zoneId;
	}

	public String getCtaText() {
		return "Open";
	}

	public String getIconUrl() {
		return ServedFiles.url(ServedFiles.ICON);
	}

	public String getImageUrl() {
		return ServedFiles.url(ServedFiles.IMAGE);
	}

	/**
	 * Null: the stand-in's native ads carry no video.
	 */
	public String getVideoUrl() {
		return null;
	}

	public String getClickUrl() {
		return "applovin://click/" + zoneId + "/" + position;
	}

	/**
	 * Opens the click address with whatever app handles it; when none does, nothing happens.
	 */
	public void launchClickTarget(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getClickUrl()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// no app handles the stand-in's click address
		}
	}

	public void trackImpression() {
		impressionTracked = true;
	}

	@Override
	public String toString() {
		return "AppLovinNativeAd[zone=" + zoneId + ", position=" + position + "]";
	}
}

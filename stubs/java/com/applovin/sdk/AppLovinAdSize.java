// Plain stand-in for the AppLovin SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.applovin.sdk;

/**
 * Ad sizes in dp. The interstitial fills the screen, so its width and height are -1.
 */
public class AppLovinAdSize {

	public static final AppLovinAdSize BANNER = new AppLovinAdSize("BANNER", 320, 50);
	public static final AppLovinAdSize LEADER = new AppLovinAdSize("LEADER", 728, 90);
	public static final AppLovinAdSize MREC = new AppLovinAdSize("MREC", 300, 250);
	public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize("INTERSTITIAL", -1, -1);

	private final String label;
	private final int width;
	private final int height;

	private AppLovinAdSize(String label, int width, int height) {
		this.label = label;
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public String toString() {
		return label;
	}
}

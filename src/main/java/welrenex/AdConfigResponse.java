/*
 * Holds one parsed ad configuration on top of the id, type and markup kept by AdResponse. One
 * constructor builds a full response with size, fullscreen and skip flags, click and impression
 * URLs and tracking units. The other builds a redirect-only response whose other fields are blank,
 * so a null redirect URL marks a full response. Every field but ready is final, and tracking units
 * are copied in and out, so callers can't change the stored set.
 */
package welrenex;

import java.util.HashSet;
import java.util.Set;

public class AdConfigResponse extends AdResponse {

    private final String pcfv;
    private final int width;
    private final int height;
    private final boolean fullscreen;
    private final Set<AdUnit> trackingEvents = new HashSet<>();
    private final boolean skippable;
    private final String clickUrl;
    private final String impressionUrl;
    private boolean ready;
    private final String rawResponse;
    private final String redirectUrl;

    /**
     * Full response, with redirectUrl left null. trackingEvents must be non-null, since addAll is
     * called on it.
     */
    public AdConfigResponse(String pcfv, int width, int height, boolean fullscreen, String adId, String adType, String adMarkup, Set<AdUnit> trackingEvents, boolean skippable, String clickUrl, String impressionUrl, boolean ready, String rawResponse) {
        super(adId, adType, adMarkup);
        this.rawResponse = rawResponse;
        this.redirectUrl = null;
        // Only pcfv is checked; the URL arguments may be null.
        if (pcfv == null) {
            throw new NullPointerException("<PostitialconfigurationResponse><" + 1 + ">, PCFV cannot be null");
        }
        this.ready = ready;
        this.width = width;
        this.height = height;
        this.fullscreen = fullscreen;
        this.pcfv = pcfv;
        this.trackingEvents.addAll(trackingEvents);
        this.skippable = skippable;
        this.clickUrl = clickUrl;
        this.impressionUrl = impressionUrl;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    /**
     * Redirect-only response: empty strings, zero size, false flags, not ready, and an empty
     * tracking set.
     */
    public AdConfigResponse(String redirectUrl, String rawResponse) {
        super("","","");
        this.redirectUrl = redirectUrl;
        this.rawResponse = rawResponse;
        this.ready = false;
        width = 0;
        height = 0;
        fullscreen = false;
        pcfv = "";
        skippable = false;
        clickUrl = "";
        impressionUrl = "";

    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

    public String getPcfv() {
        return pcfv;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public boolean isReady() {
        return ready;
    }

    public Set<AdUnit> getTrackingEvents() {
        return new HashSet<>(this.trackingEvents);
    }

    public String getRawResponse() {
        return rawResponse;
    }
}

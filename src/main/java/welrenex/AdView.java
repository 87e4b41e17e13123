package welrenex;

/**
 * The view of a loaded ad as the renderers hand it to {@link AdLoadListener#onAdLoaded}: a
 * Promise whose value is the ad's root View ({@link ViewAdView} is the implementation).
 */
public interface AdView extends AdView2 {
}

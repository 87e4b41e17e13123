package welrenex;

/**
 * The session behind a {@link BannerAd}, as the presenters see it: they set its listener before
 * the ad is shown. The listener type is the one {@link UnitySession#setListener} takes, so a
 * Unity session has this shape as it is.
 */
public interface BannerView2 {

	/**
	 * Sets the listener that hears the shown ad start, finish (skipped or not) and be dismissed.
	 */
	void setListener(UnitySessionManager.SessionListener listener);
}

package welrenex;

/**
 * The name under which Interstitial2 listens to a Tapjoy placement ({@link SessionView}).
 */
public final class TapjoyEvents {

	private TapjoyEvents() {
	}

	/**
	 * The placement's listener under the presenter names: finish goes to onVideoCompleted, start to onVideoStarted,
	 * dismiss to onAdDismissed and a purchase request to onAdClicked.
	 */
	public interface Listener extends TapjoyController.AdListener {

		void onVideoCompleted(boolean skipped);

		void onVideoStarted();

		void onAdDismissed();

		void onAdClicked();

		@Override
		default void onFinish(boolean skipped) {
			// The skipped flag is passed to onVideoCompleted as it is.
			onVideoCompleted(skipped);
		}

		@Override
		default void onStart() {
			onVideoStarted();
		}

		@Override
		default void onDismiss() {
			onAdDismissed();
		}

		@Override
		default void onPurchase() {
			// A purchase request counts as a click.
			onAdClicked();
		}
	}
}

package welrenex;

/**
 * The name under which InterstitialAdHandler listens to a Tapjoy placement ({@link SessionView}).
 */
public final class TapjoyAdEvents {

	private TapjoyAdEvents() {
	}

	/**
	 * The placement's listener under the handler's names: finish goes to onVideoCompleted, start to onVideoStarted,
	 * dismiss to onDismissed and a purchase request to onClicked.
	 */
	public interface Listener extends TapjoyController.AdListener {

		void onVideoCompleted(boolean skipped);

		void onVideoStarted();

		void onDismissed();

		void onClicked();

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
			onDismissed();
		}

		@Override
		default void onPurchase() {
			// A purchase request counts as a click.
			onClicked();
		}
	}
}

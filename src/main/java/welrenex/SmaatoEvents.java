package welrenex;

/**
 * The name under which Interstitial2 listens to a Smaato interstitial ({@link SmaatoAdHolder}).
 */
public final class SmaatoEvents {

	private SmaatoEvents() {
	}

	/**
	 * The holder's listener under the presenter names: closed goes to onVideoCompleted, shown to onVideoStarted,
	 * left-app to onAdDismissed (as InterstitialAdHandler maps them), clicked to onAdClicked.
	 */
	public interface AdListener2 extends AdHolder.AdListener2 {

		void onVideoCompleted(boolean skipped);

		void onVideoStarted();

		void onAdDismissed();

		void onAdClicked();

		@Override
		default void onClosed(boolean rewarded) {
			// The rewarded flag is passed to onVideoCompleted as it is.
			onVideoCompleted(rewarded);
		}

		@Override
		default void onShown() {
			onVideoStarted();
		}

		@Override
		default void onLeftApp() {
			// Leaving the app counts as dismissal here, not as a click.
			onAdDismissed();
		}

		@Override
		default void onClicked() {
			onAdClicked();
		}
	}
}

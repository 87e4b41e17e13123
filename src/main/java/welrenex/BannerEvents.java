package welrenex;

/**
 * The names under which the presenters listen to the view of a {@link BannerAd}. Both are the
 * three-event session listener {@link UnitySessionManager.SessionListener} (finish, start,
 * dismiss), the only module listener of this shape.
 */
public final class BannerEvents {

	private BannerEvents() {
	}

	/**
	 * The session listener under InterstitialAdHandler's names: finish goes to onVideoCompleted,
	 * start to onVideoStarted, dismiss to onDismissed.
	 */
	public interface Listener extends UnitySessionManager.SessionListener {

		void onVideoCompleted(boolean skipped);

		void onVideoStarted();

		void onDismissed();

		@Override
		default void onFinish(boolean skipped) {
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
	}

	/**
	 * The same listener under Interstitial2's names: dismissed goes to onAdDismissed.
	 */
	public interface BannerListener extends Listener {

		void onAdDismissed();

		@Override
		default void onDismissed() {
			onAdDismissed();
		}
	}
}

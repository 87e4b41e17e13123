package welrenex;

/**
 * Class that describes the state of the loaded ad.
 * 
 *
 */
public class LoadedParams {

	private final long timestamp;

	private final ImpressionListener callback;

	/**
	 * Timestamp is held with the callback that receives impression events for this loaded ad.
	 */
	public LoadedParams(long timestamp, ImpressionListener callback){
		this.callback = callback;
		this.timestamp = timestamp;
	}
	
	public ImpressionListener getCallback() {
		return callback;
	}

	/**
	 * The presenters report the showing of the ad through this, under their own names.
	 */
	public Tracker getTracker() {
		return new Tracker(callback);
	}

	/**
	 * Maps the presenters' names onto the three display phases of the callback: the start of the
	 * presentation is onShown; the view being on screen, the impression, is onClicked (where
	 * every ad fires its impression); the dismissal is onClosed. Note that this tracker's
	 * onShown is the impression phase.
	 */
	public static class Tracker {
		private final ImpressionListener callback;

		Tracker(ImpressionListener callback) {
			this.callback = callback;
		}

		public void onShowing(PlacementType type) {
			callback.onShown(type);
		}

		public void setAdType(PlacementType type) {
			onShowing(type);
		}

		public void onPresentStart(PlacementType type) {
			onShowing(type);
		}

		public void onPresenting(PlacementType type) {
			onShowing(type);
		}

		public void onImpression(PlacementType type) {
			callback.onClicked(type);
		}

		public void onShown(PlacementType type) {
			onImpression(type);
		}

		public void onPresentEnd(PlacementType type) {
			onImpression(type);
		}

		public void onPresented(PlacementType type) {
			onImpression(type);
		}

		public void onClosed(PlacementType type) {
			callback.onClosed(type);
		}

		public void onDismissed(PlacementType type) {
			onClosed(type);
		}

		public void onAdDismissed(PlacementType type) {
			onClosed(type);
		}
	}
}

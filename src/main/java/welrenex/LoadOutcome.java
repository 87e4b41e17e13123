/*
 * Pair of a success flag and the renderer an asynchronous load produced.
 */
package welrenex;

public class LoadOutcome {
	private final boolean success;
	private final AdRenderer ad;

	public LoadOutcome(boolean success, AdRenderer ad) {
		this.success = success;
		this.ad = ad;
	}

	public AdRenderer getAd() {
		return ad;
	}

	public boolean isSuccess() {
		return success;
	}
}

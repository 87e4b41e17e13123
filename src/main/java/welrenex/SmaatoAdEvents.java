package welrenex;

/**
 * The name under which InterstitialAdHandler listens to a Smaato interstitial ({@link SmaatoAdHolder}).
 */
public final class SmaatoAdEvents {

	/**
	 * This class holds only the nested interface and is never instantiated.
	 */
	private SmaatoAdEvents() {
	}

	/** The holder's listener under its own names. */
	public interface Listener extends AdHolder.AdListener2 {
	}
}

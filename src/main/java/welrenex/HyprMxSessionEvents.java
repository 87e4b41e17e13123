package welrenex;

/**
 * The name under which InterstitialAdHandler listens to a HyprMX offer session ({@link HyprMxOfferSession}).
 */
public final class HyprMxSessionEvents {

	/**
	 * Holds only the nested interface and is never instantiated.
	 */
	private HyprMxSessionEvents() {
	}

	/** The session's listener. */
	public interface Listener extends HyprMxSessionManager.HyprMxSessionListener {
	}
}

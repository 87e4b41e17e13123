package welrenex;

/**
 * The name under which Interstitial2 listens to a HyprMX offer session ({@link HyprMxOfferSession}).
 */
public final class HyprMxEvents {

	/**
	 * Holds only the nested interface and is never instantiated.
	 */
	private HyprMxEvents() {
	}

	/** The session's listener. */
	public interface HyprMxSessionListener extends HyprMxSessionManager.HyprMxSessionListener {
	}
}

package welrenex;

/**
 * The name under which Interstitial2 listens to an IronSource session ({@link IronSourceSession}).
 */
public final class IronSourceEvents {

	/**
	 * Holds only the nested interface and is never instantiated.
	 */
	private IronSourceEvents() {
	}

	/** The session's callback. */
	public interface SessionCallback extends IronSourceSessionManager.SessionCallback {
	}
}

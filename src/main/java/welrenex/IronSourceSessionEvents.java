package welrenex;

/**
 * The name under which InterstitialAdHandler listens to an IronSource session ({@link IronSourceSession}).
 */
public final class IronSourceSessionEvents {

	/**
	 * Holds only the nested interface and is never instantiated.
	 */
	private IronSourceSessionEvents() {
	}

	/** The session's callback. */
	public interface Listener extends IronSourceSessionManager.SessionCallback {
	}
}

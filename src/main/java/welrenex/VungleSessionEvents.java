package welrenex;

/**
 * The name under which InterstitialAdHandler listens to a Vungle session ({@link VungleSession}).
 */
public final class VungleSessionEvents {

	private VungleSessionEvents() {
	}

	/** The session's listener. */
	public interface Listener extends VungleSessionController.SessionListener {
	}
}

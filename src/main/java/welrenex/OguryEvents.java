package welrenex;

/**
 * The name under which Interstitial2 listens to an Ogury session ({@link OguryInterstitialSession}).
 */
public final class OguryEvents {

	/**
	 * Never instantiated; the class only holds the nested type.
	 */
	private OguryEvents() {
	}

	/** The session's callback. */
	public interface Callback extends OguryAdSession.Callback {
	}
}

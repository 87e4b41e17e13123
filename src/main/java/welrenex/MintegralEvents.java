package welrenex;

/**
 * The names under which the presenters listen to a Mintegral loader ({@link MintegralAdLoader}); both are
 * {@link MintegralAdManager.AdCallback}, the callback the loader calls.
 */
public final class MintegralEvents {

	/**
	 * Never instantiated; the class only holds the nested types.
	 */
	private MintegralEvents() {
	}

	/** The loader's callback (InterstitialAdHandler). */
	public interface Listener extends MintegralAdManager.AdCallback {
	}

	/** The loader's callback (Interstitial2). */
	public interface AdCallback extends MintegralAdManager.AdCallback {
	}
}

package welrenex;

/**
 * The name under which InterstitialAdHandler listens to an AppLovin ad ({@link AppLovinAdWrapper}).
 */
public final class AppLovinAdEvents {

	private AppLovinAdEvents() {
	}

	/** The ad's video listener. */
	public interface Listener extends AppLovinSessionManager.VideoListener {
	}
}

package welrenex;

/**
 * The name under which Interstitial2 listens to an AppLovin ad ({@link AppLovinAdWrapper}).
 */
public final class AppLovinEvents {

	private AppLovinEvents() {
	}

	/** The ad's video listener. */
	public interface VideoListener extends AppLovinSessionManager.VideoListener {
	}
}

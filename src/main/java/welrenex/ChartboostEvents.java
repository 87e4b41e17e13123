package welrenex;

/**
 * The name under which the presenters listen to a Chartboost session ({@link ChartboostAdapter}).
 */
public final class ChartboostEvents {

	/**
	 * There are no instances; the class only scopes the Listener name.
	 */
	private ChartboostEvents() {
	}

	/** The adapter's listener. */
	public interface Listener extends ChartboostAdManager.AdListener2 {
	}
}

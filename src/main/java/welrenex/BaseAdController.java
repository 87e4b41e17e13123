package welrenex;

/**
 * Follows the items of one type that an activity binds over its lifecycle: connect starts an
 * item, disconnect stops it, and the first connect of an activity resets the controller first.
 *
 * @param <T> the type of item followed
 */
public abstract class BaseAdController<T extends AdItem> {

	/** The items this controller is given: those of this type. */
	public final Class<? extends AdItem> type;

	/** A controller for every AdItem. */
	protected BaseAdController() {
		this.type = AdItem.class;
	}

	protected BaseAdController(Class<? extends T> type) {
		this.type = type;
	}

	public void onFirstConnect(T item) {
		onReset();
	}

	public void onConnect(T item) {
		onStart(item);
	}

	public void onDisconnect(T item) {
		onStop(item);
	}

	protected void onReset() {
	}

	protected void onStart(T item) {
	}

	protected void onStop(T item) {
	}
}

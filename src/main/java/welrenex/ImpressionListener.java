package welrenex;

/**
 * Receives a loaded ad's display events: shown, clicked (where the ads report their impression)
 * and closed. AdStateListener, which takes a PlacementType, extends it; each form forwards to the
 * other by the constant's name.
 */
public interface ImpressionListener {

	void onShown(AdEvent event);

	void onClicked(AdEvent event);

	void onClosed(AdEvent event);

	/**
	 * Maps by constant name. A PlacementType with no AdEvent of that name makes valueOf throw
	 * IllegalArgumentException.
	 */
	default void onShown(PlacementType type) {
		onShown(AdEvent.valueOf(type.name()));
	}

	default void onClicked(PlacementType type) {
		onClicked(AdEvent.valueOf(type.name()));
	}

	default void onClosed(PlacementType type) {
		onClosed(AdEvent.valueOf(type.name()));
	}
}

package welrenex;

/**
 * Receives display lifecycle events for a placement type.
 */
public interface AdStateListener {
    void onShown(PlacementType type);
    void onClicked(PlacementType type);
    void onClosed(PlacementType type);
}

/*
 * Bridges ImpressionListener's AdEvent callbacks to PlacementType ones: each default method looks
 * up the PlacementType whose name matches the event's name and calls the matching overload.
 */
package welrenex;

public interface AdStateListener extends ImpressionListener {
    void onShown(PlacementType type);
    void onClicked(PlacementType type);
    void onClosed(PlacementType type);

    @Override
    default void onShown(AdEvent event) {
        onShown(PlacementType.valueOf(event.name()));
    }

    @Override
    default void onClicked(AdEvent event) {
        onClicked(PlacementType.valueOf(event.name()));
    }

    @Override
    default void onClosed(AdEvent event) {
        onClosed(PlacementType.valueOf(event.name()));
    }
}

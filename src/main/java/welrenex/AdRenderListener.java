package welrenex;

/**
 * Callback for an ad being shown and then closed.
 * <p>
 * The renderers report a click on the ad as onShown (EngineLoadCallback reads it so); some name it
 * onAdClicked, onClicked or onClick, which lead to onShown.
 */
public interface AdRenderListener {
    public void onShown();
    public void onClosed();

    public default void onAdClicked() { onShown(); }

    public default void onClicked() { onShown(); }

    public default void onClick() { onShown(); }
}

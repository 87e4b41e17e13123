package welrenex;

/**
 * Callback for an ad being shown and then closed.
 */
public interface AdEventListener2 {
    public void onShown();
    public void onClosed();
}

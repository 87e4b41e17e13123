package welrenex;

/**
 * Callback for an ad being shown and then closed.
 */
public interface AdRenderListener {
    public void onShown();
    public void onClosed();
}

package welrenex;

/**
 * Callback for an ad being shown and then closed.
 *
 * Shown is also called onOpened, onDisplay and onExpanded, closed also onDismissed and
 * onReplaced. Each name forwards to the next one of its group, round a circle, so an
 * implementation overrides one name per group and every name reaches it.
 */
public interface AdEventListener2 {
    public default void onShown() { onOpened(); }
    public default void onClosed() { onDismissed(); }

    public default void onOpened() { onDisplay(); }

    public default void onDisplay() { onExpanded(); }

    public default void onExpanded() { onShown(); }

    public default void onDismissed() { onReplaced(); }

    public default void onReplaced() { onClosed(); }
}

package welrenex;

/**
 * Set the listener before calling load so that load events have a receiver.
 * The renderers name these steps render(listener)/onAdViewShown() or load(listener)/show(); each
 * implementor overrides one name of each pair and the others lead to it.
 */
public interface AdLoader4 {
	default void setListener(AdLoadListener listener) throws RenderException { render(listener); }
	default void load() { onAdViewShown(); }

	default void render(AdLoadListener listener) throws RenderException { load(listener); }

	default void load(AdLoadListener listener) throws RenderException { setListener(listener); }

	default void onAdViewShown() { show(); }

	default void show() { load(); }
}

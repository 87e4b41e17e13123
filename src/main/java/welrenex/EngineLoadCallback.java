package welrenex;

/**
 * The load callback a request engine gets. The renderer reports onShown when the user acts on the
 * ad (a click or touch), which here is onExpired: the loaded ad must not be handed out again;
 * onClosed is onRefresh.
 */
public abstract class EngineLoadCallback implements AdLoadCallback {

	public abstract void onExpired();

	public abstract void onRefresh();

	@Override
	public void onShown() {
		// Runs on every onShown, so onExpired may arrive more than once.
		onExpired();
	}

	@Override
	public void onClosed() {
		onRefresh();
	}
}

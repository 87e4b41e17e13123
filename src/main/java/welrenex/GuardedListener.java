package welrenex;

/**
 * Lets one decision through to the listener it wraps: determining calls pass until a show or
 * no-show has been forwarded, and of the outcomes only the first is forwarded. Later calls are
 * dropped until {@link #reset()} re-arms it, so several triggers watching the same moment give
 * one outcome.
 */
public class GuardedListener implements TriggerListener {

	private final TriggerListener listener;

	private boolean decided;

	public GuardedListener(TriggerListener listener) {
		this.listener = listener;
	}

	@Override
	public void onDetermining() {
		// Only the check is locked. The listener is called outside, so a decision racing with it
		// may land before or after onDetermining.
		synchronized (this) {
			if (decided) {
				return;
			}
		}
		listener.onDetermining();
	}

	@Override
	public void onShow() {
		if (decide()) {
			listener.onShow();
		}
	}

	@Override
	public void onNoShow() {
		if (decide()) {
			listener.onNoShow();
		}
	}

	public synchronized void reset() {
		// Re-arms both onDetermining and the next outcome.
		decided = false;
	}

	/**
	 * Test and set in one synchronized call, so of concurrent onShow and onNoShow exactly one is
	 * forwarded.
	 */
	private synchronized boolean decide() {
		if (decided) {
			return false;
		}
		decided = true;
		return true;
	}
}

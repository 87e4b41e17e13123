/*
 * Queues runnables in a set until start flushes them to the wrapped executor; after that, execute
 * passes each runnable straight through.
 */
package welrenex;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Holds runnables until started, then hands them to the executor.
 */
public class DeferredExecutor {

	/**
	 * Because this is a set, the same Runnable instance queued twice runs once, and the flush
	 * order need not match the order of submission.
	 */
	private final Set<Runnable> pending = new HashSet<Runnable>();
	private final Executor executor;
	private boolean started;

	public DeferredExecutor(Executor executor) {
		this.executor = executor;
	}

	public synchronized void execute(Runnable runnable) {
		if (!started) {
			pending.add(runnable);
		} else {
			executor.execute(runnable);
		}
	}

	public synchronized void start() {
		// The flag is set and the queue flushed under the same lock, so no runnable can be queued
		// after the flush.
		started = true;
		for (Runnable runnable : pending) {
			executor.execute(runnable);
		}
		pending.clear();
	}

	/** The same as {@link #execute}. */
	public void enqueue(Runnable runnable) {
		execute(runnable);
	}

	public boolean isStarted() {
		return started;
	}
}

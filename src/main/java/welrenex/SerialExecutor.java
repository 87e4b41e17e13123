package welrenex;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs its tasks on another executor one at a time, in the order they were
 * submitted: a task is handed on only when the one before it has finished.
 */
public class SerialExecutor implements Executor {

	private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
	private final Executor executor;
	private Runnable active;

	public SerialExecutor(Executor executor) {
		if (executor == null) {
			throw new NullPointerException("executor");
		}
		this.executor = executor;
	}

	@Override
	public synchronized void execute(final Runnable r) {
		if (r == null) {
			throw new NullPointerException("task");
		}
		tasks.offer(new Runnable() {
			@Override
			public void run() {
				try {
					r.run();
				} finally {
					// This runs in finally so that a task that throws still lets the next one
					// start.
					scheduleNext();
				}
			}
		});
		// Only start when nothing is running. Otherwise the running task's finally picks this one
		// up.
		if (active == null) {
			scheduleNext();
		}
	}

	protected synchronized void scheduleNext() {
		// active becomes null once the deque is empty, which lets the next execute restart the
		// chain.
		if ((active = tasks.poll()) != null) {
			executor.execute(active);
		}
	}
}

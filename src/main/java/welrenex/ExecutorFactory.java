package welrenex;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Builds executors that limit how many of their tasks run at once.
 */
public final class ExecutorFactory {

	private ExecutorFactory() {
	}

	/**
	 * Returns an executor that runs its tasks on {@code executor}, at most
	 * {@code maxConcurrent} at a time, starting them in submission order (with a
	 * limit of 1 tasks run one after another). {@code lifecycle} is the pool the
	 * tasks belong to: once it is shut down, new tasks are rejected.
	 */
	public static Executor create(Executor executor, Executor lifecycle, int maxConcurrent) {
		if (executor == null) {
			throw new NullPointerException("executor");
		}
		// A limit of zero or less becomes 1, so tasks then run one after another.
		return new LimitedExecutor(executor, lifecycle, Math.max(1, maxConcurrent));
	}

	private static final class LimitedExecutor implements Executor {

		private final ArrayDeque<Runnable> queue = new ArrayDeque<Runnable>();
		private final Executor executor;
		private final Executor lifecycle;
		private final int maxConcurrent;
		private int running;

		LimitedExecutor(Executor executor, Executor lifecycle, int maxConcurrent) {
			this.executor = executor;
			this.lifecycle = lifecycle;
			this.maxConcurrent = maxConcurrent;
		}

		@Override
		public void execute(final Runnable command) {
			if (command == null) {
				throw new NullPointerException("command");
			}
			// Only an ExecutorService lifecycle can reject. A plain Executor or null lifecycle
			// never does.
			if (lifecycle instanceof ExecutorService && ((ExecutorService) lifecycle).isShutdown()) {
				throw new RejectedExecutionException("executor is shut down");
			}
			synchronized (this) {
				// The slot is freed and the next task started in finally, so a throwing task still
				// releases its place.
				queue.offer(new Runnable() {
					@Override
					public void run() {
						try {
							command.run();
						} finally {
							synchronized (LimitedExecutor.this) {
								running--;
							}
							// Called outside the monitor, so executor.execute never runs while
							// this lock is held.
							startQueued();
						}
					}
				});
			}
			// Starts the task now if a slot is free. Otherwise it waits until a running task ends.
			startQueued();
		}

		/** Hands queued tasks to the executor while fewer than the limit run. */
		private void startQueued() {
			while (true) {
				Runnable next;
				synchronized (this) {
					if (running >= maxConcurrent || queue.isEmpty()) {
						return;
					}
					next = queue.poll();
					// Counted before handing off, so concurrent callers cannot exceed the limit.
					running++;
				}
				try {
					executor.execute(next);
				} catch (RuntimeException e) {
					synchronized (this) {
						// A rejected task gives its slot back but is already off the queue. It is
						// not retried, and the exception reaches whoever called execute or
						// finished the previous task.
						running--;
					}
					throw e;
				}
			}
		}
	}
}

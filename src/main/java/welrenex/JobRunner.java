package welrenex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executor;

/**
 * Runs the jobs of a queue in batches on an executor, one batch at a time.
 * <p>
 * A job that is added, or a {@link #signal(boolean) signal(false)}, starts a run after the
 * runner's delay, so that jobs added close together go in one batch; {@code signal(true)} starts
 * it at once. A run takes up to batchSize jobs from the head of the queue and hands them to
 * {@link #runJobs}; the jobs it reports completed are removed from the queue, the rest stay
 * queued for the next run. While batches complete fully the run goes on to the next one; it ends
 * when the queue is empty, when a batch is left partly undone, or when a batch fails. A failed
 * batch (runJobs throws) is reported to {@link #onBatchFailed} and its jobs stay queued; after
 * maxFailures failures in a row the runner is stopped until {@link #restart(boolean)}.
 * <p>
 * A runner starts enabled; {@link #setEnabled(boolean) setEnabled(false)} suspends it (a batch
 * already running finishes). Subclasses override either runJobs, beforeRun and afterRun, or
 * runBatch, onStart and onStop: the first set calls the second by default.
 */
public abstract class JobRunner<T> {
	private static final Logger log = LoggerFactory.getLogger(JobRunner.class);

	private final Queue<T> queue;
	private final int maxFailures;
	private final long delayMillis;
	private final int batchSize;
	private final Executor executor;
	private final boolean partialCompletion;
	private final String name;

	private final Object lock = new Object();
	private boolean enabled = true;
	private boolean stopped;
	private boolean busy;
	private boolean runNow;
	private int failures;

	/**
	 * @param queue             the jobs, in order
	 * @param maxFailures       failed batches in a row after which the runner stops
	 * @param delayMillis       how long a run waits after being asked for, to gather jobs
	 * @param batchSize         at most this many jobs per batch
	 * @param executor          where runs happen
	 * @param partialCompletion true: only the jobs runJobs returns are done; false: a batch for
	 *                          which runJobs returns normally is done as a whole
	 * @param name              used in log messages
	 */
	public JobRunner(Queue<T> queue, int maxFailures, int delayMillis, int batchSize, Executor executor,
			boolean partialCompletion, String name) {
		this.queue = queue;
		// Values below range are raised: maxFailures 0 becomes 1, so the first failure stops the
		// runner. A negative delay becomes 0 and batchSize 0 becomes 1.
		this.maxFailures = Math.max(1, maxFailures);
		this.delayMillis = Math.max(0, delayMillis);
		this.batchSize = Math.max(1, batchSize);
		this.executor = executor;
		this.partialCompletion = partialCompletion;
		// A null name uses the subclass's simple name, which is empty for an anonymous subclass.
		this.name = name != null ? name : getClass().getSimpleName();
	}

	public JobRunner(Queue<T> queue, int maxFailures, int delayMillis, int batchSize, Executor executor,
			boolean partialCompletion) {
		this(queue, maxFailures, delayMillis, batchSize, executor, partialCompletion, null);
	}

	/**
	 * Queues the job and asks for a run after the delay. Jobs added while the runner is stopped
	 * or suspended stay queued until it runs again.
	 */
	public void addJob(T job) {
		// The job is queued even when no run can start; schedule just returns then.
		queue.offer(job);
		schedule(false);
	}

	/** The same as {@link #addJob}. */
	public void add(T job) {
		addJob(job);
	}

	/** The same as {@link #addJob}. */
	public void submit(T job) {
		addJob(job);
	}

	/**
	 * Asks for a run of the queued jobs: at once if now is true, else after the delay. A run that
	 * is already waiting its delay starts at once when now is true.
	 */
	public void signal(boolean now) {
		if (now) {
			synchronized (lock) {
				// Only a worker that exists can take runNow. A worker still in its delay wakes and
				// starts at once, and the schedule below returns because busy is set.
				if (busy) {
					runNow = true;
					lock.notifyAll();
				}
			}
		}
		schedule(now);
	}

	/**
	 * True from the moment a run is asked for until it has ended.
	 */
	public boolean isBusy() {
		synchronized (lock) {
			return busy;
		}
	}

	/**
	 * Enabling asks for a run after the delay; disabling lets a running batch finish and starts no
	 * other.
	 */
	public void setEnabled(boolean enabled) {
		synchronized (lock) {
			this.enabled = enabled;
			// Wakes a worker in its delay. When disabled, it then finds enabled false and ends
			// without a batch.
			lock.notifyAll();
		}
		if (enabled) {
			schedule(false);
		}
	}

	/** Whether failed batches have stopped the runner. */
	public boolean isStopped() {
		synchronized (lock) {
			return stopped;
		}
	}

	/** Whether the runner is disabled. */
	public boolean isSuspended() {
		synchronized (lock) {
			return !enabled;
		}
	}

	/**
	 * Clears the stopped state and the failure count and asks for a run (at once if now is true),
	 * which retries the jobs kept from the failed batch. A disabled runner stays disabled.
	 */
	public void restart(boolean now) {
		synchronized (lock) {
			stopped = false;
			failures = 0;
		}
		signal(now);
	}

	/** Called before each batch; by default calls {@link #onStart()}. */
	protected void beforeRun() {
		onStart();
	}

	/** Called after each batch, whatever its outcome; by default calls {@link #onStop()}. */
	protected void afterRun() {
		onStop();
	}

	protected void onStart() {
	}

	protected void onStop() {
	}

	/**
	 * Called after a batch failed, once the failure has been counted (so {@link #isStopped()}
	 * already tells whether it stopped the runner). The jobs stay queued.
	 */
	protected void onBatchFailed(List<T> jobs) {
		log.error("<" + name + ">, batch of " + jobs.size() + " jobs failed");
	}

	/**
	 * Runs one batch and returns the jobs that are done; throwing fails the whole batch. By default
	 * calls {@link #runBatch}.
	 */
	protected List<T> runJobs(List<T> jobs) throws JobException {
		return runBatch(jobs);
	}

	/**
	 * The other name of {@link #runJobs}; a subclass overrides one of the two.
	 */
	protected List<T> runBatch(List<T> jobs) {
		throw new UnsupportedOperationException("<" + name + ">, runJobs or runBatch must be overridden");
	}

	/**
	 * Starts a worker unless one is already asked for or running, the runner is disabled or
	 * stopped, or there is nothing queued. A worker that is asked for checks the queue again under
	 * the lock before it ends, so a job added meanwhile is not missed.
	 */
	private void schedule(boolean now) {
		synchronized (lock) {
			// busy keeps at most one worker, waiting or running, at any time.
			if (busy || !enabled || stopped || queue.isEmpty()) {
				return;
			}
			busy = true;
			// Clears a runNow left from an earlier run, so this run's delay holds unless now is
			// true.
			runNow = false;
		}
		try {
			executor.execute(new Worker(now ? 0 : delayMillis));
		} catch (RuntimeException e) {
			// If the executor rejects the worker, busy is reset so a later request can try again;
			// the jobs stay queued.
			synchronized (lock) {
				busy = false;
			}
			log.error("<" + name + ">, could not start a run", e);
		}
	}

	private final class Worker implements Runnable {
		private final long delay;

		Worker(long delay) {
			this.delay = delay;
		}

		@Override
		public void run() {
			// ended marks that busy was already cleared together with the empty check; otherwise
			// finally clears it, also when something throws.
			boolean ended = false;
			try {
				waitDelay(delay);
				while (true) {
					List<T> batch;
					synchronized (lock) {
						// The empty check and the clearing of busy share one lock. A job added
						// meanwhile is either seen here, or its schedule call comes after busy is
						// cleared and starts a new worker.
						batch = enabled && !stopped ? nextBatch() : new ArrayList<T>();
						if (batch.isEmpty()) {
							busy = false;
							ended = true;
							return;
						}
					}
					// A partly done or failed batch ends the run. Only a later addJob, signal,
					// setEnabled or restart starts another.
					if (!runBatchOnce(batch)) {
						return;
					}
				}
			} finally {
				if (!ended) {
					synchronized (lock) {
						busy = false;
					}
				}
			}
		}
	}

	/**
	 * Waits up to millis, ending early on signal(true) or when the runner is disabled or stopped.
	 */
	private void waitDelay(long millis) {
		synchronized (lock) {
			// A fixed deadline, so a spurious wakeup or an unrelated notifyAll neither lengthens
			// nor cuts the delay.
			long end = System.currentTimeMillis() + millis;
			long left = millis;
			while (left > 0 && !runNow && enabled && !stopped) {
				try {
					lock.wait(left);
				} catch (InterruptedException e) {
					// Keeps the interrupt flag and starts the run without waiting the rest.
					Thread.currentThread().interrupt();
					break;
				}
				left = end - System.currentTimeMillis();
			}
			// runNow is used up here, so it speeds up only this wait.
			runNow = false;
		}
	}

	private List<T> nextBatch() {
		List<T> batch = new ArrayList<T>();
		// The batch is the first batchSize jobs in queue order; they stay queued until reported
		// done. On a JobQueue, iterating also drops ids without a body.
		Iterator<T> it = queue.iterator();
		while (it.hasNext() && batch.size() < batchSize) {
			batch.add(it.next());
		}
		return batch;
	}

	/**
	 * Runs one batch and removes the jobs done. Returns true when the whole batch was done.
	 */
	private boolean runBatchOnce(List<T> batch) {
		List<T> done = null;
		Throwable failure = null;
		try {
			beforeRun();
			// runJobs gets a copy, so changes it makes to the list cannot alter which jobs count
			// as the batch.
			done = runJobs(new ArrayList<T>(batch));
		} catch (Throwable t) {
			failure = t;
		}
		try {
			if (failure == null) {
				// With partialCompletion false the returned list is ignored, even when null. With
				// true, null means no job was done.
				List<T> finished = partialCompletion ? done : batch;
				int count = 0;
				if (finished != null) {
					for (T job : finished) {
						if (queue.remove(job)) {
							count++;
						}
					}
				}
				synchronized (lock) {
					// A batch that returns normally resets the failure count, even when it is only
					// partly done.
					failures = 0;
				}
				// Only jobs actually removed count. For example, 10 jobs in the batch and 7
				// returned gives 7 < 10: the run ends with 3 still queued.
				return count >= batch.size();
			}
			log.error("<" + name + ">, run failed", failure);
			synchronized (lock) {
				failures++;
				// With maxFailures 3, the third failure in a row sets stopped; a success in
				// between starts the count again.
				if (failures >= maxFailures) {
					stopped = true;
				}
			}
			// Called outside the lock, after stopped has been updated.
			onBatchFailed(batch);
			return false;
		} finally {
			try {
				afterRun();
			} catch (RuntimeException e) {
				// An afterRun failure is only logged; it never counts as a batch failure.
				log.error("<" + name + ">, afterRun failed", e);
			}
		}
	}
}

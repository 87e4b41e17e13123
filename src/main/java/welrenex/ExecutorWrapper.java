package welrenex;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * An {@link ExecutorService} over another executor. Every task is run inside a
 * catch-all that logs what it throws, so a failing task cannot crash the app:
 * the executor counterpart of {@link MainThreadHandler}.
 * <p>
 * When the delegate is an ExecutorService its lifecycle (shutdown, termination)
 * is the wrapper's; over a plain Executor the wrapper only stops accepting
 * tasks once shut down.
 */
public class ExecutorWrapper extends java.util.concurrent.AbstractExecutorService {

	private static final Logger log = LoggerFactory.getLogger(ExecutorWrapper.class);

	private final Executor delegate;
	/**
	 * Volatile because execute and the state queries read it from any thread without a lock.
	 */
	private volatile boolean shutdown;

	public ExecutorWrapper(Executor delegate) {
		if (delegate == null) {
			throw new NullPointerException("delegate");
		}
		this.delegate = delegate;
	}

	@Override
	public void execute(final Runnable command) {
		if (command == null) {
			throw new NullPointerException("command");
		}
		// Over an ExecutorService, rejection after shutdown is left to the delegate.
		if (!(delegate instanceof ExecutorService) && shutdown) {
			throw new RejectedExecutionException("executor is shut down");
		}
		delegate.execute(new Runnable() {
			@Override
			public void run() {
				try {
					command.run();
				} catch (Throwable th) {
					log.error("ERROR:", th);
				}
			}
		});
	}

	@Override
	public void shutdown() {
		shutdown = true;
		if (delegate instanceof ExecutorService) {
			((ExecutorService) delegate).shutdown();
		}
	}

	@Override
	public List<Runnable> shutdownNow() {
		shutdown = true;
		if (delegate instanceof ExecutorService) {
			return ((ExecutorService) delegate).shutdownNow();
		}
		// A plain Executor has no queue to drain. Tasks already handed to it still run.
		return Collections.emptyList();
	}

	@Override
	public boolean isShutdown() {
		if (delegate instanceof ExecutorService) {
			return ((ExecutorService) delegate).isShutdown();
		}
		return shutdown;
	}

	@Override
	public boolean isTerminated() {
		if (delegate instanceof ExecutorService) {
			return ((ExecutorService) delegate).isTerminated();
		}
		// Over a plain Executor this reports terminated as soon as it is shut down, even while
		// tasks still run.
		return shutdown;
	}

	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		if (delegate instanceof ExecutorService) {
			return ((ExecutorService) delegate).awaitTermination(timeout, unit);
		}
		// Over a plain Executor this returns at once without waiting.
		return shutdown;
	}
}

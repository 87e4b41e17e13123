package welrenex;

/**
 * Runs tasks, immediately or after a delay in milliseconds.
 */
public interface TaskScheduler {

	void postDelayed(Runnable runnable, long delayMs);

	void post(Runnable runnable);

	/** Same as {@link #post(Runnable)}. */
	default void execute(Runnable runnable) {
		post(runnable);
	}

	/** Same as {@link #post(Runnable)}. */
	default void schedule(Runnable runnable) {
		post(runnable);
	}

	/** Same as {@link #postDelayed(Runnable, long)}. */
	default void schedule(Runnable runnable, long delayMs) {
		postDelayed(runnable, delayMs);
	}

}

package welrenex;

/**
 * Runs tasks, immediately or after a delay in milliseconds.
 */
public interface TaskScheduler {

	void postDelayed(Runnable runnable, long delayMs);

	void post(Runnable runnable);

}

/*
 * Measures elapsed time in milliseconds from System.nanoTime, for each instance after start; the
 * static pair records a shared start point.
 */
package welrenex;

public class Stopwatch {

	private static long startTime = 0;
	private static long lastTime = 0;

	private long elapsedStart = 0;
	private long elapsedLast = 0;
	
	public static void startGlobal() {
		startTime = System.nanoTime();
		lastTime = startTime;
	}
	
	public void start() {
		elapsedStart = System.nanoTime();
		elapsedLast = elapsedStart;
	}

	/** Milliseconds since {@link #start()}. */
	public long elapsed() {
		// For example, 2,999,999 ns after start gives 2 ms, since integer division truncates;
		// start must be called first.
		return (System.nanoTime() - elapsedStart) / 1000000L;
	}

	/** Same as {@link #elapsed()}. */
	public long getElapsed() {
		return elapsed();
	}

	/** Same as {@link #elapsed()}. */
	public long elapsedMillis() {
		return elapsed();
	}
	

}

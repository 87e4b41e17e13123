package welrenex;

/**
 * The {@link Stopwatch} of a presentation: {@link #begin()} starts it when an ad is presented.
 */
public class SessionState extends Stopwatch {

	public void begin() {
		// This is only another name for start and adds no state.
		start();
	}
}

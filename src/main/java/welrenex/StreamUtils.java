package welrenex;

/**
 * The stream helpers of {@link StreamUtil}, under the name some callers use.
 */
public class StreamUtils extends StreamUtil {

	/**
	 * Private, so only the inherited static helpers are used.
	 */
	private StreamUtils() {
	}
}

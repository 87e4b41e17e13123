package welrenex;

/**
 * An HTTP request answered with an error status. Deliberately not an
 * {@link java.io.IOException}: callers catch the two separately, in either
 * order.
 */
public class HttpException extends Exception {

	/**
	 * A fixed id keeps the serialized form stable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 2390517335361962307L;

	public HttpException(final String message) {
		super(message);
	}
}

package welrenex;

/**
 * Failure to read, write or build an ad's data (caches, configs, encoders).
 * <p>
 * Unchecked: {@link LoadException} is a kind of it, and methods declared to
 * throw one are called inside try blocks that catch only the other.
 */
public class AdException extends RuntimeException {

	private static final long serialVersionUID = 4406146400458513422L;

	public AdException(final String message) {
		super(message);
	}

	public AdException(final String message, final Throwable cause) {
		super(message, cause);
	}
}

package welrenex;

/**
 * Failure to load or convert stored data (converters, ad modules, ad
 * clients). It is an {@link AdException}, so handlers of AdException also
 * handle it.
 */
public class LoadException extends AdException {

	/**
	 * Fixed so that serialized instances stay readable when the class changes.
	 */
	private static final long serialVersionUID = -6133934203436407519L;

	public LoadException(final String message) {
		super(message);
	}

	public LoadException(final String message, final Throwable cause) {
		super(message, cause);
	}
}

/*
 * Message-only SdkException subtype, catchable apart from request failures.
 */
package welrenex;

public class SdkLoadException extends SdkException {
	
	private static final long serialVersionUID = -1981859349177343776L;

	public SdkLoadException(final String message) {
		super(message);
	}

}

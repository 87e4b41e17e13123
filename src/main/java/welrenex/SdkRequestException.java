/*
 * Message-only SdkException subtype, catchable apart from load failures.
 */
package welrenex;

public class SdkRequestException extends SdkException {
	
	private static final long serialVersionUID = -1981859349177343776L;

	public SdkRequestException(final String message) {
		super(message);
	}

}

package welrenex;

/**
 * The name {@link AdConfig3} declares for a failed request; it is
 * {@link SdkRequestException}.
 */
public class RequestException extends SdkRequestException {

	private static final long serialVersionUID = 7719482513208869841L;

	/**
	 * Only a message is carried; no cause is attached.
	 */
	public RequestException(final String message) {
		super(message);
	}
}

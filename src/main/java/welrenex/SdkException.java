/*
 * Checked exception carrying only a message; base of the SDK exceptions below.
 */
package welrenex;

public class SdkException extends Exception {

	private static final long serialVersionUID = -3900204194491633131L;

	public SdkException(final String message) {
		super(message);
	}

}

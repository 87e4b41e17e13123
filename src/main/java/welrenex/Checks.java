package welrenex;

public final class Checks {

	private Checks() {
	}

	/**
	 * Returns the value, or throws NullPointerException when it is null.
	 */
	public static <T> T checkNotNull(final T value) {
		// The exception carries no message, so the stack trace is the only pointer to the caller.
		if (value == null) {
			throw new NullPointerException();
		}
		return value;
	}
}

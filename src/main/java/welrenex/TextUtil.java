package welrenex;

/**
 * {@link StringUtils} under the name PriorityAdLoader uses, with the positive check.
 */
public class TextUtil extends StringUtils {

	protected TextUtil() {
	}

	/**
	 * True when the value is neither null nor empty.
	 */
	public static boolean hasText(final String value) {
		// A string of spaces counts as text.
		return !isEmpty(value);
	}
}

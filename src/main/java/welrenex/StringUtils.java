package welrenex;

import java.util.Iterator;

/**
 * String helpers. Not final: {@link TextUtil} and {@link IpLookup} extend it, so that their
 * callers reach the same checks under those names.
 */
public class StringUtils {

	/**
	 * Protected so TextUtil and IpLookup can extend it.
	 */
	protected StringUtils() {
	}

	/**
	 * True for null and for the empty string; a string of spaces is not empty.
	 */
	public static boolean isEmpty(final String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * The elements in iteration order, each as {@link String#valueOf(Object)} gives it, separated
	 * by separator; an empty collection gives "".
	 */
	public static String join(final Iterable<?> items, final String separator) {
		final StringBuilder sb = new StringBuilder();
		// A null items throws NullPointerException. A null element is written as "null".
		final Iterator<?> it = items.iterator();
		while (it.hasNext()) {
			sb.append(String.valueOf(it.next()));
			// For example, "a" and null joined with "," give "a,null".
			if (it.hasNext()) {
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	/**
	 * As {@link #join(Iterable, String)}, over an array.
	 */
	public static String joinArray(final Object[] items, final String separator) {
		final StringBuilder sb = new StringBuilder();
		// A null array throws NullPointerException. An empty array gives "".
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(String.valueOf(items[i]));
		}
		return sb.toString();
	}
}

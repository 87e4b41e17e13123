package welrenex;

import java.util.Map;

/**
 * The params check AdColonyFactory runs under this name; the other modules call
 * {@link ParamsValidator#isValid(Map)} directly.
 */
public final class AdFilter {

	private AdFilter() {
	}

	/**
	 * Whether the unit's params are usable: every key non-blank and every value non-null.
	 */
	public static boolean matches(final Map<String, String> params) {
		return ParamsValidator.isValid(params);
	}
}

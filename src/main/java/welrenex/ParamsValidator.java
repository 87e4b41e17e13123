package welrenex;

import java.io.File;
import java.util.Map;

/**
 * Checks an ad unit's parsed parameters before a network module uses them, and clears cache
 * directories.
 */
public final class ParamsValidator {

	private ParamsValidator() {
	}

	/**
	 * The parameters are usable when the map exists and each entry has a non-empty name and a
	 * value. Which keys a network needs is checked by the network module itself.
	 */
	public static boolean isValid(final Map<String, String> params) {
		// A null map is invalid, but an empty map passes because no entry fails the check.
		if (params == null) {
			return false;
		}
		for (final Map.Entry<String, String> entry : params.entrySet()) {
			// A key made only of whitespace counts as empty. A value may be empty; only a null
			// value is rejected.
			if (entry.getKey() == null || entry.getKey().trim().length() == 0 || entry.getValue() == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The same check as {@link #isValid(Map)}.
	 */
	public static boolean validate(final Map<String, String> params) {
		return isValid(params);
	}

	/**
	 * Deletes the file or directory at path with everything under it, as
	 * FileUtils.deleteRecursive does: it stops at the first entry that cannot be deleted and
	 * returns false; a path that does not exist returns false.
	 */
	public static boolean deleteRecursively(final String path) {
		return delete(new File(path));
	}

	private static boolean delete(final File file) {
		if (file.isDirectory()) {
			final File[] children = file.listFiles();
			// listFiles gives null when the directory cannot be listed. Then only the directory
			// itself is deleted.
			if (children != null) {
				for (final File child : children) {
					if (!delete(child)) {
						return false;
					}
				}
			}
		}
		// Children go first because File.delete removes a directory only when it is empty.
		return file.delete();
	}
}

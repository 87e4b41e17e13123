package welrenex;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Checks the app's manifest for a permission, as MraidInterface.hasPermission does.
 */
public final class PermissionChecker {

	private PermissionChecker() {
	}

	/**
	 * True when the app's manifest requests the permission; false when it does not, or when the
	 * package cannot be read.
	 */
	public static boolean hasPermission(final Context context, final String permission) {
		try {
			final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS);
			// A manifest with no uses-permission entries gives null here, not an empty array.
			if (info.requestedPermissions == null) {
				return false;
			}
			for (final String requested : info.requestedPermissions) {
				// This is an exact, case-sensitive match on the full name, so a null permission
				// never matches.
				if (requested.equals(permission)) {
					return true;
				}
			}
			return false;
		} catch (final PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}

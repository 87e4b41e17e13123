package welrenex;

/**
 * {@link DisplayUtils} under the name the web view renderers use.
 */
public class DimensionUtils extends DisplayUtils {

	/**
	 * Protected, so only subclasses and this package can construct it.
	 */
	protected DimensionUtils() {
	}
}

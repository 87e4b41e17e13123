package welrenex;

/**
 * Creates {@link Logger}s tagged with the simple name of a class.
 */
public final class LoggerFactory {

	private LoggerFactory() {
	}

	public static Logger getLogger(Class<?> c) {
		// A null class, or any failure while reading the name, gives a null name, and Logger then
		// uses its default tag.
		String name = null;
		try {
			if (c != null) {
				// getSimpleName is empty for anonymous classes, so the binary name is cut after
				// the last dot: "welrenex.Foo$1" becomes "Foo$1".
				name = c.getSimpleName();
				if (name == null || name.length() == 0) {
					// anonymous classes have no simple name
					name = c.getName();
					int dot = name.lastIndexOf('.');
					if (dot >= 0) {
						name = name.substring(dot + 1);
					}
				}
			}
		} catch (Throwable ignored) {
			name = null;
		}
		// The Logger constructor is package-private, so code outside the package gets loggers only
		// through this method.
		return new Logger(name);
	}
}

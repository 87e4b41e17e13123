/*
 * Immutable pair of a name and an on/off flag; only code in this package can create one.
 */
package welrenex;

public class NamedFlag {

	private final String name;

	private final boolean enabled;

	NamedFlag(String name, boolean enabled) {
		this.name = name;
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled;
	}
}

/*
 * Base result of an engine load, keeping the property map resolved for that ad.
 */
package welrenex;

import java.util.Map;

public abstract class AdLoadResult implements AdLoader4 {
	private final Map<String, String> params;

	public AdLoadResult(Map<String, String> props) {
		this.params = props;
	}

	public Map<String, String> getParams() {
		return this.params;
	}
}

/*
 * Makes a shallow copy of a map into a new HashMap presized to the source's entry count.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;

public class MapUtil {
	
	public static final <Key, Value> Map<Key, Value> copyMap(final Map<Key, Value> orig) {
		final Map<Key, Value> result = new HashMap<Key, Value>(orig.size());
		for (Key key : orig.keySet()) {
			result.put(key, orig.get(key));
		}
		return result;
	}

}

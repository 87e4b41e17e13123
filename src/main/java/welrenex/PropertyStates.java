/*
 * Holds a private copy of string properties and notifies listeners of each change; every method
 * that touches the map or the listener set is synchronized on this object. A new listener first
 * receives every current property with a null old value, then each later setProperty call. Reads
 * return a single value or a copy of the whole map.
 */
package welrenex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PropertyStates {
	
	private final Map<String,String> properties;
	private Set<PropertyListener> listeners = new HashSet<PropertyListener>();
	
	public PropertyStates(Map<String, String> props) {
		properties = new HashMap<String, String>(props);
	}
	
	public synchronized void setProperty(String propertyName, String newData) {
		String oldData = properties.get(propertyName);
		// Setting "a" to "2" after "1" reports ("a", "2", "1"); a first set reports null as the
		// old value.
		properties.put(propertyName, newData);

		// Listeners run while this object's lock is held, so a listener that blocks also blocks
		// every other caller.
		for (PropertyListener l : listeners) {
			l.onPropertyChanged(propertyName, newData, oldData);
		}
	}
	
	public synchronized void addListener(PropertyListener listener) {
		// A listener already registered is not added twice, but it still receives the replay.
		listeners.add(listener);
		for (Map.Entry<String, String> entry: properties.entrySet()) {
			listener.onPropertyChanged(entry.getKey(), entry.getValue(), null);
		}
	}
	
	public synchronized String getProperty(String property) {
		return properties.get(property);
	}
	
	public synchronized Map<String, String> getProperties() {
		return new HashMap<String, String>(properties);
	}

	/** The same as {@link #getProperty}. */
	public String getValue(String property) {
		return getProperty(property);
	}

	/** The same as {@link #getProperties}: a copy. */
	public Map<String, String> getAll() {
		return getProperties();
	}

	/** The same as {@link #addListener}. */
	public void addPropertyListener(PropertyListener listener) {
		addListener(listener);
	}
}

/*
 * Boolean key-value store: each read takes a default, each write takes a key.
 */
package welrenex;

public interface PreferenceStore {

	boolean getBoolean(String string, boolean b);

	void putBoolean(String string, boolean b);

}

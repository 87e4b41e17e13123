/*
 * Exposes a schema entry's version and type as integers.
 */
package welrenex;

public interface SchemaEntry {

	public int getVersion();

	public int getType();
}

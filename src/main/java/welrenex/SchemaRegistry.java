/*
 * Serializable holder of schema definitions keyed by string; the constructor copies the map, so
 * later caller changes don't reach it.
 */
package welrenex;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SchemaRegistry implements Serializable {

	private static final long serialVersionUID = -6827438601132953956L;
	
	private final Map<String, SchemaDefinition> schemas;
	public SchemaRegistry(Map<String, SchemaDefinition> schemas) {
		this.schemas = new HashMap<String, SchemaDefinition>(schemas);
	}
	
}

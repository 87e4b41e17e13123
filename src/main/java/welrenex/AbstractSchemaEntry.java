/*
 * Base schema entry that stores its integer type once at construction; subclasses must supply the
 * version.
 */
package welrenex;

import java.io.Serializable;

public abstract class AbstractSchemaEntry implements SchemaEntry, Serializable {

	private static final long serialVersionUID = 4231138971788339216L;
	private final int type;

	AbstractSchemaEntry(int type) {
		this.type = type;
	}

	@Override
	public int getType() {
		return type;
	}
}

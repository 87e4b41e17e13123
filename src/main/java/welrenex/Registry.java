package welrenex;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * A set that keeps the order items were added in. Built from a collection it copies it; a null
 * collection gives an empty registry.
 */
public class Registry<E> extends LinkedHashSet<E> {

	private static final long serialVersionUID = -2986315120524957093L;

	public Registry() {
		super();
	}

	public Registry(final Collection<? extends E> items) {
		super();
		// Null gives an empty registry. A duplicate in items keeps only its first position.
		if (items != null) {
			addAll(items);
		}
	}
}

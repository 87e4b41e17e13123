package welrenex;

/**
 * Two-way conversion between an object and its stored form: S is the serialized form (a JSON
 * String, bytes, a file name) and T the object.
 */
public interface Converter<S, T> {

	/**
	 * Throws LoadException when the stored form cannot be turned back into an object.
	 */
	T decode(S serialized) throws LoadException;

	S encode(T object) throws LoadException;
}

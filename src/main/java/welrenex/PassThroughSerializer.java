package welrenex;

/**
 * Stores values as they are.
 */
public class PassThroughSerializer<T> implements Converter<T, T> {

	@Override
	public T decode(T serialized) {
		// Nothing is copied, so the caller and the store share this instance.
		return serialized;
	}

	@Override
	public T encode(T object) {
		return object;
	}
}

package welrenex;

/**
 * Lets a cache use a converter, for its keys or for its values; T is the type the cache's users
 * see. A wrapper around a {@link KeyHasher} is a key layer: a {@link LayeredCache} given it
 * converts keys and leaves values as they are.
 */
public class CacheSerializerWrapper<T> implements Converter<Object, T> {
	/**
	 * This field is raw so it can hold a converter of any serialized type. The casts in decode and
	 * encode hold only while that converter really yields T.
	 */
	private final Converter converter;

	public CacheSerializerWrapper(Converter<?, T> converter) {
		this.converter = converter;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T decode(Object serialized) throws LoadException {
		return (T) converter.decode(serialized);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object encode(T object) throws LoadException {
		return converter.encode(object);
	}

	public boolean isKeyLayer() {
		// This is decided by the converter's class alone, not by T or by what the converter
		// produces.
		return converter instanceof KeyHasher;
	}
}

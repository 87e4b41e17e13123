package welrenex;

/**
 * Chains two converters: the outer one turns an object into M (e.g. a job into JSON text), the
 * inner one turns M into the stored form (e.g. UTF-8 bytes). Decoding runs the other way.
 */
public class SerializerPair<M> implements Converter<Object, Object> {
	private final CacheSerializerWrapper<Object> outer;
	private final CacheSerializerWrapper<M> inner;

	@SuppressWarnings("unchecked")
	public SerializerPair(CacheSerializerWrapper<?> outer, CacheSerializerWrapper<M> inner) {
		// Unchecked: outer must accept any object and produce an M, or encode throws
		// ClassCastException.
		this.outer = (CacheSerializerWrapper<Object>) outer;
		this.inner = inner;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object encode(Object object) throws LoadException {
		return inner.encode((M) outer.encode(object));
	}

	@Override
	public Object decode(Object serialized) throws LoadException {
		// Decoding is the reverse: stored form to M, then M to the object.
		return outer.decode(inner.decode(serialized));
	}
}

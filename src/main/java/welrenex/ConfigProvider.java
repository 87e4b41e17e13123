package welrenex;

/**
 * Supplies a value, computed anew on each call. The code reads and overrides this one getter
 * under several names: each name forwards to the next one, round the circle
 * get, getValue, getResult, getAdUnit, getResponse, getBody, provide, loadAsObject, getTime,
 * getImage and back to get, so an implementation overrides any one of them and every name
 * reaches it. An implementation that overrides none of them never returns.
 */
public interface ConfigProvider<T> {

	/**
	 * Overriding, say, getBody also serves get, getValue, getResult, getAdUnit and getResponse
	 * through this chain. Overriding two cuts the circle at whichever one is reached first.
	 */
	default T get() {
		return getValue();
	}

	default T getValue() {
		return getResult();
	}

	default T getResult() {
		return getAdUnit();
	}

	default T getAdUnit() {
		return getResponse();
	}

	default T getResponse() {
		return getBody();
	}

	default T getBody() {
		return provide();
	}

	default T provide() {
		return loadAsObject();
	}

	default T loadAsObject() {
		return getTime();
	}

	default T getTime() {
		return getImage();
	}

	default T getImage() {
		return get();
	}
}

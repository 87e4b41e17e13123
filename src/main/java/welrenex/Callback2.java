package welrenex;

/**
 * A one-method callback taking a value of type P and answering one of type R.
 * <p>
 * The code base names its single method three ways: {@code call},
 * {@code apply} and {@code handleResult}. Each default delegates to the next
 * name in the cycle call &rarr; apply &rarr; handleResult &rarr; call, so an
 * implementor overrides exactly one of them and a call through any of the
 * three names reaches that override. An implementor must override one.
 *
 * @param <R> the result type
 * @param <P> the argument type
 */
public interface Callback2<R, P> {

	/**
	 * Overriding none of the three makes any call recurse call, apply, handleResult, call until
	 * StackOverflowError.
	 */
	default R call(P input) {
		return apply(input);
	}

	default R apply(P input) {
		return handleResult(input);
	}

	default R handleResult(P input) {
		return call(input);
	}
}

package welrenex;

/**
 * A one-method callback, {@code R call(P)}. It shares {@link Callback2}'s
 * names, so an implementor may override {@code call}, {@code apply} or
 * {@code handleResult}.
 *
 * @param <R> the result type
 * @param <P> the argument type
 */
public interface Callback<R, P> extends Callback2<R, P> {
}

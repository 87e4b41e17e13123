package welrenex;

/**
 * A ConfigProvider under the name most of its anonymous implementations use; it is not a clock.
 */
public interface TimeProvider<T> extends ConfigProvider<T> {

}

package welrenex;

/**
 * A ConfigProvider under another name.
 */
public interface ValueProvider<T> extends ConfigProvider<T> {

}

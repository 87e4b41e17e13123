package welrenex;

/**
 * Another name for {@link AdConfig3}, the device, app and request environment the engine runs in.
 * {@link ContextHolder} is its implementation.
 */
public interface AdEnvironment extends AdConfig3 {
}

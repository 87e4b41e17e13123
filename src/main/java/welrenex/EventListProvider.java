package welrenex;

/**
 * Supplies a fresh value, here the empty id list a job queue starts with when nothing is stored.
 * It is a {@link ConfigProvider} whose getter is {@link #create()}, so QueueStorage takes either.
 */
public interface EventListProvider<T> extends ConfigProvider<T> {

	T create();

	@Override
	default T get() {
		// Implementations only need create. get always delegates to it.
		return create();
	}
}

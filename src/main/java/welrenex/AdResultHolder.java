package welrenex;

/**
 * A mutable cell for one value. Reads and writes are synchronized on the holder, and set wakes any
 * thread waiting on it, so callers may wait() on the holder until a value arrives.
 * setFlag and setResult are other names for set, getResult for get.
 */
public class AdResultHolder<T> implements AdSlot2<T> {

	private T value;

	public AdResultHolder() {
	}

	@Override
	public synchronized void set(T value) {
		this.value = value;
		notifyAll();
	}

	@Override
	public synchronized T get() {
		return value;
	}

	public void setFlag(T value) {
		set(value);
	}

	public void setResult(T value) {
		set(value);
	}

	public T getResult() {
		return get();
	}
}

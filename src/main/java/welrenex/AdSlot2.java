package welrenex;

/**
 * A slot holding one value that can be set and read later.
 */
public interface AdSlot2<T> {

	T get();

	void set(T value);
}

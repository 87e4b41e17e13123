package welrenex;

/**
 * Set the listener before calling load so that load events have a receiver.
 */
public interface AdLoader4 {
	void setListener(AdLoadListener listener);
	void load();
}

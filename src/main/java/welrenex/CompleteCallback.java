/*
 * Callback invoked when some operation completes, with no result.
 */
package welrenex;

public interface CompleteCallback {

	void onComplete();
	
}

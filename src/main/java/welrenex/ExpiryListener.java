/*
 * Callback for ad expiry; SingleUseAdLoader forwards at most one onExpired per load.
 */
package welrenex;

public interface ExpiryListener {
	
	public void onExpired();
}

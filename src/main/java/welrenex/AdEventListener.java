/*
 * Callbacks for a slot request error, a finished load, or an error.
 */
package welrenex;

public interface AdEventListener {
    public void onRequestError(AdSlot slot);

    public void onLoaded();

    public void onError(final AdError error);
}

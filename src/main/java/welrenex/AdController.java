/*
 * Contract for loading, checking, presenting and cancelling an ad per callbacks instance, plus
 * attach and detach notifications.
 */
package welrenex;

public interface AdController {
    public void loadAd(AdClientCallbacks instance);

    public boolean isAdLoaded(AdClientCallbacks adInstance);

    public void presentIfLoaded(AdClientCallbacks adInstance);

    public void cancel(AdClientCallbacks adInstance);

    public void attached();

    public void detached();

}

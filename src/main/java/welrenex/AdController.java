package welrenex;

/**
 * Loads, checks and presents ads per AdInstance, and follows attach and detach.
 */
public interface AdController {
    public void loadAd(AdInstance instance);

    public boolean isAdLoaded(AdInstance adInstance);

    public void presentIfLoaded(AdInstance adInstance);

    public void cancel(AdInstance adInstance);

    public void attached();

    public void detached();

}

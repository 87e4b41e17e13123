package welrenex;

/**
 * Exception during ads request loading
 */
public class AdLoadException extends Exception {
    /**
     * Carries only a message and no cause.
     */
    public AdLoadException(String detailMessage) {
        super(detailMessage);
    }
}

/*
 * Checked exception for render failures that logs its message, and its cause when given, at error
 * level as soon as it is constructed.
 */
package welrenex;

public class RenderException extends Exception {
    private static final Logger log = LoggerFactory.getLogger(RenderException.class);
    public RenderException(String s) {
        super(s);
        log.error("HighlanderException: " + s);
    }

    public RenderException(String s, Throwable throwable) {
        super(s, throwable);
        log.error("HighlanderException: " + s,throwable);
    }
}

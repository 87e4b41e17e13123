/*
 * Adapts an AdRenderer to AdLoadResult by forwarding listener setup and loading to it.
 */
package welrenex;

import java.util.Map;

public class AdRendererWrapper extends AdLoadResult {

    private static final Logger log = LoggerFactory.getLogger(AdRendererWrapper.class);
    private AdRenderer renderer;

    public AdRendererWrapper(AdRenderer renderer,Map<String, String> params) {
        super(params);
        this.renderer = renderer;
    }

    @Override
    public void setListener(AdLoadListener listener) {
        // Any failure, even an Error, is swallowed after logging, so the renderer may be left
        // without a listener.
        try {
            this.renderer.setListener(listener);
        }
        catch(Throwable e) {
            // the exception logs itself when constructed
            new RenderException("ERROR:", e);
        }
    }

    @Override
    public void load() {
        log.debug("ad view shown " + renderer);
        renderer.load();
    }

}

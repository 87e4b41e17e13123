/*
 * Base for renderers that keeps a private copy of the render params and records an impression on a
 * measurement session when the params ask for it.
 */
package welrenex;

import com.iab.omid.library.iqzone.adsession.AdEvents;
import com.iab.omid.library.iqzone.adsession.AdSession;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseRenderRequest implements AdRenderer{

    private final Map<String, String> params;
    public BaseRenderRequest(Map<String, String> paramsIn) {
        this.params = new HashMap<>(paramsIn);
    }

    public Map<String, String> getParams() {
        return MapUtil.copyMap(params);
    }

    /**
     * With IMPRESSIONS_ON_LOAD "true", records the measurement impression on the session just
     * started.
     */
    protected void recordImpressionOnLoad(AdSession adSession) {
        // Any case of "true" turns it on; errors creating the events or recording the impression
        // are printed, not thrown.
        if ("true".equalsIgnoreCase(getParams().get("IMPRESSIONS_ON_LOAD"))) {
            try {
                AdEvents.createAdEvents(adSession).impressionOccurred();
            } catch (IllegalArgumentException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
}

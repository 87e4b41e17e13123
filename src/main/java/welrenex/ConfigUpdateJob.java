/*
 * Carries a placement id and an optional, already-fetched config response through the update
 * queue; UpdateConfigRunner applies a present config directly and requests one from the service
 * when it is null.
 */
package welrenex;

import java.io.Serializable;

public class ConfigUpdateJob implements Serializable {

    private static final long serialVersionUID = 4759403049936792257L;

    public String getPlacementId() {
        return placementId;
    }

    private final String placementId;

    public ConfigUpdateJob(String placementId) {
        this.placementId = placementId;
        this.config = null;
    }

    public ConfigUpdateJob(AdConfigResponse config, String placementId) {
        this.config = config;
        this.placementId = placementId;
    }

    private final AdConfigResponse config;

    public AdConfigResponse getConfig() {
        return config;
    }
}

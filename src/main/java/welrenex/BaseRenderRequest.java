package welrenex;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps its own copy of the params so later changes by the caller do not reach the renderer.
 */
public abstract class BaseRenderRequest implements AdRenderer{

    private final Map<String, String> params;
    public BaseRenderRequest(Map<String, String> paramsIn) {
        this.params = new HashMap<>(paramsIn);
    }

    /**
     * Hands out a copy on each call; edits to the result do not change this request.
     */
    public Map<String, String> getParams() {
        return MapUtil.copyMap(params);
    }
}

/*
 * Renderer that picks a concrete engine from the render params at construction, then forwards
 * listener setup and loading to it. The choice depends only on which SELECT_ENGINE_TYPE keys hold
 * a non-empty value.
 */
package welrenex;

import java.util.Map;

public class EngineSelectingRenderer extends BaseRenderRequest {

    private static final Logger log = LoggerFactory.getLogger(EngineSelectingRenderer.class);
    private final AdRenderer renderer;
    /**
     * Checks in a fixed order: webview, video, MRAID, VAST, image, custom video, and the first
     * non-empty key wins. For example, with both the VAST and image keys set, the VAST renderer is
     * built. Only presence matters: each builder gets the full params, not the value found. With
     * none set it throws, so a built instance always has a renderer.
     */
    public EngineSelectingRenderer(AdConfig3 engineFactory, Map<String, String> params, AdRenderListener listener) throws RenderException {
        super(params);
        String webViewUrl = getParams().get("SELECT_ENGINE_TYPE_URL_WEBVIEW");
        String mediaUrl = getParams().get("SELECT_ENGINE_TYPE_URL_VIDEO");
        String mraidUrl = getParams().get("SELECT_ENGINE_TYPE_MRAID");
        String vastUrl = getParams().get("SELECT_ENGINE_TYPE_VAST");
        String imgUrl = getParams().get("SELECT_ENGINE_TYPE_IMAGE");
        String videoUrl = getParams().get("SELECT_ENGINE_TYPE_CUSTOM_VIDEO");
        if (webViewUrl != null && !webViewUrl.isEmpty()) {
            log.info("selected webview render engine " + webViewUrl);
            renderer = engineFactory.buildWebViewRenderer(engineFactory, getParams(), listener);
        } else if (mediaUrl != null && !mediaUrl.isEmpty()) {
            log.info("selected webview render engine " + webViewUrl);
            renderer = engineFactory.buildVideoRenderer(engineFactory, getParams(), listener);
        } else if (mraidUrl != null && !mraidUrl.isEmpty()) {
            log.info("selected mraid render engine " + mraidUrl);
            renderer = engineFactory.buildMraidRenderer(engineFactory, getParams(), listener);
        } else if (vastUrl != null && !vastUrl.isEmpty()) {
            log.info("selected vast render engine " + mraidUrl);
            renderer = engineFactory.buildVastRenderer(engineFactory, getParams(), listener);
        }  else if (imgUrl != null && !imgUrl.isEmpty()) {
            log.info("selected image render engine " + mraidUrl);
            renderer = engineFactory.buildImageRenderer(engineFactory, getParams(), listener);
        }   else if (videoUrl != null && !videoUrl.isEmpty()) {
            log.info("selected custom video engine " + videoUrl);
            renderer = engineFactory.buildCustomVideoRenderer(engineFactory, getParams(), listener);
        } else {
            log.info("couldn't detect ad type");
            throw new RenderException("Could not render ad unit");
        }
    }
    @Override
    public void setListener(AdLoadListener o) throws RenderException {
        this.renderer.setListener(o);
    }

    @Override
    public void load() {
        log.debug("ad view shown " + renderer);
        if (renderer != null) {
            renderer.load();
        }
    }

}

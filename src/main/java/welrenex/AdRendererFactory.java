/*
 * Builds the renderer for a render type fixed at construction. createRenderer first adds a
 * rewarded-video completion URL to the params when the response headers carry one. It then
 * dispatches on the type to an AdConfig3 builder or, for type 4, to an EngineSelectingRenderer
 * that picks the engine from the params itself.
 */
package welrenex;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class AdRendererFactory {

    private final int renderType;
    private final AdConfig3 engineFactory;
    public AdRendererFactory(AdConfig3 engineFactory, int renderType) {
        this.engineFactory = engineFactory;
        this.renderType = renderType;
    }

    /**
     * Writes into the caller's map before building, so the added key is also visible to the
     * caller. Types 2 and 6 both build a video renderer; any other unlisted type throws an
     * unchecked RuntimeException rather than RenderException.
     */
    public AdRenderer createRenderer(Map<String, String> templateParams, AdLoadCallback loadListner) throws RenderException {
        addRewardedVideoCompletionUrl(templateParams);
        AdRenderer renderer;
        switch (renderType) {
            case 1: {
                renderer = engineFactory.buildWebViewRenderer(engineFactory, templateParams, loadListner);
                break;
            }
            case 2: {
                renderer = engineFactory.buildVideoRenderer(engineFactory, templateParams, loadListner);
                break;
            }
            case 3: {
                renderer = engineFactory.buildVastRenderer(engineFactory, templateParams, loadListner);
                break;
            }
            case 4: {
                renderer = new EngineSelectingRenderer(engineFactory,templateParams, loadListner);
                break;
            }
            case 5: {
                renderer = engineFactory.buildImageRenderer(engineFactory, templateParams, loadListner);
                break;
            }
            case 6: {
                renderer = engineFactory.buildVideoRenderer(engineFactory, templateParams, loadListner);
                break;
            }
            default:
                throw new RuntimeException("render type not useable" + renderType);
        }
        return renderer;
    }

    /**
     * Appends fixed query parameters to the header URL. For example, base B with name "gold coins"
     * and amount 5 gives B&customer_id=&rcn=gold+coins&rca=5&nv=4.8.0&v=1. Nothing is added when
     * the URL header is missing or empty.
     */
    private void addRewardedVideoCompletionUrl(Map<String, String> templateParams) {
        String url = templateParams.get("RESPONSE_HEADER_x-rewarded-video-completion-url");
        if (url != null && !url.isEmpty()) {
            String currencyName = templateParams.get("RESPONSE_HEADER_x-rewarded-video-currency-name");
            String currencyAmount = templateParams.get("RESPONSE_HEADER_x-rewarded-video-currency-amount");

            StringBuilder toReturn = new StringBuilder();
                toReturn.append(url);

                toReturn.append("&customer_id=");
                toReturn.append("&rcn=");
                // A missing name or amount leaves its parameter with an empty value; an encoding
                // failure does the same after printing the trace.
                if(currencyName != null) {
                    try {
                        toReturn.append(URLEncoder.encode(currencyName, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }


                toReturn.append("&rca=");
                if(currencyAmount != null) {
                    try {
                        toReturn.append(URLEncoder.encode(currencyAmount, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                toReturn.append("&nv=4.8.0");
                toReturn.append("&v=1");

            templateParams.put("REWARDED_VIDEO_COMPLETION_URL", toReturn.toString());
        }
    }
}

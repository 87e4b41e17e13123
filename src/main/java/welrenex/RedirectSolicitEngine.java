/*
 * Resolves properties with buildParams, then, unless SKIP_REDIRECT is exactly "true", fetches the
 * URL in REDIRECT, stores the body as REDIRECT_RESPONSE and runs the REDIRECT_IDENTIFIERS
 * expressions over the properties before building the renderer. URL, HTTP and I/O failures are
 * logged and turned into RenderException with distinct messages.
 */
package welrenex;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;

public class RedirectSolicitEngine extends SolicitEngine<EngineConfig> {
	private static final Logger LOG = LoggerFactory.getLogger(RedirectSolicitEngine.class);

	public RedirectSolicitEngine(AdConfig3 deviceInfo, Map<String, String> params, AdRendererFactory adFactory, EngineConfig config, ExecutorService executorService) {
		super(deviceInfo, params, adFactory, config, executorService);
	}

	@Override
	public AdLoadResult loadAd(EngineConfig config2, AdLoadCallback listener) throws RenderException {
		final Map<String, String> props = buildParams(config2.getRequest(), getParams());
		String error = props.get("ERROR_NO_ADS");
		if (error != null && !error.isEmpty()) {
			throw new RenderException("NO ADS");
		}
		try {
			if(!"true".equals(props.get("SKIP_REDIRECT"))){

				// Only Connection: close is sent; none of the template headers built in
				// buildParams reach this request.
				Map<String,String> dummyHeaders = new HashMap<String, String>();
				dummyHeaders.put("Connection", "close");

				String response = HttpFetcher.fetch(new URL(props.get("REDIRECT")),dummyHeaders);

				LOG.info("LOADADCALL REQUEST URL: " + new URL(props.get("REDIRECT")));
				LOG.info("LOADADCALL REQUEST HEADERS: " + Arrays.toString(dummyHeaders.entrySet().toArray()));
				LOG.info("LOADADCALL RESPONSE: " + response);

				// Stored before evaluation so the redirect expressions can read the response body.
				props.put("REDIRECT_RESPONSE", response);
				String temp ;
				// Same delimiter rule as buildParams: a CONDITIONAL_DELIMITER property wins,
				// otherwise the default pattern is used.
				if(props.containsKey("CONDITIONAL_DELIMITER")  ) {
                    temp = props.get("CONDITIONAL_DELIMITER");
                } else {
                    temp = "<-!.*?->";
                }
				for(Entry<String,String> next2 : props.entrySet())
					LOG.info("INPUT PROPERTY: " + next2.getKey() + " : " + next2.getValue());
				// Evaluator results overwrite existing properties that have the same key.
				props.putAll(new ExpressionEvaluator("REDIRECT_IDENTIFIERS",props, temp).evaluate());
				for(Entry<String,String> next2 : props.entrySet())
					LOG.info("POST REDIRECT CONDITIONAL PROPERTY: " + next2.getKey() + " : " + next2.getValue());
			}

			final AdRenderer adRenderer = adFactory.createRenderer(props, listener);
			return new AdRendererWrapper(adRenderer, props);
		} catch (MalformedURLException e) {
			LOG.error("ERROR:", e);
			throw new RenderException("malformed");
		} catch (HttpException e) {
			LOG.error("ERROR:", e);
			throw new RenderException("FourOhOneException");
		} catch (IOException e) {
			LOG.error("ERROR:", e);
			throw new RenderException("FourOhOneException 2");
		}
	}
}

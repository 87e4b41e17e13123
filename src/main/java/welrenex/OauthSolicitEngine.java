/*
 * Loads an ad only once an OAuth access token is known. If the engine params lack
 * OAUTH_ACCESS_TOKEN, the template's token request runs through buildParams first. The ad request
 * is then built and the four OAUTH_ keys are copied into its properties before the renderer is
 * created. No token from either source raises RenderException.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class OauthSolicitEngine extends SolicitEngine<TemplatedSchemaEntry> {
	private static final Logger LOG = LoggerFactory.getLogger(OauthSolicitEngine.class);

	public OauthSolicitEngine(AdConfig3 deviceInfo, Map<String, String> params, AdRendererFactory adFactory, TemplatedSchemaEntry config, ExecutorService executorService) {
		super(deviceInfo, params, adFactory, config, executorService);

	}

	@Override
	public AdLoadResult loadAd(TemplatedSchemaEntry config2, AdLoadCallback listener) throws RenderException {
		final Map<String, String> props = getParams();
		if (props.get("OAUTH_ACCESS_TOKEN") != null) {
			return loadWithToken(config2, listener, props);
		} else {
			// The token request starts from the engine params, and its results are merged over
			// them so any token keys it returns win.
			final Map<String, String> props2 = buildParams(config2.getTemplate(), props);
			if (props2.get("OAUTH_ACCESS_TOKEN") != null) {
				Map<String, String> p = new HashMap<String, String>(props);
				p.putAll(props2);
				return loadWithToken(config2, listener, p);
			} else {
				throw new RenderException("Failed to load OAUTH");
			}
		}
	}

	private AdLoadResult loadWithToken(TemplatedSchemaEntry config2, AdLoadCallback listener, Map<String, String> defaults) throws RenderException {
		// The ad request is built from the engine params, not from defaults; only the four OAuth
		// keys come from defaults, and a key missing there is stored as null.
		final Map<String, String> props1 = buildParams(config2.getRequest(), getParams());
		String noAds = props1.get("ERROR_NO_ADS");
		if (noAds != null && !noAds.isEmpty()) {
			throw new RenderException("NO ADS");
		}
		// copy over Oauth props
		props1.put("OAUTH_ACCESS_TOKEN", defaults.get("OAUTH_ACCESS_TOKEN"));
		props1.put("OAUTH_TOKEN_TYPE", defaults.get("OAUTH_TOKEN_TYPE"));
		props1.put("OAUTH_TOKEN_EXPIRES", defaults.get("OAUTH_TOKEN_EXPIRES"));
		props1.put("OAUTH_TOKEN_REFRESH", defaults.get("OAUTH_TOKEN_REFRESH"));

		final AdRenderer adRenderer = adFactory.createRenderer(props1, listener);
		return new AdRendererWrapper(adRenderer, props1);
	}
}

/*
 * Resolves properties with the shared buildParams pipeline and rejects them when ERROR_NO_ADS is
 * non-empty. It then passes them to deviceInfo.fetchConfig with a callback and blocks the caller
 * until that callback delivers a LoadOutcome. Success wraps the outcome's renderer with the
 * properties; failure raises RenderException.
 */
package welrenex;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public class JavascriptRedirectEngine extends SolicitEngine<EngineConfig> {
	private static final Logger LOG = LoggerFactory.getLogger(JavascriptRedirectEngine.class);

	public JavascriptRedirectEngine(AdConfig3 deviceInfo, Map<String, String> params, AdRendererFactory adFactory, EngineConfig config,
			ExecutorService executorService) {
		super(deviceInfo, params, adFactory, config, executorService);
		LOG.info("JAVASCRIPTREDIRECTSOLICITENGINE constructor");
	}

	@Override
	public AdLoadResult loadAd(final EngineConfig config2, AdLoadCallback listener) throws RenderException {
		LOG.info("JAVASCRIPTREDIRECTSOLICITENGINE loadad");
		final Map<String, String> props = buildParams(config2.getRequest(), getParams());
		String error = props.get("ERROR_NO_ADS");
		if (error != null && !error.isEmpty()) {
			throw new RenderException("NO ADS");
		}

		final AdResultHolder<LoadOutcome> out = new AdResultHolder<LoadOutcome>();

		deviceInfo.fetchConfig(deviceInfo, props, listener, new Callback<Void, LoadOutcome>() {
			public Void call(LoadOutcome input) {
				out.set(input);
				synchronized (out) {
					out.notifyAll();
				}
				return null;
			}
		});
		// Block until the callback has delivered an outcome
		while (out.get() == null) {
			synchronized (out) {
				try {
					// The 10 ms timed wait, re-checked by the loop, keeps a notify sent before
					// this thread began waiting from stalling it; an interrupt ends the wait and
					// returns null instead of a result.
					out.wait(10);
				} catch (InterruptedException e) {
					LOG.error("interrupted", e);
					return null;
				}
			}
		}
		LoadOutcome res = out.get();
		if (res.isSuccess()) {
			final AdRenderer render = res.getAd();
			return new AdRendererWrapper(render, props);
		} else {
			throw new RenderException("no ad");
		}
	}
}

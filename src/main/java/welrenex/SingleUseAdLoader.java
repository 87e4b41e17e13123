/*
 * Loads one ad from a parsed schema map and passes expiry on to an ExpiryListener. loadAd may be
 * called once per instance. It looks up the entry for the requested AdSpec, builds a renderer
 * factory for the entry's version and an engine with the copied parameters and executor, and
 * returns the engine's result.
 */
package welrenex;

import com.welrenex.android.configuration.AdSpec;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class SingleUseAdLoader {

	private static final Logger log = LoggerFactory
			.getLogger(SingleUseAdLoader.class);

	private final AdConfig3 context;
	private final ExpiryListener listener;
	private final Map<String, String> params = new HashMap<String, String>();
	private final ExecutorService executor;

	private volatile Map<AdSpec, SchemaEntry> schemas;
	private boolean loadCalled;

	public SingleUseAdLoader(AdConfig3 context,
							Map<AdSpec, SchemaEntry> schemas,
							Map<String, String> initialConfiguration,
							final ExecutorService executor,
							final ExpiryListener listener) {

		this.executor = executor;
		this.listener = listener;
		this.context = context;

		// A null initial configuration is allowed and leaves params empty; otherwise the entries
		// are copied, so later caller changes do not reach the engine.
		if (initialConfiguration != null) {
			this.params.putAll(initialConfiguration);
		}
		
		this.schemas = schemas;
	}

	public AdLoadResult loadAd(AdSpec type) throws RenderException {
		log.debug("DERPDERPDERP highlander.loadad");
		if (loadCalled) {
			throw new RenderException(
					"You can only call loadAd once per instantiation of highlander");
		}
		// The flag is set before validation, so a call that throws still uses up the instance.
		loadCalled = true;

		if (schemas == null) {
			log.debug("DERPDERPDERP parser = null");
			throw new RenderException("schema not correctly initialized");
		} else if (type == null) {
			log.debug("DERPDERPDERP type = null");
			throw new RenderException("invalid adSpec type: " + type);
		}
		log.debug("DERPDERPDERP parsed.gettype");

		SchemaEntry entry = schemas.get(type);
		
		if (entry == null) {			
			throw new RenderException(
					"Failed to parse schema, check the schema to see if it exists for type: "
							+ type);
		}

		log.debug("DERPDERPDERP create render engine provider");
		AdRendererFactory provider = new AdRendererFactory(context, entry.getVersion());
		log.debug("DERPDERPDERP create render engine");
		AdEngine engine = AdEngineFactory.create(context, entry, provider,
				params, executor);
		log.debug("DERPDERPDERP engine.loadad");
		return engine.loadAd(entry, new EngineLoadCallback() {
			// Guarded by the callback's monitor, this flag lets repeated onExpired calls reach the
			// listener at most once.
			private boolean called;

			@Override
			public synchronized void onExpired() {
				if (!called) {
					called = true;
					ExpiryListener listener = SingleUseAdLoader.this.listener;
					if (listener != null) {
						listener.onExpired();
					}
				}
			}

			@Override
			public void onRefresh() {
				
			}
		});
	}
}

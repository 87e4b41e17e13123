/*
 * Turns an AdUnit into an AdSource for the loader framework: canLoad and load cast their argument
 * and pass it to accepts and loadModule. loadModule wraps the unit in a DataSource whose provider
 * re-reads the unit from the store's current response, asks the factory for a module keyed by the
 * unit's width, and falls back to a HighlanderAdModule when the factory returns null. The executor
 * given at construction is passed to whichever module is built.
 */
package welrenex;

import java.util.concurrent.ExecutorService;

public class AdModuleLoader extends ConditionalLoader {
	private static final Logger LOG = LoggerFactory.getLogger(AdModuleLoader.class);
	private final ExecutorService executor;
	private final AdController2 store;
	private final AdConfig3 loaderFactory;
	private final TaskScheduler config;

	public AdModuleLoader(AdConfig3 factory, AdController2 store, ExecutorService executor) {
		this.executor = executor;
		this.store = store;
		this.config = factory.getScheduler();
		this.loaderFactory = factory;
	}

	public boolean accepts(final AdUnit adUnit) {
		return true;
	}

	/**
	 * Synchronized on this loader, so concurrent loads run one at a time. SecurityException and
	 * IllegalArgumentException are logged and rethrown as LoadException with the cause attached,
	 * and other runtime exceptions propagate unchanged.
	 */
	public synchronized AdSource loadModule(final AdUnit adUnit) throws LoadException{
		try {
			// Nothing is looked up here: the store is queried only when provide is called, and
			// each call reads store.getResponse() again, so the module sees the response current
			// at that moment.
			final DataSource dataSource = new DataSource() {

				@Override
				public ConfigProvider<AdUnit> fetchResponse() {
					return new TimeProvider() {
						// Looks the unit up by its source id first, then by its account key.
						public AdUnit lookup() {
							// Either lookup may return null; when both do, provide returns null.
							AdUnit data = store.getResponse().getAdUnit(String.valueOf(adUnit.getHeight()));
							if (data == null) {
								data = store.getResponse().getAdUnit(adUnit.getKey());
							}
							return data;
						}

						@Override
						public Object provide() {
							return lookup();
						};
					};
				}
			};

			LOG.debug("attempting load of module " + adUnit.getWidth());

			// A null result means the factory has no module for this width, and the fallback below
			// is chosen.
			final AdSource module = loaderFactory.createAdTask(adUnit.getWidth(), dataSource, executor);
			final AdSource source;
			if (module != null) {
				source = module;
			} else {
				LOG.warn("module doesn't exist for " + adUnit.getWidth() + " using highlander");
				source = new HighlanderAdModule(loaderFactory, dataSource, executor);
			}
			if (source == null) {
				throw new LoadException("<AdModuleLoader><4>, Couldn't load admodule");
			}
			return source;
		} catch (final SecurityException e) {
			LOG.error("<AdModuleLoader><7>, SecurityException loading admodule:" + adUnit.getWidth(), e);
			throw new LoadException("<AdModuleLoader><8>, ERROR loading admodule:" + adUnit.getWidth(), e);
		} catch (final IllegalArgumentException e) {
			LOG.error("<AdModuleLoader><11>, IllegalArgumentException loading admodule:" + adUnit.getWidth(), e);
			throw new LoadException("<AdModuleLoader><12>, ERROR loading admodule:" + adUnit.getWidth(), e);
		}
	}

	@Override
	public boolean canLoad(Object o) {
		return accepts((AdUnit) o);
	}

	@Override
	public Object load(Object o) throws LoadException {
		return loadModule((AdUnit) o);
	}
}

/*
 * A fallback AdSource that builds one AdRefresher in its constructor from the factory, data source
 * and executor, plus values read from CoreValues; getAd returns that same instance on every call.
 */
package welrenex;

import com.welrenex.engine.CoreValues;

import java.util.concurrent.ExecutorService;

public class HighlanderAdModule implements AdSource {
	private static final Logger LOG = LoggerFactory.getLogger(HighlanderAdModule.class);
	private final AdConfig3 factory;
	private final DataSource adSourceProvider;
	private final AdRefresher adModule;

	public HighlanderAdModule(final AdConfig3 factory, final DataSource adSourceProvider, ExecutorService executor) {
		this.factory = factory;
		this.adSourceProvider = adSourceProvider;
		// getCv and getPi are read once here, so the refresher keeps the values CoreValues held at
		// construction.
		adModule = new AdRefresher(factory, adSourceProvider, getCv(), getPi(), executor);
	}

	@Override
	public AdFactory getAd() {
		return adModule;
	}

	public String getCv() {
		return CoreValues.getCV();
	}

	public int getPi() {
		return CoreValues.getPI();
	}
}

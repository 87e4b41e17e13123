/*
 * Builds one DemoAdSource from the configuration's context and returns that same instance from
 * every getAd call.
 */
package welrenex;

import android.content.Context;

import java.util.concurrent.ExecutorService;

public class DemoAdSourceFactory implements AdSource {

		private static final Logger LOG = LoggerFactory.getLogger(DemoAdSourceFactory.class);
		private final AdConfig3 adManager;
		private final DataSource requestContext;
		private final Context context;
		private final DemoAdSource adSource;

		public DemoAdSourceFactory(final AdConfig3 adManager, final DataSource requestContext, final ExecutorService executor) {
			this.adManager = adManager;
			this.requestContext = requestContext;
			// Requires the configuration to implement ContextHolder, or the cast throws
			// ClassCastException.
			this.context = ((ContextHolder) adManager).getContext();
			adSource = new DemoAdSource(context, adManager, requestContext, executor);
		}
		
		@Override
		public AdFactory getAd() {
			return adSource;
		}

	}

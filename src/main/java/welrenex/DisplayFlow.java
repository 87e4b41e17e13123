/*
 * Ad controller whose stop step reports the item as closed through the executor, while its start
 * and reset steps do nothing.
 */
package welrenex;

import java.util.concurrent.Executor;

public class DisplayFlow extends BaseAdController {
	private static final Logger log = LoggerFactory.getLogger(DisplayFlow.class);
	
	private Executor executor;
	
	protected void configureDisplay(final DisplayListener listener) {
		log.debug("Configuring display");
		// onClosed runs on the executor rather than on the caller's thread.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				listener.onClosed();
				log.debug("ad not shown closing");
			}
		});
	}
	
	@Override
	protected void onReset() {
		
	}

	public void handleError() {
		try {
			throw new RuntimeException("bleh");
		} catch (Throwable e) {
			log.error("error:", e);
			
			log.debug("done fired");
			executor.execute(new Runnable() {
				@Override
				public void run() {
					
				}
			});
		}
		
	}
	
	
	protected void onConfigured(DisplayListener urlPrefetcher) {
		
	}
	
	@Override
	protected void onStart(AdItem item) {
		// Items passed here must implement DisplayListener; any other AdItem makes the cast throw
		// ClassCastException.
		onConfigured((DisplayListener) item);
	}

	@Override
	protected void onStop(AdItem item) {
		// The same cast rule applies here; the close is only scheduled, not run before this
		// returns.
		configureDisplay((DisplayListener) item);
	}

}

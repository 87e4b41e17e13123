package welrenex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler that catches all unchecked exception and renders
 * the app unable to crash from unchecked exceptions.
 * 
 *
 */
public class MainThreadHandler extends Handler {
	
	private final static Logger log = LoggerFactory
			.getLogger(MainThreadHandler.class);

	public MainThreadHandler(Looper looper) {
		super(looper);
	}
	
	public MainThreadHandler() {
		super();
	}
	
	@Override
	public void handleMessage(Message msg) {
		try {
			super.handleMessage(msg);
		} catch (Throwable th) {
			log.error("ERROR:",th);
		}
	}
	
	@Override
	public void dispatchMessage(Message msg) {
		try {
			super.dispatchMessage(msg);
		} catch (Throwable th) {
			log.error("ERROR:",th);
		}
	}
}

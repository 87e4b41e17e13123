/*
 * Answers, as a Callback2 that takes no argument, whether the device has an active network that is
 * connected or connecting; any Throwable while querying ConnectivityManager is logged and answered
 * with false.
 */
package welrenex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChecker implements Callback2<Boolean, Void> {
	
	private static final Logger log = LoggerFactory.getLogger(ConnectivityChecker.class);

	private final Context context;
	
	public ConnectivityChecker(Context context) {
		this.context = context;
	}
	
	@Override
	public Boolean call(Void param) {
		try {
			return isConnected();
		} catch (Throwable t) {
			log.error("ERROR", t);
			return false;
		}
	}
	
	private boolean isConnected() {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
	    // With no active network this is null, which counts as not connected.
	    return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}
}

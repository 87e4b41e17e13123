/*
 * Owns at most one TapjoyAdapter at a time and keeps the activity it should connect with.
 * initAdapter lazily builds the adapter from the stored settings and connects it if an activity is
 * already known. setActivity connects an existing adapter, so either call order ends with a
 * connect attempt. releaseAdapter drops the adapter so that the next initAdapter builds a new one.
 * Apart from the public adapter field, access goes through synchronized methods.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * controls the lifecycle of the tapjoy adapter
 * and can interact with the ads
 */
public class TapjoyController {
    
	private static final Logger LOG = LoggerFactory
			.getLogger(TapjoyController.class);
	
	private final boolean limited;
    private final boolean loggingEnabled;
    private final Context context;
    private final Map<String, String> params;
    private final String sdkKey;
    private final boolean skipConnect;
    private final String placementName;
    private final boolean rewardOnVideo;
    
    /**
     * returns whether the current adapter has failed
     */
    public boolean isReady() {
    	if (adapter != null) {
    		return adapter.hasFailed();
    	}
    	
    	return false;
    }
    
    public TapjoyAdapter getAdapter() {
    	return adapter;
    }

    public interface AdListener {
        public void onFinish(boolean skipped);
        public void onStart();
        public void onDismiss();
        public void onPurchase();
    }
    
    public TapjoyController(Context context, String sdkKey, String placementName, boolean rewardOnVideo,
            Map<String, String> params, boolean skipConnect, boolean loggingEnabled, boolean limited) {
    	this.limited = limited;
        this.loggingEnabled = loggingEnabled;
        this.rewardOnVideo = rewardOnVideo;
        this.placementName = placementName;
        this.context = context;
        this.sdkKey = sdkKey;
        this.params = params;
        this.skipConnect = skipConnect;
    }
    
    /**
     * A public field, so it can also be read or replaced without the lock the synchronized methods
     * use.
     */
    public TapjoyAdapter adapter;
    
	/**
	 * Builds a new adapter only if none exists, so repeated calls reuse the current one. With no
	 * activity yet, connecting waits for setActivity.
	 */
	public synchronized void initAdapter(){
        if (adapter == null) {
            adapter = new TapjoyAdapter(context, sdkKey, placementName, rewardOnVideo, params, skipConnect, loggingEnabled, limited);
            if (activity != null) {
            	adapter.connect(activity);
            }
        }
	}
	
	/**
	 * Only drops the reference; the adapter's posted callbacks and Tapjoy listeners keep running.
	 */
	public synchronized void releaseAdapter(){
        if (adapter != null) {
            adapter = null;
        }
	}

    private Activity activity;
	/**
	 * The activity is stored even when no adapter exists yet. TapjoyAdapter.connect ignores a null
	 * activity and any call after its first successful start.
	 */
	public synchronized void setActivity(Activity activity) {
        this.activity = activity;
        if (adapter != null) {
            adapter.connect(activity);
        }
    }

    /**
     * Delegates to the adapter's placement readiness and gives false when no adapter exists.
     */
    public synchronized boolean isAdAvailable() {
        if (adapter != null) {
            return adapter.isReady();
        }
        return false;
    }
}

package welrenex;

import android.app.Activity;
import android.content.Context;

/**
 * Owns at most one loader at a time and starts it once both a loader and an activity exist,
 * whichever is set first.
 */
public class MintegralAdManager {

	private static final Logger log = LoggerFactory.getLogger(MintegralAdManager.class);

	private MintegralAdLoader loader;
	
	private final String unitId;
	private final String adKey;
	private final String adSpace;
	private final boolean video;
	private final boolean rewarded;
	
	public interface AdCallback {

		/**
		 * Called when an ad is clicked.
		 * <p>
		 * At a minimum, you should consider telling your application that it
		 * will pause. This may involve pausing video or other CPU usage, to help
		 * smooth the transition into the user’s/adNetworks app.
		 */
		void onAdClicked();

		/**
		 * Called when the user returns to the application from the adNetwork’s
		 * activity.
		 * <p>
		 * At a minimum, consider telling the application that it should resume
		 * play.
		 */
		void onAdDismissed();

		/**
		 * Called when the interstitial is initially shown.
		 * <p>
		 * You should log any statistics you are keeping at this point.
		 */
		void onAdShown();
		
		void onAdClosed(boolean skipped);
	}

	/**
	 * Not synchronized, unlike the other methods. The loader is dropped after one show, so the
	 * next load call makes a new one; until then isReady and hasFailed return false.
	 */
	public void show(Activity activity) {		
		if (loader != null) {
			loader.show(activity);
			loader = null;
		}
	}

	public synchronized boolean hasFailed() {
		if (loader != null) {
			return loader.hasFailed();
		}
		
		return false;
	}

	private final Context context;
	private Activity activity;



    public MintegralAdManager(final Context applicationContext, final String unitId, final String adKey, final String adSpace, final boolean video, final boolean rewarded) {
    	this.rewarded = rewarded;
    	this.adSpace = adSpace;
    	this.video = video;
    	this.context = applicationContext;
        this.unitId = unitId;
        this.adKey = adKey;
    }
    
    public  synchronized MintegralAdLoader getLoader() {
		return loader;
	}
    
    public synchronized void load() {
    	if (loader == null) {
    		// Arguments go in the order unitId, adKey, adSpace, which the loader's constructor
    		// takes as adKey, adSpace, unitId.
    		loader = new MintegralAdLoader(context, unitId, adKey, adSpace, video, rewarded);
			if (activity != null) {
				loader.load(activity);
			}
    	}
    }

    public synchronized void destroy() {
        if (loader != null) {
            loader.destroy();
            loader = null;
        }
    }


    /**
     * May be called before or after load; either way the loader starts once both are present.
     */
    public synchronized void setActivity(final Activity activity) {
        this.activity = activity;
        if (loader != null) {
            loader.load(activity);
        }
    }

    public synchronized void clearActivity() {
		activity = null;
		if (loader != null) {
			// Passing null makes the loader return at once, so this only clears the stored
			// activity and does not stop a load already started.
			loader.load(null);
		}
	}

    public synchronized boolean isReady() {
        if (loader != null) {
            return loader.isReady();
        }

        return false;
    }
}

/*
 * Loads and shows one InMobi interstitial for a placement. load() builds the SDK ad on the main
 * looper, and its listener records success in loadedInterstitial or failure in loadFailed; callers
 * poll these through isReady() and hasFailed(). show() needs a completed load. It remembers the
 * calling activity, shows the ad, and finishes that activity either when the ad reports it was
 * displayed or 1500 ms later. SDK display, reward, click and dismiss events are forwarded to
 * whichever InterstitialListener was set last.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.welrenex.engine.CoreValues;

import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitialLoader {
	private static final Logger LOG = LoggerFactory.getLogger(InMobiInterstitialLoader.class);
	    private final Context context;
	    private final String placementId;
	    private boolean loadFailed;
	    /**
	     * Starts as a do-nothing listener, so events that arrive before setListener are dropped
	     * rather than reaching a null field.
	     */
	    private InterstitialHolder.InterstitialListener listener = new InterstitialHolder.InterstitialListener() {
	        @Override
	        public void onRewarded(boolean skipped) {

	        }

	        @Override
	        public void onDisplayed() {

	        }

	        @Override
	        public void onDismissed() {

	        }

	        @Override
	        public void onClicked() {

	        }
	    };
	    
	    /**
	     * Holds the activity handed to show(). Whichever of the display callback and the delayed
	     * task runs first takes it and clears the field, so the other finds null and finishes
	     * nothing.
	     */
	    private Activity pendingActivity = null;
	    
	    private InMobiInterstitial interstitial;
	    /**
	     * Set only by the load-success callback; a non-null value means show() can proceed.
	     */
	    private InMobiInterstitial loadedInterstitial;
	    private final String accountId;

	    public InMobiInterstitialLoader(Context context, String accountId, String placementId) {
	        this.context = context;
	        this.placementId = placementId;
	        this.accountId = accountId;
	    }
	    
	    public void load(final Activity activity){
	        Handler handler = new SafeHandler(Looper.getMainLooper());
	        // A null activity or an already created interstitial makes this a no-op. Repeated
	        // calls from the holder's setActivity therefore build no second ad, and load(null)
	        // does nothing.
	        if (activity != null && interstitial == null) {
	            handler.post(new Runnable() {
	                @Override
	                public void run() {

	                    LOG.debug("inmobi configure " + accountId + " " + placementId);
	                    // Long.parseLong needs the placement id to be numeric before it is handed
	                    // to the SDK.
	                    interstitial = new InMobiInterstitial(activity, Long.parseLong(placementId), new InMobiInterstitial.InterstitialAdListener2() {
	                        @Override
	                        public void onAdLoadSucceeded(InMobiInterstitial interstitial) {
	                            LOG.debug("inmobi loaded");
	                            loadedInterstitial = interstitial;
	                        }

	                    	@Override
	    					public void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards) {
	    	                    // The field is read once into a local, so the null check and the
	    	                    // call use the same listener even if setListener runs in between.
	    	                    InterstitialHolder.InterstitialListener listener = InMobiInterstitialLoader.this.listener;
	    	                    if (listener != null) {
	    	                        listener.onRewarded(false);
	    	                    }

	    					}

	    					@Override
	    					public void onAdWillDisplay(InMobiInterstitial ad) {
	    	                
	    					}

	    					@Override
	    					public void onUserLeftApplication(InMobiInterstitial ad) {
	    	                    
	    					}


	    				
	                        @Override
	                        public void onAdLoadFailed(InMobiInterstitial interstitial, InMobiAdRequestStatus status) {
	                            LOG.debug("inmobi failed");
	                            loadFailed = true;
	                        }

	                        @Override
	                        public void onAdDisplayFailed(InMobiInterstitial ad) {
	                            // A failed display is passed on as a dismissal, so the listener
	                            // still sees the ad end.
	                            InterstitialHolder.InterstitialListener listener = InMobiInterstitialLoader.this.listener;
	                            if (listener != null) {

	                                listener.onDismissed();
	                            }

	                        }

	                        @Override
	                        public void onAdDisplayed(InMobiInterstitial ad) {
	                            // The pending activity is taken and cleared before notifying, so
	                            // the 1500 ms fallback in show() later finds null.
	                            final Activity toFinish = pendingActivity;
	                            pendingActivity= null;
	                            InterstitialHolder.InterstitialListener listener = InMobiInterstitialLoader.this.listener;
	                            if (listener != null) {
	                                listener.onDisplayed();
	                            }

	                            if (toFinish != null) {
	                                // Finishing is posted to the main looper rather than done
	                                // inside the SDK callback.
	                                new SafeHandler(Looper.getMainLooper()).post(new Runnable() {
	                                    @Override
	                                    public void run() {
	                                        toFinish.finish();
	                                    }
	                                });
	                            }
	                        }

	                        @Override
	                        public void onAdDismissed(InMobiInterstitial ad) {
	                            InterstitialHolder.InterstitialListener listener = InMobiInterstitialLoader.this.listener;
	                            if (listener != null) {
	                                listener.onDismissed();
	                            }
	                        }

							@Override
							public void onAdReceived(InMobiInterstitial ad) {
								
							}

							@Override
							public void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params) {
								 InterstitialHolder.InterstitialListener listener = InMobiInterstitialLoader.this.listener;
				                    if (listener != null) {
				                        // An interaction is reported as a video not skipped,
				                        // followed by a click.
				                        listener.onRewarded(false);
				                        listener.onClicked();
				                    }
							}


	                    });

	                    
	                    Map<String, String> extras = new HashMap<String, String>();
	                    extras.put("tp", "c_welrenex");
	                    extras.put("tp-ver", String.valueOf(CoreValues.getCV()));
	                    interstitial.setExtras(extras);

	                    interstitial.load();
	                }
	            });
	        }
	        }
	    
	    public void cleanup() {
	        release();
	    }

	    private void release() {
	    }

	    public boolean isReady() {

	        // Stays true from the first successful load onward; nothing in this class resets it.
	        if (loadedInterstitial != null) {
	            return  true;
	        }
	        return false;
	    }

	    public void setListener(InterstitialHolder.InterstitialListener listener) {
	        this.listener = listener;
	    }
	    
	    public void show(Activity activity) {
	        // Without a completed load, show() does nothing and pendingActivity stays untouched.
	        if (loadedInterstitial != null) {
	            LOG.debug("Showing ad 3");
	            pendingActivity = activity;
	            Handler handler = new SafeHandler(Looper.getMainLooper());
	            handler.post(new Runnable() {
	                @Override
	                public void run() {
	                    loadedInterstitial.show();

	                }
	            });
	            

	            // This is the fallback: if no display callback has claimed the activity within
	            // 1500 ms, it is finished here.
	            handler.postDelayed(new Runnable() {
	                @Override
	                public void run() {
	                    Activity toFinish = pendingActivity;
	                    pendingActivity = null;
	                    if (toFinish != null) {
	                        toFinish.finish();
	                    }
	                }
	            }, 1500);

	        }
	    }

	    public boolean hasFailed() {
	    	// Set by the load-failure callback and not reset in this class; the polling loop in
	    	// OtherAdSource.createAd stops once it turns true.
	    	return loadFailed;
	    }


}

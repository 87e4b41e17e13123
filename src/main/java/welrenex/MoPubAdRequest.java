/*
 * Loads and shows a single MoPub rewarded video or interstitial for one AdSpec, posting every SDK
 * call to the main looper. startRequest begins the load once, and the SDK callbacks set adLoaded
 * or loadFailed and forward show and close events to an AdSessionManager2.Listener. Pollers use
 * isAdAvailable and hasFailed, then call show. The listener starts as a no-op until setListener
 * replaces it.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.welrenex.android.configuration.AdSpec;
import com.mopub.common.MediationSettings;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class MoPubAdRequest {
  
  /**
   * A no-op default so callbacks that arrive before setListener still have a target.
   */
  private AdSessionManager2.Listener listener = new AdSessionManager2.Listener() {
    @Override
    public void onLoaded() {}
    @Override
    public void onShown() {}
    @Override
    public void onResult(boolean success) {}
    @Override
    public void onClosed() {}    
  };
  
  private static final Logger logger = LoggerFactory.getLogger(MoPubAdRequest.class);
  private final AdSpec spec;
  private MoPubInterstitial interstitial;
  /**
   * Written by the SDK callbacks on the main thread and read by pollers on other threads.
   */
  private boolean adLoaded;
  private boolean loadFailed;
  private final Context context;
  private boolean requested;
  /**
   * Taken from the requestedAdUnit constructor argument and used in every SDK call here.
   */
  public String adUnitId;
  private String requestedAdUnit;
  private final Map<String, String> params;
  private final ExecutorService executor;
  
  public MoPubAdRequest(final AdConfig3 settings, AdSpec spec, final Context context, String requestedAdUnit, String actualAdUnit, final Map<String, String> params, ExecutorService executor) {
    this.spec = spec;
    this.params = params;
    this.context = context;
    this.adUnitId = requestedAdUnit;
    this.requestedAdUnit = actualAdUnit;
    this.executor = executor;
  }
  
  /**
   * Only the first call with a non-null activity starts a load; later calls do nothing, even after
   * a failure. A call with a null activity leaves requested false, so a later call can still
   * start.
   */
  public void startRequest(final Activity activity) {
    if (!this.requested && activity != null) {
      this.requested = true;
      MainThreadHandler h = new MainThreadHandler(Looper.getMainLooper());
      h.post(new Runnable() {
        @Override
        public void run() {
          logger.log("starting MoPub request with ad unit ID: " + adUnitId);

          // Specs other than VIDEO and STATIC_INTERSTITIAL only reach the log line below.
          switch(spec) {
            case VIDEO:
              // The rewarded-video listener is registered through a static SDK method, so it
              // replaces any listener registered earlier by another request.
              MoPubRewardedVideos.setRewardedVideoListener(new MoPubRewardedVideoListener() {

                @Override
                public void onRewardedVideoClicked(
                    @NonNull String arg0) {
                  if (listener != null) {
                    listener.onLoaded();
                  }
                }

                @Override
                public void onRewardedVideoClosed(
                    @NonNull String arg0) {
                  // A close reports onResult(true) before onClosed.
                  if (listener != null) {
                    listener.onResult(true);
                    listener.onClosed();
                  }
                }

                @Override
                public void onRewardedVideoCompleted(
                    @NonNull Set<String> arg0,
                    @NonNull MoPubReward arg1) {
                  if (listener != null) {
                    listener.onResult(false);
                  }
                }

                @Override
                public void onRewardedVideoLoadFailure(
                    @NonNull String arg0,
                    @NonNull MoPubErrorCode arg1) {
                  logger.log("MoPub onRewardedVideoLoadFailure: " + arg1);
                  loadFailed = true;
                }

                @Override
                public void onRewardedVideoLoadSuccess(
                    @NonNull String arg0) {
                  logger.log("MoPub onRewardedVideoLoadSuccess");
                  adLoaded = true;
                  return;                
                }

                @Override
                public void onRewardedVideoPlaybackError(
                    @NonNull String arg0,
                    @NonNull MoPubErrorCode arg1) {
                  
                }

                @Override
                public void onRewardedVideoStarted(
                    @NonNull String arg0) {
                  if (listener != null) {
                    listener.onShown();
                  }
                }
                
              });
              
              // Loads with null request keywords and no mediation settings.
              MoPubRewardedVideos.loadRewardedVideo(adUnitId,
                  new MoPubRewardedVideoManager.RequestParameters(null), new MediationSettings[0]);
              break;
            case STATIC_INTERSTITIAL:
              // The interstitial is created once and reused, so its listener is set only once.
              if (interstitial == null) {
                logger.log("MoPub mMoPubInterstitial == null");

                interstitial = new MoPubInterstitial(activity, adUnitId);
                logger.log("MoPub mMoPubInterstitial 1");

                interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {

                  @Override
                  public void onInterstitialClicked(MoPubInterstitial arg0) {
                    if (listener != null) {
                      listener.onLoaded();
                    }
                  }

                  @Override
                  public void onInterstitialDismissed(MoPubInterstitial arg0) {
                    if (listener != null) {
                      listener.onClosed();
                    }
                  }

                  @Override
                  public void onInterstitialFailed(MoPubInterstitial arg0, MoPubErrorCode arg1) {
                    logger.log("MoPub onInterstitialFailed");
                    loadFailed = true;
                  }

                  @Override
                  public void onInterstitialLoaded(MoPubInterstitial arg0) {
                    logger.log("MoPub onInterstitialLoaded");

                    adLoaded = true;

                  }

                  @Override
                  public void onInterstitialShown(MoPubInterstitial arg0) {
                    if (listener != null) {
                      listener.onShown();
                    }
                  }
                  
                });
              }
              logger.log("MoPub mMoPubInterstitial 2");
              interstitial.load();
              logger.log("MoPub mMoPubInterstitial 3");

              break;
          }

          logger.log("MoPub after Load");
        }
      });
    }
  }
  

  /**
   * For VIDEO this asks the SDK directly whether a rewarded video is ready for adUnitId; for
   * STATIC_INTERSTITIAL it returns the adLoaded flag set by the load callback; any other spec
   * gives false.
   */
  public boolean isAdAvailable() {

    logger.log("MoPub", "MoPub sdkIsAdAvailable");
    switch(spec) {
    case VIDEO:
      logger.log("MoPub", "MoPub sdkIsAdAvailable VIDEO");
      if (MoPubRewardedVideos.hasRewardedVideo(adUnitId)) {
        logger.log("MoPub", "MoPub sdkIsAdAvailable hasRewardedVideo = true");

        return true;
      } else {
        return false;
      }
    case STATIC_INTERSTITIAL:
      logger.log("MoPub", "MoPub sdkIsAdAvailable STATIC_INTERSTITIAL adLoaded = " + adLoaded);

      return adLoaded;
    default:
      return false;
    }
  }
  
  /**
   * Becomes true only from a load-failure callback and is never reset here.
   */
  public boolean hasFailed() {
    return loadFailed;
  }
  public void setListener(AdSessionManager2.Listener listener) {
    this.listener = listener;
  }
  
  /**
   * Posts the show to the main looper. For STATIC_INTERSTITIAL, startRequest must have run first,
   * because that is where the interstitial is created.
   */
  public void show(final Activity activity) {
    logger.log("MoPub", "ShowAd() Called");

    MainThreadHandler h = new MainThreadHandler(Looper.getMainLooper());
    h.post(new Runnable() {
      @Override
      public void run() {
        switch(spec) {
        case VIDEO: 
          MoPubRewardedVideos.showRewardedVideo(adUnitId);
          break;
        case STATIC_INTERSTITIAL: 
          interstitial.show();
          break;
        }

      }
    });
  }
}

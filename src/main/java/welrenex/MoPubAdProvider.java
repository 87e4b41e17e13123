/*
 * Produces MoPub ads through createAd. It parses a ';'-separated key=value string from the data
 * source's ad unit, filters by device type, validation and Android version, and then loads a
 * native ad, a banner, or a session-based full-screen ad. Native and banner loads run on the
 * settings scheduler while the calling thread blocks on a result holder until a listener fills it.
 * Full-screen loads register an AdSessionManager2 in the static sessions set and poll it every 10
 * ms. The static activity, set only through setActivity, is shared by every instance; without it
 * createAd and both loaders return NoAd.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.welrenex.android.configuration.AdSpec;
import com.welrenex.android.context.module.mopub.MoPubRefreshedNativeAd;
import com.welrenex.android.nativeads.BaseWelreNexNativeViewBinder;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.IQZoneMoPubStaticNativeAdRenderer;
import com.mopub.nativeads.IQZoneMoPubVideoNativeAdRenderer;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class MoPubAdProvider implements AdFactory {
  private static final Logger logger = LoggerFactory.getLogger(MoPubAdProvider.class);
  /**
   * Supplies the scheduler for load tasks, the tablet flag and the user agent.
   */
  private final AdConfig3 settings;
  private final Context context;
  /**
   * Overwritten from MOPUB_AD_UNIT_ID on each createAd call and read later by the scheduled load
   * tasks and the SDK initialisation task, so overlapping calls on one instance share the latest
   * value.
   */
  private String adUnitId;
  private String customerId;
  private final DataSource source;
  private final ExecutorService executor;

  /**
   * Weak references let sessions be collected once nothing else holds them; setActivity prunes the
   * cleared entries. Guard every access with synchronized (sessions).
   */
  public static Set<WeakReference<AdSessionManager2>> sessions = new HashSet<WeakReference<AdSessionManager2>>();

  private String clientId = null;
  private String requestToken = null;
  private static Activity activity;

  /**
   * Once a NATIVE_MODE=true parameter sets this, it stays true for this instance, because nothing
   * here sets it back to false.
   */
  private boolean nativeMode = false;

  private final BaseWelreNexNativeViewBinder nativeViewBinder;

  private SdkInitializationListener initListener = null;

  public MoPubAdProvider(Context context, AdConfig3 settings, DataSource source, ExecutorService executor,
      BaseWelreNexNativeViewBinder nativeViewBinder) {
    this.source = source;
    this.context = context;
    this.settings = settings;
    this.executor = executor;
    this.nativeViewBinder = nativeViewBinder;
  }

  /**
   * Destroys every tracked banner view when the activity is cleared, stores the new activity for
   * all instances, and attaches it to each live session (or detaches each session when it is
   * null). Runs under both the class monitor and activityLock.
   */
  public synchronized static void setActivity(Activity activity) {
    logger.log("MOPUBREFRESHABLE.setActivity() activity = " + activity);

    synchronized (activityLock) {

      if (activity == null) {
        synchronized (mopubViews) {
          for (WeakReference<MoPubView> m : mopubViews) {
            MoPubView mopv = m.get();

            if (mopv != null) {
              mopv.destroy();
            }
          }
          
          // Clearing after destroying means a later non-null activity starts with no stale views.
          mopubViews.clear();
        }
      }

      MoPubAdProvider.activity = activity;

      synchronized (sessions) {
        Set<WeakReference<AdSessionManager2>> toRemove = new HashSet<WeakReference<AdSessionManager2>>();
        // Entries whose session was collected are gathered first and removed after the loop, so
        // the set is not modified while it is being iterated.
        for (WeakReference<AdSessionManager2> path : sessions) {
          AdSessionManager2 sess = path.get();
          if (sess == null) {
            toRemove.add(path);
            continue;
          }
          if (activity != null && sess != null) {
            sess.attachActivity(activity);
          } else {
            logger.log("MoPub activity null");
            if (sess != null) {
              sess.detachActivity();
            }
          }
        }
        sessions.removeAll(toRemove);
      }
    }
  }

  /**
   * Splits on ';' and keeps only pieces containing '=', taking the text before the first '=' as
   * key and the text after it up to any second '=' as value. For example "A=1;B;C=x=y" gives A→1
   * and C→x. A piece such as "K=" throws ArrayIndexOutOfBoundsException because split drops the
   * trailing empty string; in createAd this ends in NoAd.
   */
  private static Map<String, String> parseParams(String params) {
    logger.debug("parsing params " + params);

    Map<String, String> parsed = new HashMap<String, String>();
    for (String param : params.split(";")) {
      if (param.contains("=")) {
        String key = param.split("=")[0];
        String value = param.split("=")[1];
        parsed.put(key, value);
        logger.log("key = " + key);
        logger.log("value = " + value);
      }
    }

    return parsed;
  }

  /**
   * Lock used by setActivity around its view and session updates.
   */
  private final static Object activityLock = new Object();

  /**
   * Requests one native ad on the scheduler and blocks until the MoPubNative listener stores
   * either a MoPubRefreshedNativeAd or a NoAd.
   */
  private Ad loadNativeAd(final Map<String, String> params) {

    // set is synchronized so it owns the monitor that notifyAll needs, which wakes the caller
    // waiting on the same object further down.
    AdResultHolder<Ad> holder = new AdResultHolder<Ad>() {
      @Override
      public synchronized void set(Ad t) {
        try {
          super.set(t);
        } finally {
          notifyAll();
        }
      }
    };

    final AdResultHolder<Boolean> cancelled = new AdResultHolder<Boolean>();
    cancelled.set(false);

    final AdResultHolder<Ad> result = holder;
    // Checked before scheduling, so no request is made without an activity.
    if (activity == null) {
      logger.debug("activity null returning no ad");
      return new NoAd() {
      };
    }

    settings.getScheduler().schedule(new Runnable() {
      @Override
      public void run() {
        logger.log("doing request");
        final RelativeLayout layout = new RelativeLayout(context);

        RelativeLayout.LayoutParams mAdViewLayoutParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);        layout.setLayoutParams(mAdViewLayoutParams);

        // adUnitId is read when the task runs, not when it is scheduled.
        MoPubNative mMoPubNative = new MoPubNative(context, adUnitId, new MoPubNative.MoPubNativeNetworkListener() {
        
          @Override
          public void onNativeLoad(NativeAd nativeAd) {
            logger.log("MoPub onNativeLoad");
            
            Callback2<Void, PlacementType> onStart = new Callback2<Void, PlacementType>() {

              @Override
              public Void call(PlacementType input) {
                logger.log("onStart");
                return null;
              }

            };
            
            long timeStamp = System.currentTimeMillis();
            
            // Wraps the native ad with a full-size RelativeLayout view and the parsed params.
            MoPubRefreshedNativeAd ad =
                new MoPubRefreshedNativeAd(timeStamp, onStart, new ViewAdView(settings, layout), params, new AdEventListener2() {

                  @Override
                  public void onShown() {
                  }

                  @Override
                  public void onClosed() {

                  }
                }, nativeAd);
            result.set(ad);
          }

          @Override
          public void onNativeFail(NativeErrorCode nativeErrorCode) {
            logger.debug("MoPub onNativeFail nativeErrorCode: " + nativeErrorCode);

            // Failure still stores a value so the waiting loop can end.
            result.set(new NoAd() {});
          }

        });

        IQZoneMoPubStaticNativeAdRenderer mMoPubStaticNativeAdRenderer;
        IQZoneMoPubVideoNativeAdRenderer mMoPubVideoNativeAdRenderer;
        mMoPubVideoNativeAdRenderer = new IQZoneMoPubVideoNativeAdRenderer();
        mMoPubStaticNativeAdRenderer = new IQZoneMoPubStaticNativeAdRenderer();

        // Both renderers are registered before makeRequest so either static or video native ads
        // can be rendered.
        mMoPubNative.registerAdRenderer(mMoPubVideoNativeAdRenderer);
        mMoPubNative.registerAdRenderer(mMoPubStaticNativeAdRenderer);

        mMoPubNative.makeRequest();

      }

    });

    // The 20 ms timed wait rechecks the result even if a notify is missed. There is no overall
    // timeout: the method returns only once a listener sets a result or the thread is interrupted,
    // in which case it returns NoAd.
    synchronized (result) {
      while (result.get() == null) {
        boolean error = false;
        try {
          result.wait(20);
        } catch (InterruptedException e) {
          error = true;
        }

        if (error) {
          cancelled.set(true);
          logger.error("Interrupted during refresh");
          return new NoAd() {
          };
        }
      }
    }

    Ad ad = holder.get();
    logger.log("returning ad unit " + ad);
    // holder and result refer to the same object.
    return result.get();
  }

  @Override
  public Ad createAd(final AdSpec adSpec, final Map<String, String> misc) {
    try {
      
      // Boolean.parseBoolean returns false for a missing key, so absent flags mean GDPR does not
      // apply and consent is not granted.
      boolean gdpr_consent_available = Boolean.parseBoolean(misc.get("GDPR_CONSENT_AVAILABLE"));
      boolean gdpr_applies = Boolean.parseBoolean(misc.get("GDPR_APPLIES"));
      
      applyGdprConsent(gdpr_applies, gdpr_consent_available);

      AdUnit asUnit = source.fetchResponse().getAdUnit();

      Map<String, String> params = parseParams(asUnit.getKey());

      // equals is case-sensitive, so only the exact string "true" skips the device; "TRUE" does
      // not.
      if ("true".equals(params.get("IGNORE_ON_PHONE")) && !settings.isTablet()) {
        return new NoAd() {};
      }

      if ("true".equals(params.get("IGNORE_ON_TABLET")) && settings.isTablet()) {
        return new NoAd() {};
      }

      if (!ParamsValidator.validate(params)) {
        return new NoAd() {};
      }

      String mpDebugMode = params.get("MOPUB_DEBUG_MODE");

      if (mpDebugMode != null && "true".equalsIgnoreCase(mpDebugMode)) {
      }

      String NATIVE_MODETemp = params.get("NATIVE_MODE");

      // parseBoolean ignores case, so "TRUE" does turn on native mode.
      if (NATIVE_MODETemp != null && Boolean.parseBoolean(NATIVE_MODETemp)) {
        nativeMode = true;
      }

      if (activity == null) {
        logger.log("MOPUB activity = null");

        return new NoAd() {};
      }
      logger.log("MOPUB SDK COUNTER = 12");

      logger.log("MOPUB SDK 1");

      // The IDs are read before initialisation because the posted initialisation task builds its
      // configuration from adUnitId.
      adUnitId = params.get("MOPUB_AD_UNIT_ID");
      customerId = params.get("MOPUB_CUSTOMER_ID");
      clientId = settings.getUserAgent();

      logger.log("MOPUB_AD_UNIT_ID = " + adUnitId);

      logger.log("MOPUB SDK 2");

      logger.log("MOPUB SDK 4");

      // sdkInitializing is static, so only one initialisation task is posted per process while the
      // flag is set. The call that posts it returns NoAd, and ads are loaded only on later calls
      // once MoPub reports it is initialised.
      if (!MoPub.isSdkInitialized() && !sdkInitializing) {
        sdkInitializing = true;
        logger.log("MOPUB SDK 5");

        Looper.getMainLooper();
        Looper.prepare();
        SafeHandler h = new SafeHandler(Looper.getMainLooper());
        h.post(new Runnable() {
          @Override
          public void run() {
            SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(adUnitId).build();

            new SdkInitializationListener() {
              @Override
              public void onInitializationFinished() {
                sdkInitializing = false;
              }
            };

            MoPub.initializeSdk(activity, sdkConfiguration, initListener);
          }
        });

        logger.log("MOPUB SDK 6");

        return new NoAd() {};

      }

      logger.log("MOPUB SDK 7");

      adUnitId = params.get("MOPUB_AD_UNIT_ID");
      customerId = params.get("MOPUB_CUSTOMER_ID");
      clientId = settings.getUserAgent();

      logger.log("MOPUB_AD_UNIT_ID = " + adUnitId);

      String SKIP_VERSIONS_LESS_THAN = params.get("SKIP_VERSIONS_LESS_THAN");

      // Defaults to the JELLY_BEAN API level (16). For example, with SKIP_VERSIONS_LESS_THAN=21 a
      // device on API 19 gets NoAd. A non-numeric value throws NumberFormatException, which the
      // catch below turns into NoAd.
      if (SKIP_VERSIONS_LESS_THAN == null) {
        SKIP_VERSIONS_LESS_THAN = "" + Build.VERSION_CODES.JELLY_BEAN;
      }

      if (Build.VERSION.SDK_INT < Integer.parseInt(SKIP_VERSIONS_LESS_THAN)) {
        return new NoAd() {};
      }

      if (nativeMode) {
        return this.loadNativeAd(params);
      } else {
        if (adSpec == AdSpec.STATIC_BANNER) {
          // Phones get a 320x50 banner request and tablets 728x90.
          if (!settings.isTablet()) {
            return this.loadBannerAd(320, 50, params);
          } else {
            return this.loadBannerAd(728, 90, params);
          }
        }

        AdSessionManager2 sessionizer;
        logger.log("MoPub refresh sessionizer == null");

        logger.log("activity = " + activity);
        // A new session manager is created on every full-screen call and registered weakly so
        // setActivity can reach it later.
        sessionizer = new AdSessionManager2(settings, context, adUnitId, customerId, params, adSpec, executor);
        synchronized (sessions) {
          sessions.add(new WeakReference<AdSessionManager2>(sessionizer));
        }
        if (activity != null) {
          logger.log("MoPub refresh  activity != null");
          sessionizer.attachActivity(activity);
        }

        // The session is cleared before it is started, so each call begins from an empty session.
        sessionizer.clearSession();
        sessionizer.startSession();

        Stopwatch2 stop = new Stopwatch2();
        stop.start();

        // Polls every 10 ms with no time limit until one of the returns below is reached;
        // interruption during the sleep returns NoAd.
        while (true) {
          logger.log("MoPub  refresh while (true)");

          if (sessionizer != null) {
            logger.log("MoPub  refresh sessionizer != null");
            if (sessionizer.isAdAvailable()) {
              logger.log("MoPub  refresh sessionizer.failedLoad()");

              return new NoAd() {};
            }

            logger.log("MoPub  refresh before sessionizer.isAdAvailable()");

            if (sessionizer.canShowAd()) {
              logger.log("MoPub  refresh after sessionizer.isAdAvailable()");

              Ad ad;

              if (sessionizer.isAdAvailable()) {
                logger.log("MoPub refresh  sessionizer.failedLoad()");
                return new NoAd() {};
              } else {
                FrameLayout thisContext1 = new FrameLayout(context);
                logger.log("MoPub  refresh new FrameLayout(context)");

                Callback2<Void, PlacementType> onStart = new Callback2<Void, PlacementType>() {

                  @Override
                  public Void call(PlacementType input) {
                    logger.log("starting " + input);
                    return null;
                  }

                };

                logger.log("MoPub  refresh after onStart");

                // params is copied, so later changes to the caller's map do not reach the ad. The
                // activity callback checks canShowAd again at the time it runs before asking the
                // session manager to show the ad.
                ad = new MoPubRefreshableAd(System.currentTimeMillis(), onStart, new ViewAdView(settings, thisContext1), new HashMap<String, String>(
                    params), new AdEventListener2() {

                      @Override
                      public void onShown() {
                      }

                      @Override
                      public void onClosed() {

                      }

                    },
                    new Callback2<Void, Activity>() {
                      @Override
                      public Void call(Activity activity) {
                        logger.log("MoPub  refresh callback b4 adavail");

                        if (sessionizer != null && sessionizer.canShowAd()) {
                          logger.log("MoPub  refresh sessionizer.isAdAvailable()");
                          sessionizer.showAd(activity);
                        }
                        return null;
                      }
                    }, sessionizer.getSession());
              }
              return ad;
            }
          }

          try {
            Thread.sleep(10);
          } catch (InterruptedException e1) {
            return new NoAd() {};
          }
        }
      }

    } catch (Throwable t) {
      logger.error("failed to load MoPub ad " + t.getLocalizedMessage());
      logger.error("ERROR: " + t.getMessage(), t);

      return new NoAd() {};
    }

  }

  /**
   * Creates a MoPubView on the scheduler, waits like loadNativeAd for the banner listener to store
   * a MoPubBannerAd or NoAd, and returns it.
   */
  private Ad loadBannerAd(int width, int height, final Map<String, String> params) {
    AdResultHolder<Ad> holder = new AdResultHolder<Ad>() {
      @Override
      public synchronized void set(Ad t) {
        try {
          super.set(t);
        } finally {
          notifyAll();
        }
      }
    };

    final AdResultHolder<Boolean> cancelled = new AdResultHolder<Boolean>();
    cancelled.set(false);

    final AdResultHolder<Ad> result = holder;
    if (activity == null) {
      logger.debug("activity null returning no ad");
      return new NoAd() {
      };
    }

    settings.getScheduler().schedule(new Runnable() {
      @Override
      public void run() {
        logger.log("doing request");
        // The view is built with the static activity and tracked weakly in mopubViews so
        // setActivity(null) can destroy it.
        final MoPubView moPubView = new MoPubView(activity);
        
        final WeakReference<MoPubView> moPubViewRef = new WeakReference<MoPubView>(moPubView);
        
        synchronized (mopubViews) {
          mopubViews.add(moPubViewRef);
        }

        logger.log("moPubView =" + moPubView);

        logger.log("doing request 2");

        // The same PropertyStates is passed to the loaded ad and written by the click callback, so
        // a click after loading sets AD_CLICKED=true on the ad's properties.
        final PropertyStates ps = new PropertyStates(new HashMap<String, String>(params));

        moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {

          @Override
          public void onBannerLoaded(MoPubView banner) {

            logger.log("MOPUB SDK onBannerLoaded");

            Callback2<Void, PlacementType> onStart = new Callback2<Void, PlacementType>() {

              @Override
              public Void call(PlacementType input) {
                logger.log("onStart");
                return null;
              }
            };

            long timeStamp = System.currentTimeMillis();

            ViewAdView adView = new ViewAdView(settings, banner);

            LoadedAd2 ad =
                new MoPubBannerAd(timeStamp, onStart, adView, ps, new AdEventListener2() {

                  @Override
                  public void onShown() {
                  }

                  @Override
                  public void onClosed() {
                  }
                });
            result.set(ad);
          }

          @Override
          public void onBannerFailed(MoPubView banner, MoPubErrorCode moPubErrorCode) {
            logger.debug("MoPub onBannerFailed moPubErrorCode: " + moPubErrorCode);

            result.set(new NoAd() {});
          }

          @Override
          public void onBannerClicked(MoPubView arg0) {
            ps.setProperty("AD_CLICKED", "true");
          }

          @Override
          public void onBannerCollapsed(MoPubView arg0) {

          }

          @Override
          public void onBannerExpanded(MoPubView arg0) {

          }

        });

        logger.log("MOPUB SDK setAdUnitId");
        // The ad unit id is set after the listener, so load results always reach the listener.
        moPubView.setAdUnitId(adUnitId);

        logger.log("MOPUB SDK loadAd");
        moPubView.loadAd();
      }

    });

    // Same timed wait as in loadNativeAd: no overall timeout, and interruption returns NoAd.
    synchronized (result) {
      while (result.get() == null) {
        boolean error = false;
        try {
          result.wait(20);
        } catch (InterruptedException e) {
          error = true;
        }

        if (error) {
          cancelled.set(true);
          logger.error("Interrupted during refresh");
          return new NoAd() {
          };
        }
      }
    }

    Ad ad = holder.get();
    logger.log("returning ad unit " + ad);
    return result.get();
  }

  /**
   * Static, shared by all instances; set to true before the initialisation task is posted.
   */
  private static boolean sdkInitializing;
  /**
   * Weak references to every banner view created, guarded by synchronized (mopubViews).
   */
  private static Set<WeakReference<MoPubView>> mopubViews = new HashSet<WeakReference<MoPubView>>();

  /**
   * The arguments are passed to setPersonalInfoConsent in the opposite order from this method's
   * parameters.
   */
  private void applyGdprConsent(boolean gdprApplies, boolean consentGranted) {
    setPersonalInfoConsent(consentGranted, gdprApplies);
  }

  /**
   * Does nothing unless GDPR applies and the SDK is already initialised, so consent given before
   * initialisation is not applied by this call; otherwise it grants or revokes consent.
   */
  public static void setPersonalInfoConsent(boolean consentGranted, boolean gdprApplies) {

    if (gdprApplies && MoPub.isSdkInitialized()) {
      PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
      if (consentGranted) {
        personalInfoManager.grantConsent();
      } else {
        personalInfoManager.revokeConsent();
      }
    }
  }
}

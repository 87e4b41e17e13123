/*
 * Builds InMobi ads for the requested ad spec, blocking the calling thread until the SDK answers.
 * createAd updates GDPR consent, parses the fetched unit key into settings, filters by device and
 * validity, and initialises the SDK once on the UI thread. It then loads a banner, a native ad or
 * an interstitial. Each loader starts the SDK work on the main thread and polls or waits until a
 * result arrives, answering NoAd on failure or interruption. The current activity is shared
 * statically under activityLock, and interstitial holders are tracked weakly in liveAds so that
 * activity changes reach them.
 */
package welrenex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiNative;
import com.inmobi.sdk.InMobiSdk;
import com.welrenex.android.configuration.AdSpec;
import com.welrenex.android.context.module.inmobi.InMobiRefreshedNativeAd;
import com.welrenex.engine.CoreValues;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherAdSource implements AdFactory {

    private static final Logger LOG = LoggerFactory.getLogger(OtherAdSource.class);

    /**
     * Weak references let holders be collected once no ad uses them, and cleared entries are
     * pruned in onActivityChanged. Access is guarded by locking the set itself.
     */
    public static Set<WeakReference<InterstitialHolder>> liveAds = new HashSet<WeakReference<InterstitialHolder>>();
    /**
     * Shared current activity. It is written and read under activityLock.
     */
    private static Activity activity;
    /**
     * Set on the UI thread inside initInMobi once the SDK init has been attempted, even if that
     * attempt threw an exception; createAd reads it before posting the init.
     */
    private static boolean initialized = false;
    /**
     * Guards the static activity field; in onActivityChanged it is held together with the class
     * lock.
     */
    private static final Object activityLock = new Object();
    private final Context context;
    private final AdConfig3 deviceInfo;
    private final DataSource appServices;


    public OtherAdSource(Context context, AdConfig3 deviceInfo, DataSource appServices) {
        this.appServices = appServices;
        this.context = context;
        this.deviceInfo = deviceInfo;
    }

    /**
     * The lock order here is the class, then activityLock, then liveAds, then each holder.
     * createAd and the loaders take activityLock and liveAds only one at a time.
     */
    public static synchronized void onActivityChanged(Activity activity) {
        synchronized (activityLock) {
            OtherAdSource.activity = activity;
            synchronized (liveAds) {
                // Cleared references are collected and removed after the loop, since removing from
                // a HashSet while iterating over it throws ConcurrentModificationException.
                Set<WeakReference<InterstitialHolder>> toRemove = new HashSet<WeakReference<InterstitialHolder>>();
                for (WeakReference<InterstitialHolder> live : liveAds) {
                    InterstitialHolder holder = live.get();
                    if (holder == null) {
                        toRemove.add(live);
                    } else {
                        // A null activity clears every live holder's activity. A non-null one
                        // makes each holder whose loader exists start that loader's load, if it
                        // has not built its ad yet.
                        if (activity != null && holder != null) {
                            holder.setActivity(activity);
                        } else {
                            LOG.debug("YuMe activity null");
                            if (holder != null) {
                                holder.clearActivity();
                            }
                        }
                    }
                }
                liveAds.removeAll(toRemove);
            }
        }
    }

    /**
     * Splits on ';' into pairs and on '=' into key and value. Pairs with no '=' are skipped, and a
     * repeated key keeps its last value. Example: "A=1;B;C=2" gives {A=1, C=2}.
     */
    private static Map<String, String> parseParams(String params) {
        LOG.info("parsing params " + params);
        Map<String, String> ret = new HashMap<String, String>();
        for (String pair : params.split(";")) {
            if (pair.contains("=")) {
                String[] split = pair.split("=");
                String key = split[0];
                String value = split[1];
                ret.put(key, value);
                LOG.debug("key = " + key);
                LOG.debug("value = " + value);
            }
        }
        return ret;
    }

    @Override
    public Ad createAd(AdSpec adSpec, Map<String, String> originalParams) {
        try{
            // Boolean.parseBoolean gives false for an absent value, so absent GDPR flags mean no
            // consent and GDPR not applying.
            boolean consentAvailable = Boolean.parseBoolean(originalParams.get("GDPR_CONSENT_AVAILABLE"));
            boolean gdprApplies = Boolean.parseBoolean(originalParams.get("GDPR_APPLIES"));

            // Consent is pushed to the SDK on every request, before any early return.
            updateGdprConsent(consentAvailable,gdprApplies);
            // Any exception while fetching the unit ends in the outer catch and yields NoAd.
            AdUnit adUnit = appServices.fetchResponse().get();

            // The fetched unit's key carries this source's settings in the form parseParams
            // expects.
            Map<String, String> params = parseParams(adUnit.getKey());

            // These are the device filters: IGNORE_ON_PHONE skips non-tablets and IGNORE_ON_TABLET
            // skips tablets. Only the exact lowercase string true triggers either one.
            if ("true".equals(params.get("IGNORE_ON_PHONE")) && !deviceInfo.isTablet()) {
                return new NoAd() {
                };
            }
            if ("true".equals(params.get("IGNORE_ON_TABLET")) && deviceInfo.isTablet()) {
                return new NoAd() {
                };
            }

            // Settings the validator rejects give NoAd before the activity or the SDK is touched.
            if(!ParamsValidator.isValid(params)){
                return new NoAd() {};
            }

            final String accountId = params.get("INMOBI_ACCOUNT_ID");
            final String placementId = params.get("INMOBI_PLACEMENT_ID");

            // Both ids are required, and the placement id is later parsed as a long.
            if (accountId == null || placementId == null) {
                LOG.debug("no ZONE_ID or APP_ID " + accountId + " " + placementId);
                return new NoAd() {
                };
            }

            // Each mode flag defaults to false when absent; only a case-insensitive true enables
            // it.
            boolean bannerMode = false;
            final String bannerModeString = params.get("BANNER_MODE");
            if (bannerModeString != null) {
                bannerMode = Boolean.parseBoolean(bannerModeString);
            }

            boolean bannerModeTwo = false;
            final String bannerModeTwoString = params.get("BANNER_MODE_TWO");
            if (bannerModeTwoString != null) {
                bannerModeTwo = Boolean.parseBoolean(bannerModeTwoString);
            }

            boolean nativeMode = false;
            final String nativeModeString = params.get("NATIVE_MODE");
            if (nativeModeString != null) {
                nativeMode = Boolean.parseBoolean(nativeModeString);
            }


            final Activity realActivity;
            // The shared activity is read once, so the checks and SDK calls below use the same
            // activity even if onActivityChanged runs meanwhile.
            synchronized (activityLock){
                realActivity = activity;
            }

            // With no activity nothing can be created, so the request ends without initialising
            // the SDK.
            if (realActivity == null) {
                LOG.debug("activity null 1");
                return new NoAd() {
                };
            }

            // Read before initInMobi, which only posts the init to the UI thread, so this reflects
            // an init done by an earlier request.
            final boolean wasInitialized = initialized;

            initInMobi(realActivity, accountId, params, originalParams,gdprApplies,consentAvailable);

            // The delay is in ms. INMOBI_SLEEP_TIME wins if present, and the value skip in any
            // case gives NoAd. Otherwise it is 500 on a first init and 1 when the SDK is already
            // initialised. Example: no key and wasInitialized true give a 1 ms sleep.
            long sleepTime = 500;
            if (params.containsKey("INMOBI_SLEEP_TIME")) {
                String st = params.get("INMOBI_SLEEP_TIME");
                if (st.equalsIgnoreCase("skip")) {
                    return new NoAd() {};
                }
                // A non-numeric value throws here and ends in the outer catch, giving NoAd.
                sleepTime = Long.parseLong(st);
            } else if (wasInitialized) {
                sleepTime = 1;
            }
            Thread.sleep(sleepTime);

            LOG.debug("ZONE_ID APP_ID " + accountId + " " + placementId);

            switch (adSpec) {
                case VIDEO:
                case STATIC_INTERSTITIAL:
                    // Either banner mode loads a 320x480 banner in place of the interstitial;
                    // native mode is checked only after both banner modes.
                    if (bannerMode) {
                        return loadBannerAd(320, 480, params);
                    } else if (bannerModeTwo) {
                        return loadBannerAd(320, 480, params);
                    } else if (nativeMode) {
                        return loadNativeAd(params);
                    }
                    // Each request gets a fresh holder, registered weakly so that
                    // onActivityChanged reaches it while it lives.
                    final InterstitialHolder holder = new InterstitialHolder(context, accountId, placementId);
                    synchronized (liveAds) {
                        liveAds.add(new WeakReference<InterstitialHolder>(holder));
                    }
                    // The order matters. createInterstitial runs while the holder has no activity,
                    // so no load starts; setActivity then starts the single load with the captured
                    // activity.
                    holder.destroyInterstitial();
                    holder.createInterstitial();
                    holder.setActivity(realActivity);
                    new ThreadCheck().check();

                    // poll until the interstitial has loaded or its load has failed
                    while (holder == null || !holder.isInterstitialReady()) {
                        // Loaded means the SDK reported success. The ad is then wrapped with an
                        // empty FrameLayout view and a show callback bound to this holder.
                        if (holder != null && holder.isInterstitialLoaded()) {
                            FrameLayout frameLayout = new FrameLayout(context);
                            Callback2<Void, PlacementType> start = new Callback2<Void, PlacementType>() {
                                @Override
                                public Void call(PlacementType t) {
                                    LOG.debug("starting " + t);
                                    return null;
                                }
                            };
                            // The timestamp is taken when the load is seen, not when it was
                            // requested. The ad also keeps the loader itself, so its player can
                            // attach listeners even after the holder has given the loader away.
                            return new InterstitialLoadedAd2(
                                    System.currentTimeMillis(),
                                    start,
                                    new ViewAdView(deviceInfo, frameLayout),
                                    new HashMap<String, String>(params),
                                    new AdEventListener2() {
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
                                            LOG.debug("Showing ad " + holder);
                                            // Re-checked at show time, because showAd hands the
                                            // loader off and a second show would find none.
                                            if (holder != null && holder.isInterstitialLoaded()) {
                                                LOG.debug("Showing ad2 " + holder);
                                                holder.showAd(activity);
                                            }
                                            return null;
                                        }
                                    },
                                    holder.getInterstitial());
                        }

                        try {
                            // The loop polls every 10 ms, and an interrupt ends the wait with
                            // NoAd.
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            return new NoAd() {
                            };
                        }
                    }
                    // Reached when the loader reported a failed load.
                    return new NoAd() {
                    };

                case STATIC_MED_RECT:
                case STATIC_BANNER:
                    // Tablets get 728x90 and other devices 320x50; medium rectangles use the same
                    // sizes.
                    if (deviceInfo.isTablet()) {
                        return loadBannerAd(728, 90, params);
                    } else {
                        Ad ret = loadBannerAd(320, 50, params);
                        return ret;
                    }
                default:
                    return new NoAd() {
                    };
            }
        }catch(Throwable t){
            // Any exception or error, including parse failures and an interrupt during the sleep,
            // is logged and answered with the NoAd below.
            LOG.error("ERROR:",t);
        }
        return new NoAd(){

        };
    }

    /**
     * Posts the setup to the activity's UI thread and returns at once, and createAd's sleep
     * follows. The consented SDK init runs only while initialized is false, whereas location and
     * user data are set on every call.
     */
    private void initInMobi(final Activity realActivity, final String accountId, final Map<String, String> params, final Map<String, String> originalParams,
                            final boolean gdprApplies,final boolean consentAvaliable) {
        LOG.debug("doing init");
        realActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    LOG.debug("doing init 2");

                    // All posted setups run on the UI thread one after another, and only this
                    // block writes the flag, so only the first setup finds it false.
                    if (!initialized) {
                        try {
                            try {
                                JSONObject consentObj = new JSONObject();
                                consentObj.put("gdpr_consent_available", consentAvaliable);
                                // The consent object carries a boolean availability flag and gdpr
                                // as the string 1 or 0.
                                consentObj.put("gdpr", gdprApplies? "1": "0");
                                InMobiSdk.init(realActivity,accountId,consentObj);
                            } catch (JSONException e) {
                                LOG.error("ERROR",e);
                                // If building the consent object fails, init goes ahead without
                                // consent.
                                InMobiSdk.init(realActivity, accountId);
                            }
                        } catch (Exception e) {
                            LOG.error("ERROR", e);
                        }
                        initialized = true;
                    }
                    try {
                        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                        String locationProvider = LocationManager.GPS_PROVIDER;
                        // Either fine or coarse permission suffices, and the last known GPS fix is
                        // passed on as it is.
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            Location lastKnownLocation = locationManager.getLastKnownLocation(locationProvider);
                            InMobiSdk.setLocation(lastKnownLocation);
                        }
                    } catch (Throwable e) {
                        LOG.error("ERROR from getLocation(): ", e);
                    }
                    if (originalParams.containsKey("USER_DATA_GENDER")) {
                        // Gender accepts m or f in any case; other values set nothing.
                        if (originalParams.get("USER_DATA_GENDER").equalsIgnoreCase("m")) {
                            InMobiSdk.setGender(InMobiSdk.Gender.MALE);
                        } else if (originalParams.get("USER_DATA_GENDER").equalsIgnoreCase("f")) {
                            InMobiSdk.setGender(InMobiSdk.Gender.FEMALE);
                        }
                    }
                    if (originalParams.containsKey("USER_DATA_AGE")) {
                        try {
                            // A non-numeric age is logged and skipped without affecting the rest
                            // of the setup.
                            InMobiSdk.setAge(Integer.parseInt(originalParams.get("USER_DATA_AGE")));
                        } catch (NumberFormatException e) {
                            LOG.error("error", e);
                        }
                    }

                } catch (Exception e) {
                    LOG.error("ERROR", e);
                }
            }
        });
    }

    /**
     * Loads an InMobi native ad for the current activity and blocks until the listener delivers
     * either a wrapped ad or NoAd.
     */
    private Ad loadNativeAd(final Map<String, String> params) {

        // set() is synchronized on the holder and wakes waiters, so the loop below returns as soon
        // as a result arrives rather than on its next 20 ms timeout.
        final AdResultHolder<Ad> res = new AdResultHolder<Ad>() {
            @Override
            public synchronized void set(Ad t) {
                try {
                    super.set(t);
                } finally {
                    this.notifyAll();
                }
            }
        };
        final String inMobiAccountId = params.get("INMOBI_ACCOUNT_ID");
        final String inMobiPlacementId = params.get("INMOBI_PLACEMENT_ID");
        final AdResultHolder<Boolean> interrupted = new AdResultHolder<Boolean>();
        interrupted.set(false);
        Activity toSetup2 = null;
        synchronized (activityLock) {
            toSetup2 = activity;
        }

        final Activity toSetup = toSetup2;
        if (toSetup == null) {
            LOG.info("activity null returning no ad");
            return new NoAd() {
            };
        }

        final InMobiNative.NativeAdListener listener;


        listener = new InMobiNative.NativeAdListener() {
            @Override
            public void onAdFullScreenDismissed(InMobiNative inMobiNative) {

            }

            @Override
            public void onAdFullScreenWillDisplay(InMobiNative inMobiNative) {

            }

            @Override
            public void onAdFullScreenDisplayed(InMobiNative inMobiNative) {

            }

            @Override
            public void onUserWillLeaveApplication(InMobiNative inMobiNative) {

            }

            @Override
            public void onAdLoadSucceeded(InMobiNative inMobiNative) {
                LOG.debug("Succeeded to load inmobi native");
                // On success, a full-size RelativeLayout and the SDK native object are wrapped
                // into an InMobiRefreshedNativeAd.
                RelativeLayout me = new RelativeLayout(context);
                RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                me.setLayoutParams(relativeParams);

                Callback2<Void, PlacementType> start = new Callback2<Void, PlacementType>() {
                    @Override
                    public Void call(PlacementType t) {
                        return null;
                    }
                };
                long timestamp = System.currentTimeMillis();
                InMobiRefreshedNativeAd ret =  new InMobiRefreshedNativeAd(timestamp, start, new ViewAdView(
                        deviceInfo, me), params, new AdEventListener2() {

                    @Override
                    public void onShown() {
                    }

                    @Override
                    public void onClosed() {
                    }
                },  inMobiNative);
                // Wakes the waiting caller with the wrapped ad.
                res.set(ret);
            }

            @Override
            public void onAdLoadFailed(InMobiNative inMobiNative, InMobiAdRequestStatus inMobiAdRequestStatus) {
                LOG.debug("failed to load inmobi native " + inMobiAdRequestStatus.getMessage());
                // A failure still sets a result, which ends the wait with NoAd.
                res.set(new NoAd() {
                });
            }

            public void onAdImpressed(@NonNull InMobiNative nativeAd) {
                LOG.debug("inmobi native ad impression");
            }

            public void onAdClicked(@NonNull InMobiNative nativeAd) {
                LOG.debug("inmobi native ad clicked");
            }

            public void onMediaPlaybackComplete(@NonNull InMobiNative nativeAd) {
                LOG.debug("inmobi native media playback complete");
            }

            public void onAdStatusChanged(@NonNull InMobiNative nativeAd) {
                LOG.debug("inmobi native ad status changed");
            }

            public void onUserSkippedMedia(@NonNull InMobiNative nativeAd) {
            }
        };

        final String inMobiPlacementId2 = inMobiPlacementId;


        // The SDK object is created and loaded on the UI thread, while this thread only waits.
        toSetup.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new InMobiNative(toSetup, Long.parseLong(inMobiPlacementId2), listener).load();
            }
        });

        new ThreadCheck().check();
        boolean interruptedOccurred = false;


        // wait(20) releases the monitor, which lets the listener's synchronized set() run, and the
        // loop checks for a result at least every 20 ms.
        synchronized (res) {
            while (res.get() == null) {
                try {
                    res.wait(20);

                } catch (InterruptedException e) {
                    interruptedOccurred = true;
                }
                // An interrupt abandons the load and returns NoAd; a result that arrives later is
                // never read.
                if (interruptedOccurred) {
                    interrupted.set(true);


                    // Interrupted occured while loading...

                    LOG.error("Interrupted during refresh");
                    return new NoAd() {
                    };
                }
            }
        }

        Ad unit = res.get();
        LOG.debug("returning ad unit " + unit);
        return res.get();
    }

    /**
     * Loads a width by height banner for the current activity and blocks until the SDK reports
     * success or failure. Without an activity it returns NoAd.
     */
    @SuppressWarnings("Deprecated")
    private Ad loadBannerAd(final int width, final int height, final Map<String, String> params) {


        // Static banner....

        LOG.info("static banner type");

        final AdResultHolder<Ad> res = new AdResultHolder<Ad>() {
            @Override
            public synchronized void set(Ad t) {
                try {
                    super.set(t);
                } finally {
                    this.notifyAll();
                }
            }
        };
        final AdResultHolder<CompleteCallback> interruptedCallback = new AdResultHolder<CompleteCallback>();
        final AdResultHolder<Boolean> interrupted = new AdResultHolder<Boolean>();
        interrupted.set(false);
        final Activity bannerActivity;
        synchronized (activityLock) {
            bannerActivity = activity;
        }
        if (bannerActivity == null) {
            LOG.info("activity null returning no ad");
            return new NoAd() {
            };
        }

        // All banner work runs on the main looper, while the calling thread only waits on res.
        SafeHandler handler = new SafeHandler(Looper.getMainLooper());

        final String inMobiAccountId = params.get("INMOBI_ACCOUNT_ID");
        final String inMobiPlacementId = params.get("INMOBI_PLACEMENT_ID");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // create the banner
                long inMobiPlacementId2 = Long.parseLong(inMobiPlacementId);
                final InMobiBanner banner = new InMobiBanner(bannerActivity, inMobiPlacementId2);

                // Uses the same extras as the interstitial request.
                Map<String, String> extras = new HashMap<String, String>();
                extras.put("tp", "c_welrenex");
                extras.put("tp-ver", String.valueOf(CoreValues.getCV()));
                banner.setExtras(extras);

                // set listener for callbacks
                banner.setListener(new InMobiBanner.BannerAdListener() {

                    @Override
                    public void onAdLoadSucceeded(InMobiBanner created) {
                        LOG.info("loaded success");
                        // A null banner in the success callback counts as no ad.
                        if (created != null) {
                            LOG.debug("created not null");

                            Callback2<Void, PlacementType> start = new Callback2<Void, PlacementType>() {
                                @Override
                                public Void call(PlacementType t) {
                                    LOG.debug("onStart");
                                    return null;
                                }
                            };

                            long timestamp = System.currentTimeMillis();

                            // One PropertyStates instance is shared by the click listener below
                            // and the returned ad, so a later click is visible through
                            // getPropertyStates().
                            final PropertyStates propertyStates = new PropertyStates(new HashMap<String, String>(params));

                            // After success, the load listener is replaced by one that only
                            // records clicks as AD_CLICKED=true, so load callbacks after this
                            // point set nothing.
                            banner.setListener(new InMobiBanner.BannerAdListener() {

                                @Override
                                public void onAdLoadSucceeded(InMobiBanner banner) {
                                }

                                @Override
                                public void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status) {
                                }

                                @Override
                                public void onAdDisplayed(InMobiBanner banner) {
                                }

                                @Override
                                public void onAdDismissed(InMobiBanner banner) {
                                }

                                @Override
                                public void onAdInteraction(InMobiBanner banner,Map<Object,Object> args) {
                                    propertyStates.setProperty("AD_CLICKED", "true");
                                }

                                @Override
                                public void onUserLeftApplication(InMobiBanner banner) {
                                }

                                @Override
                                public void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> map) {

                                }

                            });

                            // The banner itself is the view, wrapped in a ViewAdView.
                            BannerLoadedAd2 ret = new BannerLoadedAd2(timestamp, start, new ViewAdView(
                                    deviceInfo, banner), propertyStates, new AdEventListener2() {

                                @Override
                                public void onShown() {
                                }

                                @Override
                                public void onClosed() {
                                }
                            });


                            // Setting res wakes the waiting caller, which then returns this ad.
                            res.set(ret);
                        } else {
                            LOG.info("ad null returning no ad");

                            res.set(new NoAd() {
                            });
                        }
                    }

                    @Override
                    public void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status) {
                        LOG.info("onAdLoadFailed " + status.getMessage());
                        // The failure is delivered as NoAd through the same result holder.
                        res.set(new NoAd() {
                        });
                    }

                    @Override
                    public void onAdDisplayed(InMobiBanner banner) {
                        LOG.info("onAdDisplayed ");
                    }

                    @Override
                    public void onAdDismissed(InMobiBanner banner) {
                        LOG.info("onAdDisplayed ");
                    }

                    @Override
                    public void onAdInteraction(InMobiBanner banner, Map<Object, Object> map) {
                        LOG.info("onAdDisplayed ");
                    }

                    @Override
                    public void onUserLeftApplication(InMobiBanner banner) {
                        LOG.info("onAdDisplayed ");
                    }

                    @Override
                    public void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> map) {
                        LOG.info("onAdDisplayed ");
                    }

                });
                // initialize the request parameters
                banner.setEnableAutoRefresh(false);
                // Auto refresh is turned off just above, so the banner loads once; width and
                // height come from the caller.
                banner.setBannerSize(width, height);
                // make the ad request

                banner.load();
            }
        });
        boolean interruptedOccurred = false;


        synchronized (res) {
            // This is the same timed wait as in the native loader: wait(20) lets the main-thread
            // set() in, and the loop rechecks every 20 ms.
            while (res.get() == null) {
                try {
                    res.wait(20);
                } catch (InterruptedException e) {
                    interruptedOccurred = true;
                }
                if (interruptedOccurred) {
                    interrupted.set(true);


                    // Interrupted occured while loading...


                    CompleteCallback loadingCallback = interruptedCallback.get();

                    if (loadingCallback != null) {
                        loadingCallback.onComplete();
                    }

                    LOG.error("Interrupted during refresh");
                    return new NoAd() {
                    };
                }
            }
        }

        Ad unit = res.get();
        LOG.debug("returning ad unit " + unit);
        return res.get();
    }

    /**
     * Sends the SDK a consent object in the same format as initInMobi; a JSON failure is only
     * logged and the update is skipped.
     */
    public void updateGdprConsent(boolean consentAvaliable, boolean gdprApplies) {
        try {
            JSONObject consentObj = new JSONObject();
            consentObj.put("gdpr_consent_available", consentAvaliable);
            consentObj.put("gdpr", gdprApplies? "1": "0");
            InMobiSdk.updateGDPRConsent(consentObj);
        }catch(JSONException e){
            LOG.debug("JSON ERROR",e);
        }
    }
}

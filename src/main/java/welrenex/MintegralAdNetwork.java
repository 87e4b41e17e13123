/*
 * Turns a request for an ad format into an Ad backed by the Mintegral SDK, or a NoAd when a
 * setting, the activity or a load fails. createAd parses the ad unit key into settings, reads the
 * shared current activity, starts the SDK once on the UI thread and applies consent. It then
 * drives a MintegralAdManager for interstitial and video formats, or a native handler on the
 * environment's scheduler for banner, medium rectangle and native mode. Each path blocks the
 * calling thread until a result arrives, and setCurrentActivity must supply an activity before any
 * ad can load.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrenex.android.configuration.AdSpec;
import com.welrenex.android_lib.R;
import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.MIntegralUser;
import com.mintegral.msdk.out.Campaign;
import com.mintegral.msdk.out.Frame;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MtgNativeHandler;
import com.mintegral.msdk.out.NativeListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each instance holds its own context, environment and config source, while the activity, the SDK
 * flag and the manager set are static and shared by every instance.
 */
public class MintegralAdNetwork implements AdFactory {

    private static final Logger log = LoggerFactory.getLogger(MintegralAdNetwork.class);

    /**
     * Set only inside initSdk's UI-thread runnable, after init and reportUser succeed, so the SDK
     * setup runs once per process; if that setup throws, it stays false and the next createAd
     * tries again.
     */
    private static boolean sdkInitialized = false;
    /**
     * Written by setCurrentActivity; while it is null, createAd and the native load paths return
     * NoAd instead of loading.
     */
    private static Activity currentActivity = null;
    /**
     * Used to build views, read string resources and start the privacy page; environment supplies
     * the tablet check, the scheduler and the view wrapper settings.
     */
    private final Context context;
    private final AdConfig3 environment;
    /**
     * The ad unit key of its fetched response is the semicolon-separated settings string that
     * createAd parses on every call.
     */
    private final DataSource configSource;
    /**
     * Weak references to each manager built by createAd, so a manager can be garbage collected
     * once nothing else holds it; guarded by its own monitor and pruned of cleared references in
     * setCurrentActivity.
     */
    public static Set<WeakReference<MintegralAdManager>> activeAds = new HashSet<WeakReference<MintegralAdManager>>();
    /**
     * Guards currentActivity; setCurrentActivity takes it before the activeAds monitor.
     */
    private static final Object lock = new Object();

    public MintegralAdNetwork(Context context, AdConfig3 environment, DataSource cs) {
        this.configSource = cs;
        this.context = context;
        this.environment = environment;
    }

    /**
     * Stores the new activity and hands it to every manager still alive, or clears their activity
     * when null is passed. Locks are taken in the order class, lock, activeAds; createAd holds
     * only one of lock or activeAds at a time, so the orders do not cross.
     */
    public static synchronized void setCurrentActivity(Activity e) {
        synchronized (lock) {
            currentActivity = e;
            synchronized (activeAds) {
                // Cleared references are gathered here and removed after the loop, because
                // removing from a HashSet while a for-each loop iterates it throws
                // ConcurrentModificationException.
                Set<WeakReference<MintegralAdManager>> toRemove = new HashSet<WeakReference<MintegralAdManager>>();
                for (WeakReference<MintegralAdManager> i : activeAds) {
                    MintegralAdManager man = i.get();
                    if (man != null) {
                        // Reached when the new activity is null: the manager drops its activity
                        // rather than keeping one that is no longer current.
                        if ((e == null) || (man == null)) {
                            log.info("YuMe activity null");
                            if (man != null) {
                                man.clearActivity();
                            }
                        } else {
                            man.setActivity(e);
                        }
                    } else {
                        toRemove.add(i);
                    }
                }
                activeAds.removeAll(toRemove);
            }
        }
    }

    /**
     * Splits on semicolons, then each piece on '=', keeping the first two fields as key and value;
     * pieces without '=' are skipped. Example: "A=1;B=x=y;C" gives A to 1 and B to x, and C is
     * dropped. A repeated key keeps its last value, since put replaces. An empty string gives an
     * empty map; a null string throws, which createAd's catch turns into NoAd.
     */
    private static Map<String, String> parseParams(String s) {
        log.debug("parsing params " + s);
        Map<String, String> ret = new HashMap<String, String>();
        for (String i : s.split(";")) {
            if (i.contains("=")) {
                String[] split = i.split("=");
                String key = split[0];
                String value = split[1];
                ret.put(key, value);
                log.info("key = " + key);
                log.info("value = " + value);
            }
        }
        return ret;
    }

    /**
     * Returns NoAd at the first failed check, then dispatches on format. Any Throwable from the
     * body, including one from parsing or the SDK, is logged and becomes NoAd, so exceptions do
     * not reach the caller.
     */
    @Override
    public Ad createAd(final AdSpec format, final Map<String, String> properties) {

        try {

            // A missing flag means false; Boolean.parseBoolean accepts "true" in any case, so
            // "TRUE" counts and "yes" does not.
            boolean _gdprConsentAvailable = false;
            String _gdprConsentAvailableString = properties.get("GDPR_CONSENT_AVAILABLE");
            if (_gdprConsentAvailableString != null) {
                _gdprConsentAvailable = Boolean.parseBoolean(_gdprConsentAvailableString);
            }

            boolean _gdprApplies = false;
            String _gdprAppliesString = properties.get("GDPR_APPLIES");
            if (_gdprAppliesString != null) {
                _gdprApplies = Boolean.parseBoolean(_gdprAppliesString);
            }

            // The settings come from the ad unit key, not from properties; properties supplies
            // only the consent flags here and the user data passed to initSdk.
            Map<String, String> params = parseParams(configSource.fetchResponse().getAdUnit().getKey());
            // These two checks use equals, so only the exact lowercase "true" skips the device:
            // "TRUE" does not, while REWARDED below uses equalsIgnoreCase and accepts it.
            if ("true".equals(params.get("IGNORE_ON_PHONE")) && !environment.isTablet()) {
                return new NoAd() {
                };
            }
            if ("true".equals(params.get("IGNORE_ON_TABLET")) && environment.isTablet()) {
                return new NoAd() {
                };
            }
            // The validator runs before the null checks below, so its verdict comes first.
            if (!ParamsValidator.validate(params)) {
                return new NoAd() {
                };
            }
            String APPID = params.get("MINTEGRAL_APPID");
            final String APP_KEY = params.get("MINTEGRAL_APPKEY");
            final String AD_UNIT_ID = params.get("MINTEGRAL_AD_UNIT_ID");
            final boolean rewarded = "true".equalsIgnoreCase(params.get("REWARDED"));


            // All three ids are required; the first missing one ends the call with NoAd before any
            // SDK work starts.
            if (APPID == null) {
                log.info("no APPID " + APPID);
                return new NoAd() {
                };
            }

            if (AD_UNIT_ID == null) {
                log.info("no AD_UNIT_ID " + AD_UNIT_ID);
                return new NoAd() {
                };
            }

            if (APP_KEY == null) {
                log.info("no APP_KEY " + APP_KEY);
                return new NoAd() {
                };
            }
            log.info("rewarded " + rewarded);
            String bannerModeString = params.get("BANNER_MODE");
            final boolean bannerMode = (bannerModeString != null)?Boolean.parseBoolean(bannerModeString):false;

            String bannerModeTwoString = params.get("BANNER_MODE_TWO");
            final boolean bannerModeTwo = (bannerModeTwoString != null)?Boolean.parseBoolean(bannerModeTwoString): false;

            // NATIVE_MODE reroutes the interstitial and video formats to loadNativeAd; the banner
            // and medium-rectangle formats do not read it.
            boolean nativeMode = false;
            String nativeModeString = params.get("NATIVE_MODE");
            if (nativeModeString != null){
                nativeMode = Boolean.parseBoolean(nativeModeString);
            }

            // Read once under lock, so the rest of the call uses one activity even if
            // setCurrentActivity swaps it meanwhile.
            final Activity activity;
            synchronized (lock) {
                activity = currentActivity;
            }

            if (activity == null) {
                log.info("activity null 1");
                return new NoAd() {
                };
            }


            // When this runs off the UI thread, runOnUiThread posts the setup and returns at once,
            // so consent below may be applied before the SDK has finished its one-time setup.
            initSdk(activity, properties, APP_KEY, APPID);
            applyGdprConsent(activity, _gdprApplies, _gdprConsentAvailable);

            log.info("APP_KEY APPID " + APP_KEY + " " + APPID);

            switch (format) {

                case STATIC_INTERSTITIAL:
                case VIDEO:
                case VIDEO_TABLET:
                    // In native mode the manager below is never built, so nothing is added to
                    // activeAds for this request.
                    if(nativeMode){
                        return loadNativeAd(params);
                    }

                    // The video flag is true for VIDEO and VIDEO_TABLET and false for
                    // STATIC_INTERSTITIAL; rewarded comes from the REWARDED setting.
                    final MintegralAdManager homeAd = new MintegralAdManager(context, APP_KEY, APPID, AD_UNIT_ID,
                            format == AdSpec.VIDEO_TABLET || format == AdSpec.VIDEO,
                            rewarded
                    );
                    // Registered before loading, so a later setCurrentActivity reaches this
                    // manager; only a weak reference is kept, and the returned ad holds the strong
                    // one through its show callback.
                    synchronized (activeAds) {
                        activeAds.add(new WeakReference<MintegralAdManager>(homeAd));
                    }
                    homeAd.destroy();
                    homeAd.load();
                    // The activity is handed over after load is called; setCurrentActivity may
                    // replace it at any later time through activeAds.
                    homeAd.setActivity(activity);
                    Stopwatch2 stopwatch2 = new Stopwatch2();
                    stopwatch2.start();
                    // poll until the ad is ready or has failed
                    while (true) {
                        // Failure is checked before readiness, so a manager reporting both gives
                        // NoAd. Each round sleeps 10 ms, and the loop ends only through failure,
                        // readiness or an interrupt.
                        if ((homeAd != null) && homeAd.hasFailed()) {
                            return new NoAd() {
                            };
                        }
                        if ((homeAd != null) && homeAd.isReady()) {
                            break;
                        }
                        // An interrupt during the sleep abandons the load and returns NoAd.
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException igonore) {
                            return new NoAd() {
                            };
                        }
                    }


                    // The view wrapped by the ad is an empty FrameLayout; the manager displays the
                    // ad itself through show(activity) in the callback below.
                    FrameLayout activityContainer = new FrameLayout(context);
                    // Only logs the placement type when the ad starts being used.
                    final Callback2<Void, PlacementType> onStartToUse = new Callback2<Void, PlacementType>() {
                        @Override
                        public Void apply(PlacementType placementType) {
                            log.info("starting " + placementType);
                            return null;
                        }
                    };
                    // The ad gets a copy of params, so later changes to params do not reach it;
                    // the last argument is the manager's loader.
                    return new ActivityBoundAd(System.currentTimeMillis(), onStartToUse, new ViewAdView(environment, activityContainer),
                            new HashMap<String, String>(params), new AdEventListener2() {
                        @Override
                        public void onShown() {
                        }

                        @Override
                        public void onClosed() {
                        }
                    }, new Callback2<Void, Activity>() {
                        @Override
                        public Void apply(Activity activity) {

                            log.info("Showing ad " + homeAd);
                            // Readiness is checked again at show time, so a manager that is no
                            // longer ready shows nothing and the callback just returns.
                            if ((homeAd != null) && homeAd.isReady()) {
                                log.info("Showing ad2 " + homeAd);
                                homeAd.show(activity);
                            }
                            return null;
                        }
                    }, homeAd.getLoader());

                case STATIC_BANNER:
                    return loadBannerAd(params);
                case STATIC_MED_RECT:
                    return loadMediumRectAd(params);


                // Any other format gets NoAd, after the SDK has already been started and consent
                // applied above.
                default:
                    return new NoAd() {
                    };
            }

        } catch (Throwable t) {
            log.error("ERROR:", t);
            return new NoAd() {
            };
        }
    }

    /**
     * Inside the runnable, init receives the static currentActivity as read at run time, not the
     * activity argument. The params here are the caller's properties, not the parsed settings.
     */
    private void initSdk(final Activity activity, final Map<String, String> params, final String APP_KEY, final String APPID) {
        log.info("mintegral init");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The flag is read and written only inside this runnable, which runs on the
                    // single UI thread, so two queued setups run one after the other and the
                    // second sees the flag already set.
                    if (!sdkInitialized) {
                        MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
                        Map<String, String> map = sdk.getMTGConfigurationMap(APPID, APP_KEY);
                        sdk.init(map, currentActivity);
                        MIntegralUser user = new MIntegralUser();
                        // Coordinates are used only when GPS_FOUND is exactly "true"; a missing or
                        // malformed value is logged and skipped, and if latitude parses but
                        // longitude fails, the latitude stays set.
                        if ("true".equals(params.get("GPS_FOUND"))) {
                            try {
                                user.setLat(Double.parseDouble(params.get("GPS_LAT")));
                                user.setLng(Double.parseDouble(params.get("GPS_LONG")));
                            } catch (Exception igonore) {
                                log.info("ERROR", igonore);
                            }
                        }

                        // Gender maps case-insensitively: "M" or "m" becomes 1 and "F" or "f"
                        // becomes 2; any other value leaves gender unset.
                        if(params.containsKey("USER_DATA_GENDER")){
                            if(params.get("USER_DATA_GENDER").equalsIgnoreCase("m")){
                                user.setGender(1);
                            } else if(params.get("USER_DATA_GENDER").equalsIgnoreCase("f")){
                                user.setGender(2);
                            }
                        }
                        // A non-numeric age such as "twenty" is logged and the user is still
                        // reported without an age.
                        if(params.containsKey("USER_DATA_AGE")){
                            try {
                                user.setAge(Integer.parseInt(params.get("USER_DATA_AGE")));
                            } catch (Exception ex) {
                                log.error("ERROR", ex);
                            }
                        }

                        // The flag is set only after reportUser, so an exception anywhere above
                        // leaves the SDK to be set up again on the next call.
                        sdk.reportUser(user);
                        sdkInitialized = true;
                    }

                } catch (Exception e) {
                    log.error("ERRRO", e);
                }
            }
        });

    }

    /**
     * When GDPR applies, the stored value follows the consent flag, 1 with consent and 0 without;
     * when it does not apply, 1 is stored either way. Example: applies true and consent false
     * gives 0; applies false and consent false gives 1. A null activity skips the call.
     */
    private void applyGdprConsent(Activity activity, boolean _gdprApplies, boolean _gdprConsentAvailable) {
        if(activity == null){
            return;
        }
        MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
        if (_gdprApplies) {
            sdk.setUserPrivateInfoType(activity, "authority_all_info", _gdprConsentAvailable ? 1 : 0);
        } else {
            sdk.setUserPrivateInfoType(activity, "authority_all_info", 1);
        }
    }

    /**
     * Fills the inflated banner layout from a campaign and registers its root layout with the
     * handler for that campaign. With a null or empty list nothing is bound or registered, and the
     * views keep what the layout provides.
     */
    private void bindCampaign(List<Campaign> campaigns, ViewGroup view, MtgNativeHandler dynamicViewHandler){
        RelativeLayout adImageView;
        ImageView iconView;
        TextView titleView;
        TextView appDescView;
        TextView ctaView;

        adImageView = (RelativeLayout)  view.findViewById(R.id.mintegral_banner_rl_root);
        iconView = (ImageView)  view.findViewById(R.id.mintegral_banner_iv_icon);
        titleView = (TextView)  view.findViewById(R.id.mintegral_banner_tv_title);
        appDescView = (TextView)  view.findViewById(R.id.mintegral_banner_tv_app_desc);
        ctaView = (TextView) view.findViewById(R.id.mintegral_banner_tv_cta);

        if (null != campaigns && campaigns.size() > 0) {
            // Only the first campaign is bound; any others in the list are ignored.
            Campaign campaign = campaigns.get(0);
            // The icon loads asynchronously and is set when onImageReady fires; TextUtils.isEmpty
            // treats null as empty, so a null or empty URL leaves the icon untouched.
            if (!TextUtils.isEmpty(campaign.getIconUrl())) {
                (new ImageDownloadTask(campaign.getIconUrl()) {
                    @Override
                    public void onImageReady(Drawable drawable) {
                        iconView.setImageDrawable(drawable);
                    }
                }).execute();
            }
            // Concatenating with an empty string turns a null name or description into the text
            // "null" instead of passing null to setText.
            titleView.setText(campaign.getAppName() + "");
            appDescView.setText(campaign.getAppDesc() + "");
            ctaView.setText(campaign.getAdCall());
            dynamicViewHandler.registerView(adImageView, campaign);
        }
    }

    /**
     * Inflates the banner layout and starts a native load on the environment's scheduler, then
     * blocks the calling thread until the listener stores an ad or a NoAd in result. The campaign
     * is bound into the view only when the returned ad starts being used, not when it loads.
     */
    private Ad loadBannerAd(final Map<String, String> params){
        String APPID = params.get("MINTEGRAL_APPID");
        String APP_KEY = params.get("MINTEGRAL_APPKEY");
        String AD_UNIT_ID = params.get("MINTEGRAL_AD_UNIT_ID");

        // set is synchronized and calls notifyAll in finally, so the waiting loop below wakes as
        // soon as a value arrives, even if super.set throws.
        final AdResultHolder<Ad> result = new AdResultHolder<Ad>() {
            @Override
            public synchronized void set(Ad toSet) {
                try {
                    super.set(toSet);
                } finally {
                    this.notifyAll();
                }
            }
        };

        // Read on interrupt, so any completion callback stored in it can be told the load is over.
        final AdResultHolder<CompleteCallback> callback = new AdResultHolder<CompleteCallback>();

        final AdResultHolder<Boolean> cancelled = new AdResultHolder<Boolean>();
        cancelled.set(false);

        // Captured once here; the inflation below uses this activity, while the handler is built
        // with currentActivity as read when the scheduler runs the task.
        final Activity activity = currentActivity;


        if (activity == null) {
            log.debug("activity null returning no ad");
            return new NoAd() {
            };
        }



        environment.getScheduler().execute(new Runnable() {
            @Override
            public void run() {
                // Inflated with a null parent, so the view is not attached to any parent here.
                final ViewGroup adView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.mintegral_banner, null,
                                        false);
                Map<String, Object> properties = MtgNativeHandler.getNativeProperties(AD_UNIT_ID);
                final MtgNativeHandler dynamicViewHandler = new MtgNativeHandler(properties, currentActivity);
                NativeListener.Template bannerTemplate = new NativeListener.Template(3, 1);
                dynamicViewHandler.addTemplate(bannerTemplate);
                HashMap<String, String> intParams = new HashMap<String, String>(params);
                // PropertyStates wraps a copy of the settings; the click callback below records
                // AD_CLICKED in it, and the same object is handed to the BasicAd.
                final PropertyStates states = new PropertyStates(intParams);
                dynamicViewHandler.setAdListener(new NativeListener.NativeAdListener() {
                    @Override
                    public void onAdLoaded(final List<Campaign> campaigns, int templateType) {
                        // Binding is deferred to onStart, so the views are filled and registered
                        // with the handler only when the placement starts using the ad.
                        Callback2<Void, PlacementType> onStart = new Callback2<Void, PlacementType>() {
                            @Override
                            public Void apply(PlacementType placementType) {
                                log.info("onStart");
                                bindCampaign(campaigns, adView, dynamicViewHandler);
                                return null;
                            }
                        };
                        long time = System.currentTimeMillis();
                        ViewAdView view = new ViewAdView(environment, adView);
                        BasicAd ex = new BasicAd(time, onStart, view, states, new AdEventListener2() {
                            @Override
                            public void onShown() {

                            }

                            @Override
                            public void onClosed() {

                            }
                        });
                        // Storing the ad wakes the waiting loop below through the holder's
                        // notifyAll.
                        result.set(ex);
                    }

                    @Override
                    public void onAdLoadError(String message) {
                        log.error("onAdLoadError:" + message);
                        // An error still stores a value, a NoAd, so the blocked caller returns
                        // instead of waiting on.
                        result.set(new NoAd() {
                        });
                    }

                    @Override
                    public void onAdFramesLoaded(List<Frame> frames) {

                    }

                    @Override
                    public void onLoggingImpression(int adsourceType) {

                    }

                    @Override
                    public void onAdClick(Campaign campaign) {
                        states.setProperty("AD_CLICKED", "true");
                        log.error("onAdClick");
                    }
                });
                // load is called last, after the template and the listener are in place, so the
                // load's callbacks go to the listener above.
                dynamicViewHandler.load();
                log.info("doing request");
            }
        });


        Stopwatch2 stopwatch2 = new Stopwatch2();
        stopwatch2.start();

        // wait for the listener to deliver an ad
        while (true) {
            Ad ad = null;
            boolean interrupted = false;
            // The check and the wait happen under the holder's monitor, so a set between them
            // cannot be missed, and the 20 ms timeout rechecks anyway. Only a stored value or an
            // interrupt ends the loop.
            synchronized (result) {
                ad = result.get();
                if (ad != null) {
                    break;
                }
                try {
                    result.wait(20L);
                } catch (InterruptedException igonore) {
                    interrupted = true;
                }
            }
            // On interrupt the load is marked cancelled, any stored completion callback runs, and
            // NoAd is returned; a result the listener delivers later is not returned by this call.
            if (interrupted) {
                cancelled.set(true);
                CompleteCallback c = callback.get();
                if (c != null) {
                    c.onComplete();
                }
                log.error("Interrupted during refresh");
                return new NoAd() {
                };
            }
        }
        Ad ad = result.get();
        log.info("returning ad unit " + ad);

        return result.get();
    }


    /**
     * Loads one campaign and wraps its text, image URLs, handler and the campaign itself in an
     * AdConfig2 held by a ConfiguredAd whose view is an empty RelativeLayout. The handler is built
     * on the scheduler from a task first posted to the UI thread, and the calling thread blocks
     * until result is set.
     */
    private Ad loadNativeAd(final Map<String, String> params){
        final AdResultHolder<Ad> result = new AdResultHolder<Ad>() {
            @Override
            public synchronized void set(Ad ad) {
                try {
                    super.set(ad);
                } finally {
                    this.notifyAll();
                }
            }
        };
            String APPID = params.get("MINTEGRAL_APPID");
            String APP_KEY = params.get("MINTEGRAL_APPKEY");
            final String AD_UNIT_ID = params.get("MINTEGRAL_AD_UNIT_ID");

        final AdResultHolder<CompleteCallback> callback = new AdResultHolder<CompleteCallback>();

        final AdResultHolder<Boolean> cancelled = new AdResultHolder<Boolean>();
        cancelled.set(false);

        // The runOnUiThread call below reads the static field again rather than this local; if it
        // has been cleared in between, the exception reaches createAd's catch and becomes NoAd.
        final Activity activity;
        synchronized (lock) {
            activity = currentActivity;
        }

        if (activity == null) {
            log.debug("activity null returning no ad");
            return new NoAd() {
            };
        }



        // The scheduler task is submitted from the UI thread; the handler is then created and
        // loaded wherever the scheduler runs it, with the activity captured above.
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                environment.getScheduler().execute(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Object> properties = MtgNativeHandler.getNativeProperties(AD_UNIT_ID);
                        // ad_num is set to 1 in the properties given to the handler; onAdLoaded
                        // uses only the first campaign of the list either way.
                        properties.put("ad_num", 1);
                        final MtgNativeHandler dynamicViewHandler = new MtgNativeHandler(properties, activity);
                        dynamicViewHandler.setAdListener(new NativeListener.NativeAdListener() {
                            @Override
                            public void onAdLoaded(final List<Campaign> campaigns, int templateType) {
                                log.info("onAdLoaded");
                                // Other campaigns are only logged. When the list is null or empty,
                                // or the first campaign has an excluded type, nothing is stored in
                                // result, so the wait below goes on.
                                if (null != campaigns && campaigns.size() > 0) {
                                    Campaign campaign = campaigns.get(0);
                                    for(Campaign c: campaigns){
                                        log.debug("appname " + c.getAppName());
                                    }
                                    // campaign types 6 and 7 are not shown as native ads
                                    if (campaign.getType() != 6 && campaign.getType() != 7) {
                                        prepareNative(campaign);
                                    }
                                }
                            }

                            // The container is empty and onStart does nothing; the content to
                            // render travels in cp1 inside the ConfiguredAd.
                            private void showNativeAd(final AdConfig2 cp1){
                                log.info("Succeeded to load inmobi native");

                                RelativeLayout activityContainer = new RelativeLayout(context);
                                activityContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.MATCH_PARENT));
                                Callback2<Void, PlacementType> onStart = new Callback2<Void, PlacementType>() {
                                    @Override
                                    public Void apply(PlacementType placementType) {
                                        return null;
                                    }
                                };
                                long time = System.currentTimeMillis();
                                // The caller's params map is passed as is, not copied as in
                                // createAd's interstitial path.
                                ConfiguredAd ad = new ConfiguredAd(time, onStart, new ViewAdView(environment, activityContainer),
                                        params, new AdEventListener2() {
                                    @Override
                                    public void onShown() {

                                    }

                                    @Override
                                    public void onClosed() {

                                    }
                                }, cp1);
                                result.set(ad);
                            }

                            // A campaign without an image URL gets an empty string rather than
                            // null, while the icon URL is passed as the campaign returns it.
                            private void prepareNative(Campaign campaign) {
                                String headline = campaign.getAppName();
                                String description = campaign.getAppDesc();
                                String imageUrl = "";
                                if (!TextUtils.isEmpty(campaign.getImageUrl())) {
                                    imageUrl = campaign.getImageUrl();
                                }
                                AdConfig2 cp = new AdConfig2(imageUrl, headline, description, campaign.getAdCall(), campaign.getIconUrl(), dynamicViewHandler, campaign);
                                showNativeAd(cp);
                            }

                            @Override
                            public void onAdLoadError(String message) {
                                log.error("onAdLoadError"+message);
                                // Stores NoAd so the blocked caller returns.
                                result.set(new NoAd() {
                                });
                            }

                            @Override
                            public void onAdFramesLoaded(List<Frame> list) {

                            }

                            @Override
                            public void onAdClick(Campaign campaign) {
                                log.info("mintegral onAdClick");
                            }

                            @Override
                            public void onLoggingImpression(int adsourceType) {
                                log.info("onLoggingImpression adsourceType:"+adsourceType);
                            }

                        });

                        // Tracking events are only logged; none of them touches result, so they do
                        // not affect what the waiting caller gets.
                        dynamicViewHandler.setTrackingListener(new NativeListener.NativeTrackingListener() {
                            @Override
                            public void onStartRedirection(Campaign campaign, String url) {
                                log.error("onStartRedirection---");
                            }

                            @Override
                            public void onRedirectionFailed(Campaign campaign, String url) {
                                log.error("onRedirectionFailed---");
                            }

                            @Override
                            public void onFinishRedirection(Campaign campaign, String url) {
                                log.error("onFinishRedirection---"+url);
                            }

                            @Override
                            public void onDownloadStart(Campaign campaign) {
                                log.error("start---");

                            }

                            @Override
                            public void onDownloadFinish(Campaign campaign) {
                                log.error("finish---");

                            }

                            @Override
                            public void onDownloadProgress(int progress) {
                                log.error("progress----"+progress);

                            }

                            @Override
                            public boolean onInterceptDefaultLoadingDialog() {
                                return false;
                            }

                            @Override
                            public void onShowLoading(Campaign campaign) {

                            }

                            @Override
                            public void onDismissLoading(Campaign campaign) {

                            }
                        });

                        // Loading starts only after both listeners are set on the handler.
                        dynamicViewHandler.load();
                    }
                });
            }
        });

        Stopwatch2 stopwatch2 = new Stopwatch2();
        stopwatch2.start();

        // wait for the listener to deliver an ad
        while (true) {
            Ad ad = null;
            boolean interrupted = false;
            // Same wait as in loadBannerAd: checked and waited under the holder's monitor with a
            // 20 ms timeout, ending only on a stored value or an interrupt.
            synchronized (result) {
                ad = result.get();
                if (ad != null) {
                    break;
                }
                try {
                    result.wait(20L);
                } catch (InterruptedException igonore) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                cancelled.set(true);
                CompleteCallback c = callback.get();
                if (c != null) {
                    c.onComplete();
                }
                log.error("Interrupted during refresh");
                return new NoAd() {
                };
            }
        }
        Ad ad = result.get();
        log.info("returning ad unit " + ad);

        return result.get();
    }

    /**
     * Loads one campaign as loadNativeAd does, but renders it into an inflated medium-rectangle
     * layout once the ad starts being used: the main image, icon, texts, call-to-action button and
     * two privacy links are set up in onStart.
     */
    private Ad loadMediumRectAd(final Map<String, String> params){
        // Same notifying holder as in loadBannerAd, so the wait below wakes when a value is
        // stored.
        final AdResultHolder<Ad> result = new AdResultHolder<Ad>() {
            @Override
            public synchronized void set(Ad ad) {
                try {
                    super.set(ad);
                } finally {
                    this.notifyAll();
                }
            }
        };
        String APPID = params.get("MINTEGRAL_APPID");
        String APP_KEY = params.get("MINTEGRAL_APPKEY");
        final String AD_UNIT_ID = params.get("MINTEGRAL_AD_UNIT_ID");

        final AdResultHolder<CompleteCallback> callback = new AdResultHolder<CompleteCallback>();


        final AdResultHolder<Boolean> cancelled = new AdResultHolder<Boolean>();
        cancelled.set(false);

        final Activity activity;
        synchronized (lock) {
            activity = currentActivity;
        }

        if (activity == null) {
            log.debug("activity null returning no ad");
            return new NoAd() {
            };
        }

        // Same hand-off as in loadNativeAd: the UI thread first, then the scheduler, with the
        // activity captured above used by the handler.
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                environment.getScheduler().execute(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Object> properties = MtgNativeHandler.getNativeProperties(AD_UNIT_ID);
                        properties.put("ad_num", 1);
                        final MtgNativeHandler dynamicViewHandler = new MtgNativeHandler(properties, activity);
                        dynamicViewHandler.setAdListener(new NativeListener.NativeAdListener() {
                            @Override
                            public void onAdLoaded(final List<Campaign> campaigns, int templateType) {
                                log.info("onAdLoaded");
                                // An empty list gives a null campaign; the size check below keeps
                                // it from being dereferenced.
                                Campaign campaign = campaigns.isEmpty() ? null : campaigns.get(0);

                                for(Campaign c: campaigns){
                                    log.debug("appname " + c.getAppName());

                                }
                                // campaign types 6 and 7 are not shown as native ads
                                if (null != campaigns && campaigns.size() > 0 && campaign.getType() != 6
                                        && campaign.getType() != 7) {
                                    prepareNative(campaign);
                                }
                            }

                            private void showNativeAd(final AdConfig2 cp1) {
                                // The layout is inflated as soon as the campaign arrives, while
                                // the views inside it are filled only in onStart.
                                final ViewGroup adView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.flurry_med_recrt, null, false);
                                Callback2<Void, PlacementType> onStart = new Callback2<Void, PlacementType>() {
                                    @Override
                                    public Void apply(PlacementType placementType) {

                                        // The main image view is built in code at full width and
                                        // wrap-content height, and added to main_content after its
                                        // image load has started.
                                        ImageView adImageView = new ImageView(context);
                                        adImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                        adImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                                        ImageLoader.ImageLoadListener listener = new ImageLoader.ImageLoadListener() {
                                            @Override
                                            public void onSuccess2() {
                                            }

                                            @Override
                                            public void onError2() {
                                            }
                                        };
                                        ImageLoader.loadInto(adImageView, cp1.getImageUrl(), listener);
                                        // The main image and the call-to-action button are both
                                        // registered with the handler for the same campaign.
                                        cp1.getHandler().registerView(adImageView, cp1.getCampaign());

                                        ImageView imageView = (ImageView) adView.findViewById(R.id.icon_image);
                                        final TextView headline = (TextView) adView.findViewById(R.id.title_view);
                                        final TextView call_to_action_view = (TextView) adView.findViewById(R.id.privacy_call_to_action_view);
                                        final ImageView privacy_icon_view = (ImageView) adView.findViewById(R.id.privacy_icon_image);
                                        final TextView but_call_to_action_view = (TextView) adView.findViewById(R.id.call_to_action_view);
                                        TextView description = (TextView) adView.findViewById(R.id.text_view);

                                        RelativeLayout mainLayout = (RelativeLayout) adView.findViewById(R.id.main_content);
                                        cp1.getHandler().registerView(but_call_to_action_view, cp1.getCampaign());
                                        // Icon and main image share one listener whose callbacks
                                        // do nothing, so the outcome of either image load does not
                                        // change the ad.
                                        ImageLoader.loadInto(imageView, cp1.getIconUrl(), listener);

                                        headline.setText(cp1.getAppName());
                                        description.setText(cp1.getAppDesc());
                                        mainLayout.addView(adImageView);
                                        // The button text comes from a string resource rather than
                                        // from the campaign.
                                        but_call_to_action_view.setText(context.getString(R.string.welrenex_native_default_cta_text));

                                        // Both privacy views open the same fixed web page;
                                        // FLAG_ACTIVITY_NEW_TASK is set because the page is
                                        // started from context, and Android requires that flag
                                        // when the context is not an Activity.
                                        call_to_action_view.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                String url = "https://developer.yahoo.com/flurry/legal-privacy/terms-service/";
                                                Intent i = new Intent(Intent.ACTION_VIEW);
                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                i.setData(Uri.parse(url));
                                                context.startActivity(i);
                                            }
                                        });

                                        privacy_icon_view.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                String url = "https://developer.yahoo.com/flurry/legal-privacy/terms-service/";
                                                Intent i = new Intent(Intent.ACTION_VIEW);
                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                i.setData(Uri.parse(url));
                                                context.startActivity(i);
                                            }
                                        });

                                        return null;
                                    }
                                };
                                log.info("Succeeded to load inmobi native");

                                long time = System.currentTimeMillis();
                                ConfiguredAd ad = new ConfiguredAd(time, onStart, new ViewAdView(environment, adView),
                                        params, new AdEventListener2() {
                                    @Override
                                    public void onShown() {

                                    }

                                    @Override
                                    public void onClosed() {

                                    }
                                }, cp1);
                                // Stored from the load callback, which wakes the waiting loop
                                // below.
                                result.set(ad);
                            }

                            private void prepareNative(Campaign campaign) {
                                String headline = campaign.getAppName();
                                String description = campaign.getAppDesc();
                                String imageUrl = "";
                                if (!TextUtils.isEmpty(campaign.getImageUrl())) {
                                    imageUrl = campaign.getImageUrl();
                                }
                                AdConfig2 cp = new AdConfig2(imageUrl, headline, description, campaign.getAdCall(), campaign.getIconUrl(), dynamicViewHandler, campaign);
                                showNativeAd(cp);
                            }

                            @Override
                            public void onAdLoadError(String message) {
                                log.error("onAdLoadError" + message);
                                // Stores NoAd so the blocked caller returns.
                                result.set(new NoAd() {
                                });
                            }

                            @Override
                            public void onAdFramesLoaded(List<Frame> frames) {

                            }

                            @Override
                            public void onAdClick(Campaign campaign) {
                                log.error("onAdClick");
                            }

                            @Override
                            public void onLoggingImpression(int adsourceType) {
                                log.info("onLoggingImpression adsourceType:" + adsourceType);
                            }

                        });

                        // Tracking events are only logged and never touch result.
                        dynamicViewHandler.setTrackingListener(new NativeListener.NativeTrackingListener() {
                            @Override
                            public void onStartRedirection(Campaign campaign, String url) {
                                log.error("onStartRedirection---");
                            }

                            @Override
                            public void onRedirectionFailed(Campaign campaign, String url) {
                                log.error("onRedirectionFailed---");
                            }

                            @Override
                            public void onFinishRedirection(Campaign campaign, String url) {
                                log.error("onFinishRedirection---" + url);
                            }

                            @Override
                            public void onDownloadStart(Campaign campaign) {
                                log.error("start---");

                            }

                            @Override
                            public void onDownloadFinish(Campaign campaign) {
                                log.error("finish---");

                            }

                            @Override
                            public void onDownloadProgress(int progress) {
                                log.error("progress----" + progress);
                            }

                            @Override
                            public boolean onInterceptDefaultLoadingDialog() {
                                return false;
                            }

                            @Override
                            public void onShowLoading(Campaign campaign) {
                            }

                            @Override
                            public void onDismissLoading(Campaign campaign) {

                            }
                        });

                        // Loading starts only after both listeners are set on the handler.
                        dynamicViewHandler.load();
                    }
                });
            }
        });

        Stopwatch2 stopwatch2 = new Stopwatch2();
        stopwatch2.start();
        // wait for the listener to deliver an ad
        while (true) {
            Ad ad = null;
            boolean interrupted = false;
            // Same monitor-guarded wait with a 20 ms timeout as in the other two load paths.
            synchronized (result) {
                ad = result.get();
                if (ad != null) {
                    break;
                }
                try {
                    result.wait(20L);
                } catch (InterruptedException igonore) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                cancelled.set(true);
                CompleteCallback c = callback.get();
                if (c != null) {
                    c.onComplete();
                }
                log.error("Interrupted during refresh");
                return new NoAd() {
                };
            }
        }
        Ad ad = result.get();
        log.info("returning ad unit " + ad);

        return result.get();
    }
}

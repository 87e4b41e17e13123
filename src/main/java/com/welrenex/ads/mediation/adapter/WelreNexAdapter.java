/*
 * Connects WelreNex SDK ad objects to the Google Mobile Ads mediation and custom-event interfaces
 * for banner, interstitial, native and rewarded formats. Each request method stores its listener,
 * lets initAdObjects create any missing SDK object, and reads a placement ID. Mediation bundles
 * use the "ad_unit" key, custom-event strings use the text after "=", and rewarded reads an
 * "ad_unit=" string under "parameter". It then copies consent and demographic extras onto the
 * object and starts the load. Interstitial, native and rewarded events read the listener fields
 * when they fire, so storing the listener must happen before the load. Rewarded needs initialize
 * before loadAd, and native needs its placement ID set before initAdObjects runs.
 */
package com.welrenex.ads.mediation.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.MediationBannerAdapter;
import com.google.android.gms.ads.mediation.MediationBannerListener;
import com.google.android.gms.ads.mediation.MediationInterstitialAdapter;
import com.google.android.gms.ads.mediation.MediationInterstitialListener;
import com.google.android.gms.ads.mediation.MediationNativeAdapter;
import com.google.android.gms.ads.mediation.MediationNativeListener;
import com.google.android.gms.ads.mediation.NativeMediationAdRequest;
import com.google.android.gms.ads.mediation.OnContextChangedListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventNative;
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdAdapter;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;
import com.welrenex.android.AdEventsListener;
import com.welrenex.android.GDPR;
import com.welrenex.android.GDPRConsent;
import com.welrenex.android.WelreNexBannerView;
import com.welrenex.android.WelreNexInterstitialAdManager;
import com.welrenex.android.context.module.inmobi.InMobiRefreshedNativeAd;
import com.welrenex.android.nativeads.WelreNexNativeAd;
import com.welrenex.timings.ReflectedTimingsReporter;

import welrenex.InMobiNativeMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Single adapter that serves banner, interstitial, native and rewarded video for both the
 * mediation and custom-event entry points. One WelreNex object of each kind is created lazily by
 * initAdObjects and then reused for every later request on this instance. All SDK events are
 * forwarded to listeners on the main looper.
 */
public class WelreNexAdapter implements
        MediationBannerAdapter, MediationInterstitialAdapter, MediationNativeAdapter,
        OnContextChangedListener, CustomEventBanner, CustomEventInterstitial, CustomEventNative, MediationRewardedVideoAdAdapter {

    public static final String TAG = "";

    /// enable the timing analysis for debugging
    public static boolean timingAnalysis = false;

    public static final double SAMPLE_SDK_IMAGE_SCALE = 1.0;

    /**
     * Bundle key read by the mediation request paths, and the text a custom-event parameter string
     * must contain before its placement ID is taken from after "=". The mediation banner path
     * spells the same literal out instead of using this constant.
     */
    private static final String AD_UNIT_KEY = "ad_unit";
    private final Executor callbackThread = Executors.newSingleThreadExecutor();

    /*
    * Init
    * */
    private WelreNexBannerView currentBanner;
    /**
     * Shared by both interstitial entry points. Its event listener is built once in initAdObjects
     * and reads the two interstitial listener fields each time an event arrives, so events go to
     * whatever listeners are stored at that moment.
     */
    private WelreNexInterstitialAdManager currentInterstitial;

    /**
     * Set by the mediation interstitial request and never cleared in this class. Once both
     * interstitial entry points have run, both stored listeners receive every interstitial event.
     */
    private MediationInterstitialListener currentInterstitialMediationListener;
    /**
     * Set by the custom-event interstitial request. Like the mediation field, it is read at event
     * time by the shared interstitial listener.
     */
    private CustomEventInterstitialListener currentCustomEventInterstitialListener;

    /**
     * Native listener fields are read inside nativeListener when events fire, not captured when
     * the native object is built. A later request therefore redirects events from the same native
     * object.
     */
    private MediationNativeListener currentNativeMediationListener;
    private CustomEventNativeListener currentNativeListener;
    /**
     * Created by initAdObjects only once currentNativePlacementID is non-null. After that it keeps
     * the placement ID it was built with, until onDestroy clears it.
     */
    private WelreNexNativeAd currentNativeAd;
    /**
     * Must be set before initAdObjects runs for a native request. It is read only when the native
     * object is built, so changing it later does not change the existing object's placement.
     */
    private String currentNativePlacementID;
    /**
     * Event listener handed to the native ad object at construction. It is kept so the same
     * instance stays referenced while the object lives.
     */
    private AdEventsListener nativeListener;
    /**
     * Read on native load to get the image-URL option for the mapper. If it is null, a loaded ad
     * is reported as a failure instead of being mapped.
     */
    private NativeMediationAdRequest currentNativeAdRequest;

    /**
     * A second interstitial manager kept apart from currentInterstitial. Its event listener
     * reports only to the rewarded listener and adds video start and reward events.
     */
    private WelreNexInterstitialAdManager currentRewarded;
    private MediationRewardedVideoAdListener currentRewardedMediationListener;
    /**
     * Set only by a successful initialize. Both loadAd and isInitialized need it to be non-null.
     */
    private String rewardedPlacementID;
    /*
     * Banner
     * */
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter,
                                AdSize adSize, MediationAdRequest mediationAdRequest, Bundle bundle) {
        // A non-null context is expected here, because the code below uses currentBanner directly.
        // initAdObjects creates nothing for a null context.
        initAdObjects(context);

        // Example: "ad_unit=12345" splits into "ad_unit" and "12345", and element 1 gives "12345".
        // With "ad_unit=a=b", only "a" is taken.
        if (serverParameter.contains(AD_UNIT_KEY) && serverParameter.contains("=")) {
            String placementID = serverParameter.split("=")[1];

            final CustomEventBannerListener listener1 = listener;

            // A fresh listener is built for every banner request, so this request's listener is
            // captured directly instead of being read from a field. Every forwarded event is
            // posted to the main looper and wrapped in a catch-all, so an exception in the app's
            // listener is logged instead of escaping the posted Runnable.
            AdEventsListener eventsListener = new AdEventsListener() {
                @Override
                public void adLoaded() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The custom-event path hands the banner view itself to the
                                // listener. The mediation path passes the adapter instead, and the
                                // view is fetched later through getBannerView.
                                listener1.onAdLoaded(currentBanner);
                            } catch (Throwable t) {
                                Log.e("ERROR:", "failed", t);
                            }
                        }
                    });
                }

                // Impressions are dropped on this path. The mediation banner path turns them into
                // onAdOpened.
                @Override
                public void adImpression() {
                    //no op
                }

                @Override
                public void adFailedToLoad() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Code 0 marks a failure reported by the SDK. Code 1 is used
                                // elsewhere when the parameter string yields no placement ID.
                                listener1.onAdFailedToLoad(0);
                            }catch (Throwable t) {
                                Log.e("ERROR:", "failed", t);
                            }
                        }
                    });
                }

                @Override
                public void videoStarted() {
                    //no op
                }

                @Override
                public void videoCompleted(boolean skipped) {
                    //no op
                }

                @Override
                public void adDismissed() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener1.onAdClosed();
                            } catch (Throwable t) {
                                Log.e("ERROR:", "failed", t);
                            }
                        }
                    });
                }

                @Override
                public void adClicked() {
                    // One SDK click is reported as three listener calls, in the order clicked,
                    // opened, left application.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(listener1 != null) {
                                    listener1.onAdClicked();
                                    listener1.onAdOpened();
                                    listener1.onAdLeftApplication();
                                }
                            } catch (Throwable t) {
                                Log.e("ERROR:", "failed", t);
                            }
                        }
                    });
                }
            };

            // A fresh map is built for each request, and only keys present in the bundle are
            // copied across under upper-case names. Bundle.getString returns null when the stored
            // value is not a String, so such a key is stored with a null value.
            Map<String, String> meta = new HashMap<>();
            if (bundle != null) {
                // Consent goes to the banner object itself rather than into the meta map. It is
                // applied only when both keys are present; either key alone is ignored.
                if (bundle.containsKey("gdpr") && bundle.containsKey("gdprConsent")) {
                    currentBanner.setGDPRApplies(GDPR.valueOf(bundle.getString("gdpr")),
                            GDPRConsent.valueOf(bundle.getString("gdprConsent")));
                }
                if (bundle.containsKey("age")) {
                    // Example: an extras bundle holding "age" as the String "30" puts AGE=30 into
                    // the map sent with loadAd.
                    meta.put("AGE", bundle.getString("age"));
                }
                if (bundle.containsKey("gender")) {
                    meta.put("GENDER", bundle.getString("gender"));
                }
                if (bundle.containsKey("yearOfBirth")) {
                    meta.put("YEAR_OF_BIRTH", bundle.getString("yearOfBirth"));
                }
                if (bundle.containsKey("maritalStatus")) {
                    meta.put("MARITAL_STATUS", bundle.getString("maritalStatus"));
                }
                if (bundle.containsKey("userDataForFamilies")) {
                    meta.put("USER_DATA_FOR_FAMILIES", bundle.getString("userDataForFamilies"));
                }
            }

            // Timing setup runs again here as well as at creation, with the reporter given the
            // banner's application context.
            if (timingAnalysis) {
                ReflectedTimingsReporter.getInstance().setContext(currentBanner.getContext());
                currentBanner.enableTimingsAnalysis();
            }
            // Unlike the interstitial and native paths, the banner hands its metadata to loadAd
            // with each call rather than through setMetaData.
            currentBanner.loadAd(placementID, 0, eventsListener, meta);
        } else {
            // This failure is reported at once on the calling thread. SDK-driven failures are
            // posted to the main looper instead.
            listener.onAdFailedToLoad(1);
        }
    }


    public void requestBannerAd(final Context context, final MediationBannerListener listener,
                             Bundle serverParameters, AdSize adSize, MediationAdRequest mediationAdRequest,
                             Bundle mediationExtras) {
        initAdObjects(context);

        // A key that is present but holds a non-String value passes this check and still gives a
        // null placement ID.
        if (serverParameters.containsKey("ad_unit")) {
            String placementID = serverParameters.getString("ad_unit");

            final MediationBannerListener listener1 = listener;

            AdEventsListener eventsListener = new AdEventsListener() {
                @Override
                public void adLoaded() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Passes the adapter rather than the view. The mediation layer
                                // then fetches the view through getBannerView.
                                listener1.onAdLoaded(WelreNexAdapter.this);
                            } catch (Throwable t) {
                                Log.e("ERROR:", "failed", t);
                            }
                        }
                    });
                }

                @Override
                public void adImpression() {
                    // On the mediation banner path an impression is reported as onAdOpened. A
                    // click also calls onAdOpened, so one impression followed by a click gives two
                    // onAdOpened calls.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener1.onAdOpened(WelreNexAdapter.this);
                            } catch (Throwable t) {
                                Log.e("ERROR:", "failed", t);
                            }
                        }
                    });
                }

                @Override
                public void adFailedToLoad() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The adapter is passed as the first argument, and code 0 marks a
                                // failure reported by the SDK.
                                listener1.onAdFailedToLoad(WelreNexAdapter.this, 0);
                            }catch (Throwable t) {
                                Log.e("ERROR:", "failed", t);
                            }
                        }
                    });
                }

                @Override
                public void videoStarted() {
                    //no op
                }

                @Override
                public void videoCompleted(boolean skipped) {
                    //no op
                }

                @Override
                public void adDismissed() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener1.onAdClosed(WelreNexAdapter.this);
                            } catch (Throwable t) {
                                Log.e("ERROR:", "failed", t);
                            }
                        }
                    });
                }

                @Override
                public void adClicked() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(listener1 != null) {
                                    // A click gives three calls in a fixed order: clicked, opened,
                                    // left application, each receiving this adapter.
                                    listener1.onAdClicked(WelreNexAdapter.this);
                                    listener1.onAdOpened(WelreNexAdapter.this);
                                    listener1.onAdLeftApplication(WelreNexAdapter.this);
                                }
                            } catch (Throwable t) {
                                Log.e("ERROR:", "failed", t);
                            }
                        }
                    });
                }
            };

            // The same extras-to-metadata mapping as the custom-event banner, read from
            // mediationExtras instead.
            Map<String, String> meta = new HashMap<>();
            if (mediationExtras != null) {
                if (mediationExtras.containsKey("gdpr") && mediationExtras.containsKey("gdprConsent")) {
                    currentBanner.setGDPRApplies(GDPR.valueOf(mediationExtras.getString("gdpr")),
                            GDPRConsent.valueOf(mediationExtras.getString("gdprConsent")));
                }
                if (mediationExtras.containsKey("age")) {
                    meta.put("AGE", mediationExtras.getString("age"));
                }
                if (mediationExtras.containsKey("gender")) {
                    meta.put("GENDER", mediationExtras.getString("gender"));
                }
                if (mediationExtras.containsKey("yearOfBirth")) {
                    meta.put("YEAR_OF_BIRTH", mediationExtras.getString("yearOfBirth"));
                }
                if (mediationExtras.containsKey("maritalStatus")) {
                    meta.put("MARITAL_STATUS", mediationExtras.getString("maritalStatus"));
                }
                if (mediationExtras.containsKey("userDataForFamilies")) {
                    meta.put("USER_DATA_FOR_FAMILIES", mediationExtras.getString("userDataForFamilies"));
                }
            }

            if (timingAnalysis) {
                ReflectedTimingsReporter.getInstance().setContext(currentBanner.getContext());
                currentBanner.enableTimingsAnalysis();
            }
            // Loads into the one shared banner view, so a new request reuses the view returned by
            // getBannerView.
            currentBanner.loadAd(placementID, 0, eventsListener, meta);
        } else {
            // Reported on the calling thread with code 1 when the bundle has no "ad_unit" key.
            listener.onAdFailedToLoad(this, 1);
        }
    }


    /**
     * Creates any of the four WelreNex ad objects that do not exist yet and leaves existing ones in
     * place, so it is safe to call on every request and on every context change. A null context
     * returns at once and creates nothing, which leaves the fields null for the caller.
     */
    private void initAdObjects(Context context) {
        // Returning early leaves every field as it was, including any null ones. onContextChanged
        // relies on this when passed null.
        if (context == null) {
            return;
        }

        // The banner is built from the application context. An Activity is supplied later through
        // onAttached in onContextChanged.
        if (currentBanner == null) {
            currentBanner = new WelreNexBannerView(context.getApplicationContext());
            currentBanner.setAutoRender(true);

            // Timing analysis is enabled at creation only if the static flag is already set at
            // that moment.
            if (timingAnalysis) {
                ReflectedTimingsReporter.getInstance().setContext(currentBanner.getContext());
                currentBanner.enableTimingsAnalysis();
            }
        }

        /*
         * Interstitial
         * */
        if (currentInterstitial == null) {
            // Unlike the banner, the interstitial manager gets the context exactly as passed in.
            // Its single listener serves every later interstitial request on this adapter.
            currentInterstitial = new WelreNexInterstitialAdManager(context, null, new AdEventsListener() {
                @Override
                public void adLoaded() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if(currentInterstitialMediationListener != null) {
                                    currentInterstitialMediationListener.onAdLoaded(WelreNexAdapter.this);
                                }
                                if(currentCustomEventInterstitialListener != null) {
                                    currentCustomEventInterstitialListener.onAdLoaded();
                                }
                            }catch (Throwable t) {
                                Log.e("ERROR:", "failed", t);
                            }
                        }
                    });
                }

                @Override
                public void adImpression() {
                    // An interstitial impression is reported to each stored listener as opened
                    // followed by left application.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if(currentInterstitialMediationListener != null) {
                                    currentInterstitialMediationListener.onAdOpened(WelreNexAdapter.this);
                                    currentInterstitialMediationListener.onAdLeftApplication(WelreNexAdapter.this);
                                }
                                if(currentCustomEventInterstitialListener != null) {
                                    currentCustomEventInterstitialListener.onAdOpened();
                                    currentCustomEventInterstitialListener.onAdLeftApplication();
                                }
                            } catch (Throwable t) {
                                Log.e("ERROR:", "failed", t);
                            }
                        }
                    });
                }

                @Override
                public void adFailedToLoad() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(currentInterstitialMediationListener != null) {
                                    // Both stored listeners get the failure with code 0. A
                                    // listener that is still null is skipped.
                                    currentInterstitialMediationListener.onAdFailedToLoad(WelreNexAdapter.this, 0);
                                }
                                if(currentCustomEventInterstitialListener != null) {
                                    currentCustomEventInterstitialListener.onAdFailedToLoad(0);
                                }
                            }catch (Throwable t) {
                                Log.e("ERROR:", "failed", t);
                            }
                        }
                    });
                }

                @Override
                public void videoStarted() {
                    //no op
                }

                @Override
                public void videoCompleted(boolean skipped) {
                    //no op
                }

                @Override
                public void adDismissed() {
                    // A dismissal is forwarded as onAdClosed to whichever interstitial listeners
                    // are set when it arrives.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if(currentInterstitialMediationListener != null) {
                                    currentInterstitialMediationListener.onAdClosed(WelreNexAdapter.this);
                                }
                                if(currentCustomEventInterstitialListener != null) {
                                    currentCustomEventInterstitialListener.onAdClosed();
                                }
                            }catch (Throwable t) {
                                Log.e("ERROR:", "failed", t);
                            }
                        }
                    });
                }

                // Both interstitial listeners are told about interstitial clicks.
                @Override
                public void adClicked() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if (currentInterstitialMediationListener != null) {
                                    currentInterstitialMediationListener.onAdClicked(WelreNexAdapter.this);
                                }
                                if (currentCustomEventInterstitialListener != null) {
                                    currentCustomEventInterstitialListener.onAdClicked();
                                }
                            }catch (Throwable t) {
                                Log.e("ERROR:", "failed", t);
                            }
                        }
                    });
                }
            });
            // The reporter takes the context passed to this method, not an application context.
            if (timingAnalysis) {
                ReflectedTimingsReporter.getInstance().setContext(context);
                currentInterstitial.enableTimingsAnalysis();
            }
        }

        // The native object is created only once a placement ID exists. A call from
        // onContextChanged before any native request skips it, and the request methods set the ID
        // before calling here.
        if ((currentNativeAd == null) && currentNativePlacementID != null) {
            nativeListener = new AdEventsListener() {
                @Override
                public void adLoaded() {
                    // The mapping step is not posted to the main looper. It runs on whatever
                    // thread the SDK uses to deliver adLoaded; only the failure branch is posted.
                    if (currentNativeListener != null) {
                        currentNativeAd.getAdView().getAssets();

                        // Only an InMobi-backed native ad is mapped for the mediation SDK; any
                        // other native source is reported to the listener as a failed load.
                        InMobiRefreshedNativeAd nativeAd = WelreNexNativeAd.isInMobiNative(currentNativeAd.getAdView());
                        // Both an InMobi-backed ad and a stored request are needed. If either is
                        // missing, code 0 is reported.
                        if(nativeAd != null && currentNativeAdRequest != null) {
                            // The image-URL option is taken from the most recent native request,
                            // whichever entry point stored it.
                            boolean shouldReturn = currentNativeAdRequest.getNativeAdOptions().shouldReturnUrlsForImageAssets();
                            // The listener is handed to the mapper, and the mapper is left to
                            // report the outcome of the load to it.
                            new InMobiNativeMapper(WelreNexAdapter.this, nativeAd.getInMobiNative(), shouldReturn, currentNativeListener).mapNativeAd();
                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        currentNativeListener.onAdFailedToLoad(0);
                                    }catch (Throwable t) {
                                        Log.e("ERROR:", "failed", t);
                                    }
                                }
                            });
                        }
                    }
                    // The second check is independent of the first, so when both native listeners
                    // are set the ad is looked up and mapped once for each listener.
                    if (currentNativeMediationListener != null) {
                        currentNativeAd.getAdView().getAssets();

                        InMobiRefreshedNativeAd nativeAd = WelreNexNativeAd.isInMobiNative(currentNativeAd.getAdView());
                        if(nativeAd != null && currentNativeAdRequest != null) {
                            boolean shouldReturn = currentNativeAdRequest.getNativeAdOptions().shouldReturnUrlsForImageAssets();
                            new InMobiNativeMapper(WelreNexAdapter.this, nativeAd.getInMobiNative(), shouldReturn, currentNativeMediationListener).mapNativeAd();
                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        currentNativeMediationListener.onAdFailedToLoad(WelreNexAdapter.this, 0);
                                    }catch (Throwable t) {
                                        Log.e("ERROR:", "failed", t);
                                    }
                                }
                            });
                        }
                    }
                }

                // Native impressions are not forwarded to either listener.
                @Override
                public void adImpression() {
                    //No op
                }

                @Override
                public void adFailedToLoad() {
                    // A native failure is posted to both stored listeners with code 0. A listener
                    // that is null is skipped.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if (currentNativeMediationListener != null) {
                                    currentNativeMediationListener.onAdFailedToLoad(WelreNexAdapter.this, 0);
                                }
                                if (currentNativeListener != null) {
                                    currentNativeListener.onAdFailedToLoad(0);
                                }
                            }catch (Throwable t) {
                                Log.e("ERROR:", "failed", t);
                            }
                        }
                    });
                }

                @Override
                public void videoStarted() {
                    //no op
                }

                @Override
                public void videoCompleted(boolean skipped) {
                    //no op
                }

                @Override
                public void adDismissed() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if (currentNativeMediationListener != null) {
                                    currentNativeMediationListener.onAdClosed(WelreNexAdapter.this);
                                }
                                if (currentNativeListener != null) {
                                    currentNativeListener.onAdClosed();
                                }
                            }catch (Throwable t) {
                                Log.e("ERROR:", "failed", t);
                            }
                        }
                    });
                }

                @Override
                public void adClicked() {
                    // The two listeners get the same three calls in different orders: opened,
                    // clicked, left for the mediation listener, and clicked, opened, left for the
                    // custom-event listener.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if (currentNativeMediationListener != null) {
                                    currentNativeMediationListener.onAdOpened(WelreNexAdapter.this);
                                    currentNativeMediationListener.onAdClicked(WelreNexAdapter.this);
                                    currentNativeMediationListener.onAdLeftApplication(WelreNexAdapter.this);
                                }
                                if (currentNativeListener != null) {
                                    currentNativeListener.onAdClicked();
                                    currentNativeListener.onAdOpened();
                                    currentNativeListener.onAdLeftApplication();
                                }
                            }catch (Throwable t) {
                                Log.e("ERROR:", "failed", t);
                            }
                        }
                    });
                }
            };

            // Built with an empty metadata map. The request methods add extras afterwards through
            // setMetaData before calling loadAd.
            currentNativeAd = new WelreNexNativeAd(context, currentNativePlacementID, nativeListener, new HashMap<String, String>() , null, new Runnable() {
                @Override
                public void run() {

                }
            }, false);

            if (timingAnalysis) {
                ReflectedTimingsReporter.getInstance().setContext(context);
                currentNativeAd.enableTimingsAnalysis();
            }
        }

        /*
         * Rewarded
         * */
        if (currentRewarded == null) {
            // Uses the same manager class as interstitials, but its own listener reports only to
            // currentRewardedMediationListener. This listener also forwards video start and
            // completion.
            currentRewarded = new WelreNexInterstitialAdManager(context, null, new AdEventsListener() {
                @Override
                public void adLoaded() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if(currentRewardedMediationListener != null) {
                                    currentRewardedMediationListener.onAdLoaded(WelreNexAdapter.this);
                                }
                            }catch (Throwable t) {
                                Log.e("ERROR:", "failed", t);
                            }
                        }
                    });
                }

                @Override
                public void adImpression() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if(currentRewardedMediationListener != null) {
                                    // On the rewarded path an impression becomes onAdOpened alone,
                                    // with no left-application call.
                                    currentRewardedMediationListener.onAdOpened(WelreNexAdapter.this);
                                }
                            }catch (Throwable t) {
                                Log.e("ERROR:", "failed", t);
                            }
                        }
                    });
                }

                @Override
                public void adFailedToLoad() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if(currentRewardedMediationListener != null) {
                                    // Code 0 marks a load failure reported by the SDK. Code 1 is
                                    // reserved for a parameter that yields no placement ID.
                                    currentRewardedMediationListener.onAdFailedToLoad(WelreNexAdapter.this, 0);
                                }
                            } catch (Throwable t) {
                                Log.e("ERROR:", "failed", t);
                            }
                        }
                    });
                }

                @Override
                public void videoStarted() {
                    // Video start is forwarded only on the rewarded path. Banner, interstitial and
                    // native listeners ignore it.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if(currentRewardedMediationListener != null) {
                                    currentRewardedMediationListener.onVideoStarted(WelreNexAdapter.this);
                                }
                            } catch (Throwable t) {
                                Log.e("ERROR:", "failed", t);
                            }
                        }
                    });
                }

                @Override
                public void videoCompleted(final boolean skipped) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // A reward is delivered only when the video was not skipped.
                                // The reward is always type "reward" with amount 1.
                                if(currentRewardedMediationListener != null && !skipped) {
                                    // The reward is built as an anonymous RewardItem each time a
                                    // video completes without being skipped.
                                    currentRewardedMediationListener.onRewarded(WelreNexAdapter.this, new RewardItem() {
                                        @Override
                                        public String getType() {
                                            return "reward";
                                        }

                                        @Override
                                        public int getAmount() {
                                            return 1;
                                        }
                                    });
                                }
                            } catch (Throwable t) {
                                Log.e("ERROR:", "failed", t);
                            }
                        }
                    });
                }

                @Override
                public void adDismissed() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if(currentRewardedMediationListener != null) {
                                    // A dismissal is forwarded as onAdClosed to the rewarded
                                    // listener only.
                                    currentRewardedMediationListener.onAdClosed(WelreNexAdapter.this);
                                }
                            }catch (Throwable t) {
                                Log.e("ERROR:", "failed", t);
                            }
                        }
                    });
                }

                @Override
                public void adClicked() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if (currentRewardedMediationListener != null) {
                                    // A rewarded click is forwarded as onAdClicked only. No opened
                                    // or left-application call follows it.
                                    currentRewardedMediationListener.onAdClicked(WelreNexAdapter.this);
                                }
                            }catch (Throwable t) {
                                Log.e("ERROR:", "failed", t);
                            }
                        }
                    });
                }
            });
            if (timingAnalysis) {
                if (context != null) {
                    ReflectedTimingsReporter.getInstance().setContext(context);
                }
                currentRewarded.enableTimingsAnalysis();
            }
        }
    }

    /**
     * Returns null before any request that had a non-null context, and again after onDestroy.
     */
    public View getBannerView() {
        if (currentBanner != null) {
            return currentBanner;
        } else {
            return null;
        }
    }

    /**
     * Detaches and then nulls all four SDK objects, so the next request builds new ones. Listeners
     * and placement IDs are kept, so a new native object can be built from the saved native
     * placement ID.
     */
    public void onDestroy() {
        if (currentBanner != null) {
            currentBanner.onDetached();
            currentBanner = null;
        }

        if (currentInterstitial != null) {
            currentInterstitial.onDetached();
            currentInterstitial = null;
        }

        if (currentRewarded != null) {
            currentRewarded.onDetached();
            currentRewarded = null;
        }

        if (currentNativeAd != null) {
            currentNativeAd.onDetached();
            currentNativeAd = null;
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onContextChanged(final Context context) {
        // Creating objects first means a context change that arrives before any request still has
        // objects to attach. A null context creates nothing.
        initAdObjects(context);

        // Only an Activity context triggers onAttached. A non-null context that is not an Activity
        // neither attaches nor detaches.
        if (context instanceof Activity) {
            if (currentBanner != null) {
                currentBanner.onAttached((Activity) context);
            }

            if (currentInterstitial != null) {
                currentInterstitial.onAttached((Activity) context);
            }

            if (currentRewarded != null) {
                currentRewarded.onAttached((Activity) context);
            }

            if (currentNativeAd != null) {
                currentNativeAd.onAttached((Activity) context);
            }

        } else if (context == null) {
            // A null context detaches each object but keeps it. onDestroy, by contrast, also drops
            // the references.
            if (currentBanner != null) {
                currentBanner.onDetached();
            }

            if (currentInterstitial != null) {
                currentInterstitial.onDetached();
            }

            if (currentRewarded != null) {
                currentRewarded.onDetached();
            }

            if (currentNativeAd != null) {
                currentNativeAd.onDetached();
            }
        }
    }

    /*
     * Interstitial
     * */
    public void requestInterstitialAd(final Context context, final MediationInterstitialListener listener,
                                   final Bundle serverParameters, MediationAdRequest mediationAdRequest,
                                   final Bundle mediationExtras) {
        // Stored before the load starts, so the shared interstitial listener can find it when
        // events arrive.
        currentInterstitialMediationListener = listener;

        initAdObjects(context);

        // A missing key leads to code 1 being reported synchronously. A present key starts a load
        // whose result arrives on the main looper.
        if (serverParameters.containsKey(AD_UNIT_KEY)) {
            String placementID = serverParameters.getString(AD_UNIT_KEY);

            Map<String, String> meta = new HashMap<>();
            if (mediationExtras != null) {
                if (mediationExtras.containsKey("gdpr") && mediationExtras.containsKey("gdprConsent")) {
                    // Consent is applied only when both keys are present. It is set on the shared
                    // interstitial manager, which also serves custom-event requests.
                    currentInterstitial.setGDPRApplies(GDPR.valueOf(mediationExtras.getString("gdpr")),
                            GDPRConsent.valueOf(mediationExtras.getString("gdprConsent")));
                }
                if (mediationExtras.containsKey("age")) {
                    meta.put("AGE", mediationExtras.getString("age"));
                }
                if (mediationExtras.containsKey("gender")) {
                    meta.put("GENDER", mediationExtras.getString("gender"));
                }
                if (mediationExtras.containsKey("yearOfBirth")) {
                    meta.put("YEAR_OF_BIRTH", mediationExtras.getString("yearOfBirth"));
                }
                if (mediationExtras.containsKey("maritalStatus")) {
                    meta.put("MARITAL_STATUS", mediationExtras.getString("maritalStatus"));
                }
                if (mediationExtras.containsKey("userDataForFamilies")) {
                    meta.put("USER_DATA_FOR_FAMILIES", mediationExtras.getString("userDataForFamilies"));
                }
                // Called only when extras are non-null. With null extras, the manager keeps
                // whatever metadata an earlier request set on it.
                currentInterstitial.setMetaData(meta);
            }

            // Starts the load on the shared manager. The outcome arrives through its fixed event
            // listener, not through the listener passed to this call.
            currentInterstitial.loadInterstitial(placementID);
        } else {
            // Uses the field just set, which holds this call's listener, and reports code 1 on the
            // calling thread.
            currentInterstitialMediationListener.onAdFailedToLoad(this, 1);
        }
    }

    @Override
    public void requestInterstitialAd(final Context context, CustomEventInterstitialListener listener, String s, MediationAdRequest mediationAdRequest, Bundle bundle) {
        // Any load still running on the shared manager is cancelled before the listener is
        // replaced. The mediation interstitial path does not cancel first.
        if(currentInterstitial != null) {
            currentInterstitial.cancel();
        }
        // Stored before the load starts, so the shared interstitial listener can find it when
        // events arrive.
        currentCustomEventInterstitialListener = listener;

        initAdObjects(context);

        // Parsed the same way as the custom-event banner: "ad_unit=777" gives "777".
        if (s.contains(AD_UNIT_KEY) && s.contains("=")) {
            String placementID = s.split("=")[1];

            Map<String, String> meta = new HashMap<>();
            if (bundle != null) {
                if (bundle.containsKey("gdpr") && bundle.containsKey("gdprConsent")) {
                    currentInterstitial.setGDPRApplies(GDPR.valueOf(bundle.getString("gdpr")),
                            GDPRConsent.valueOf(bundle.getString("gdprConsent")));
                }
                if (bundle.containsKey("age")) {
                    meta.put("AGE", bundle.getString("age"));
                }
                if (bundle.containsKey("gender")) {
                    meta.put("GENDER", bundle.getString("gender"));
                }
                if (bundle.containsKey("yearOfBirth")) {
                    meta.put("YEAR_OF_BIRTH", bundle.getString("yearOfBirth"));
                }
                if (bundle.containsKey("maritalStatus")) {
                    meta.put("MARITAL_STATUS", bundle.getString("maritalStatus"));
                }
                if (bundle.containsKey("userDataForFamilies")) {
                    meta.put("USER_DATA_FOR_FAMILIES", bundle.getString("userDataForFamilies"));
                }
                // Metadata is replaced only when a bundle is supplied; otherwise the manager keeps
                // what an earlier request set.
                currentInterstitial.setMetaData(meta);
            }

            // The outcome of this load arrives through the shared manager's fixed listener, read
            // from the fields at event time.
            currentInterstitial.loadInterstitial(placementID);
        } else {
            // Reported synchronously with code 1 when the parameter string yields no placement ID.
            currentCustomEventInterstitialListener.onAdFailedToLoad(1);
        }
    }

    @Override
    public void showInterstitial() {
        // Does nothing if the manager has not been created yet or was cleared by onDestroy.
        if (currentInterstitial != null) {
            currentInterstitial.showInterstitial();
        }
    }

    @Override
    public void initialize(final Context context, MediationAdRequest mediationAdRequest, String s, MediationRewardedVideoAdListener mediationRewardedVideoAdListener, Bundle serverParameters, final Bundle mediationExtras) {
        // Stored before any load, so the rewarded event listener built in initAdObjects can reach
        // it.
        currentRewardedMediationListener = mediationRewardedVideoAdListener;
        initAdObjects(context);

        // Rewarded setup reads the "parameter" key and expects a string such as "ad_unit=555",
        // which gives "555".
        if (serverParameters.containsKey("parameter")) {
            String placementID = serverParameters.getString("parameter");

            if (placementID.contains(AD_UNIT_KEY) && placementID.contains("=")) {
                rewardedPlacementID = placementID.split("=")[1];

                // Success is reported at once. No ad is requested until loadAd is called.
                currentRewardedMediationListener.onInitializationSucceeded(this);
            } else {
                // A malformed parameter is reported as a load failure with code 1, not as an
                // initialization failure.
                currentRewardedMediationListener.onAdFailedToLoad(this,1);
            }
        } else {
            currentRewardedMediationListener.onAdFailedToLoad(this,1);
        }
    }

    @Override
    public void loadAd(MediationAdRequest mediationAdRequest, Bundle serverParameters, Bundle mediationExtras) {
        // Without a successful initialize or with a cleared manager, the call returns without
        // notifying any listener.
        if (currentRewarded != null && rewardedPlacementID != null) {
            // Cancels any earlier rewarded load before new metadata is set and a new load starts.
            currentRewarded.cancel();

            Map<String, String> meta = new HashMap<>();
            if (mediationExtras != null) {
                if (mediationExtras.containsKey("gdpr") && mediationExtras.containsKey("gdprConsent")) {
                    currentRewarded.setGDPRApplies(GDPR.valueOf(mediationExtras.getString("gdpr")),
                            GDPRConsent.valueOf(mediationExtras.getString("gdprConsent")));
                }
                if (mediationExtras.containsKey("age")) {
                    meta.put("AGE", mediationExtras.getString("age"));
                }
                if (mediationExtras.containsKey("gender")) {
                    meta.put("GENDER", mediationExtras.getString("gender"));
                }
                if (mediationExtras.containsKey("yearOfBirth")) {
                    meta.put("YEAR_OF_BIRTH", mediationExtras.getString("yearOfBirth"));
                }
                if (mediationExtras.containsKey("maritalStatus")) {
                    meta.put("MARITAL_STATUS", mediationExtras.getString("maritalStatus"));
                }
                if (mediationExtras.containsKey("userDataForFamilies")) {
                    meta.put("USER_DATA_FOR_FAMILIES", mediationExtras.getString("userDataForFamilies"));
                }
                // Called only when extras are non-null, so otherwise the manager keeps metadata
                // from earlier loads.
                currentRewarded.setMetaData(meta);
            }
            if (timingAnalysis) {
                currentRewarded.enableTimingsAnalysis();
            }
            // The placement ID comes from initialize. The server bundle passed to this method is
            // not read.
            currentRewarded.loadInterstitial(rewardedPlacementID);
        }
    }

    @Override
    public void showVideo() {
        // Does nothing when the rewarded manager has not been created or was cleared by onDestroy.
        if (currentRewarded != null ) {
            currentRewarded.showInterstitial();
        }
    }

    @Override
    public boolean isInitialized() {
        // True only after initialize parsed a placement ID and while the manager exists. onDestroy
        // makes it false even though the ID is kept.
        return currentRewarded != null && rewardedPlacementID != null;
    }

    @Override
    public void requestNativeAd(Context context, MediationNativeListener listener,
                                Bundle serverParameters, NativeMediationAdRequest nativeAdRequest,
                                Bundle mediationExtras) {
        // Both fields are stored before the load, so the native event listener reads this
        // request's listener and image options.
        currentNativeMediationListener = listener;
        currentNativeAdRequest = nativeAdRequest;
        if (serverParameters.containsKey(AD_UNIT_KEY)) {
            // Must be set before initAdObjects, which builds the native object only when this ID
            // is non-null.
            currentNativePlacementID = serverParameters.getString(AD_UNIT_KEY);

            initAdObjects(context);

            Map<String, String> meta = new HashMap<>();
            if (mediationExtras != null) {
                if (mediationExtras.containsKey("gdpr") && mediationExtras.containsKey("gdprConsent")) {
                    // Consent is set on the native object, which exists here because the placement
                    // ID was set just above.
                    currentNativeAd.setGDPRApplies(GDPR.valueOf(mediationExtras.getString("gdpr")),
                            GDPRConsent.valueOf(mediationExtras.getString("gdprConsent")));
                }
                if (mediationExtras.containsKey("age")) {
                    meta.put("AGE", mediationExtras.getString("age"));
                }
                if (mediationExtras.containsKey("gender")) {
                    meta.put("GENDER", mediationExtras.getString("gender"));
                }
                if (mediationExtras.containsKey("yearOfBirth")) {
                    meta.put("YEAR_OF_BIRTH", mediationExtras.getString("yearOfBirth"));
                }
                if (mediationExtras.containsKey("maritalStatus")) {
                    meta.put("MARITAL_STATUS", mediationExtras.getString("maritalStatus"));
                }
                if (mediationExtras.containsKey("userDataForFamilies")) {
                    meta.put("USER_DATA_FOR_FAMILIES", mediationExtras.getString("userDataForFamilies"));
                }
                // Only replaced when extras are supplied; otherwise the native object keeps
                // earlier metadata.
                currentNativeAd.setMetaData(meta);
            }

            // Takes no placement ID: the object uses the ID it was built with, even when this
            // request carried a different one.
            currentNativeAd.loadAd();
        } else {
            // Reported synchronously with code 1 when the bundle has no "ad_unit" key.
            currentNativeMediationListener.onAdFailedToLoad(this, 1);
        }
    }

    @Override
    public void requestNativeAd(Context context, CustomEventNativeListener listener, String s, NativeMediationAdRequest nativeMediationAdRequest, Bundle bundle) {
        // As on the mediation native path, the load callback reads the request's image options.
        currentNativeAdRequest = nativeMediationAdRequest;
        // Stored before the load so nativeListener can reach it. An earlier mediation native
        // listener, if set, also keeps receiving native events.
        currentNativeListener = listener;
        if (s.contains(AD_UNIT_KEY) && s.contains("=")) {
            // Example: "ad_unit=42" gives "42". This value takes effect only if the native object
            // does not exist yet.
            currentNativePlacementID = s.split("=")[1];

            initAdObjects(context);

            Map<String, String> meta = new HashMap<>();
            if (bundle != null) {
                if (bundle.containsKey("gdpr") && bundle.containsKey("gdprConsent")) {
                    currentNativeAd.setGDPRApplies(GDPR.valueOf(bundle.getString("gdpr")),
                            GDPRConsent.valueOf(bundle.getString("gdprConsent")));
                }
                if (bundle.containsKey("age")) {
                    meta.put("AGE", bundle.getString("age"));
                }
                if (bundle.containsKey("gender")) {
                    meta.put("GENDER", bundle.getString("gender"));
                }
                if (bundle.containsKey("yearOfBirth")) {
                    meta.put("YEAR_OF_BIRTH", bundle.getString("yearOfBirth"));
                }
                if (bundle.containsKey("maritalStatus")) {
                    meta.put("MARITAL_STATUS", bundle.getString("maritalStatus"));
                }
                if (bundle.containsKey("userDataForFamilies")) {
                    meta.put("USER_DATA_FOR_FAMILIES", bundle.getString("userDataForFamilies"));
                }

                // Only replaced when a bundle is supplied; otherwise the native object keeps
                // earlier metadata.
                currentNativeAd.setMetaData(meta);
            }

            // The load result comes back through nativeListener, which maps an InMobi-backed ad or
            // reports code 0.
            currentNativeAd.loadAd();
        } else {
            // Reported synchronously with code 1 when the parameter string yields no placement ID.
            currentNativeListener.onAdFailedToLoad(1);
        }
    }
}

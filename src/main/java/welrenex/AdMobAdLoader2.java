/*
 * Loads and shows one Google Mobile Ads interstitial or rewarded video, chosen by the
 * ADMOB_AD_TYPE param, and turns the SDK's callbacks into AdLoadController.AdEventListener calls.
 * loadAd() builds the ad object and its listeners. loadInterstitial() or loadRewarded() then sends
 * a request carrying the targeting that AdMobAdLoader adds from the params. SDK callbacks set the
 * loaded and failedToLoad flags that callers poll, and show() puts the ad on screen on the
 * activity's UI thread. Much of the SDK work is posted to the main looper, so the flags and ad
 * fields can change after loadAd() returns.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class AdMobAdLoader2 {
    private final Context context;
    private final String adUnitId;
    private final boolean testMode;
    private final Map<String, String> params;
    private static final Logger LOG = LoggerFactory.getLogger(AdMobAdLoader2.class);
    /**
     * No-op default, so callbacks have a listener before setListener() runs; setListener(null) is
     * allowed, which is why every callback null-checks a local copy.
     */
    private AdLoadController.AdEventListener listener = new AdLoadController.AdEventListener() {
        @Override
        public void onAdDismissed(boolean isClicked) {

        }

        @Override
        public void onAdOpened() {

        }

        @Override
        public void onAdFinished() {

        }

        @Override
        public void onAdClicked() {

        }
    };
    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedAd;
    /**
     * Set by a loaded callback and never cleared; isLoaded() reports it.
     */
    private boolean loaded;
    /**
     * Set by the failed-to-load callbacks; for an interstitial only the AdListener path sets it,
     * since the rewarded listener's failure method there is empty.
     */
    private boolean failedToLoad;

    public AdMobAdLoader2(Context context, String adUnitId, boolean testMode, Map<String, String> params) {
        this.params = params;
        this.testMode = testMode;
        this.context = context;
        this.adUnitId = adUnitId;
    }

    public void loadAd(final Activity activity) {
        // A fresh handler per call; each posted runnable runs on the main thread, later than this
        // method when it is called from that thread.
        MainThreadHandler handler = new MainThreadHandler(Looper.getMainLooper());
        // Builds an ad only once. With no activity, no unit id, or an ad already built, control
        // falls to the else branch, which pauses an existing rewarded ad; pause() passes null and
        // reaches that pause this way.
        if (activity != null && adUnitId != null && interstitialAd == null &&
                rewardedAd == null) {
            // Only the exact value REWARDED picks the rewarded path; a missing key or any other
            // value builds an interstitial.
            if ("REWARDED".equals(params.get("ADMOB_AD_TYPE"))) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The rewarded instance is fetched, resumed and given its listener on the
                        // main thread, and loadRewarded() runs only after rewardedAd is set.
                        rewardedAd = MobileAds.getRewardedVideoAdInstance(activity.getApplicationContext());
                        rewardedAd.resume(activity);
                        rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                            @Override
                            public void onRewardedVideoAdLoaded() {
                                // Only this flag marks readiness; AdLoadController.isAdAvailable()
                                // reads it.
                                loaded = true;
                            }

                            @Override
                            public void onRewardedVideoAdOpened() {
                                // The field is read once into a local, so a concurrent
                                // setListener(null) cannot fall between the null check and the
                                // call.
                                AdLoadController.AdEventListener listener2 = listener;
                                if (listener2 != null)
                                    listener2.onAdOpened();
                            }

                            @Override
                            public void onRewardedVideoStarted() {
                                AdLoadController.AdEventListener listener2 = listener;
                                if (listener2 != null)
                                    listener2.onAdOpened();
                            }

                            @Override
                            public void onRewardedVideoAdClosed() {
                                AdLoadController.AdEventListener listener2 = listener;
                                if (listener2 != null) {
                                    // A close counts as dismissed with true, then finished;
                                    // through the default methods that reaches
                                    // onVideoCompleted(true) and then onAdDismissed().
                                    listener2.onAdDismissed(true);
                                    listener2.onAdFinished();
                                }
                            }

                            @Override
                            public void onRewarded(RewardItem rewardItem) {
                                AdLoadController.AdEventListener listener2 = listener;
                                if (listener2 != null) {
                                    // A reward reports onAdDismissed(false) alone, without
                                    // onAdFinished.
                                    listener2.onAdDismissed(false);
                                }
                            }

                            @Override
                            public void onRewardedVideoAdLeftApplication() {
                                AdLoadController.AdEventListener listener2 = listener;
                                if (listener2 != null) {
                                    // Leaving the app is treated like a close.
                                    listener2.onAdDismissed(true);
                                    listener2.onAdFinished();
                                }
                            }

                            @Override
                            public void onRewardedVideoAdFailedToLoad(int i) {
                                failedToLoad = true;
                            }

                            @Override
                            public void onRewardedVideoCompleted() {

                            }
                        });
                        loadRewarded();
                    }
                });

            } else {
                // Unlike the rewarded path, the interstitial is created and configured on the
                // calling thread; only the request is posted to the main thread.
                interstitialAd = new InterstitialAd(activity.getApplicationContext());
                interstitialAd.setAdUnitId(adUnitId);
                interstitialAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                    @Override
                    public void onRewardedVideoAdLoaded() {

                    }

                    @Override
                    public void onRewardedVideoAdOpened() {
                        AdLoadController.AdEventListener listener2 = listener;
                        if (listener2 != null)
                            listener2.onAdOpened();
                    }

                    @Override
                    public void onRewardedVideoStarted() {
                        AdLoadController.AdEventListener listener2 = listener;
                        if (listener2 != null)
                            listener2.onAdOpened();
                    }

                    @Override
                    public void onRewardedVideoAdClosed() {
                        AdLoadController.AdEventListener listener2 = listener;
                        if (listener2 != null) {
                            listener2.onAdDismissed(true);
                            listener2.onAdFinished();
                        }
                    }

                    @Override
                    public void onRewarded(RewardItem rewardItem) {
                        AdLoadController.AdEventListener listener2 = listener;
                        if (listener2 != null) {
                            listener2.onAdDismissed(false);
                        }
                    }

                    @Override
                    public void onRewardedVideoAdLeftApplication() {
                        AdLoadController.AdEventListener listener2 = listener;
                        if (listener2 != null) {
                            listener2.onAdDismissed(true);
                            listener2.onAdFinished();
                        }
                    }

                    @Override
                    public void onRewardedVideoAdFailedToLoad(int i) {

                    }

                    @Override
                    public void onRewardedVideoCompleted() {

                    }
                });
                // These AdListener callbacks set the loaded and failed flags for an interstitial
                // and forward its open, click, close and leave-app events.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        AdLoadController.AdEventListener listener2 = listener;
                        if (listener2 != null) {
                            listener2.onAdDismissed(true);
                            listener2.onAdFinished();
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        // Clicks are forwarded only on the interstitial path; the rewarded
                        // listener has no click callback.
                        AdLoadController.AdEventListener listener2 = listener;
                        if (listener2 != null)
                            listener2.onAdClicked();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        loaded = true;
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        AdLoadController.AdEventListener listener2 = listener;
                        if (listener2 != null)
                            listener2.onAdOpened();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        failedToLoad = true;
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                        AdLoadController.AdEventListener listener2 = listener;
                        if (listener2 != null) {
                            listener2.onAdDismissed(true);
                            listener2.onAdFinished();
                        }
                    }
                });
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadInterstitial();
                    }
                });
            }
        } else if (rewardedAd != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    rewardedAd.pause(context);
                }
            });
        }

    }


    /**
     * Lower-case hex MD5 of the string's bytes in the platform default charset, 32 characters
     * long. Each byte is masked to 0..255 and padded to two digits, so byte 0x0A gives "0a" rather
     * than "a". Returns an empty string if MD5 is unavailable.
     */
    public static final String md5Hex(String message) {
        try {
            MessageDigest md =
                    MessageDigest.getInstance("MD5");

            md.update(message.getBytes());

            byte[] hash = md.digest();

            StringBuffer hex = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {

                // The & 0xFF keeps a negative byte such as -1 from turning into the eight-digit
                // ffffffff.
                String byteHexStr = Integer.toHexString(hash[i] & 0xFF);

                while (byteHexStr.length() < 2)
                    byteHexStr = "0" + byteHexStr;

                hex.append(byteHexStr);

            }

            return hex.toString();
        } catch (NoSuchAlgorithmException nsae) {
        }
        return "";
    }


    /**
     * Runs from the runnable posted in loadAd(), after interstitialAd has been assigned. In test
     * mode the device's ANDROID_ID is hashed and upper-cased before it is passed to addTestDevice.
     */
    private void loadInterstitial() {
        AdRequest.Builder builder = new AdRequest.Builder();
        AdMobAdLoader.addBirthdayTargeting(builder, params);
        AdMobAdLoader.addGenderTargeting(builder, params);
        AdMobAdLoader.addFamilyTargeting(builder, params);
        AdMobAdLoader.addLocationTargeting(context, builder, params);

        if (testMode) {
            String raw = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String md5 = md5Hex(raw).toUpperCase();
            builder.addTestDevice(md5);
        }
        AdRequest rq = builder.build();
        interstitialAd.loadAd(rq);
    }

    private void loadRewarded() {
        AdRequest.Builder builder = new AdRequest.Builder();
        AdMobAdLoader.addBirthdayTargeting(builder, params);
        AdMobAdLoader.addGenderTargeting(builder, params);
        AdMobAdLoader.addFamilyTargeting(builder, params);
        AdMobAdLoader.addLocationTargeting(context, builder, params);
        Bundle bundle = new Bundle();
        // The _noRefresh extra goes to the AdMob adapter in a network extras bundle; the
        // interstitial request has no such bundle.
        bundle.putBoolean("_noRefresh", true);
        builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);

        if (testMode) {
            String raw = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String md5 = md5Hex(raw).toUpperCase();
            builder.addTestDevice(md5);
        }
        AdRequest rq = builder.build();
        // Unlike the interstitial, the rewarded instance takes the unit id with each load call.
        rewardedAd.loadAd(adUnitId, rq);
    }

    /**
     * Only a rewarded ad is released, on the main thread; an interstitial is left untouched, as
     * are the flags.
     */
    public void destroy() {
        destroyRewarded();
    }

    private void destroyRewarded() {
        if (rewardedAd != null) {
            MainThreadHandler handler = new MainThreadHandler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    rewardedAd.destroy(context);
                }
            });
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean hasFailedToLoad() {
        return failedToLoad;
    }

    public void setListener(AdLoadController.AdEventListener adEventListener) {
        listener = adEventListener;
    }

    /**
     * Shows whichever ad was built, preferring the interstitial, on the activity's UI thread; if
     * neither was built it does nothing.
     */
    public void show(final Activity activity) {
        if (interstitialAd != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    interstitialAd.show();
                }
            });

        } else if (rewardedAd != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rewardedAd.show();
                }
            });
        }
    }
}

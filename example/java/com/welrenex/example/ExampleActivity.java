package com.welrenex.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.welrenex.android.AdEventsListener;
import com.welrenex.android.WelreNexInterstitialAd;

/**
 * The example app: one Activity that uses the library as an app would. It attaches and detaches
 * the library with its own lifecycle, creates an interstitial for the placement named in its
 * intent ("placement", "demo" by default), shows it as soon as it has loaded, and prints each
 * callback it hears.
 */
public class ExampleActivity extends Activity {

    public static final String PLACEMENT = "placement";

    private WelreNexInterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new LinearLayout(this));
        String placement = getIntent().hasExtra(PLACEMENT) ? getIntent().getStringExtra(PLACEMENT) : "demo";
        print("loading an interstitial for placement " + placement);
        interstitial = new WelreNexInterstitialAd(this, placement, new AdEventsListener() {
            @Override
            public void adLoaded() {
                print("adLoaded");
                interstitial.presentIfLoaded();
            }

            @Override
            public void adImpression() {
                print("adImpression");
            }

            @Override
            public void adFailedToLoad() {
                print("adFailedToLoad");
            }

            @Override
            public void videoStarted() {
                print("videoStarted");
            }

            @Override
            public void videoCompleted(boolean wasWatched) {
                print("videoCompleted " + wasWatched);
            }

            @Override
            public void adDismissed() {
                print("adDismissed");
            }

            @Override
            public void adClicked() {
                print("adClicked");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        WelreNexInterstitialAd.attach(this);
    }

    @Override
    protected void onPause() {
        WelreNexInterstitialAd.detach();
        super.onPause();
    }

    private static void print(String line) {
        System.out.println("example: " + line);
    }
}

package com.welrenex.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrenex.android.AdEventsListener;
import com.welrenex.android.GDPR;
import com.welrenex.android.GDPRConsent;
import com.welrenex.android.WelreNexBannerView;
import com.welrenex.android.WelreNexInterstitialAd;
import com.welrenex.android.nativeads.InflatedWelreNexNativeViewBinderBuilder;
import com.welrenex.android.nativeads.WelreNexNativeAd;
import com.welrenex.android.postitial.WelreNexPostitial;
import com.welrenex.timings.ReflectedTimingsReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The example app: one Activity that uses the library as an app would. It shows the kind of ad
 * named in its intent ("kind": interstitial, gdpr, banner, native or postitial) for the placement
 * named there ("placement"; by default "demo" for an interstitial, else the kind's name), attaches
 * and detaches the library with its own lifecycle, and prints each callback it hears.
 * <ul>
 * <li>interstitial: shown as soon as it has loaded;</li>
 * <li>gdpr: an interstitial with GDPR values and metadata, its request timed (timing analysis on);</li>
 * <li>banner: a WelreNexBannerView in the layout, refreshed every 30 seconds;</li>
 * <li>native: the app's own card (title, text, call to action, media, icon, privacy icon), filled on adLoaded;</li>
 * <li>postitial: shown by the library when the user leaves the app.</li>
 * </ul>
 */
public class ExampleActivity extends Activity {

    /**
     * Intent extra naming the kind of ad. An absent or unrecognised kind shows an interstitial.
     */
    public static final String KIND = "kind";
    public static final String PLACEMENT = "placement";

    /** The ids of the views in the example's layout. */
    public static final int BANNER = 0x7f0e0001, TITLE = 0x7f0e0002, TEXT = 0x7f0e0003, CALL_TO_ACTION = 0x7f0e0004,
            MEDIA = 0x7f0e0005, ICON = 0x7f0e0006, PRIVACY_ICON = 0x7f0e0007;

    /** The callbacks heard so far, in order. */
    public final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    private String kind;
    private String placement;
    private WelreNexInterstitialAd interstitial;
    private WelreNexBannerView banner;
    private WelreNexNativeAd nativeAd;
    private WelreNexPostitial postitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);
        // A kind with no matching branch below falls through to the plain interstitial. The gdpr
        // kind also ends up with an interstitial.
        kind = getIntent().hasExtra(KIND) ? getIntent().getStringExtra(KIND) : "interstitial";
        // The default placement is "demo" for an interstitial and the kind's own name otherwise.
        // For example, kind "banner" gives placement "banner".
        placement = getIntent().hasExtra(PLACEMENT) ? getIntent().getStringExtra(PLACEMENT)
                : "interstitial".equals(kind) ? "demo" : kind;
        print("loading " + ("interstitial".equals(kind) ? "an interstitial" : kind) + " for placement " + placement);
        if ("banner".equals(kind)) {
            banner = new WelreNexBannerView(this);
            // The id lets the host find the banner again with findViewById(BANNER).
            banner.setId(BANNER);
            layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150));
        } else if ("native".equals(kind)) {
            View card = nativeCard();
            layout.addView(card);
            // Each binder id must be an id that nativeCard gave to one of its views.
            nativeAd = new WelreNexNativeAd(this, placement, listener, null, new InflatedWelreNexNativeViewBinderBuilder(card)
                    .titleId(TITLE).textId(TEXT).callToActionId(CALL_TO_ACTION).mainImageId(MEDIA).iconImageId(ICON)
                    .privacyInformationIconImageId(PRIVACY_ICON).build());
            // Loading starts here. Rendering waits for adLoaded, where nativeAd is set and
            // interstitial is null.
            nativeAd.loadAd();
        } else if ("postitial".equals(kind)) {
            // Nothing is loaded or shown here. The library shows the postitial once the user
            // leaves the app.
            postitial = new WelreNexPostitial(this, placement, listener, new HashMap<String, String>(),
                    GDPR.DOES_NOT_APPLY, GDPRConsent.CONSENTED);
        } else if ("gdpr".equals(kind)) {
            // Timing analysis on, as WelreNexAdapter turns it on: the reporter writes a report of
            // each request under external storage (welrenex/timings).
            ReflectedTimingsReporter.getInstance().setContext(this);
            Map<String, String> metaData = new HashMap<String, String>();
            metaData.put("AGE", "33");
            // GDPR applies and consent is given. The metadata sends AGE "33".
            interstitial = new WelreNexInterstitialAd(this, placement, listener, null, metaData, GDPR.APPLIES,
                    GDPRConsent.CONSENTED);
        } else {
            // Interstitials have no per-view attach, so onResume attaches them through the static
            // attach.
            interstitial = new WelreNexInterstitialAd(this, placement, listener);
        }
    }

    /** The app's own native card, built in code. */
    private View nativeCard() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        int[] ids = {ICON, TITLE, TEXT, MEDIA, CALL_TO_ACTION, PRIVACY_ICON};
        for (int id : ids) {
            View view = id == ICON || id == PRIVACY_ICON ? new ImageView(this) : id == MEDIA ? new FrameLayout(this) : new TextView(this);
            view.setId(id);
            card.addView(view);
        }
        return card;
    }

    /**
     * Field initializers run at construction, so the listener already exists when onCreate passes
     * it on.
     */
    private final AdEventsListener listener = new AdEventsListener() {
        @Override
        public void adLoaded() {
            print("adLoaded");
            // The interstitial is checked first, so it covers both the interstitial and gdpr
            // kinds. For banner and postitial, adLoaded only prints.
            if (interstitial != null) {
                interstitial.presentIfLoaded();
            } else if (nativeAd != null) {
                nativeAd.renderAd();
            }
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
        public void videoCompleted(boolean skipped) {
            print("videoCompleted " + skipped);
        }

        @Override
        public void adDismissed() {
            print("adDismissed");
        }

        @Override
        public void adClicked() {
            print("adClicked");
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // This branch order must match onPause, so each resume and pause acts on the same object.
        if (banner != null) {
            banner.onAttached(this);
            // The banner is attached before loading and reloaded on every resume. It refreshes
            // every 30 seconds.
            banner.loadAd(placement, 30, listener);
        } else if (nativeAd != null) {
            nativeAd.onAttached(this);
        } else if (postitial != null) {
            postitial.onAttached(this);
        } else {
            WelreNexInterstitialAd.attach(this);
        }
    }

    @Override
    protected void onPause() {
        // Detaching happens before super.onPause, mirroring the order used in onResume.
        if (banner != null) {
            banner.onDetached();
        } else if (nativeAd != null) {
            nativeAd.onDetached();
        } else if (postitial != null) {
            postitial.onDetached();
        } else {
            WelreNexInterstitialAd.detach();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // An expanded banner collapses first.
        if (banner == null || !banner.backPressed()) {
            super.onBackPressed();
        }
    }

    private void print(String line) {
        // The list is synchronized because ExampleApp reads it while this activity's callbacks add
        // to it.
        heard.add(line);
        System.out.println("example: " + line);
    }
}

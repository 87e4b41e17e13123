// Plain stand-in for the Open Measurement SDK (com.iab.omid.library.iqzone), written for this project: only what the project's code uses.
package com.iab.omid.library.iqzone.adsession;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * One measured showing of an ad: the view it is shown in, the views allowed to cover it (such as
 * a close button), and whether measuring has started or finished. The stand-in measures nothing;
 * it only keeps this state.
 */
public final class AdSession {

    private final AdSessionConfiguration configuration;
    private final AdSessionContext context;
    private final List<View> friendlyObstructions = new ArrayList<View>();
    private View adView;
    private boolean started;
    private boolean finished;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        return new AdSession(configuration, context);
    }

    public void registerAdView(View adView) {
        if (!finished) {
            this.adView = adView;
        }
    }

    public void addFriendlyObstruction(View view) {
        if (!finished && view != null && !friendlyObstructions.contains(view)) {
            friendlyObstructions.add(view);
        }
    }

    public void start() {
        if (!finished) {
            started = true;
        }
    }

    /**
     * Ends the session and lets go of its views.
     */
    public void finish() {
        finished = true;
        adView = null;
        friendlyObstructions.clear();
    }
}

/*
 * Plain stand-in for the Mintegral SDK, written for this project (not the vendor's code).
 * No network: a load answers with campaigns built from the unit id.
 */
package com.mintegral.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads native campaigns for the unit named in its properties. load reports to the listener
 * later, on the main looper; registerView makes a view report clicks on a campaign.
 */
public class MtgNativeHandler {

    private static final String UNIT_ID = "unit_id";
    private static final String AD_NUM = "ad_num";

    private final Map<String, Object> properties;
    private final List<NativeListener.Template> templates = new ArrayList<NativeListener.Template>();
    private volatile NativeListener.NativeAdListener adListener;
    private volatile NativeListener.NativeTrackingListener trackingListener;

    public MtgNativeHandler(Map<String, Object> properties, Context context) {
        this.properties = properties != null ? properties : new HashMap<String, Object>();
    }

    /** A fresh, changeable property map for a native request on the given unit. */
    public static Map<String, Object> getNativeProperties(String unitId) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(UNIT_ID, unitId);
        return properties;
    }

    public void addTemplate(NativeListener.Template template) {
        templates.add(template);
    }

    public void setAdListener(NativeListener.NativeAdListener listener) {
        this.adListener = listener;
    }

    /**
     * This listener is kept but never called in this stub, unlike Mintegral, which reports click
     * tracking through it.
     */
    public void setTrackingListener(NativeListener.NativeTrackingListener listener) {
        this.trackingListener = listener;
    }

    /**
     * Builds the answer (one campaign unless "ad_num" or a template asks for more) and hands it to
     * the listener set at that time, on the main looper.
     */
    public void load() {
        final String unitId = String.valueOf(properties.get(UNIT_ID));
        int count = 1;
        int templateType = 0;
        if (!templates.isEmpty()) {
            NativeListener.Template template = templates.get(templates.size() - 1);
            templateType = template.getType();
            count = Math.max(1, template.getAdNum());
        }
        Object adNum = properties.get(AD_NUM);
        if (adNum instanceof Number && ((Number) adNum).intValue() > 0) {
            count = ((Number) adNum).intValue();
        }
        final List<Campaign> campaigns = new ArrayList<Campaign>();
        for (int i = 0; i < count; i++) {
            campaigns.add(new Campaign(unitId, i));
        }
        final int type = templateType;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NativeListener.NativeAdListener listener = adListener;
                if (listener != null) {
                    listener.onAdLoaded(campaigns, type);
                }
            }
        });
    }

    /** A click on the view is reported as a click on the campaign to the listener of that time. */
    public void registerView(View view, final Campaign campaign) {
        if (view == null) {
            return;
        }
        // This replaces the view's click listener and only reports onAdClick; Mintegral also opens
        // the ad's target.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NativeListener.NativeAdListener listener = adListener;
                if (listener != null) {
                    listener.onAdClick(campaign);
                }
            }
        });
    }
}

/*
 * Plain stand-in for the Smaato SDK, written for this project (not the vendor's code).
 * No network: a request is always filled.
 */
package com.smaato.soma.nativead;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.smaato.soma.AdSettings;
import com.smaato.soma.ErrorCode;

/**
 * A native ad for one ad space. asyncLoadNativeType names the kind and the listener;
 * asyncLoadNewBanner then answers later on the main looper with a response view (title, text,
 * icon, call to action) whose values are plain values built from the ad space. bindAdResponse
 * puts those values into the views the app handed over, or, when it handed over none, shows the
 * response in the main layout. A click on the call to action or a registered view opens the ad's
 * address as a view intent.
 */
public class NativeAd {

    /** The kind of native ad asked for. */
    public enum NativeType {
        APP_WALL
    }

    /** Told of the answer to a native request. */
    public interface NativeAdTypeListener {
        void onAdResponse(ViewGroup response);

        void onError(ErrorCode errorCode, String message);
    }

    private final Context context;
    private final AdSettings adSettings = new AdSettings();
    private RelativeLayout mainLayout;
    private TextView titleView;
    private View boundTitleView;
    private TextView textView;
    private ImageView iconImageView;
    private Button clickToActionButton;
    private int titleTextSize;
    private int width;
    private int height;
    private NativeType nativeType;
    private volatile NativeAdTypeListener typeListener;
    private boolean impressionRegistered;

    public NativeAd(Activity activity) {
        this.context = activity;
        this.titleView = new TextView(activity);
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public RelativeLayout getMainLayout() {
        return mainLayout;
    }

    public void setMainLayout(RelativeLayout mainLayout) {
        this.mainLayout = mainLayout;
    }

    /** The title view of the response (or the one the app set, when that is a text view). */
    public TextView getTitleView() {
        return titleView;
    }

    public void setTitleView(View view) {
        this.boundTitleView = view;
        if (view instanceof TextView) {
            this.titleView = (TextView) view;
        }
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setIconImageView(ImageView iconImageView) {
        this.iconImageView = iconImageView;
    }

    public void setClickToActionButton(Button button) {
        this.clickToActionButton = button;
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openClickAddress();
                }
            });
        }
    }

    public void setTitleTextSize(int size) {
        this.titleTextSize = size;
    }

    public void setWidthWithoutDensity(int width) {
        this.width = width;
    }

    public void setHeightWithoutDensity(int height) {
        this.height = height;
    }

    public void asyncLoadNativeType(NativeType type, NativeAdTypeListener listener) {
        this.nativeType = type;
        this.typeListener = listener;
    }

    private String base() {
        return "https://smaato.example/native/" + adSettings.getAdspaceId();
    }

    private String title() {
        return "Smaato ad " + adSettings.getAdspaceId();
    }

    private String text() {
        return "Native ad for ad space " + adSettings.getAdspaceId();
    }

    private String callToAction() {
        return "Open";
    }

    private String iconUrl() {
        return base() + "/icon.png";
    }

    private String clickAddress() {
        return base() + "/click";
    }

    /** Builds the response view and hands it to the listener, later on the main looper. */
    public void asyncLoadNewBanner() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NativeAdTypeListener l = typeListener;
                if (l == null) {
                    return;
                }
                LinearLayout response = new LinearLayout(context);
                response.setOrientation(LinearLayout.VERTICAL);
                ImageView icon = new ImageView(context);
                fillIcon(icon);
                response.addView(icon, new LinearLayout.LayoutParams(
                        width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT,
                        height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT));
                titleView.setText(title());
                if (titleTextSize > 0) {
                    titleView.setTextSize(titleTextSize);
                }
                if (titleView.getParent() == null) {
                    response.addView(titleView);
                }
                TextView text = new TextView(context);
                text.setText(text());
                response.addView(text);
                Button cta = new Button(context);
                cta.setText(callToAction());
                cta.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openClickAddress();
                    }
                });
                response.addView(cta);
                l.onAdResponse(response);
            }
        });
    }

    private void fillIcon(ImageView icon) {
        // A grey square stands in for the icon, and its address only goes into the content
        // description; the real SDK loads the icon image itself.
        icon.setImageDrawable(new ColorDrawable(Color.LTGRAY));
        icon.setContentDescription(iconUrl());
    }

    /**
     * Puts the ad's values into the views the app set; when it set none, shows the response in
     * the main layout.
     */
    public void bindAdResponse(ViewGroup response) {
        boolean bound = false;
        if (boundTitleView instanceof TextView) {
            ((TextView) boundTitleView).setText(title());
            bound = true;
        } else if (boundTitleView != null) {
            boundTitleView.setContentDescription(title());
            bound = true;
        }
        if (textView != null) {
            textView.setText(text());
            bound = true;
        }
        if (iconImageView != null) {
            fillIcon(iconImageView);
            bound = true;
        }
        if (clickToActionButton != null) {
            clickToActionButton.setText(callToAction());
            bound = true;
        }
        if (!bound && mainLayout != null && response != null && response.getParent() != mainLayout) {
            if (response.getParent() instanceof ViewGroup) {
                ((ViewGroup) response.getParent()).removeView(response);
            }
            mainLayout.addView(response);
        }
    }

    public void registerViewForInteraction(View view) {
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openClickAddress();
                }
            });
        }
    }

    /** Counts the impression once; nothing is sent anywhere. */
    public void registerImpression() {
        impressionRegistered = true;
    }

    private void openClickAddress() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickAddress()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // nothing on the device opens the address
        }
    }
}

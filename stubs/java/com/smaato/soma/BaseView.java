/*
 * Plain stand-in for the Smaato SDK, written for this project (not the vendor's code).
 */
package com.smaato.soma;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The view that shows an ad; BannerStateListener is told which one opened its landing page. */
public class BaseView extends FrameLayout {

    public BaseView(Context context) {
        super(context);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

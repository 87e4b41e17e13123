/*
 * Hosts a single banner view that fills the layout, and triggers its showIfLoaded once the holder
 * is on screen. Each constructor registers an attach listener that acts on the first attach where
 * a banner is set. setShowable replaces any earlier child. It also calls showIfLoaded at once if
 * the holder already has a window, so a banner set before or after attaching gets one immediate
 * attempt.
 */
package com.welrenex.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import welrenex.Logger;
import welrenex.LoggerFactory;

/**
 * Holds one banner and calls showIfLoaded the first time the holder is attached to a window with a
 * banner set.
 */
public class WaitToShowViewHolder extends RelativeLayout {
	
	private static final Logger LOG = LoggerFactory.getLogger(WaitToShowViewHolder.class);
	
	private WelreNexBannerView showable;
	
	public WaitToShowViewHolder(Context context) {
		super(context);
		
		addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
			
			@Override
			public void onViewDetachedFromWindow(View view) {
				
			}
			
			@Override
			public void onViewAttachedToWindow(View view) {
				if (showable != null) {
					LOG.debug("showing if loaded");
					showable.showIfLoaded();
					
					// Once a banner has been shown, the listener removes itself, so later
					// reattachments never trigger showIfLoaded again.
					removeOnAttachStateChangeListener(this);
				}
			}
		});
	}
	
	public WaitToShowViewHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
			
			@Override
			public void onViewDetachedFromWindow(View view) {
				
			}
			
			@Override
			public void onViewAttachedToWindow(View view) {
				// With no banner set yet, the listener stays registered and waits for a later
				// attach.
				if (showable != null) {
					LOG.debug("showing if loaded");
					showable.showIfLoaded();
					
					removeOnAttachStateChangeListener(this);
				}
			}
		});
	}
	
	public WaitToShowViewHolder(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
			
			@Override
			public void onViewDetachedFromWindow(View view) {
				
			}
			
			@Override
			public void onViewAttachedToWindow(View view) {
				if (showable != null) {
					LOG.debug("showing if loaded");
					showable.showIfLoaded();
					
					removeOnAttachStateChangeListener(this);
				}
			}
		});
	}

	public void setShowable(WelreNexBannerView showable) {
		// Only one child is kept, so a previously set banner is removed before the new one is
		// added.
		removeAllViews();
		this.showable = showable;
		addView(showable, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));		
		// A non-null window token means the holder is already attached, so the listener will not
		// fire for this attachment. The listener is not removed here, so if it is still
		// registered, a later reattachment calls showIfLoaded again.
		if (getWindowToken() != null) {
			LOG.debug("showing if loaded");
			showable.showIfLoaded();
		}
	}

}

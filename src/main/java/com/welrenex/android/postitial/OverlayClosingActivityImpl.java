/*
 * A minimal OverlayClosingActivity that returns null for the display flow and for the listeners,
 * and a new, empty registry of ad items as its connections.
 */
package com.welrenex.android.postitial;

import welrenex.AdItem;
import welrenex.BaseAdController;
import welrenex.DisplayFlow;
import welrenex.Logger;
import welrenex.LoggerFactory;
import welrenex.Registry;

import java.util.Set;

public class OverlayClosingActivityImpl extends OverlayClosingActivity {

	private static final Logger log = LoggerFactory.getLogger(OverlayClosingActivityImpl.class);
	
	@Override
	protected DisplayFlow getDisplayFlow() {
		return null;
	}

	@Override
	protected Set<BaseAdController<?>> getListeners() {
		return null;
	}
	
	
	@Override
	protected Set<? extends AdItem> getConnections() {
		return new Registry<AdItem>();
	}

}

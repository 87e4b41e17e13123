/*
 * Receives a loaded native content ad and builds a full-size layer, a start callback, click
 * tracking and a close listener around it. It wraps these in an AdMobRefreshedBannerAd and hands
 * that to the waiting loader through the shared result holder.
 */
package welrenex;

import android.widget.RelativeLayout;

import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.welrenex.android.context.module.admob.AdMobRefreshedBannerAd;

import java.util.HashMap;
import java.util.Map;

class ContentAdListener implements NativeContentAd.OnContentAdLoadedListener {

	final AdMobAdLoader outer;
	final boolean ignoreLayout;
	final Map params;
	final AdResultHolder future;
	
	/**
	 * Kept so ContentAdDestroyTask can destroy the ad later; each load overwrites it.
	 */
	NativeContentAd contentAd;
	NativeContentAdView contentAdView;
	
	ContentAdListener(AdMobAdLoader outer, boolean x, Map params, AdResultHolder future) {
		
		this.outer = outer;
		
		this.ignoreLayout = x;
		this.params = params;
		this.future = future;
	}
        		
		
		@Override
        public void onContentAdLoaded(NativeContentAd ad) {
			
			contentAd = ad;
			
			AdMobAdLoader.log.info("Content ad received");
			
			final RelativeLayout layer = new RelativeLayout(outer.context);
			
			layer.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
			
			Callback2<Void, PlacementType> onStart = new ContentAdStartCallback(this, ad, layer);
			
			long time = System.currentTimeMillis();
			
			
			final PropertyStates states = new PropertyStates(new HashMap<>(params));

			// The click listener is set on the loader's single shared view, so each new content ad
			// replaces the previous ad's listener and states.
			outer.contentAdView.setOnClickListener(new ContentAdClickListener(this, states));

			AdMobRefreshedBannerAd officialAd = new AdMobRefreshedBannerAd(time,  onStart, new ViewAdView(outer.deviceInfo, layer), states, new ContentAdLifecycleListener(this, layer), ad);
	
			// future is the holder loadNativeAd waits on; setting it wakes that thread with this
			// ad.
			future.set(officialAd);
		}
}

/*
 * Immutable result that pairs a LoadedAd2 and an AdUnit with an integer ad type, all set once in
 * the constructor and exposed through getters as an AdResult.
 */
package com.welrenex.engine.loader;

import welrenex.AdResult;
import welrenex.AdUnit;
import welrenex.LoadedAd2;

public class LoadedAd implements AdResult {
	
	private final int adType;
	
	public LoadedAd(LoadedAd2 refreshedAd, AdUnit terminationType, int adType){
		this.adType = adType;
		this.refreshedAd = refreshedAd;
		this.terminationType = terminationType;
	}

	private final LoadedAd2 refreshedAd;
	private final AdUnit terminationType;

	public int getAdType() {
		return adType;
	}

	public AdUnit getTerminationType() {
		return terminationType;
	}
	public LoadedAd2 getRefreshedAd() {
		return refreshedAd;
	}
}

// Plain stand-in for the Unity Ads SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.unity3d.ads;

public interface IUnityAdsListener {

	void onUnityAdsReady(String placementId);

	void onUnityAdsStart(String placementId);

	void onUnityAdsFinish(String placementId, UnityAds.FinishState result);

	void onUnityAdsError(UnityAds.UnityAdsError error, String message);
}

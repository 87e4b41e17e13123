// Plain stand-in for the AdColony SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.adcolony.sdk;

public interface AdColonyRewardListener {

	void onReward(AdColonyReward reward);
}

package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK, which is not rebuilt here: receives the result of loadAd.
 */
public abstract class AdListener {

	public void onAdLoaded() {
	}//onAdLoaded.

	public void onAdFailedToLoad(int errorCode) {
	}//onAdFailedToLoad.

}//class AdListener

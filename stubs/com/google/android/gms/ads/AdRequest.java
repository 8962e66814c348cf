package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK, which is not rebuilt here: an empty ad request.
 */
public class AdRequest {

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}//build.

	}//class Builder

}//class AdRequest

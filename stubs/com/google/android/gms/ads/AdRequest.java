/*
 * Stand-in for the ad service's AdRequest (Google Mobile Ads), which is not rebuilt here. It
 * carries nothing; AdView's stand-in loads no ad.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}

/*
 * Stand-in for the ad service's AdView (Google Mobile Ads), which is not rebuilt here. It is a
 * plain empty view that the layouts inflate; it shows no ad and makes no network call.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest) {
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}

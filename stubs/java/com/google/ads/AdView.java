/*
 * Stand-in for the AdMob ads library (com.google.ads), which cannot be had here: a plain view of
 * the ad's size that says it is an ad. There is no ad network, so loadAd shows the ad unit the
 * request was made for instead of an ad.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The library's AdView extends RelativeLayout, not TextView, so TextView methods on it exist only
 * here.
 */
public class AdView extends TextView {
	private final AdSize size;
	private final String adUnitId;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		this.size = size;
		this.adUnitId = adUnitId;
		setBackgroundColor(Color.rgb(255, 204, 0));
		setTextColor(Color.BLACK);
		setGravity(Gravity.CENTER);
		setText("Ad");
	}

	public void loadAd(AdRequest request) {
		setText("Ad (" + adUnitId + ")");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (size.width * density), widthMeasureSpec),
				resolveSize((int) (size.height * density), heightMeasureSpec));
	}
}

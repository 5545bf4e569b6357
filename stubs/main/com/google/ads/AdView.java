/*
 * Stand-in for the ad service's banner view. The ad service is not rebuilt here: this plain view
 * group only lets a layout hold the banner and the app's code call it. A loaded banner is a grey
 * strip with the word "Ad".
 */
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		if (getChildCount() == 0) {
			TextView banner = new TextView(getContext());
			banner.setText("Ad");
			banner.setGravity(Gravity.CENTER);
			banner.setBackgroundColor(Color.LTGRAY);
			banner.setTextColor(Color.BLACK);
			addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, 50));
		}
	}

	public void destroy() {
	}
}

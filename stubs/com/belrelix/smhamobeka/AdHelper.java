package com.belrelix.smhamobeka;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not available here: no ad is loaded, and the ad layout
 * stays hidden.
 */
public final class AdHelper {
	private AdHelper() {
	}

	public static void initialize() {
	}

	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	public static void reset() {
	}
}

package com.belrelix.smhamobeka;

import android.content.Context;

/**
 * The app's label, for texts that name the app.
 */
public final class AppLabels {
	private AppLabels() {
	}

	/** The app label's string resource. */
	public static int getAppNameResId(Context context) {
		int label = context.getApplicationInfo().labelRes;
		return label != 0 ? label : R.string.app_name;
	}

	/** The text of a label resource; the package manager's label when there is none. */
	public static String getLabel(Context context, int resId) {
		if (resId <= 0) {
			return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}
		return context.getString(resId);
	}
}

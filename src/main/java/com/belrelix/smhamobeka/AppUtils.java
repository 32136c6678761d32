package com.belrelix.smhamobeka;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppUtils {
	private AppUtils() {
	}

	/**
	 * The app's versionName, or "" when the package manager cannot tell it.
	 */
	public static String getAppVersion(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return version == null ? "" : version;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}

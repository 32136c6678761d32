/*
 * Enables multidex when the base context is attached, then in onCreate caches the resources and
 * application context in static fields and initialises the ad helper.
 */
package com.belrelix.smhamobeka;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {
	private static Context appContext;
	private static Resources resources;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install must run here, before classes from secondary dex files are loaded.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		resources = getResources();
		appContext = getApplicationContext();
		AdHelper.initialize();
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getAppContext() {
		return appContext;
	}
}

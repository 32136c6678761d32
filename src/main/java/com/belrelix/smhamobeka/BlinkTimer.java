package com.belrelix.smhamobeka;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped (the paused time label blinks
 * with it).
 */
public class BlinkTimer {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/**
	 * Starts ticking; calling it while running leaves one tick going.
	 */
	public void start() {
		handler.removeCallbacks(repeat);
		handler.postDelayed(repeat, INTERVAL_MS);
	}

	public void stop() {
		handler.removeCallbacks(repeat);
	}
}

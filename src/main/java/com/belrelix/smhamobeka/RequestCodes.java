package com.belrelix.smhamobeka;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. A PendingIntent made again with the same code and an equal
 * intent comes back with its old extras, so every call gets a new code, and the counter starts
 * from the clock so that codes do not repeat after the app restarts.
 */
public final class RequestCodes {
	private static final AtomicInteger counter = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

	private RequestCodes() {
	}

	public static int next() {
		return counter.incrementAndGet();
	}
}

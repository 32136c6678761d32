package com.belrelix.smhamobeka;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the components bound to it.
 */
public class ServiceBinder<S> extends Binder {
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		serviceRef = new WeakReference<>(service);
	}
}

/*
 * Binder a bound service hands to its clients so they can reach the service object in the same
 * process through serviceRef.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns. It holds only a weak reference to the service, so a client
 * that outlives the service gets null from serviceRef.get().
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}

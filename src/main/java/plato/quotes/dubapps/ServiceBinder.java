/*
 * Wraps a service in a Binder through a weak reference; clients call serviceRef.get(), which
 * yields null once the service has been collected.
 */
package plato.quotes.dubapps;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind to it, without keeping the service alive.
 */
public class ServiceBinder<T> extends Binder {

	final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}

/*
 * Hands out increasing request codes from one counter shared across threads; the first call
 * returns 1001.
 */
package plato.quotes.dubapps;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one on every call, so no PendingIntent replaces another.
 */
public final class RequestCodes {

	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}

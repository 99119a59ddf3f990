package plato.quotes.dubapps;

import android.app.Activity;

/**
 * Stand-in for the ad network, which this build has none of: no ad is requested or shown, and
 * every ad container stays empty.
 */
public final class AdLoader {

	private AdLoader() {
	}

	public static void release(Activity activity) {
	}
}

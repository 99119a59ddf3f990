package plato.quotes.dubapps;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this build has none of: no ad is requested or shown, and
 * every ad container stays empty.
 */
public final class AdLoader {

	private AdLoader() {
	}

	public static void release(Activity activity) {
	}

	/** The content banner: the stand-in shows none, so the container stays empty. */
	public static void loadBanner(Activity activity, LinearLayout container) {
	}
}

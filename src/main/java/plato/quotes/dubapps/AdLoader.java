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

	/** Would show the content banner in the given container; the stand-in leaves it empty. */
	public static void loadBanner(Activity activity, LinearLayout container) {
	}
}

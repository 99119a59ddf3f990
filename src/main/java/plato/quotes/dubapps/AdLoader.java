/*
 * Gives the app's ad calls as no-ops, except that showInterstitial runs the launcher straight
 * away, so screens keep their ad calls and navigation still happens.
 */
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

	/** Would put a banner into the container; the stand-in leaves it empty. */
	public static void loadBanner(Activity activity, LinearLayout container) {
	}

	/** Would show an interstitial before the next screen; with none, the screen opens at once. */
	public static void showInterstitial(Activity activity, ActivityLauncher launcher) {
		// Runs on the caller's thread before this method returns, so the next screen is opened
		// synchronously.
		launcher.run();
	}

	/** Would let an interstitial show again after the screen restarts. */
	public static void reset() {
	}
}

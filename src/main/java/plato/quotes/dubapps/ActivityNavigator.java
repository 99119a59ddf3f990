/*
 * Starts an intent's screen from a given screen, giving the other screens one shared place that
 * opens new screens.
 */
package plato.quotes.dubapps;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens another screen of the app from a screen.
 */
public final class ActivityNavigator {

	private ActivityNavigator() {
	}

	public static void startActivity(Activity from, Intent intent) {
		from.startActivity(intent);
	}
}

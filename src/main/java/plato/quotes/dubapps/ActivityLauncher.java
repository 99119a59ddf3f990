/*
 * Wraps a screen and the intent it should start in a Runnable, so that AdLoader.showInterstitial
 * can open the next screen once its own step has finished.
 */
package plato.quotes.dubapps;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a screen once the step before it (AdLoader.showInterstitial) is done.
 */
public class ActivityLauncher implements Runnable {

	private final Activity activity;
	private final Intent intent;

	public ActivityLauncher(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		ActivityNavigator.startActivity(activity, intent);
	}
}

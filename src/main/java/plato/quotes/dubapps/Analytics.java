/*
 * Writes each analytics call as one info line in the Android log, so screens can report events,
 * features and screen starts and stops with no other effect.
 */
package plato.quotes.dubapps;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics service, which this build has none of: each event is written to the
 * log under the tag "Analytics" and goes nowhere else.
 */
public final class Analytics {

	private static final String TAG = "Analytics";

	private Analytics() {
	}

	public static void trackEvent(String category, String action, String label) {
		Log.i(TAG, "event " + category + " / " + action + " / " + label);
	}

	public static void trackFeature(String feature) {
		Log.i(TAG, "feature " + feature);
	}

	public static void onActivityCreated(Activity activity) {
		// Logs the simple class name, so two screens of the same class write the same line.
		Log.i(TAG, "created " + activity.getClass().getSimpleName());
	}

	public static void startScreen(Activity activity, String title) {
		Log.i(TAG, "screen start " + title);
	}

	public static void stopScreen(Activity activity) {
		Log.i(TAG, "screen stop " + activity.getClass().getSimpleName());
	}

	public static void logLegacyEvent(String category, String action, String labelOrNull) {
		// String concatenation writes a null label as the text null.
		Log.i(TAG, "legacy event " + category + " / " + action + " / " + labelOrNull);
	}
}

/*
 * Both lookups share one index: resolveThemeId finds a class name in one array, and getAppName
 * reads the same position of the titles array, so the two must list screens in the same order.
 */
package plato.quotes.dubapps;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;

/**
 * Finds a screen among the entries of the app's first screen: its index in
 * R.array.activity_000_classes (-1 when it is not listed), and the title at that index.
 */
public final class ThemeResolver {

	private ThemeResolver() {
	}

	public static int resolveThemeId(Activity activity) {
		// Uses the runtime class, so a subclass is looked up by its own name.
		return resolveThemeId(activity, activity.getClass().getName());
	}

	public static int resolveThemeId(Context context, String className) {
		return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
	}

	public static String getAppName(Context context, int id) {
		String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		// -1 or an index past the titles array falls back to app_name.
		return id >= 0 && id < titles.length ? titles[id] : context.getString(R.string.app_name);
	}
}

/*
 * Static checks and one launcher for wallpaper intents; the checks resolve intents against the
 * package manager through the application instance, so they need no activity.
 */
package plato.quotes.dubapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * What this device offers for setting a photo as wallpaper besides the app's own WallpaperManager
 * call: an app that takes a photo through the "set as" (ATTACH_DATA) intent, and, when there is
 * none, the device's own wallpaper picker.
 */
public final class WallpaperSupport {

	private WallpaperSupport() {
	}

	/** Whether an app on this device takes a photo through the "set as" intent. */
	public static boolean prefersAttachIntent() {
		Intent attach = new Intent(Intent.ACTION_ATTACH_DATA).setType("image/*");
		return isHandled(AndromoApplication.getInstance(), attach);
	}

	/** Whether the device has a wallpaper picker to fall back on. */
	public static boolean canShowFallback() {
		return isHandled(AndromoApplication.getInstance(), new Intent(Intent.ACTION_SET_WALLPAPER));
	}

	/** Opens the device's wallpaper picker. */
	public static void showFallback(Activity activity) {
		// Wrapped in a chooser titled with set_as_chooser_title, so the user picks when several
		// pickers exist.
		activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
				activity.getString(R.string.set_as_chooser_title)));
	}

	private static boolean isHandled(Context context, Intent intent) {
		// resolveActivity returns null when no activity matches the intent.
		return intent.resolveActivity(context.getPackageManager()) != null;
	}
}

package plato.quotes.dubapps;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Builds and starts the intents that hand work to other apps.
 */
public final class IntentHelper {

	private IntentHelper() {
	}

	public static void sendEmail(Context context, String to, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Whether this device cannot take a wallpaper from the app: it has no wallpaper, or a policy
	 * forbids setting one.
	 */
	public static boolean isWallpaperUnsupported() {
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(AndromoApplication.getInstance());
		return (Build.VERSION.SDK_INT >= 23 && !wallpaperManager.isWallpaperSupported())
				|| (Build.VERSION.SDK_INT >= 24 && !wallpaperManager.isSetWallpaperAllowed());
	}
}

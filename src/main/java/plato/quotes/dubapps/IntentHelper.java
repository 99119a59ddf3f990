/*
 * Builds intents for email, web links, links to this app's own screens and text messages, and
 * checks whether a wallpaper may be set. sendEmail and openUrl add FLAG_ACTIVITY_NEW_TASK, which
 * starting from a non-activity context needs.
 */
package plato.quotes.dubapps;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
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

	/** The extra naming a page under the screen's asset folder, e.g. "/more.html", to open first. */
	public static final String NAVIGATION_PAGE = "plato.quotes.dubapps.NAVIGATION_PAGE";

	/**
	 * Opens a link to a screen of this app, andromo://ClassName/page.html, as that screen with the
	 * page in its NAVIGATION_PAGE extra; false when no screen of that name takes it.
	 */
	public static boolean openUriExternally(Context context, Uri uri) {
		Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + uri.getHost());
		String page = uri.getPath();
		if (page != null && !page.equals("") && !page.equals("/")) {
			intent.putExtra(NAVIGATION_PAGE, page);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** The intent that hands an sms: or smsto: link to a messaging app, its body text as sms_body. */
	public static Intent createIntent(Uri uri, String scheme) {
		String recipients = uri.getSchemeSpecificPart();
		int query = recipients.indexOf('?');
		// For smsto:555?body=Hi the scheme-specific part is 555?body=Hi, so the recipient is 555
		// and the body is Hi; without a ? the whole part is the recipient.
		Intent intent = new Intent(Intent.ACTION_SENDTO,
				Uri.fromParts(scheme, query < 0 ? recipients : recipients.substring(0, query), null));
		if (query >= 0) {
			String body = Uri.parse(recipients.substring(query)).getQueryParameter("body");
			if (body != null) {
				intent.putExtra("sms_body", body);
			}
		}
		return intent;
	}

	/**
	 * Whether this device cannot take a wallpaper from the app: it has no wallpaper, or a policy
	 * forbids setting one.
	 */
	public static boolean isWallpaperUnsupported() {
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(AndromoApplication.getInstance());
		// The version checks guard methods that do not exist before API 23 and 24; on older
		// devices this always returns false.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !wallpaperManager.isWallpaperSupported())
				|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !wallpaperManager.isSetWallpaperAllowed());
	}
}

/*
 * Static checks on a Uri's scheme, plus conversions of a link to text or to a dial Uri.
 */
package plato.quotes.dubapps;

import android.net.Uri;

/**
 * Tells the kinds of link a web page holds apart, and how a link reads in a message.
 */
public final class UriChecks {

	private UriChecks() {
	}

	/** A link to a screen of this app: andromo://ClassName/page.html. */
	public static boolean isAppUri(Uri uri) {
		// Schemes are compared exactly, so only lower-case "andromo" counts.
		return "andromo".equals(uri.getScheme());
	}

	/** A page the WebView shows itself, even when the screen hands its other links to outside apps. */
	public static boolean isWebUri(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
	}

	/** The link as a reader knows it: escapes decoded, e.g. "mailto:a b@example.com". */
	public static String toDisplayString(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** A web address without its http:// or https:// part, e.g. "example.com/page". */
	public static String shortenDisplayString(String displayString) {
		int schemeEnd = displayString.indexOf("://");
		// Only the first "://" is cut; a string without one, e.g. "mailto:x", is returned whole.
		return schemeEnd >= 0 ? displayString.substring(schemeEnd + 3) : displayString;
	}

	/** The tel: URI of the link's number, for the dialer; "tel://555-0100" gives "tel:555-0100". */
	public static Uri toDialUri(Uri uri) {
		String number = uri.getSchemeSpecificPart();
		while (number.startsWith("/")) {
			number = number.substring(1);
		}
		return Uri.fromParts("tel", number, null);
	}
}

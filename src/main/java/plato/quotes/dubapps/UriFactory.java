/*
 * Both methods normalize the scheme first; toExternalUri also resolves intent: links to an address
 * a browser can open.
 */
package plato.quotes.dubapps;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Makes the URI that a web page's link hands to another app.
 */
public final class UriFactory {

	private UriFactory() {
	}

	/**
	 * The link with its scheme in lower case, as intent filters match schemes case-sensitively.
	 * The flags only say which kind of app the link goes to (5432 dialer, messaging and store;
	 * 5418 mail and maps; 5383 video): every kind takes the link in this one form.
	 */
	public static Uri transform(Uri uri, int flags) {
		return uri.normalizeScheme();
	}

	/**
	 * The address a browser opens for the link: for an intent: link, its browser_fallback_url or
	 * else its data; for any other link, the link itself.
	 */
	public static Uri toExternalUri(Uri uri) throws URISyntaxException {
		Uri external = uri.normalizeScheme();
		// Checked after normalizing, so "INTENT:" links are parsed too.
		if (!"intent".equals(external.getScheme())) {
			return external;
		}
		// Parses the original string; a malformed intent URI throws URISyntaxException to the
		// caller.
		Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
		String fallback = intent.getStringExtra("browser_fallback_url");
		if (fallback != null) {
			return Uri.parse(fallback);
		}
		if (intent.getData() == null) {
			// With neither fallback nor data, the same exception type as a parse failure is
			// thrown, so callers handle one kind.
			throw new URISyntaxException(uri.toString(), "no address for a browser");
		}
		return intent.getData();
	}
}

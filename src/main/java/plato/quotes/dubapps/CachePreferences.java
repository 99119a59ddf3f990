/*
 * Exposes two fixed switches through static getters, so callers read them as they would read
 * settings; the class cannot be instantiated.
 */
package plato.quotes.dubapps;

/**
 * How the podcast lists treat the audio cache when they start; fixed for this app.
 */
public final class CachePreferences {

	/** Downloaded tracks are kept and played again from their files. */
	private static final boolean RETAIN_DOWNLOADED_FILES = true;
	/** Downloads still queued when the app stopped are started again. */
	private static final boolean DOWNLOAD_NEW_FILES = true;

	private CachePreferences() {
	}

	public static boolean retainDownloadedFiles() {
		return RETAIN_DOWNLOADED_FILES;
	}

	public static boolean downloadNewFiles() {
		return DOWNLOAD_NEW_FILES;
	}
}

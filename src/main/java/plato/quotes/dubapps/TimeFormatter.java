/*
 * Stateless helpers: times are cut to whole seconds and split into hours, minutes and seconds, and
 * byte counts go through Android's Formatter into caller-supplied format strings.
 */
package plato.quotes.dubapps;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times ("m:ss", "h:mm:ss") and download sizes for the podcast screens.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** A position in ms, e.g. 75000 gives "1:15". */
	public static String formatTime(int milliseconds) {
		// Integer division drops the milliseconds, so 75999 also gives "1:15".
		return formatSeconds(milliseconds / 1000);
	}

	/** A time in seconds, e.g. 754 gives "12:34" and 3723 gives "1:02:03". */
	public static String formatSeconds(int seconds) {
		int hours = seconds / 3600;
		// Minutes wrap at 60 because whole hours are printed separately: 3723 / 60 = 62, and 62 %
		// 60 = 2.
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			// Locale.US keeps ASCII digits whatever the device locale.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}

	/** The format (e.g. "Downloading %1$s of %2$s") with both byte counts as sizes. */
	public static String formatDownloadProgress(Context context, long done, long total, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, done), Formatter.formatShortFileSize(context, total));
	}

	/** The format (e.g. "Downloading %1$s") with the byte count as a size. */
	public static String formatDownloadSize(Context context, long done, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, done));
	}

	/** Bytes in kilobytes, which fit a ProgressBar's int. */
	public static int toProgressValue(long bytes) {
		// Integer division floors, e.g. 30000 bytes gives 29; a bar's progress and maximum must
		// both be converted this way.
		return (int) (bytes / 1024);
	}
}

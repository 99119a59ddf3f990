/*
 * Tries each pattern of FORMATS in order against the trimmed string, after normalising its offset,
 * and returns the first that parses, always in UTC and the US locale.
 */
package plato.quotes.dubapps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates of feeds and tracks: RFC 822 (RSS), ISO 8601 (Atom, ID3v2.4), a plain day, or a
 * year. currentDate() writes the first form, so parse() reads it back.
 */
public final class DateParser {

	/**
	 * SimpleDateFormat.parse reads a prefix and ignores what follows, so longer forms must come
	 * first; placed earlier, yyyy would read only the year of a full timestamp.
	 */
	private static final String[] FORMATS = {
			"EEE, dd MMM yyyy HH:mm:ss Z",
			"EEE, dd MMM yyyy HH:mm:ss zzz",
			"EEE, dd MMM yyyy HH:mm Z",
			"dd MMM yyyy HH:mm:ss Z",
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
			"yyyy-MM-dd'T'HH:mm:ssZ",
			"yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd",
			"yyyy"
	};

	private DateParser() {
	}

	public static String currentDate() {
		return format(FORMATS[0]).format(new Date());
	}

	/** The date in the string, or null when none of the forms reads it. */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		// ISO 8601's "Z" and "+hh:mm" offsets as the "+hhmm" that the Z pattern reads on every API level
		String date = text.trim().replaceFirst("(?<=\\d)Z$", "+0000").replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2");
		for (String pattern : FORMATS) {
			try {
				return format(pattern).parse(date);
			} catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}

	private static SimpleDateFormat format(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}

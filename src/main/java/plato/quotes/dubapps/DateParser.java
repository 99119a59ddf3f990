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

	private static final String[] FORMATS = {
			"EEE, dd MMM yyyy HH:mm:ss Z",
			"EEE, dd MMM yyyy HH:mm:ss zzz",
			"dd MMM yyyy HH:mm:ss Z",
			"yyyy-MM-dd'T'HH:mm:ssXXX",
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
		for (String pattern : FORMATS) {
			try {
				return format(pattern).parse(text.trim());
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

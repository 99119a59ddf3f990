/*
 * Checks that DateParser.parse turns RFC 822 and ISO 8601 texts with any offset into one instant,
 * that it reads back its own currentDate text, and that it returns null for text it cannot read or
 * for null.
 */
package plato.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DateParserTest {

	private static final long JUNE_1_2020_10H_UTC = 1591005600000L;

	@Test
	public void readsTheFeedFormsAndItsOwnCurrentDate() {
		// Each form below names the same instant, for example 12:00 at +0200 and 05:00 at -05:00
		// are both 10:00 UTC, so every getTime must match the constant.
		assertEquals(JUNE_1_2020_10H_UTC, DateParser.parse("Mon, 01 Jun 2020 10:00:00 +0000").getTime());
		assertEquals(JUNE_1_2020_10H_UTC, DateParser.parse("Mon, 01 Jun 2020 12:00 +0200").getTime());
		assertEquals(JUNE_1_2020_10H_UTC, DateParser.parse("2020-06-01T10:00:00Z").getTime());
		assertEquals(JUNE_1_2020_10H_UTC, DateParser.parse("2020-06-01T05:00:00.000-05:00").getTime());
		assertNotNull(DateParser.parse("2020"));

		// The start time is rounded down to a whole second, so the check still holds if the
		// currentDate text drops milliseconds.
		long before = System.currentTimeMillis() / 1000 * 1000;
		long now = DateParser.parse(DateParser.currentDate()).getTime();
		assertTrue(now >= before && now <= System.currentTimeMillis());
	}

	@Test
	public void unreadableTextGivesNull() {
		assertNull(DateParser.parse("soon"));
		assertNull(DateParser.parse(null));
	}
}

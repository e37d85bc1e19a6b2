/*
 * Exercises the DateFormatter helpers, which format and parse by pattern or by DateFormat style
 * and locale, in the default zone or in GMT. Also exercises the DateTimeHelper methods that move a
 * date to the start or end of its day, or join a date with a time. The date helper builds every
 * date in the default zone, so the expectations hold in whatever zone the test runs.
 */
package de.obvetec.util;

import static org.junit.Assert.*;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.stream.IntStream;

import org.junit.Test;

public class DateFormatterTest {

	private static final Locale US = Locale.US;

	/**
	 * Month is zero-based as in Calendar, so date(2021, 2, 7, ...) is 7 March.
	 */
	private static Date date(int year, int month, int day, int hour, int minute, int second, int millis) {
		Calendar cal = new GregorianCalendar(year, month, day, hour, minute, second);
		cal.set(Calendar.MILLISECOND, millis);
		return cal.getTime();
	}

	@Test
	public void formatAndParseByPatternStyleAndLocaleThreadSafely() throws ParseException {
		assertEquals("1970-01-01 00:00", DateFormatter.formatGMT("yyyy-MM-dd HH:mm", US, new Date(0)));
		// 01:00 GMT on the epoch day is 3600000 ms after the epoch.
		assertEquals(new Date(3600000), DateFormatter.parseGMT("yyyy-MM-dd HH:mm", US, "1970-01-01 01:00"));
		assertEquals("07.03.2021", DateFormatter.format("dd.MM.yyyy", Locale.GERMANY, date(2021, 2, 7, 0, 0, 0, 0)));
		assertEquals("März", DateFormatter.format("MMMM", Locale.GERMANY, date(2021, 2, 7, 0, 0, 0, 0)));
		try {
			// February 31 must be refused, so parsing is not lenient.
			DateFormatter.parse("yyyy-MM-dd", US, "2021-02-31");
			fail("not lenient");
		} catch (ParseException e) {
			// expected
		}
		Date noon = date(2021, 2, 7, 12, 30, 15, 0);
		// The value has zero milliseconds, so it survives a round trip through text that holds
		// only seconds.
		assertEquals(noon, DateFormatter.parse(DateFormat.MEDIUM, US, DateFormatter.format(DateFormat.MEDIUM, US, noon)));
		// many threads share the cached formats
		assertTrue(IntStream.range(0, 4000).parallel().allMatch(i -> {
			// Each i gives a distinct instant, i weeks plus i seconds after the epoch. For
			// example, i = 2 gives 1209600000 + 2000 = 1209602000 ms.
			Date d = new Date(i * 86400000L * 7 + i * 1000L);
			try {
				// The formatDate overload that takes an Object must give the same text as the one
				// that takes a Date.
				return d.equals(DateFormatter.parseGMT("yyyy-MM-dd HH:mm:ss", US, DateFormatter.formatGMT("yyyy-MM-dd HH:mm:ss", US, d)))
						&& DateFormatter.formatDate(DateFormat.SHORT, US, d).equals(DateFormatter.formatDate(DateFormat.SHORT, US, (Object) d));
			} catch (ParseException e) {
				return false;
			}
		}));
	}

	@Test
	public void parsingFallsBackThroughTheStyles() throws ParseException {
		Date day = date(2021, 2, 7, 0, 0, 0, 0);
		for (int style : new int[] {DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL}) {
			// With FULL as the limit, parseDateFormats reads text in every style from SHORT to
			// FULL.
			assertEquals(day, DateFormatter.parseDateFormats(DateFormat.FULL, US, DateFormatter.formatDate(style, US, day)));
		}
		try {
			// With SHORT as the limit, FULL text is refused, so styles beyond the given one are
			// not tried.
			DateFormatter.parseDateFormats(DateFormat.SHORT, US, DateFormatter.formatDate(DateFormat.FULL, US, day));
			fail("FULL is not tried");
		} catch (ParseException e) {
			// expected
		}
		Date time = DateFormatter.parseTime(DateFormat.MEDIUM, US, DateFormatter.formatTime(DateFormat.MEDIUM, US, date(1970, 0, 1, 14, 5, 9, 0)));
		String shortTime = DateFormatter.formatTime(DateFormat.SHORT, US, time);
		// SHORT text lacks seconds, so parseTimeFormats with MEDIUM must fall back and give what
		// parseTime with SHORT gives.
		assertEquals(DateFormatter.parseTime(DateFormat.SHORT, US, shortTime), DateFormatter.parseTimeFormats(DateFormat.MEDIUM, US, shortTime));
		assertEquals(time, DateFormatter.parseTimeFormats(DateFormat.MEDIUM, US, DateFormatter.formatTime(DateFormat.MEDIUM, US, time)));
		try {
			DateFormatter.parseTimeFormats(DateFormat.MEDIUM, US, "soon");
			fail();
		} catch (ParseException e) {
			// expected
		}
	}

	@Test
	public void beginAndEndOfDayAndDateWithTime() {
		Date day = date(2021, 2, 7, 10, 0, 0, 0);
		// The start of the day clears hours through milliseconds. The end of the day sets
		// 23:59:59.999.
		assertEquals(date(2021, 2, 7, 0, 0, 0, 0), DateTimeHelper.setBeginOfDay(day));
		assertEquals(date(2021, 2, 7, 23, 59, 59, 999), DateTimeHelper.setEndOfDay(day));
		// Only the time of day comes from the second date, and its milliseconds are dropped: 250
		// ms in, 0 out.
		assertEquals(date(2021, 2, 7, 14, 30, 15, 0),
				DateTimeHelper.combineDateAndTime(day, date(1999, 11, 31, 14, 30, 15, 250), US));
		// A null time returns the very same date object.
		assertSame(day, DateTimeHelper.combineDateAndTime(day, null, US));
	}
}

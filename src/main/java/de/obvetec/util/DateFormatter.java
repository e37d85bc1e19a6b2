package de.obvetec.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This is a wrapper for the Java SimpleDateFormat which is synchronized to be
 * used in a multithreaded environement.
 * 
 * A map of already initialized DateFormats is provided here. Each key is a
 * combination of the Locale object and a String of the format (or a style).
 * All instances of a DateFormat are locked before using them. This way the
 * format objects are shared and do not need to be created for each use.
 * 
 */
public class DateFormatter {

    /**
     * Non-lenient, so every cached format rejects out-of-range fields. A 31 February fails with
     * ParseException instead of rolling over into March.
     */
    private final static boolean LENIENT = false;

    /**
     * One SimpleDateFormat is shared per locale and pattern pair. Because the shared instance
     * holds mutable state, every caller below locks it for the whole format or parse call.
     */
    private static TwoKeyMap<Locale, String, DateFormat> dateFormatPatternMap = new TwoKeyMap<Locale, String, DateFormat>() {
        @Override
        public DateFormat createValue(Locale key1, String key2) {
            // The locale key is never null here, because getDateFormat replaces null with the
            // default locale before the lookup.
            SimpleDateFormat dateFormat = new SimpleDateFormat(key2, key1);
            dateFormat.setLenient(LENIENT);
            return dateFormat;
        }
    };
    /**
     * This map is kept apart from the one above because the time zone is state of the instance.
     * The same locale and pattern need one object in the default zone and another in GMT.
     */
    private static TwoKeyMap<Locale, String, DateFormat> dateFormatPatternMapGMT = new TwoKeyMap<Locale, String, DateFormat>() {
        @Override
        public DateFormat createValue(Locale key1, String key2) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(key2, key1);
            dateFormat.setLenient(LENIENT);
            // Formats and parses as GMT, so results do not depend on the JVM default time zone.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return dateFormat;
        }
    };

    /**
     * Keyed by a DateFormat style constant (FULL, LONG, MEDIUM, SHORT), which is applied to both
     * the date part and the time part.
     */
    private static TwoKeyMap<Locale, Integer, DateFormat> datetimeFormatStyleMap = new TwoKeyMap<Locale, Integer, DateFormat>() {
        @Override
        public DateFormat createValue(Locale key1, Integer key2) {
            Locale locale = key1 == null ? Locale.getDefault() : key1;
            // Unboxing. Callers always box an int, so the key is never null here.
            int dateTimeStyle = key2;
            DateFormat dateFormat = DateFormat.getDateTimeInstance(
                    dateTimeStyle, dateTimeStyle, locale);
            dateFormat.setLenient(LENIENT);
            return dateFormat;
        }
    };

    private static TwoKeyMap<Locale, Integer, DateFormat> dateFormatStyleMap = new TwoKeyMap<Locale, Integer, DateFormat>() {
        @Override
        public DateFormat createValue(Locale key1, Integer key2) {
            Locale locale = key1 == null ? Locale.getDefault() : key1;
            int dateStyle = key2;
            DateFormat dateFormat = DateFormat.getDateInstance(dateStyle,
                    locale);
            dateFormat.setLenient(LENIENT);
            return dateFormat;
        }
    };

    private static TwoKeyMap<Locale, Integer, DateFormat> timeFormatStyleMap = new TwoKeyMap<Locale, Integer, DateFormat>() {
        @Override
        public DateFormat createValue(Locale key1, Integer key2) {
            Locale locale = key1 == null ? Locale.getDefault() : key1;
            int timeStyle = key2;
            DateFormat dateFormat = DateFormat.getTimeInstance(timeStyle,
                    locale);
            dateFormat.setLenient(LENIENT);
            return dateFormat;
        }
    };

    /*
     * -------------------------------------------------------------------------
     * String <-> Date
     * -------------------------------------------------------------------------
     */

    /**
     * @param format
     * @param date
     * @return
     * @see java.text.DateFormat#format(java.util.Date)
     */
    public static String format(String format, Date date) {
        // A null locale selects the JVM default locale as it stands when the call is made.
        // Changing the default later selects a different cached format.
        return format(format, null, date);
    }

    /**
     * @param format
     * @param locale
     * @param date
     * @return
     * @see java.text.DateFormat#format(java.util.Date)
     */
    public static String format(String format, Locale locale, Date date) {
        DateFormat df = getDateFormat(format, locale);
        // SimpleDateFormat keeps intermediate state in its calendar. Unlocked concurrent use of
        // this shared instance could mix up results between threads.
        synchronized (df) {
            return df.format(date);
        }
    }

    /**
     * @param format
     * @param locale
     * @param date
     * @return
     * @see java.text.DateFormat#format(java.util.Date)
     */
    public static String formatGMT(String format, Locale locale, Date date) {
        DateFormat df = getDateFormatGMT(format, locale);
        synchronized (df) {
            return df.format(date);
        }
    }

    /**
     * @param date
     * @return
     * @see java.text.DateFormat#format(java.util.Date)
     */
    public static String format(Date date) {
        return format((Locale) null, date);
    }

    /**
     * @param locale
     * @param date
     * @return
     * @see java.text.DateFormat#format(java.util.Date)
     */
    public static String format(Locale locale, Date date) {
        // MEDIUM style for both the date part and the time part.
        return format(DateFormat.MEDIUM, locale, date);
    }

    /**
     * @param datetimeStyle
     * @param date
     * @return
     * @see java.text.DateFormat#format(java.util.Date)
     */
    public static String format(int datetimeStyle, Date date) {
        return format(datetimeStyle, null, date);
    }

    /**
     * @param datetimeStyle
     * @param locale
     * @param date
     * @return
     * @see java.text.DateFormat#format(java.util.Date)
     */
    public static String format(int datetimeStyle, Locale locale, Date date) {
        DateFormat df = getDateTimeFormat(new Integer(datetimeStyle), locale);
        synchronized (df) {
            return df.format(date);
        }
    }

    /**
     * @param dateStyle
     * @param date
     * @return
     * @see java.text.DateFormat#format(java.util.Date)
     */
    public static String formatDate(int dateStyle, Date date) {
        return formatDate(dateStyle, null, date);
    }

    /**
     * @param dateStyle
     * @param locale
     * @param date
     * @return
     * @see java.text.DateFormat#format(java.util.Date)
     */
    public static String formatDate(int dateStyle, Locale locale, Date date) {
        DateFormat df = getDateFormat(new Integer(dateStyle), locale);
        synchronized (df) {
            return df.format(date);
        }
    }

    /**
     * @param dateStyle
     * @param locale
     * @param date
     * @return
     * @see java.text.DateFormat#format(java.util.Date)
     */
    public static String formatDate(int dateStyle, Locale locale, Object date) {
        // DateFormat accepts a Date or a Number (milliseconds since the epoch) here. Any other
        // type raises IllegalArgumentException.
        DateFormat df = getDateFormat(new Integer(dateStyle), locale);
        synchronized (df) {
            return df.format(date);
        }
    }

    /**
     * @param timeStyle
     * @param date
     * @return
     * @see java.text.DateFormat#format(java.util.Date)
     */
    public static String formatTime(int timeStyle, Date date) {
        return formatTime(timeStyle, null, date);
    }

    /**
     * @param timeStyle
     * @param locale
     * @param time
     * @return
     * @see java.text.DateFormat#format(java.util.Date)
     */
    public static String formatTime(int timeStyle, Locale locale, Date time) {
        DateFormat df = getTimeFormat(new Integer(timeStyle), locale);
        synchronized (df) {
            return df.format(time);
        }
    }

    /**
     * @param timeStyle
     * @param locale
     * @param time
     * @return
     * @see java.text.DateFormat#format(java.util.Date)
     */
    public static String formatTime(int timeStyle, Locale locale, Object time) {
        DateFormat df = getTimeFormat(new Integer(timeStyle), locale);
        synchronized (df) {
            return df.format(time);
        }
    }

    /**
     * @param format
     * @param dateString
     * @return
     * @throws ParseException
     * @see java.text.DateFormat#parse( java.lang.String )
     */
    public static Date parse(String format, String dateString)
            throws ParseException {
        return parse(format, null, dateString);
    }

    /**
     * @param format
     * @param locale
     * @param dateString
     * @return
     * @throws ParseException
     * @see java.text.DateFormat#parse( java.lang.String )
     */
    public static Date parse(String format, Locale locale, String dateString)
            throws ParseException {
        DateFormat df = getDateFormat(format, locale);
        synchronized (df) {
            // Parsing starts at the beginning of the string and ignores trailing text. A string
            // whose start does not match raises ParseException.
            return df.parse(dateString);
        }
    }

    /**
     * @param format
     * @param locale
     * @param dateString
     * @return
     * @throws ParseException
     * @see java.text.DateFormat#parse( java.lang.String )
     */
    public static Date parseGMT(String format, Locale locale, String dateString)
            throws ParseException {
        DateFormat df = getDateFormatGMT(format, locale);
        synchronized (df) {
            return df.parse(dateString);
        }
    }

    /**
     * @param datetimeStyle
     * @param dateString
     * @return
     * @throws ParseException
     * @see java.text.DateFormat#parse( java.lang.String )
     */
    public static Date parse(int datetimeStyle, String dateString)
            throws ParseException {
        return parse(datetimeStyle, null, dateString);
    }

    /**
     * @param datetimeStyle
     * @param locale
     * @param dateString
     * @return
     * @throws ParseException
     * @see java.text.DateFormat#parse( java.lang.String )
     */
    public static Date parse(int datetimeStyle, Locale locale, String dateString)
            throws ParseException {
        DateFormat df = getDateTimeFormat(new Integer(datetimeStyle), locale);
        synchronized (df) {
            return df.parse(dateString);
        }
    }

    /**
     * @param dateStyle
     * @param dateString
     * @return
     * @throws ParseException
     * @see java.text.DateFormat#parse( java.lang.String )
     */
    public static Date parseDate(int dateStyle, String dateString)
            throws ParseException {
        return parseDate(dateStyle, null, dateString);
    }

    /**
     * @param dateStyle
     * @param locale
     * @param dateString
     * @return
     * @throws ParseException
     * @see java.text.DateFormat#parse( java.lang.String )
     */
    public static Date parseDate(int dateStyle, Locale locale, String dateString)
            throws ParseException {
        DateFormat df = getDateFormat(new Integer(dateStyle), locale);
        synchronized (df) {
            return df.parse(dateString);
        }
    }

    /**
     * @param timeStyle
     * @param dateString
     * @return
     * @throws ParseException
     * @see java.text.DateFormat#parse( java.lang.String )
     */
    public static Date parseTime(int timeStyle, String dateString)
            throws ParseException {
        return parseTime(timeStyle, null, dateString);
    }

    /**
     * @param timeStyle
     * @param locale
     * @param timeString
     * @return
     * @throws ParseException
     * @see java.text.DateFormat#parse( java.lang.String )
     */
    public static Date parseTime(int timeStyle, Locale locale, String timeString)
            throws ParseException {
        DateFormat df = getTimeFormat(new Integer(timeStyle), locale);
        synchronized (df) {
            return df.parse(timeString);
        }
    }

    /**
     * tries to parse date with different date formats
     * 
     * @param maxDateStyle
     * @param locale
     * @param dateString
     * @return date
     * @throws ParseException
     *         if date could not be parsed with any format
     */
    public static Date parseDateFormats(int maxDateStyle, Locale locale, String dateString) throws ParseException {
        // Style constants run from FULL=0 to SHORT=3, so "max" means the longest style, which is
        // numerically the smallest. Styles are tried from SHORT down to maxDateStyle+1. For
        // example, maxDateStyle MEDIUM tries SHORT, then MEDIUM. With maxDateStyle at SHORT or
        // above, only that one style is tried.
        int dateStyle = DateFormat.SHORT;
        while (dateStyle > maxDateStyle) {
            try {
                return parseDate(dateStyle, locale, dateString);
            } catch (ParseException e1) {
            }
            --dateStyle;
        }
        // Earlier failures are dropped. Only the ParseException of the maxDateStyle attempt
        // reaches the caller.
        return parseDate(maxDateStyle, locale, dateString);
    }

    /**
     * tries to parse time with different time formats
     * 
     * @param maxTimeStyle
     * @param locale
     * @param timeString
     * @return date
     * @throws ParseException
     *         if time could not be parsed with any format
     */
    public static Date parseTimeFormats(int maxTimeStyle, Locale locale, String timeString) throws ParseException {
        // Unlike parseDateFormats, this tries the longest style first, going from maxTimeStyle up
        // to SHORT. For example, maxTimeStyle LONG tries LONG, MEDIUM, then SHORT. If maxTimeStyle
        // is above SHORT, only SHORT is tried.
        int timeStyle = maxTimeStyle;
        while (timeStyle < DateFormat.SHORT) {
            try {
                return parseTime(timeStyle, locale, timeString);
            } catch (ParseException e1) {
            }
            ++timeStyle;
        }
        // Only the ParseException of the SHORT attempt reaches the caller.
        return parseTime(DateFormat.SHORT, locale, timeString);
    }

    /*
     * -------------------------------------------------------------------------
     * get DateFormat
     * -------------------------------------------------------------------------
     */

    private static DateFormat getDateFormat(String format, Locale locale) {
        // A null locale is replaced here, so no cache key is ever null.
        Locale l = locale;
        if (l == null) {
            l = Locale.getDefault();
        }
        return dateFormatPatternMap.getOrCreate(l, format);
    }

    /**
     * Same lookup as getDateFormat, but in the GMT map. The same pattern and locale give a
     * different instance there.
     */
    private static DateFormat getDateFormatGMT(String format, Locale locale) {
        Locale l = locale;
        if (l == null) {
            l = Locale.getDefault();
        }
        return dateFormatPatternMapGMT.getOrCreate(l, format);
    }

    private static DateFormat getDateTimeFormat(Integer datetimeStyle,
            Locale locale) {
        Locale l = locale;
        if (l == null) {
            l = Locale.getDefault();
        }
        return datetimeFormatStyleMap.getOrCreate(l, datetimeStyle);
    }

    private static DateFormat getDateFormat(Integer dateStyle, Locale locale) {
        Locale l = locale;
        if (l == null) {
            l = Locale.getDefault();
        }
        return dateFormatStyleMap.getOrCreate(l, dateStyle);
    }

    private static DateFormat getTimeFormat(Integer timeStyle, Locale locale) {
        Locale l = locale;
        if (l == null) {
            l = Locale.getDefault();
        }
        return timeFormatStyleMap.getOrCreate(l, timeStyle);
    }

}

package de.obvetec.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A helper class for different time and locale based functionalities. 
 *  
 */
public class DateTimeHelper {

    /**
     * Set the day times of date to the max value.
     * 
     * @param date
     * @return
     */
    public static Date setEndOfDay(Date date) {
        // Calendar.getInstance uses the default time zone, so the end of day is the end of day in
        // that zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return setEndOfDay(cal).getTime();
    }

    /**
     * Set the day times of date to the max value.
     * 
     * @param cal
     * @return
     */
    public static Calendar setEndOfDay(Calendar cal) {
        // Changes and returns the given calendar itself. For a Gregorian calendar the maxima are
        // 23, 59, 59 and 999, so 14:05 becomes 23:59:59.999 of the same day.
        cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
        return cal;
    }

    /**
     * Set the day times of date to the min value.
     * 
     * @param date
     * @return
     */
    public static Date setBeginOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return setBeginOfDay(cal).getTime();
    }

    /**
     * Set the day times of date to the min value.
     * 
     * @param cal
     * @return
     */
    public static Calendar setBeginOfDay(Calendar cal) {
        // Changes and returns the given calendar itself. The minima are all 0, giving
        // 00:00:00.000.
        cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));
        return cal;
    }

    /**
     * Combines a Date object and a Time object. Date represents a day date
     * time would be build of the times set. The time object is just to set
     * times the date object holds whereby no calendar switching is performed.
     * With the given locale the calendar to be set will be created.
     * 
     * @param day
     * @param time
     * @param locale
     * @return Date
     */
    public static Date combineDateAndTime(Date day, Date time, Locale locale) {
        // If either argument is null, day is returned unchanged, and it may itself be null.
        Date date = day;
        if(date != null && time != null) {
            Calendar dayCal = Calendar.getInstance(locale);
            dayCal.setTime(day);
            
            Calendar cal = Calendar.getInstance(locale);
            cal.setTime(time);
            // Hours, minutes and seconds come from time, the calendar date comes from day, and
            // milliseconds are zeroed. For example, day 3 March 10:00 with time 14:30:15.250 gives
            // 3 March 14:30:15.000.
            cal.set(Calendar.YEAR, dayCal.get(Calendar.YEAR));
            cal.set(Calendar.MONTH, dayCal.get(Calendar.MONTH));
            cal.set(Calendar.DAY_OF_MONTH, dayCal.get(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.MILLISECOND, 0);
            date = cal.getTime();
        }
        return date;
    }

}

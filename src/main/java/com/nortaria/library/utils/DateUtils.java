/*
 * Formats and compares java.util.Date values in the device's default zone and locale. Each call
 * builds its own DateFormat or Calendar, so no formatter is shared between threads. Only
 * getElapsedTimeFromNow relies on the inherited getUTCTime.
 */
package com.nortaria.library.utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The library face of the app's date helpers: it inherits the server format members
 * (yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC) of com.nortaria.android.utils.DateUtils and adds the
 * Date based ones.
 */
public class DateUtils extends com.nortaria.android.utils.DateUtils {

    /**
     * The time of day in the device zone and locale, short style. Empty for a null date.
     */
    public static String getUTCTimeOnly(Date date) {
        String result = "";
        if (date != null) {
            DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
            result = df.format(date);
        }
        return result;
    }

    /**
     * The day in the device zone and locale, medium style. Empty for a null date.
     */
    public static String getDateOnly(Date date) {
        String result = "";
        if (date != null) {
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            result = df.format(date);
        }
        return result;
    }

    /**
     * True when both dates fall on the same calendar day of the device zone. False when either is null.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        // Calendar.getInstance uses the default zone, so two instants a minute apart on either
        // side of local midnight are different days.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        // The era comparison keeps a year BC from matching the same year number AD.
        return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Milliseconds from the date until now; negative for a date in the future.
     */
    public static long getElapsedTimeFromNow(Date date) {
        // date is dereferenced, so it must not be null.
        return getUTCTime() - date.getTime();
    }
}

/*
 * Static helpers that parse and format dates, built mostly around a UTC timestamp pattern with
 * milliseconds and a quoted Z. Server strings are parsed by parseUTCDate through one shared
 * formatter. The display helpers for relative, date-only and time-only text build on that parse
 * and return an empty string when it fails. Parse failures print a stack trace and give null
 * rather than throwing. Other helpers check four-digit years, format a Date back into the UTC
 * pattern, and render durations and today's date.
 */
package com.nortaria.android.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

	private final static String UTC_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * SimpleDateFormat is not thread-safe, so this shared instance is used only inside the
     * synchronized parseUTCDate.
     */
    private static SimpleDateFormat defaultUTCFormatter = new SimpleDateFormat(
            UTC_DATETIME_FORMAT, Locale.getDefault());

    /**
     * A new formatter is made on each call, so no state is shared between callers. If datestring
     * does not match format, null is returned.
     */
    public static Date parseDate(String format, TimeZone zone, String datestring) {
    	Date result = null;
		zone = zone == null ? TimeZone.getDefault() : zone;
		SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
		formatter.setTimeZone(zone);
		try {
			result = formatter.parse(datestring);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

    public static synchronized Date parseUTCDate(String datestring) {	
		Date result = null;
		// The Z in the pattern is a quoted literal, not a zone field, so the formatter's zone must
		// be UTC for the digits to be read as UTC.
		defaultUTCFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			result = defaultUTCFormatter.parse(datestring);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

    public static String getDefaultDisplayDateFormat(String datestring) {
		return getDefaultDisplayDateFormat(parseUTCDate(datestring));
	}

    public static String getDefaultDisplayDateFormat(Date date) {
    	String result = "";
    	if(date != null) {
    					
    		// Shows the time relative to now, with abbreviated units and a minimum resolution of
    		// zero.
    		result = android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), 0L,
                    android.text.format.DateUtils.FORMAT_ABBREV_ALL).toString();
    		
    	}
		return result;
	}

    /**
     * Null, empty or non-numeric text gives false; anything else is judged by the int overload.
     */
    public static boolean isValidYear(String year) {
    	boolean result = false;
    	if(year != null && !year.equals("")) {
    		try {
    			result = DateUtils.isValidYear(Integer.parseInt(year));
    		} catch(NumberFormatException e) {}
    	}
    	return result;
    }
    public static boolean isValidYear(int year) {
    	
    	boolean result = false;

    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy");
    	
    	String tempStr = year + "";
    	// Only four-character values reach the parse: 999 becomes "999", length 3, and is rejected
    	// at once, as is 10000. Non-lenient parsing then rejects any text the pattern does not
    	// accept.
    	if (tempStr.length() == dateFormat.toPattern().length()) {
    		dateFormat.setLenient(false);
    		try {
    			dateFormat.parse(tempStr);
    			result = true;
    		} catch (ParseException e) {
    			result = false;
    		}
    	}
    	return result;
    }

	public static String getUTCTimeServerFormat(Date date) {
		String result = "";
		SimpleDateFormat dateFormatGmt = new SimpleDateFormat(
                UTC_DATETIME_FORMAT, Locale.getDefault());

		// The output is written in GMT so that the literal Z is accurate, and the pattern matches
		// the one parseUTCDate reads.
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));

		result = dateFormatGmt.format(date);
		
		return result;
	}

	/**
	 * Epoch milliseconds do not depend on a time zone, so no conversion is needed.
	 */
	public static long getUTCTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Parses a UTC server string and renders only its date, in the short style of the device
	 * locale.
	 */
	public static String getUTCDateOnly(String strDate) {
		String result = "";
		Date date = parseUTCDate(strDate);
		
		if(date != null) {
			
			DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

			result = df.format(date);
			
		}
		return result;
	}
	public static String getUTCTimeOnly(String strDate) {
		String result = "";
		Date date = parseUTCDate(strDate);
		
		if(date != null) {
			
			DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

			result = df.format(date);
		}
		return result;
	}
	public static String getShortDateTime(Date date) {
		String result = "";
		if(date != null) {
			
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
			
			result = df.format(date);
			
		}
		return result;
	}

	public static String getMinuteTimeFormat(long millis) {

	    // For 125000 ms, minutes is 2 and seconds is (125000 - 120000) / 1000 = 5, giving "02:05".
	    // From 100 minutes up, the minute field grows past two digits.
	    int minutes = (int) Math.floor(millis / 60000);
	    int seconds = (int) (millis - minutes * 60 * 1000) / 1000;

		return String.format("%02d:%02d", minutes, seconds);
	}

	public static String getTodayString() {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		// Gives eight digits, year then month then day, in the device's default zone.
		return df.format(System.currentTimeMillis());
	}
}

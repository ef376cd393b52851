/*
 * Converts between date strings and Date values through a few named formats, always printed and
 * parsed with the US locale. Keys such as "datetime" or "time" become concrete SimpleDateFormat
 * patterns in getDatePattern. Each strict parse goes through parseDate, which retries without
 * seconds and then rejects text that does not print back identically. Most callers get "" or -1
 * instead of an exception; compareDates and parseUtcDateTime pass parse failures on.
 */
package de.evmevik.survey;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
	public enum DatePart { day, month, year, hour, minute }
	
	/**
	 * Both patterns are keys for getDatePattern, not raw patterns, and a failed parse is logged;
	 * e.g. ("2021-03-05 14:30:00", "datetimeSQL", "datetime") gives "05.03.2021 14:30:00".
	 */
	public static String convertDate(String dateStr, String fromPattern, String toPattern)
	{
		Date date = parseDate(fromPattern, dateStr, true);
		// Text that does not parse gives "".
		return date == null ? "" : formatDate(date, toPattern);
	}
	
	public static String formatDate(Date date, String dateFmt)
	{
		SimpleDateFormat outFmt = new SimpleDateFormat(getDatePattern(dateFmt), Locale.US);
		return outFmt.format(date);
	}
	
	/**
	 * Any key not listed, null included, falls back to the plain date pattern.
	 */
	public static String getDatePattern(String dateFormat)
	{
		if ("datetime".equals(dateFormat))
			return "dd.MM.yyyy HH:mm:ss";
		if ("datetimeK".equals(dateFormat))
			return "yyyyMMddHHmmss";
		if ("datetimeSQL".equals(dateFormat))
			return "yyyy-MM-dd HH:mm:ss";
		if ("datetimeNS".equals(dateFormat))
			return "dd.MM.yyyy HH:mm";
		if ("time".equals(dateFormat))
			return "HH:mm:ss";
		if ("timeNS".equals(dateFormat))
			return "HH:mm";
		return "dd.MM.yyyy";
	}
	
	public static int getDatePart(String pattern, String dateStr, DatePart part)
	{
		return getDatePart(pattern, dateStr, part, true);
	}
	
	/**
	 * Returns -1 both for empty text and for text that fails the strict parse, so callers cannot
	 * tell the two apart.
	 */
	public static int getDatePart(String pattern, String dateStr, DatePart part, boolean logException)
	{
		if ("".equals(dateStr))
			return -1;

		Date date = parseDate(pattern, dateStr, logException);
		if (date == null)
			return -1;
		
		// Calendar.getInstance and the parser in parseDate both use the default time zone, so the
		// fields match the digits in the text.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		switch (part) {
		case year:
			return cal.get(Calendar.YEAR);
		case month:
			// Calendar months count from 0, so March comes back as 2 and is returned as 3.
			return cal.get(Calendar.MONTH) + 1;
		case day:
			return cal.get(Calendar.DAY_OF_MONTH);
		case hour:
			return cal.get(Calendar.HOUR_OF_DAY);
		case minute:
			return cal.get(Calendar.MINUTE);
		}
		return -1;
	}
	
	public static boolean isValidDate(String pattern, String dateStr)
	{
		// Empty text counts as valid, and parse failures are not logged here.
		if ("".equals(dateStr))
			return true;
		return parseDate(pattern, dateStr, false) != null;
	}
	
	private static Date parseDate(String pattern, String dateStr, boolean logException)
	{
		Date date = null;
		
		DateFormat df = new SimpleDateFormat(getDatePattern(pattern), Locale.US);
		// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them into
		// the next year.
		df.setLenient(false);
		try {
			date = df.parse(dateStr);
        } catch (ParseException ex) {
        	// A "datetime" or "time" input with at most one colon, e.g. "05.03.2021 14:30", is
        	// retried with the matching NS key, here "dd.MM.yyyy HH:mm".
        	if (("datetime".equals(pattern) || "time".equals(pattern)) && dateStr.split(":").length < 3)
        	{
        		// second pass without seconds
        		df = new SimpleDateFormat(getDatePattern(pattern + "NS"), Locale.US);
        		df.setLenient(false);
        		try {
					date = df.parse(dateStr);
				} catch (ParseException ex2) {
					if (logException)
						SurveyUtils.logException(ex2);
				}
        	} else {
        		if (logException)
        			SurveyUtils.logException(ex);
        	}
        }

		// reject input that does not match the pattern exactly (e.g. trailing text)
		if (date != null)
		{
			// df is the formatter that succeeded, so after a retry the check uses the no-seconds
			// pattern; "1.2.2021" parses under dd.MM.yyyy but prints as "01.02.2021" and is
			// rejected.
			if (!df.format(date).equals(dateStr))
				return null;
		}
		
		return date;
	}
	
	public static String formatTimestamp(Long timestamp)
	{
		// Zero shows as "-"; other values are milliseconds since the epoch, printed in the default
		// time zone.
		if (timestamp == 0L)
			return "-";
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
		return sdf.format(timestamp);
	}
	
	public static int compareDates(String fmt, String dateStr1, String dateStr2) throws ParseException {
		// Identical strings give 0 without parsing, even if they would not parse; otherwise the
		// default lenient parser is used and the sign follows Date.compareTo.
		if (dateStr1.equals(dateStr2))
			return 0;
		
		SimpleDateFormat fmt1 = new SimpleDateFormat(getDatePattern(fmt), Locale.US);
		return fmt1.parse(dateStr1).compareTo(fmt1.parse(dateStr2));
	}

	public static Date parseUtcDateTime(String dateTime)
	{
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// The text is read as UTC wall-clock time, and a parse failure is rethrown unchecked.
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));

		try {
            return fmt.parse(dateTime);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}
}

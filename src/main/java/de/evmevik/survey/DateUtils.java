/*
 * Reads date and time text in fixed layouts as UTC and measures the signed distance between two
 * such instants in a named unit. diff parses both through toCalendar and parseDate, puts the
 * earlier instant first, counts whole seconds and whole calendar months, then picks the unit's
 * value and restores the sign. diffAsString renders it as text, with "false" for an unknown unit.
 */
package de.evmevik.survey;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
	/**
	 * Differenz zweier Zeitpunkte in der angegebenen Einheit als Text,
	 * "false" bei unbekannter Einheit.
	 */
	public static String diffAsString(final String unitName, final String date1, final String date2) {
		final Integer diff = diff(unitName, date1, date2);
		return diff != null ? String.valueOf(diff) : "false";
	}

	public static Integer diff(final String unitName, final String date1, final String date2) {
		final Calendar calendar1 = toCalendar(date1);
		final Calendar calendar2 = toCalendar(date2);
		// Fields such as YEAR and DAY_OF_MONTH are read in UTC, the zone parseDate uses, so
		// calendar boundaries match the parsed text.
		calendar1.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar2.setTimeZone(TimeZone.getTimeZone("UTC"));

		final DateUnit unit;
		try {
			// Names match the lower-case constants case-sensitively, so "Day" or a null name
			// returns null here.
			unit = DateUnit.valueOf(unitName);
		} catch (Exception e) {
			return null;
		}

		// lhs ist stets der frühere Zeitpunkt, direction gibt das Vorzeichen an
		int direction = 1;
		Calendar lhs = calendar1;
		Calendar rhs = calendar2;
		if (lhs.getTimeInMillis() > rhs.getTimeInMillis()) {
			lhs = calendar2;
			rhs = calendar1;
			direction = -1;
		}

		final int lhsYear = lhs.get(Calendar.YEAR);
		final int rhsYear = rhs.get(Calendar.YEAR);

		final int lhsMonth = lhs.get(Calendar.MONTH);
		final int rhsMonth = rhs.get(Calendar.MONTH);

		final int lhsDay = lhs.get(Calendar.DAY_OF_MONTH);
		final int rhsDay = rhs.get(Calendar.DAY_OF_MONTH);

		// Sekunden seit Tagesbeginn
		final int lhsSeconds = lhs.get(Calendar.HOUR_OF_DAY) * 60 * 60 + lhs.get(Calendar.MINUTE) * 60 + lhs.get(Calendar.SECOND);
		final int rhsSeconds = rhs.get(Calendar.HOUR_OF_DAY) * 60 * 60 + rhs.get(Calendar.MINUTE) * 60 + rhs.get(Calendar.SECOND);

		double seconds = rhs.getTimeInMillis() / 1000L - lhs.getTimeInMillis() / 1000L;

		// volle Jahre; ein angebrochenes Jahr zählt nicht
		int years = rhsYear - lhsYear;
		// Example: from 2020-05-10 to 2023-03-01 gives years 3-1=2; months 12-(4-2)=10 plus 24 is
		// 34, and the day check below lowers it to 33, the full months up to 2023-02-10.
		if (rhsMonth < lhsMonth || (rhsMonth == lhsMonth && rhsDay < lhsDay)) {
			years--;
		}
		int months;
		if (rhsMonth > lhsMonth || (rhsMonth == lhsMonth && rhsDay >= lhsDay)) {
			months = rhsMonth - lhsMonth;
		} else {
			months = 12 - (lhsMonth - rhsMonth);
		}
		months += years * 12;

		if (rhsDay < lhsDay) {
			months--; // war in vorigem Monat
		} else if (rhsDay == lhsDay && rhsSeconds < lhsSeconds) {
			months--;
		}

		switch (unit) {
			case second:
				return (int) (seconds * direction);
			case minute:
				return (int) Math.floor(seconds / 60) * direction;
			case hour:
				return (int) Math.floor(seconds / 3600) * direction;
			case week:
				return (int) Math.floor((seconds/60/60/24)/7) * direction;
			case day:
				return (int) Math.floor(seconds/60/60/24) * direction;
			case month:
				return months * direction;
			case quarter:
				// Quarters and years come from the whole-month count by integer division, so 33
				// months give 11 quarters and 2 years.
				return (int) (Math.floor(months / 3) * direction);
			case year:
				return (int) (Math.floor(months / 12) * direction);
			default:
				return 0;
		}
	}

	public static Calendar toCalendar(final String sDate) {
		final Calendar calendar = new GregorianCalendar();
		calendar.setTime(parseDate(sDate));
		return calendar;
	}

	/**
	 * Converts String into DateTime
	 */
	public static Date parseDate(final String sDate) {
		if ("now".equals(sDate)) {
			return parseDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
		} else {
			// Longer layouts come before their shorter forms because parse(String) stops once the
			// pattern is satisfied and ignores trailing text; "yyyy-MM-dd" first would read
			// "2023-03-01 10:30" as midnight.
			final String[] dateFormats = new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
																						"dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm", "dd.MM.yyyy",
																		"HH:mm:ss", "HH:mm" };
			for (final String sDateFormat : dateFormats) {
				try {
					final SimpleDateFormat format = new SimpleDateFormat(sDateFormat, Locale.US);
					format.setTimeZone(TimeZone.getTimeZone("UTC"));
					return format.parse(sDate);
				} catch (final ParseException pE) {
					// continue trying other Formats
				}
			}
			// Text matching no layout yields the epoch instant, not an error, and differences are
			// then measured from it.
			return new Date(0);
		}
	}

	public enum DateUnit {
		second,
		minute,
		hour,
		day,
		week,
		month,
		quarter,
		year
	}

}

package de.evmevik.survey;

import java.util.Calendar;
import java.util.Date;

/**
 * The current time as text, in the patterns of DateUtil.
 */
public class DateFormatter {

	/** yyyy-MM-dd HH:mm:ss, as the database and the server store times. */
	public static String formatNow() {
		return DateUtil.formatDate(new Date(), "datetimeSQL");
	}

	/** yyyyMMddHHmmss, for file names. */
	public static String formatFileTimestamp() {
		return DateUtil.formatDate(new Date(), "datetimeK");
	}

	/** now in one of DateUtil's pattern keys: date, datetime, time, ... */
	public static String formatCurrent(String dateFormat) {
		return DateUtil.formatDate(new Date(), dateFormat);
	}

	public static int getCurrentYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}
}

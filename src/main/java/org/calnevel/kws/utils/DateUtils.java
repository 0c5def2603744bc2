package org.calnevel.kws.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date utils
 * 
 * 
 */
public class DateUtils {
	/**
	 * Day without a leading zero, short month name, 24-hour time; month names follow the default
	 * locale.
	 */
	public static final String DATE_FORMAT = "d-MMM-yyyy HH:mm:ss";

	/**
	 * Formats the current date and time
	 * 
	 * @return
	 */
	public static String now() {
		return now(null);
	}

	/**
	 * Formats the current date and time
	 * 
	 * @param format
	 * @return
	 */
	public static String now(String format) {
		// A new formatter per call, since SimpleDateFormat is not thread-safe; uses the device's
		// local time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(format == null ? DATE_FORMAT : format);

		return sdf.format(new Date());
	}

	/**
	 * Formats the current date and time in custom GMT format
	 * 
	 * @return
	 */
	public static String nowGmt() {
		// Zone is forced to GMT and day and month names to English, as HTTP dates need.
		SimpleDateFormat sdf = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		return sdf.format(new Date());
	}

	public static String format(Date date) {
		return format(date, null);
	}

	public static String format(Date date, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format == null ? DATE_FORMAT : format);

		return sdf.format(date);
	}
}

package org.xeustechnologies.android.kws;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats in the local time zone, with a new formatter per call; a null format uses DATE_FORMAT.
 */
public class DateUtils {
	private static final String DATE_FORMAT = "d-MMM-yyyy HH:mm:ss";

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
		SimpleDateFormat sdf = new SimpleDateFormat(format == null ? DATE_FORMAT : format);

		return sdf.format(new Date(System.currentTimeMillis()));
	}
}

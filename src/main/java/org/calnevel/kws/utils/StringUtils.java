/*
 * Static string helpers: blank tests, integer parsing with a fallback, trimming one repeated
 * character from both ends, whole-name regex matching and readable byte sizes. Archiver's tar and
 * zip pass every directory entry name through matches.
 */
package org.calnevel.kws.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String Utils
 * 
 * 
 */
public class StringUtils {

	public static boolean isEmpty(String str) {
		return (str == null || str.trim().equals(""));
	}

	/**
	 * Unlike isEmpty, null gives false here; only a non-null, whitespace-only string counts.
	 */
	public static boolean isBlank(String str) {
		return (str != null && str.trim().equals(""));
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null as well as for text like "12a" or
	 * "3000000000", so each of these returns defval.
	 */
	public static int toInt(String str, int defval) {
		int val = defval;

		try {
			val = Integer.parseInt(str);
		}catch(NumberFormatException e) {}

		return val;
	}

	/**
	 * Example: trim("//a/b//", '/') gives "a/b"; a string made only of c becomes "". The back loop
	 * always deletes the current last index, so i stays in range.
	 */
	public static String trim(String s, char c) {
		StringBuffer tmp = new StringBuffer(s);

		// trim front
		while(tmp.length() > 0 && tmp.charAt(0) == c) {
			tmp.deleteCharAt(0);
		}

		// trim back
		for(int i = tmp.length() - 1; i >= 0 && tmp.charAt(i) == c; i--) {
			tmp.deleteCharAt(i);
		}

		return tmp.toString();
	}

	/**
	 * The pattern must match the whole name: ".*\\.txt" accepts "a.txt" but "txt" does not. A null
	 * or uncompilable pattern makes compile throw, and the name is then accepted.
	 */
	public static boolean matches(String file, String pattern) {
		boolean result = true;
		Pattern p;
		try {
			p = Pattern.compile(pattern);
		}catch(Exception e) {
			return result;
		}

		Matcher m = p.matcher(file);
		result = m.matches();

		return result;
	}

	/**
	 * The MB branch works the same way: 1572864 gives "1.50 MB".
	 */
	public static String abbreviateFileSize(long len) {
		// The fraction is the remainder's tenths and hundredths of the unit: 1100 gives "1.07 KB".
		return (len < 1024) ? len + " bytes" : (len < (1024 * 1024) ? len / 1024 + "." + (len % 1024) * 10 / 1024 + (len % 1024) * 100 / 1024 % 10 + " KB" : len / (1024 * 1024) + "." + (len % (1024 * 1024)) * 10 / (1024 * 1024) + (len % (1024 * 1024)) * 100 / (1024 * 1024) % 10 + " MB");
	}
}

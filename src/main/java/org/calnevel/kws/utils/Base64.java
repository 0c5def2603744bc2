/*
 * Wraps the JDK codec with UTF-8 strings. decode trims surrounding whitespace first, and malformed
 * input makes the JDK decoder throw IllegalArgumentException.
 */
package org.calnevel.kws.utils;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of UTF-8 text, as basic authentication carries user and password.
 */
public class Base64 {
	public static String encode(String text) {
		return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String decode(String base64) {
		return new String(java.util.Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
	}
}

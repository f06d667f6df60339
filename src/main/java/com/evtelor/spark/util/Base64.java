/*
 * Converts text to and from standard Base64 over its UTF-8 bytes by delegating to
 * java.util.Base64.
 */
package com.evtelor.spark.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of UTF-8 text: standard alphabet, one line, so it can go into preferences and request values.
 */
public class Base64 {

	public static String encodeString(String text) {
		return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The basic decoder throws IllegalArgumentException on line breaks or on characters outside
	 * the standard alphabet.
	 */
	public static String decodeString(String encoded) {
		return new String(java.util.Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
	}
}

/*
 * lalign pads on the right and ralign pads on the left, both after cut has shortened the text.
 * Lengths come from getBytes in the platform default charset.
 */
package com.dallanex.util;

/**
 * Fixed-width text for FieldableFile. Widths count bytes of the platform encoding, as
 * FieldableFile reads them back; a longer text is cut to the width, a shorter one padded with
 * spaces.
 */
public class Formatter {
	public static String lalign(String text, int width) {
		String s = cut(text, width);
		// Under UTF-8, lalign("ab", 5) gives "ab" followed by three spaces. A 3-byte Chinese
		// character given width 2 is dropped whole, which leaves two spaces.
		return s + spaces(width - s.getBytes().length);
	}

	public static String ralign(String text, int width) {
		String s = cut(text, width);
		return spaces(width - s.getBytes().length) + s;
	}

	/**
	 * Whole characters are dropped from the end until the bytes fit.
	 */
	private static String cut(String text, int width) {
		String s = text;
		while (s.getBytes().length > width) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	private static String spaces(int n) {
		return " ".repeat(Math.max(n, 0));
	}
}

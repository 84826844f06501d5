/*
 * A thin wrapper over java.util.Base64: the basic encoder for output and the MIME decoder for
 * input, so PEM bodies split over several lines decode.
 */
package com.dallanex.util;

/**
 * Base64 without line breaks, so an encoded text stays on one line.
 */
public class Base64 {
	public static String encode(byte[] bs) {
		return java.util.Base64.getEncoder().encodeToString(bs);
	}

	/**
	 * Line breaks and other white space in the text are ignored.
	 */
	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}

	public static byte[] decode(byte[] bs) {
		return java.util.Base64.getMimeDecoder().decode(bs);
	}
}

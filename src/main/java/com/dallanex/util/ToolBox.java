/*
 * Byte helpers: upper-case hex text and big-endian int encoding.
 */
package com.dallanex.util;

public class ToolBox {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Upper-case hex, two digits a byte.
	 */
	public static String b2HEX(byte[] bs) {
		StringBuilder sb = new StringBuilder(bs.length * 2);
		for (byte b : bs) {
			// The mask undoes sign extension: byte -1 gives index 15 for both digits, so "FF".
			sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
		}
		return sb.toString();
	}

	/**
	 * The int as 4 bytes, high byte first.
	 */
	public static byte[] int2b(int i) {
		// For example, 258 becomes {0, 0, 1, 2}.
		return new byte[] { (byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i };
	}
}

/*
 * One AtomicLong shared by all threads supplies the sequence.
 */
package com.dallanex.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Trace numbers that increase and are unique within the process.
 */
public class Serial {
	private static final AtomicLong seq = new AtomicLong();

	/**
	 * 8 digits, counting from 00000001 and wrapping after 99999999.
	 */
	public static String next8() {
		// The modulo keeps the result to 8 digits, so the 100000000th call gives 00000000.
		return String.format("%08d", seq.incrementAndGet() % 100000000L);
	}
}

/*
 * Formats and parses with a new SimpleDateFormat on each call, because that class is not
 * thread-safe.
 */
package com.dallanex.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Dates as yyyyMMdd and times as HHmmss in the default time zone.
 */
public class TimeUtil {
	public static String date(String pattern, long millis) {
		return new SimpleDateFormat(pattern).format(millis);
	}

	public static String date8() {
		return date("yyyyMMdd", System.currentTimeMillis());
	}

	public static String time6() {
		return date("HHmmss", System.currentTimeMillis());
	}

	/**
	 * The date8 that many days after date8; a negative count goes back.
	 */
	public static String calcDay(String date8, int days) {
		Calendar cal = Calendar.getInstance();
		// Midnight is appended so toMilliSec can parse the date. Calendar rolls across month ends,
		// so two days after the 28th of a 28-day February is the 2nd of March.
		cal.setTimeInMillis(toMilliSec(date8 + "000000"));
		cal.add(Calendar.DATE, days);
		return date("yyyyMMdd", cal.getTimeInMillis());
	}

	/**
	 * @param time14 yyyyMMddHHmmss
	 */
	public static long toMilliSec(String time14) {
		try {
			// SimpleDateFormat is lenient by default. Text that still fails to parse becomes an
			// unchecked exception carrying that text.
			return new SimpleDateFormat("yyyyMMddHHmmss").parse(time14).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(time14, e);
		}
	}
}

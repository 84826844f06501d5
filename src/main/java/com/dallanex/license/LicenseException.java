/*
 * Signals a license that is missing, expired or not verifiable.
 */
package com.dallanex.license;

/**
 * 许可证异常
 *
 */
public class LicenseException extends Exception {
	private static final long serialVersionUID = 1999235683978552481L;

	public LicenseException(String mesg) {
		super(mesg);
	}
}

/*
 * Returns constant strings, so a copy shows which properties came from B.
 */
package com.dallanex.util;

/**
 * The source bean of BeanUtils.main: its getters match the properties of A and AA.
 */
class B {
	public String getA() {
		return "a from B";
	}

	public String getAa() {
		return "aa from B";
	}
}

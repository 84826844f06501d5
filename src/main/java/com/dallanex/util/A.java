/*
 * One String property, a; the field is protected so subclasses can reach it.
 */
package com.dallanex.util;

/**
 * The bean that BeanUtils.main copies into, through its subclass AA.
 */
class A {
	protected String a;

	public String getA() {
		return a;
	}

	public void setA(String a) {
		this.a = a;
	}
}

/*
 * Simple bean with one string property, aa, which starts as "aaa".
 */
package com.dallanex.util;

class AA extends A{
protected String aa = "aaa";

public String getAa() {
	return aa;
}

public void setAa(String aa) {
	this.aa = aa;
}

}

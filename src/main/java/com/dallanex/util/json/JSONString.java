/*
 * Declares a type that can render itself as JSON text.
 */
package com.dallanex.util.json;

public abstract interface JSONString {
	public abstract String toJSONString();
}

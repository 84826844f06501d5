/*
 * A mutable boolean holder, so a called method can change a flag the caller still holds after the
 * call returns.
 */
package com.dallanex.util;

/**
 * <ul>
 * <li>Title: BooleanBuffer</li>
 * <li>Description: 用以在方法间传递bool变量</li>
 * </ul>
 */

public class BooleanBuffer {
	private boolean _var;

	public BooleanBuffer(boolean b) {
		this._var = b;
	}

	public boolean isTrue() {
		return _var;
	}

	public boolean isFalse() {
		if (_var)
			return false;
		else
			return true;
	}

	public void setTrue() {
		this._var = true;
	}

	public void setFalse() {
		this._var = false;
	}
}

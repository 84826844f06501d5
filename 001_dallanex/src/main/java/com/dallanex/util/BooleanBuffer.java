package com.dallanex.util;

/**
 *	buffer a boolean value
 */
public class BooleanBuffer {
	/**
	 * Mutable holder, so a callee can change a flag its caller reads.
	 */
	private boolean _var;
	
	public BooleanBuffer(boolean b) {
		_var = b;
	}
	
	public boolean isTrue() {
		return _var;
	}
	
	public boolean isFalse() {
		return !_var;
	}
	
	public void setTrue() {
		_var = true;
	}
	
	public void setFalse() {
		_var = false;
	}
}

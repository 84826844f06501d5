/*
 * Logger type used across the package; each constructor passes its argument straight to
 * Log4j_slf4j.
 */
package com.dallanex.util;

public class Log4j extends Log4j_slf4j {
	public Log4j(){
		super();
	}
	public Log4j(String cls){
		super(cls);
	}
	public Log4j(@SuppressWarnings("rawtypes") Class cls){
		super(cls);
	}
}

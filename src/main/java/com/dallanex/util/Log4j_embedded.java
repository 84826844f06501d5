/*
 * Wraps a Commons Logging Log. By default the Log is named after the class that built it, which is
 * found by parsing a stack trace; a name or class can also be given. Each level has three forms:
 * varargs pieces joined with nulls as empty strings, built only when the level is enabled; a
 * single object, where a Throwable is logged with its stack trace; and a printf-style form that
 * uses java.util.Formatter. The static mpsp methods write comma-joined values to a separate log
 * named "MPSP".
 */
package com.dallanex.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class Log4j_embedded {
	/**
	 * Marker searched for in the stack trace; it is a prefix of this class's own name too, so
	 * frames of either class match.
	 */
	private static final String CLASSNAME = Log4j.class.getName();
	private static final String NA = "UnknowClass";
	public static final String LINE_SEP = System.getProperty("line.separator");
	public static final int LINE_SEP_LEN = LINE_SEP.length();
	private final Log log;

	public Log4j_embedded(){
		final String cls = getCallingClassName();
		log = LogFactory.getLog(cls);
	}
	
	public Log4j_embedded(String cls){
		log = LogFactory.getLog(cls);
	}

	public Log4j_embedded(@SuppressWarnings("rawtypes") Class cls){
		log = LogFactory.getLog(cls);
	}
	
	/**
	 * With a single argument, this overload is chosen over the varargs one, so the mpsp calls
	 * below end here rather than recursing.
	 */
	public static void mpsp(Object obj){
		Log mpspLogger = LogFactory.getLog("MPSP");
		mpspLogger.info(obj);
	}
	
	private static Object unull(Object obj){
		return obj==null ? "" : obj;
	}

	/**
	 * {"a", null, 3} gives "a3".
	 */
	private static String concat (Object... objects){
		StringBuffer sb = new StringBuffer();
		
		for (int i=0; i< objects.length; i++){
			sb.append(unull(objects[i]));
		}
		
		return sb.toString();
	}
	/**
	 * {"a", null, "b"} gives "a,,b" on the MPSP log.
	 */
	public static void mpsp(Object... objects){
		StringBuffer sb = new StringBuffer();
		
		for (int i=0; i< objects.length; i++){
			if (i>0) sb.append(',');
			sb.append(unull(objects[i]));
		}
		mpsp(sb);
	}
	/**
	 * Java picks this fixed-arity overload before the varargs one for exactly six arguments; the
	 * output matches the varargs form.
	 */
	public static void mpsp(Object obj1,Object obj2,Object obj3,Object obj4,Object obj5,Object obj6){
		StringBuffer sb = new StringBuffer();
		sb.append(unull(obj1)).append(',');
		sb.append(unull(obj2)).append(',');
		sb.append(unull(obj3)).append(',');
		sb.append(unull(obj4)).append(',');
		sb.append(unull(obj5)).append(',');
		sb.append(unull(obj6));
		mpsp(sb.toString());
	}
	public static void mpsp(Object obj1,Object obj2,Object obj3,Object obj4,Object obj5,Object obj6,Object obj7,Object obj8,Object obj9,Object obj10,Object obj11,Object obj12,Object obj13,Object obj14,Object obj15,Object obj16,Object obj17,Object obj18,Object obj19,Object obj20){
		StringBuffer sb = new StringBuffer();
		sb.append(unull(obj1)).append(',');
		sb.append(unull(obj2)).append(',');
		sb.append(unull(obj3)).append(',');
		sb.append(unull(obj4)).append(',');
		sb.append(unull(obj5)).append(',');
		sb.append(unull(obj6)).append(',');
		sb.append(unull(obj7)).append(',');
		sb.append(unull(obj8)).append(',');
		sb.append(unull(obj9)).append(',');
		sb.append(unull(obj10)).append(',');
		sb.append(unull(obj11)).append(',');
		sb.append(unull(obj12)).append(',');
		sb.append(unull(obj13)).append(',');
		sb.append(unull(obj14)).append(',');
		sb.append(unull(obj15)).append(',');
		sb.append(unull(obj16)).append(',');
		sb.append(unull(obj17)).append(',');
		sb.append(unull(obj18)).append(',');
		sb.append(unull(obj19)).append(',');
		sb.append(unull(obj20));
		mpsp(sb.toString());
	}
	/**
	 * The string is formatted before any level check, even when the level is disabled. A bad
	 * format throws an IllegalFormatException.
	 */
	private String logf(String format,Object... args){
		StringBuilder sb = new StringBuilder();
		java.util.Formatter formatter = new java.util.Formatter(sb);
		formatter.format(format, args);
		return sb.toString();
	}

	/**
	 * The level check comes first, so pieces are not joined when trace is off. all(String) then
	 * resolves to all(Object), not back to this method.
	 */
	public void all(Object... objects){
		if (this.log.isTraceEnabled())
			all(concat(objects));
	}
	
	public void all(Object obj){
		// A Throwable is logged under the message "StackTrace:" with the throwable attached, so
		// the backend prints its trace.
		if (obj instanceof Throwable)
			log.trace("StackTrace:",(Throwable)obj);
		else
			log.trace(obj);		
	}
	
	public void allf(String format,Object... args){
		all(logf(format,args));
	}
	
	public void debug(Object... objects){
		if (this.log.isDebugEnabled())
			debug(concat(objects));
	}
	
	public void debug(Object obj){
		if (obj instanceof Throwable)
			log.debug("StackTrace:",(Throwable)obj);
		else
			log.debug(obj);	
	}

	public void debugf(String format,Object... args){
		debug(logf(format,args));
	}

	public void info(Object... objects){
		if (this.log.isInfoEnabled())
			info(concat(objects));
	}
	
	public void info(Object obj){
		if (obj instanceof Throwable)
			log.info("StackTrace:",(Throwable)obj);
		else
			log.info(obj);
	}
	
	public void infof(String format,Object... args){
		info(logf(format,args));
	}

	public void warn(Object... objects){
		if (this.log.isWarnEnabled())
			warn(concat(objects));
	}
	
	public void warn(Object obj){
		if (obj instanceof Throwable)
			log.warn("StackTrace:",(Throwable)obj);
		else
			log.warn(obj);
	}
	
	public void warnf(String format,Object... args){
		warn(logf(format,args));
	}
	
	public void error(Object... objects){
		if (this.log.isErrorEnabled())
			error(concat(objects));
	}
	
	public void error(Object obj){
		if (obj instanceof Throwable)
			log.error("StackTrace:",(Throwable)obj);
		else
			log.error(obj);
	}

	public void errorf(String format,Object... args){
		error(logf(format,args));
	}

	/**
	 * Logs at fatal level, with no special handling for a Throwable.
	 */
	public void fetal(Object obj){
		log.fatal(obj);
	}
		
	/**
	 * Returns the class name of the first frame after the last frame matching CLASSNAME, or NA
	 * when any step fails. For a frame such as "at com.x.Foo.<init>(Foo.java)" it keeps the text
	 * after "at ", cuts it at the last "(", and drops the method name after the last "." to give
	 * "com.x.Foo".
	 */
	private String getCallingClassName() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		
		(new Throwable()).printStackTrace(pw);
		String stack = sw.toString();
		
		//find the logger from the stack trace
		int ibegin = stack.lastIndexOf(CLASSNAME);
		if (ibegin==-1) return NA;
		ibegin = stack.indexOf(LINE_SEP,ibegin);
		if (ibegin==-1) return NA;
		
		//get the lines of the caller's information
		ibegin += LINE_SEP_LEN;
		int iend = stack.indexOf(LINE_SEP,ibegin);
		if (iend==-1) return NA;
		
		//get the caller class's information
		ibegin = stack.lastIndexOf("at ",iend);
		if (ibegin==-1) return NA;
		ibegin = ibegin+3;
		String fullInfo = stack.substring(ibegin,iend);
		if (fullInfo==null) return NA;
		
		iend = fullInfo.lastIndexOf('(');
		if (iend==-1) return NA;
		// The method part comes after the last dot before "("; everything before it is the class
		// name.
		iend = fullInfo.lastIndexOf('.', iend);
		if (iend==-1) return NA;
		
		return fullInfo.substring(0,iend);		
	}
}

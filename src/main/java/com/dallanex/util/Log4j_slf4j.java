/*
 * Wraps an SLF4J logger with level methods that take one object, several objects joined without
 * separators, or a java.util.Formatter pattern. The joined and formatted methods check the level
 * first, build one String, and pass it to the single-object overload of the same level. That
 * overload logs a Throwable with its stack trace and any other object through toString(). The
 * no-argument constructor names the logger after a class read from the current stack trace, and
 * the static mpsp methods write comma-joined records at INFO to the logger named MPSP.
 */
package com.dallanex.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 日志记录类, 封装了org.slf4j.Logger(slf4j).
 * 
 * 
 * <pre>
 *  日志类, 根据日志级别依次排序为　ALL, DEBUG,INFO,WARN,ERROR, 程序将根据各自配置记录
 *  输入日志的内容可以是Object对象或者是Object[] args, 但都需要实现toString()方法
 *  日志接口对象的获取可以缺省不带class参数那样, 则连接口所在类对象也无需new
 * </pre>
 */

class Log4j_slf4j
{
	// 日志类名
	private static final String CLASSNAME = Log4j.class.getName();

	private static final String NA = "UnknowClass";

	// 取得系统jvm的换行符
	public static final String LINE_SEP = System.getProperty("line.separator");
	// 换行符的长度
	public static final int LINE_SEP_LEN = LINE_SEP.length();

	// 封装了org.slf4j.Logger
	private final org.slf4j.Logger log;

	/**
	 * 缺省构造函数, 通过接口本身在堆栈中获取
	 */
	public Log4j_slf4j()
	{
		String cls = getCallingClassName();
		// If the trace cannot be parsed, every instance built this way shares the logger named by
		// NA.
		log = org.slf4j.LoggerFactory.getLogger(cls);
	}

	/**
	 * 根据所传递clssname的获取logger
	 * 
	 * @param classname
	 */
	public Log4j_slf4j( String classname )
	{
		log = org.slf4j.LoggerFactory.getLogger(classname);
	}

	/**
	 * 根据所传递class的获取logger
	 * 
	 * @param cls
	 */
	public Log4j_slf4j( Class cls)
	{
		log = org.slf4j.LoggerFactory.getLogger(cls);
	}

	/**
	 * 判断是否允许DEBUG输出
	 * 
	 * @return
	 */
	public boolean isDebugEnabled()
	{
		return log.isDebugEnabled();
	}

	private static Object unull( Object obj )
	{
		// Maps null to an empty string, so a null element adds nothing instead of the text "null".
		return obj == null ? "" : obj;
	}

	/**
	 * Joins with no separator: ("id=", 5, null) gives "id=5".
	 */
	private static String concat( Object... objects )
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < objects.length; i++ )
			sb.append(unull(objects[i]));
		return sb.toString();
	}

	/**
	 * 用于专门输出业务平台日志, 以INFO级别输出到名为MPSP的logger
	 * 
	 * @param obj
	 */
	public static void mpsp( Object obj )
	{
		// The MPSP logger is looked up again on each call; its threshold and destinations come
		// from the SLF4J binding's configuration.
		final org.slf4j.Logger mpspLogger = org.slf4j.LoggerFactory
				.getLogger("MPSP");
		mpspLogger.info(obj.toString());
	}

	/**
	 * Joins with commas and writes nulls as empty, so ("a", null, 3) gives "a,,3". The
	 * StringBuffer reaches mpsp(Object) because Java tries fixed-arity overloads before varargs
	 * ones.
	 */
	public static void mpsp( Object... objects )
	{
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < objects.length; i++ )
		{
			if (i > 0)
				sb.append(',');
			sb.append(unull(objects[i]));
		}
		mpsp(sb);
	}

	/**
	 * Uses the default format locale, and a pattern that does not fit its arguments throws
	 * IllegalFormatException to the caller.
	 */
	private String logf( String format, Object... args )
	{
		StringBuilder sb = new StringBuilder();
		java.util.Formatter fmt = new java.util.Formatter(sb);
		fmt.format(format, args);
		return sb.toString();
	}

	/**
	 * 最高等级 格式输出
	 */
	public void allf( String format, Object... args )
	{
		// The ALL methods log at SLF4J TRACE, and checking first skips the formatting work when
		// TRACE is off.
		if (log.isTraceEnabled())
			all(logf(format, args));
	}

	/**
	 * 最高等级 数组输出
	 */
	public void all( Object... objects )
	{
		// concat returns a String, so this call resolves to all(Object) and does not recurse. The
		// debug, info, warn and error varargs methods work the same way.
		if (log.isTraceEnabled())
			all(concat(objects));
	}

	/**
	 * 最高等级 对象输出, objects 使用自带类型输出
	 */
	public void all( Object obj )
	{
		if (!log.isTraceEnabled())
			return;
		// A Throwable is passed as the exception argument, so SLF4J prints its stack trace under
		// the fixed message "StackTrace:".
		if (obj instanceof Throwable)
			log.trace("StackTrace:", (Throwable) obj); // 如果此对象是Throwable则打印堆栈
		else
			log.trace(obj.toString());
	}

	/**
	 * 格式化输出
	 */
	public void debugf( String format, Object... args )
	{
		if (log.isDebugEnabled())
			debug(logf(format, args));
	}

	/**
	 * debug提示, objects中的对象将串联翻译
	 * 
	 * @param objects 对象数组
	 */
	public void debug( Object... objects )
	{
		if (log.isDebugEnabled())
			debug(concat(objects));
	}

	/**
	 * debug提示, obj 的toString()中的对象将串联写出
	 * 
	 * @param obj 可变的对象
	 */
	public void debug( Object obj )
	{
		if (!log.isDebugEnabled())
			return;
		if (obj instanceof Throwable)
			log.debug("StackTrace:", (Throwable) obj); // 如果此对象是Throwable则打印堆栈
		else
			log.debug(obj.toString());
	}

	/**
	 * info提示, 格式输出
	 */
	public void infof( String format, Object... args )
	{
		if (log.isInfoEnabled())
			info(logf(format, args));
	}

	/**
	 * info提示, objects中的对象将串联翻译
	 * 
	 * @param objects 对象数组
	 */
	public void info( Object... objects )
	{
		if (log.isInfoEnabled())
			info(concat(objects));
	}

	/**
	 * info提示, obj 的toString()中的对象将串联写出
	 * 
	 * @param obj 可变的对象
	 */
	public void info( Object obj )
	{
		if (!log.isInfoEnabled())
			return;
		if (obj instanceof Throwable)
			log.info("StackTrace:", (Throwable) obj); // 如果此对象是Throwable则打印堆栈
		else
			log.info(obj.toString());
	}

	/**
	 * 格式化警告提示
	 */
	public void warnf( String format, Object... args )
	{
		if (log.isWarnEnabled())
			warn(logf(format, args));
	}

	/**
	 * warn提示, objects中的对象将串联翻译
	 * 
	 * @param objects 对象数组
	 */
	public void warn( Object... objects )
	{
		if (log.isWarnEnabled())
			warn(concat(objects));
	}

	/**
	 * warn提示, obj 的toString()中的对象将串联写出
	 * 
	 * @param obj 可变的对象
	 */
	public void warn( Object obj )
	{
		if (!log.isWarnEnabled())
			return;
		if (obj instanceof Throwable)
			log.warn("StackTrace:", (Throwable) obj); // 如果此对象是Throwable则打印堆栈
		else
			log.warn(obj.toString());
	}

	/**
	 * 格式化输出错误
	 */
	public void errorf( String format, Object... args )
	{
		if (log.isErrorEnabled())
			error(logf(format, args));
	}

	/**
	 * error提示, objects中的对象将串联翻译
	 * 
	 * @param objects 对象数组
	 */
	public void error( Object... objects )
	{
		if (log.isErrorEnabled())
			error(concat(objects));
	}

	/**
	 * error提示, obj 的toString()中的对象将串联写出
	 * 
	 * @param obj 可变的对象
	 */
	public void error( Object obj )
	{
		if (!log.isErrorEnabled())
			return;
		if (obj instanceof Throwable)
			log.error("StackTrace:", (Throwable) obj); // 如果此对象是Throwable则打印堆栈
		else
			log.error(obj.toString());
	}

	/**
	 * 获取当前调用栈内的调用类名称(含包名)
	 * 
	 * @return
	 */
	private String getCallingClassName()
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		new Throwable().printStackTrace(pw);
		String stack = sw.toString();

		// The printed trace lists frames from innermost to outermost, one "at" line each. The last
		// match of CLASSNAME is therefore its outermost frame, and the line after it is read as
		// the caller.
		int ibegin = stack.lastIndexOf(CLASSNAME);
		if (ibegin == -1)
			return NA;

		ibegin = stack.indexOf(LINE_SEP, ibegin);
		if (ibegin == -1)
			return NA;
		ibegin += LINE_SEP_LEN;

		int iend = stack.indexOf(LINE_SEP, ibegin);
		if (iend == -1)
			return NA;
		// For the line "at com.x.Foo.run(Foo.java:12)", the text after "at " gives fullInfo
		// "com.x.Foo.run(Foo.java:12)".
		ibegin = stack.lastIndexOf("at ", iend);
		if (ibegin == -1)
			return NA;
		ibegin += 3;

		String fullInfo = stack.substring(ibegin, iend);

		if (fullInfo == null)
			return NA;

		iend = fullInfo.lastIndexOf('(');
		if (iend == -1)
			return NA;

		// Cuts at the last '(' and then at the '.' before it, which drops the method name:
		// "com.x.Foo.run(Foo.java:12)" becomes "com.x.Foo".
		iend = fullInfo.lastIndexOf('.', iend);
		if (iend == -1)
			return NA;
		
		return fullInfo.substring(0, iend);
	}

}

/*
 * Wraps a log4j 1.x logger with level methods that take one object, joined objects or a Formatter
 * pattern, and also owns the process-wide log4j configuration. When the class loads, it configures
 * log4j from the first log4j.properties found on the class path or in the working directory, or
 * else from a console-and-file default. It then starts a daemon thread that repeats this check
 * every second, so edits, removals and reappearances of the file take effect. The static fields
 * propLastModify and init carry the state from one check to the next.
 */
package com.dallanex.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 日志记录类, 封装了org.apache.log4j.Logger(log4j).
 * 
 * 
 * <pre>
 *  日志类, 根据日志级别依次排序为　ALL, DEBUG,INFO,WARN,ERROR, 程序将根据各自配置记录
 *  输入日志的内容可以是Object对象或者是Object[] args, 但都需要实现toString()方法
 *  日志接口对象的获取可以缺省不带class参数那样, 则连接口所在类对象也无需new
 * </pre>
 */

class Log4j_standalone
{
	// 缺省属性文件路径
	private final static String defaultProperties = "log4j.properties";

	// 日志类名
	private final static String CLASSNAME = Log4j.class.getName();

	private final static String NA = "UnknowClass";

	// 属性文件上次更新时间
	private static long propLastModify = 0;

	// 封装了org.apache.log4j.Logger
	private final org.apache.log4j.Logger log;

	// 日志是否已初始化
	private static boolean init = false;

	/**
	 * 日志属性文件监视线程
	 */
	private static class _Monitor extends Thread {

		// 线程构造方法
		public _Monitor(){
			this.setName("Log4j");
			// As a daemon thread it does not keep the JVM running once the other threads end.
			this.setDaemon(true); // 设置为后台线程
		}

		public void run()
		{
			while (true)
			{
				try
				{
					// An interrupt only cuts the current sleep short; the loop keeps polling and
					// has no exit.
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
				}
				Log4j_standalone.upateConfig();
			}
		}
	}

	// 静态初始化程序启动监视线程
	static
	{
		// Configuring before the monitor starts means log4j is already set up when class loading
		// finishes.
		upateConfig();
		new _Monitor().start();
	}

	/**
	 * 更新日志配置文件
	 */
	public static void upateConfig()
	{
		// 依次在各类路径及当前目录下查找log4j.properties,
		// 程序会定时监视属性设置文件变化并重新配置.

		String[] classPaths = System.getProperty("java.class.path", "classes").split(System.getProperty("path.separator", ";"));

		int index = 0;
		// The <= gives one extra pass, where index equals classPaths.length, to check the working
		// directory last. With class path "a:b" the order is a/log4j.properties,
		// b/log4j.properties, ./log4j.properties.
		while (index <= classPaths.length)
		{
			String properties = null;

			if (index == classPaths.length)
			{ // 当前目录
				properties = "./" + defaultProperties;
			}
			else
			{
				properties = classPaths[index] + "/" + defaultProperties;
			}

			File file = new File(properties);
			// The first existing file wins even when it is unchanged, and the method returns
			// without looking at later candidates.
			if (file.exists())
			{ // 此路径找到配置文件
				// Comparing against the last applied modification time keeps each one-second poll
				// cheap, because log4j is reconfigured only after the file is written.
				if (file.lastModified() > propLastModify)
				{ // 配置有更新
					// Clearing the root appenders first stops a reload from stacking the file's
					// appenders on top of the previous ones.
					org.apache.log4j.Logger.getRootLogger().removeAllAppenders();
					org.apache.log4j.PropertyConfigurator.configure(properties); // 配置日志
					propLastModify = file.lastModified();

					// The first configuration is silent. Later ones log a DEBUG line through the
					// logger "Log4j", which by then uses the new setup.
					if (init)
					{
						org.apache.log4j.Logger.getLogger("Log4j").log(org.apache.log4j.Level.DEBUG, defaultProperties + " updated.");
					}
					else
					{
						init = true;
					}
				}
				return; // find
			}
			index++;
		}
		// not find
		if (!init || propLastModify > 0)
		{ // 未初始化或者之前配置过
			// The default setup is applied only on first load, or when a file had been applied
			// before (propLastModify > 0).
			basicConfig(); // 配置缺省设置
			// Zero stops the following polls from reapplying basicConfig. A file that reappears
			// has a modification time above zero, so it is picked up again.
			propLastModify = 0; // 文件重新出现前不再重复配置
			if (init)
			{
				org.apache.log4j.Logger.getLogger("Log4j").log(org.apache.log4j.Level.DEBUG, defaultProperties + "not found - use basic config.");
			}
			else
			{
				init = true;
			}
		}
	}

	/**
	 * 缺省构造函数, 通过接口本身在堆栈中获取
	 */
	public Log4j_standalone()
	{
		String cls = getCallingClassName();
		log = org.apache.log4j.Logger.getLogger(cls);
	}

	/**
	 * 根据所传递clssname的获取logger
	 * 
	 * @param classname
	 */
	public Log4j_standalone( String classname )
	{
		log = org.apache.log4j.Logger.getLogger(classname);
	}

	/**
	 * 根据所传递class的获取logger
	 * 
	 * @param cls
	 */
	public Log4j_standalone( Class cls)
	{
		log = org.apache.log4j.Logger.getLogger(cls);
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

	/**
	 * 用于专门输出业务平台日志, 输出到名为MPSP的logger且不向父logger传递. (log4j.properties中MPSP)
	 * 
	 * @param obj
	 */
	public static void mpsp( Object obj )
	{
		final org.apache.log4j.Logger mpspLogger = org.apache.log4j.Logger.getLogger("MPSP");
		// Additivity is turned off on each call, so MPSP records go only to appenders attached to
		// MPSP and not also to the root logger's.
		mpspLogger.setAdditivity(false);
		mpspLogger.info(obj);
	}

	private static Object unull( Object obj )
	{
		return obj == null ? "" : obj;
	}

	private static String concat( Object... objects )
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < objects.length; i++ )
			sb.append(unull(objects[i]));
		return sb.toString();
	}

	/**
	 * Joins with commas and writes nulls as empty, so ("a", null, 3) gives "a,,3"; the result goes
	 * to mpsp(Object).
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
	 * A call with exactly six arguments selects this fixed-arity overload over the varargs one.
	 * Its output is the same: five commas, with nulls written as empty.
	 */
	public static void mpsp( Object obj1, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6 )
	{
		StringBuffer sb = new StringBuffer();
		sb.append(unull(obj1)).append(',');
		sb.append(unull(obj2)).append(',');
		sb.append(unull(obj3)).append(',');
		sb.append(unull(obj4)).append(',');
		sb.append(unull(obj5)).append(',');
		sb.append(unull(obj6));
		mpsp(sb.toString());
	}

	/**
	 * A call with exactly twenty arguments lands here, giving the same comma-joined text as the
	 * varargs form.
	 */
	public static void mpsp( Object obj1, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6, Object obj7,
			Object obj8, Object obj9, Object obj10, Object obj11, Object obj12, Object obj13, Object obj14, Object obj15,
			Object obj16, Object obj17, Object obj18, Object obj19, Object obj20 )
	{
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
		// There is no level check here, so the pattern is formatted on every call and log4j drops
		// the result when the level is off.
		all(logf(format, args));
	}

	/**
	 * 最高等级 数组输出
	 */
	public void all( Object... objects )
	{
		// Level.ALL is log4j's lowest level, so this check passes only when the logger's effective
		// level is ALL.
		if (log.isEnabledFor(org.apache.log4j.Level.ALL))
			all(concat(objects));
	}

	/**
	 * 最高等级 对象输出, objects 使用自带类型输出
	 */
	public void all( Object obj )
	{
		// log4j applies the level inside log(), and a Throwable goes as the exception argument so
		// its stack trace is printed.
		if (obj instanceof Throwable)
			log.log(org.apache.log4j.Level.ALL, "StackTrace:", (Throwable) obj); // 如果此对象是Throwable则打印堆栈
		else
			log.log(org.apache.log4j.Level.ALL, obj);
	}

	/**
	 * 格式化输出
	 */
	public void debugf( String format, Object... args )
	{
		debug(logf(format, args));
	}

	/**
	 * debug提示, objects中的对象将串联翻译
	 * 
	 * @param objects 对象数组
	 */
	public void debug( Object... objects )
	{
		// Checking before concat avoids building the joined string when DEBUG is off. The String
		// result then resolves to debug(Object).
		if (log.isEnabledFor(org.apache.log4j.Level.DEBUG))
			debug(concat(objects));
	}

	/**
	 * debug提示, obj 的toString()中的对象将串联写出
	 * 
	 * @param obj 可变的对象
	 */
	public void debug( Object obj )
	{
		if (obj instanceof Throwable)
			log.debug("StackTrace:", (Throwable) obj); // 如果此对象是Throwable则打印堆栈
		else
			log.debug(obj);
	}

	/**
	 * info提示, 格式输出
	 */
	public void infof( String format, Object... args )
	{
		info(logf(format, args));
	}

	/**
	 * info提示, objects中的对象将串联翻译
	 * 
	 * @param objects 对象数组
	 */
	public void info( Object... objects )
	{
		if (log.isEnabledFor(org.apache.log4j.Level.INFO))
			info(concat(objects));
	}

	/**
	 * info提示, obj 的toString()中的对象将串联写出
	 * 
	 * @param obj 可变的对象
	 */
	public void info( Object obj )
	{
		if (obj instanceof Throwable)
			log.info("StackTrace:", (Throwable) obj); // 如果此对象是Throwable则打印堆栈
		else
			log.info(obj);
	}

	/**
	 * 格式化警告提示
	 */
	public void warnf( String format, Object... args )
	{
		warn(logf(format, args));
	}

	/**
	 * warn提示, objects中的对象将串联翻译
	 * 
	 * @param objects 对象数组
	 */
	public void warn( Object... objects )
	{
		if (log.isEnabledFor(org.apache.log4j.Level.WARN))
			warn(concat(objects));
	}

	/**
	 * warn提示, obj 的toString()中的对象将串联写出
	 * 
	 * @param obj 可变的对象
	 */
	public void warn( Object obj )
	{
		if (obj instanceof Throwable)
			log.warn("StackTrace:", (Throwable) obj); // 如果此对象是Throwable则打印堆栈
		else
			log.warn(obj);
	}

	/**
	 * 格式化输出错误
	 */
	public void errorf( String format, Object... args )
	{
		error(logf(format, args));
	}

	/**
	 * error提示, objects中的对象将串联翻译
	 * 
	 * @param objects 对象数组
	 */
	public void error( Object... objects )
	{
		if (log.isEnabledFor(org.apache.log4j.Level.ERROR))
			error(concat(objects));
	}

	/**
	 * error提示, obj 的toString()中的对象将串联写出
	 * 
	 * @param obj 可变的对象
	 */
	public void error( Object obj )
	{
		if (obj instanceof Throwable)
			log.error("StackTrace:", (Throwable) obj); // 如果此对象是Throwable则打印堆栈
		else
			log.error(obj);
	}

	/**
	 * 配置最简单设置, 以DEBUG级别将日志输出到文件log4j.log中和控制台上
	 */
	private static void basicConfig()
	{
		// Each line shows month and day, the time to the millisecond, the level padded to 5, the
		// thread name padded to 10, the last segment of the logger name, and the message.
		final org.apache.log4j.PatternLayout p = new org.apache.log4j.PatternLayout("%d{MMdd.HHmmss.SSS} %-5p [%-10t] %-10c{1} - %m%n");
		final org.apache.log4j.ConsoleAppender console = new org.apache.log4j.ConsoleAppender(p, "System.out");
		// Removing the root appenders first keeps repeated fallbacks from duplicating output.
		org.apache.log4j.Logger.getRootLogger().removeAllAppenders();
		org.apache.log4j.Logger.getRootLogger().addAppender(console);
		try
		{
			// Appends to log4j.log in the working directory. If the file cannot be opened, logging
			// carries on with the console alone.
			final org.apache.log4j.FileAppender file = new org.apache.log4j.FileAppender(p, "log4j.log", true);
			org.apache.log4j.Logger.getRootLogger().addAppender(file);
		}
		catch (IOException e)
		{
		}
		// With the root at DEBUG, records at DEBUG or above pass unless a logger sets its own
		// level.
		org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.DEBUG);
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

		// Uses the same parse as Log4j_slf4j: the last match of CLASSNAME is its outermost frame,
		// and the next line of the trace is read as the caller.
		int ibegin = stack.lastIndexOf(CLASSNAME);
		if (ibegin == -1)
			return NA;

		// Layout.LINE_SEP holds the system line separator, which is what printStackTrace wrote
		// between frames.
		ibegin = stack.indexOf(org.apache.log4j.Layout.LINE_SEP, ibegin);
		if (ibegin == -1)
			return NA;
		ibegin += org.apache.log4j.Layout.LINE_SEP_LEN;

		int iend = stack.indexOf(org.apache.log4j.Layout.LINE_SEP, ibegin);
		if (iend == -1)
			return NA;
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

		// "com.x.Foo.run(Foo.java:12)" becomes "com.x.Foo".
		iend = fullInfo.lastIndexOf('.', iend);
		if (iend == -1)
			return NA;

		return fullInfo.substring(0, iend);
	}

}

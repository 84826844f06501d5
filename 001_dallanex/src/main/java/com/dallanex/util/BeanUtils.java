package com.dallanex.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Bean 的一些工具方法
 */
public class BeanUtils {
	/**
	 * Logs only skipped-getter invocation failures and unexpected errors; missing setters and type
	 * mismatches are silent.
	 */
	private final static Log4j log = new Log4j();
	
	/**
	 * 将src中所有非空属性复制到dest
	 * @param dest
	 * @param src
	 */
	public static void copyProperties(Object dest, Object src) {
		// The same instance would only copy onto itself, so it returns at once.
		if (dest == src) return;

		// getMethods() includes getClass(); its setter "setClass" is normally absent, so
		// NoSuchMethodException skips it quietly.
		Method[] methods = src.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			Method getMethod = methods[i];
			getMethod.setAccessible(true);
			String getMethodName = getMethod.getName();
			if (getMethodName.startsWith("get")) {
				if (getMethod.getParameterTypes().length == 0) {
					try {
						String fieldName = getMethodName.substring(3);
						fieldName = fieldName.substring(0, 1).toLowerCase() + fieldName.substring(1);
						Class fieldClass = getMethod.getReturnType();
						// get->set method
						String setMethodName = "s" + getMethodName.substring(1);
						// The setter must take exactly the getter's return type; an int getter
						// never matches an Integer setter.
						Method setMethod = dest.getClass().getMethod(setMethodName, new Class[]{fieldClass});
						setMethod.setAccessible(true);
						
						// Null and blank-string values are skipped, so dest keeps its current
						// value for them.
						Object value = getMethod.invoke(src);
						if (value == null) {
							continue;
						}
						
						if (value instanceof String) {
							if (((String)value).trim().equals("")) {
								continue;
							}
						}
						setMethod.invoke(dest, new Object[]{value});
						log.debug(new Object[]{dest.getClass().getName(), ": set ", fieldName, " to ", value});
					}
					catch (NoSuchMethodException e) {
					}
					catch (IllegalArgumentException e) {
					}
					catch (IllegalAccessException e) {
					}
					catch (InvocationTargetException e) {
						log.info(e);
					}
					catch (Exception e) {
						log.warn(e);
					}
				}
			}
		}
	}
}

/*
 * Copies properties from one object to another by reflection. For each public no-argument method
 * on the source whose name starts with "get", it looks on the destination for a public method
 * named "set" plus the same suffix whose single parameter has exactly the getter's return type. It
 * then copies the value only when it is neither null nor a blank string. A getter with no matching
 * setter, or a call that fails, is skipped; only invocation and unexpected failures are logged.
 */
package com.dallanex.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Bean拷贝工具类, 根据get方法获取相应字段，并根据字段名找到对应set方法set值
 */

public class BeanUtils {
	
	private static final Log4j log = new Log4j();

	/**
	 * 拷贝一个对象的属性到另一个对象中
	 * @param dest
	 * @param src
	 */
	@SuppressWarnings( { "unchecked", "rawtypes" })
	public static void copyProperties(Object dest,Object src){
		// Copying an object onto itself would change nothing.
		if (dest==src) return;
				
		Method[] methods = src.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			Method getMethod = methods[i];
			getMethod.setAccessible(true);
			String getMethodName = getMethod.getName();
			if (getMethodName.startsWith("get")) {
				if (getMethod.getParameterTypes().length != 0)
					continue;
				try {
					//get属性名称
					String fieldName = getMethodName.substring(3);
					// Used only in the debug message: "getName" gives "name". A method named just
					// "get" makes substring(0,1) throw, and the warn handler below logs it.
					fieldName = fieldName.substring(0,1).toLowerCase()+fieldName.substring(1);
				
					//get方法的返回值类型为set方法的参数类型
					Class fieldClass = getMethod.getReturnType();
					//获取对应的set方法
					String setMethodName = "s"+getMethodName.substring(1);
					// The lookup needs an exact parameter-type match, so an int getter pairs only
					// with setX(int), not setX(Integer). getClass also matches the "get" prefix,
					// but no setClass(Class) is found, so it is skipped.
					Method setMethod = dest.getClass().getMethod(setMethodName,new Class[] {fieldClass});
					setMethod.setAccessible(true);
				
					Object value = getMethod.invoke(src);
					//空值和空白字符串不会进行拷贝
					if (value!=null && !(value instanceof String && ((String)value).trim().equals("")))
					{
						setMethod.invoke(dest, value);
						log.debug(dest.getClass().getName(),": set ",fieldName," to ",value);
					}					
				}catch (NoSuchMethodException e) {
				}catch (IllegalArgumentException e) {
				}catch(IllegalAccessException e){
				}catch(InvocationTargetException e){
					log.info(e);
				}catch (Exception e){
					log.warn(e);
				}
			}
		}
	}
	
	public static void main(String[] args){
		A a = new AA();
		B b = new B();
		// The destination comes first, so values flow from b into a.
		BeanUtils.copyProperties(a,b);
	}
    
}

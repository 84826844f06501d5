/*
 * Flattens a JavaBean into a String map through java.beans introspection.
 */
package com.dallanex.util;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Map;

public class BeanUtil {
    /**
     * The bean's readable properties that are not null, as strings.
     */
    public static Map<String, String> obj2Map(Object bean) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        // Stopping the introspection at Object.class leaves out getClass, so no "class" entry
        // appears.
        for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors()) {
            // Write-only properties have no read method and are skipped, as null values are;
            // String.valueOf turns an Integer 5 into "5".
            Object value = pd.getReadMethod() == null ? null : pd.getReadMethod().invoke(bean);
            if (value != null) {
                map.put(pd.getName(), String.valueOf(value));
            }
        }
        return map;
    }
}

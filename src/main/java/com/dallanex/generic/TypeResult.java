/*
 * Parses a JSON string into a UMFResponse.Message whose type argument is picked at run time from a
 * Class.
 */
package com.dallanex.generic;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dallanex.dto.UMFResponse;

import java.lang.reflect.Type;

/**
 * 通过封装Type构建泛型
 */
public class TypeResult<T extends UMFResponse.Message<?>> extends TypeToken<T> {

    @SuppressWarnings("unchecked")
    public T getResult(String result, Class<?> tclass) {
        // Building Message<tclass> lets Gson resolve the message's type argument as tclass. The
        // cast to T is unchecked, so a mismatch only fails where the result is used.
        Type type = new ParameterizedTypeImpl(UMFResponse.Message.class, new Class[] { tclass });
        return (T) (new Gson().fromJson(result, type));
    }

}

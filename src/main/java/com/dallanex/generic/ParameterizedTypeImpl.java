/*
 * Implements ParameterizedType so that a generic type can be described at run time to
 * reflection-based code; the raw type and its arguments are fixed at construction.
 */
package com.dallanex.generic;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A generic type built at run time, such as Message&lt;V&gt; for a given V.
 */
public class ParameterizedTypeImpl implements ParameterizedType {
    private final Class<?> raw;

    private final Type[] args;

    public ParameterizedTypeImpl(Class<?> raw, Type[] args) {
        this.raw = raw;
        this.args = args;
    }

    public Type[] getActualTypeArguments() {
        // A clone is returned, so a caller that changes the array cannot change the stored
        // arguments.
        return args.clone();
    }

    public Type getRawType() {
        return raw;
    }

    /**
     * The enclosing class, as for a nested class such as UMFResponse.Message.
     */
    public Type getOwnerType() {
        return raw.getDeclaringClass();
    }
}

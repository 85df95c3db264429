package com.selrovel.pack.common;

import java.lang.reflect.Type;

/**
 * A payload codec, chosen by the "dt" header.
 */
public interface Cast {

    /**
     * One value of the given type.
     */
    Object cast(byte[] payload, Type type) throws Exception;

    /**
     * One value per type (the arguments of a call).
     */
    Object[] cast(byte[] payload, Type[] types) throws Exception;

    /**
     * Encodes the value; unless single, each element of an array is its own value.
     */
    byte[] cast(Object value, boolean single) throws Exception;
}

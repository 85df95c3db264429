/*
 * A single-method callback that receives one value of type T.
 */
package com.selrovel.protocol.lang;

public interface Callback<T> {
    void apply(T t);
}

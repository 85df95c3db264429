/*
 * A single-method callback that receives one result, such as the Response to an asked Request.
 */
package com.selrovel.protocol.android;

public interface Reply<T> {
    void on(T t);
}

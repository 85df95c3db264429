/*
 * VolleyError that keeps the underlying Throwable as its cause and has no NetworkResponse.
 */
package com.alibaba.doraemon.impl.request;

public class NoConnectionError extends VolleyError {
    public NoConnectionError(Throwable cause) {
        super(cause);
    }
}

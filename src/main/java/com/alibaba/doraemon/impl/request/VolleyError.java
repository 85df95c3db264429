/*
 * Base request failure; networkResponse is set only by the response constructor and is null for
 * the other two.
 */
package com.alibaba.doraemon.impl.request;

public class VolleyError extends Exception {

    public final NetworkResponse networkResponse;

    public VolleyError() {
        networkResponse = null;
    }

    public VolleyError(NetworkResponse response) {
        networkResponse = response;
    }

    public VolleyError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }
}

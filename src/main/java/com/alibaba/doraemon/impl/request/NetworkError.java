/*
 * VolleyError built from a NetworkResponse, which callers can read through networkResponse.
 */
package com.alibaba.doraemon.impl.request;

public class NetworkError extends VolleyError {
    public NetworkError(NetworkResponse response) {
        super(response);
    }
}

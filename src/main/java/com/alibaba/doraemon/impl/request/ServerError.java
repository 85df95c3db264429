/*
 * VolleyError with no extra state; its networkResponse is always null.
 */
package com.alibaba.doraemon.impl.request;

public class ServerError extends VolleyError {
}

/*
 * Error that HttpStack.performRequest declares it may throw, besides IOException.
 */
package com.alibaba.doraemon.impl.request;

public class AuthFailureError extends VolleyError {
}

/*
 * Turns a VolleyRequest into a NetworkResponse, reporting failures as VolleyError.
 */
package com.alibaba.doraemon.impl.request;

/**
 * 执行一个请求
 */
public interface Network {
    NetworkResponse performRequest(VolleyRequest<?> request) throws VolleyError;
}

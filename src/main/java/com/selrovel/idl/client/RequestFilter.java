/*
 * One step of a FilterChain, run against a call's request context.
 */
package com.selrovel.idl.client;

public interface RequestFilter {
    void filter(RequestContext context);
}

package com.selrovel.idl.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Filters run in the order added: "before" ones ahead of the payload, "after" ones once it is set.
 */
public class FilterChain {

    private final List<RequestFilter> before = new CopyOnWriteArrayList<RequestFilter>();
    private final List<RequestFilter> after = new CopyOnWriteArrayList<RequestFilter>();

    public void addBefore(RequestFilter filter) {
        before.add(filter);
    }

    public void addAfter(RequestFilter filter) {
        after.add(filter);
    }

    public void filterBefore(RequestContext context) {
        for (RequestFilter f : before) {
            f.filter(context);
        }
    }

    public void filterAfter(RequestContext context) {
        for (RequestFilter f : after) {
            f.filter(context);
        }
    }
}

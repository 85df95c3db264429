/*
 * Carries one route lookup result exactly as given. The lists are stored by reference, not copied,
 * and expired is passed through unchanged. Nothing is validated, so any null passed in is kept.
 */
package com.selrovel.protocol.schedule;

import java.util.List;

/**
 * What the route lookup returned.
 */
public class RouteResult {

    private final String defaultDomain;
    private final List<String> ipList;
    private final List<String> fastList;
    private final long expired;

    public RouteResult(String defaultDomain, List<String> ipList, List<String> fastList, long expired) {
        this.defaultDomain = defaultDomain;
        this.ipList = ipList;
        this.fastList = fastList;
        this.expired = expired;
    }

    public String getDefaultDomain() {
        return defaultDomain;
    }

    public List<String> getIpList() {
        return ipList;
    }

    public List<String> getFastList() {
        return fastList;
    }

    public long getExpired() {
        return expired;
    }
}

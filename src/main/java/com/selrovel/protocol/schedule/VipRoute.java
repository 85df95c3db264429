package com.selrovel.protocol.schedule;

import java.net.URI;

/**
 * One server node and when it stops being valid (ms since epoch, 0 for never).
 */
public class VipRoute {

    private final URI uri;
    private final long expired;

    public VipRoute(URI uri, long expired) {
        this.uri = uri;
        this.expired = expired;
    }

    public URI getUri() {
        return uri;
    }

    public boolean isExpired() {
        return expired > 0 && System.currentTimeMillis() > expired;
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}

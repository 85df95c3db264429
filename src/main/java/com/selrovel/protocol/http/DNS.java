package com.selrovel.protocol.http;

/**
 * HTTP DNS used for the route lookup.
 */
public interface DNS {

    /**
     * An IP for the host, or null to use the system resolver.
     */
    String lookup(String host);

    /**
     * A request to this IP of the host timed out.
     */
    void requestTimeout(String host, String ip);
}

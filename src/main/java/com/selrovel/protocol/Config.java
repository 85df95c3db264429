package com.selrovel.protocol;

/**
 * Process-wide settings of the LWP SDK.
 */
public class Config {

    public static String SDK_VERSION = "1.0.0";

    /**
     * Cluster of the user, set from the Extension at init.
     */
    public static String vhost;

    /**
     * "openId@domain" of the logged-in user, sent with the route lookup.
     */
    public static String _UID;

    /**
     * 0 fixed interval, 1 smart (adapts between the min and max interval).
     */
    public static int HEARTBEAT_MODE = 0;

    public static long HEARTBEAT_INTERVAL = 4 * 60 * 1000;
    public static long HEARTBEAT_MIN_INTERVAL = 60 * 1000;
    public static long HEARTBEAT_MAX_INTERVAL = 9 * 60 * 1000;

    /**
     * A request without its own timeout gets this one (ms).
     */
    public static long REQUEST_TIMEOUT = 20 * 1000;

    public static int CONNECT_TIMEOUT = 10 * 1000;

    /**
     * First wait before reconnecting; it doubles on each failure up to the max.
     */
    public static long RECONNECT_DELAY = 1000;
    public static long RECONNECT_MAX_DELAY = 60 * 1000;
}

package com.selrovel.protocol.attribute;

/**
 * Attributes known to the engine.
 */
public class Attributes {

    /**
     * The request is sent before the connection has authenticated.
     */
    public static final AttributeKey<Boolean> NO_AUTH = new AttributeKey<Boolean>("NO_AUTH");

    /**
     * The request came from the other process, so its response goes back through the RemoteAgent.
     */
    public static final AttributeKey<Boolean> REMOTE = new AttributeKey<Boolean>("REMOTE");
}

package com.selrovel.protocol.util;

import java.util.Collections;
import java.util.Map;

/**
 * Server public keys by key id. The connection here is not encrypted, so none is bundled.
 */
public class PubKeys {

    public static final Map<String, byte[]> DEFAULT_KEYS = Collections.emptyMap();
}

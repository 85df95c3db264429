package com.selrovel.pack.common;

/**
 * "j" gives the JSON codec; "p", no header or any other value the pack codec.
 */
public class CastFactory {

    private static final Cast PACK = new PackCast();
    private static final Cast JSON = new JsonCast();

    public static Cast getCast(String dt) {
        return "j".equals(dt) ? JSON : PACK;
    }
}

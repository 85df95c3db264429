/*
 * Makes process-unique ids from a random hex prefix, chosen once when the class loads, and an
 * atomic counter, so concurrent callers never get the same number.
 */
package com.selrovel.protocol.core;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Message id: a random prefix for this process plus a counter, e.g. "5f3a9c01-17".
 */
public class MessageID {

    private static final String PREFIX = Integer.toHexString(new Random().nextInt());
    private static final AtomicLong SEQ = new AtomicLong();

    private final String id;

    public MessageID(String id) {
        this.id = id;
    }

    public static String genMid() {
        // The counter starts at 0 and is incremented before use, so the first id ends in "-1".
        return PREFIX + "-" + SEQ.incrementAndGet();
    }

    public static MessageID newMid() {
        return new MessageID(genMid());
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}

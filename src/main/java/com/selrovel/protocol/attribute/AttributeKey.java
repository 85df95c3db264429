package com.selrovel.protocol.attribute;

/**
 * Names one attribute a message may carry. Keys compare by identity.
 */
public final class AttributeKey<T> {

    private final String name;

    public AttributeKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

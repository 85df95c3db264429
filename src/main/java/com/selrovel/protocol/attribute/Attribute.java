package com.selrovel.protocol.attribute;

/**
 * One attribute value held by a message.
 */
public class Attribute<T> {

    private volatile T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}

/*
 * Holds the state that requests and responses share, and keeps the message id and the "mid" header
 * in step. setMessageID writes the header from the id, and idFromHeader reads the id back from the
 * header when none is set. Every header read or write locks the headers map itself, and the static
 * addHeader used by the builders locks the same way. Attributes live in a concurrent map and are
 * created on first access.
 */
package com.selrovel.protocol.core;

import com.selrovel.protocol.attribute.Attribute;
import com.selrovel.protocol.attribute.AttributeKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Common part of requests and responses: message id, multi-valued headers, payload and local
 * attributes (attributes never go on the wire).
 */
public abstract class Message {

    protected MessageID messageID;
    /**
     * Insertion order is kept, so header names come out in the order they were first added, and
     * each name's values stay in arrival order.
     */
    protected final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
    protected byte[] payload;
    private final Map<AttributeKey<?>, Attribute<?>> attributes = new ConcurrentHashMap<AttributeKey<?>, Attribute<?>>();

    public String getId() {
        return messageID == null ? null : messageID.getId();
    }

    public MessageID getMessageID() {
        return messageID;
    }

    /**
     * Also rewrites the "mid" header, so the id on the wire follows.
     */
    public void setMessageID(MessageID messageID) {
        this.messageID = messageID;
        List<String> mid = new ArrayList<String>();
        // The value is the id followed by " 0", e.g. "5f3a9c01-17 0", and it replaces every
        // earlier mid value.
        mid.add(messageID.getId() + " 0");
        synchronized (headers) {
            headers.put(Constants.MID, mid);
        }
    }

    public byte[] payload() {
        return payload;
    }

    /**
     * First value of the header, or null.
     */
    public String header(String name) {
        List<String> values = headers(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public List<String> headers(String name) {
        synchronized (headers) {
            // Returns the stored list itself, not a copy.
            return headers.get(name);
        }
    }

    public Map<String, List<String>> headers() {
        synchronized (headers) {
            // A new map that holds the same value lists, so callers can iterate it without holding
            // the lock.
            return new LinkedHashMap<String, List<String>>(headers);
        }
    }

    /**
     * Adds each entry as a header value; a null map does nothing.
     */
    public void setHeaders(Map<String, String> values) {
        if (values == null) {
            return;
        }
        for (Map.Entry<String, String> e : values.entrySet()) {
            addHeader(headers, e.getKey(), e.getValue());
        }
    }

    static void addHeader(Map<String, List<String>> headers, String name, String value) {
        // Null names or values are dropped. A repeated name appends, so adding "a" twice gives
        // ["a", "a"].
        if (name == null || value == null) {
            return;
        }
        synchronized (headers) {
            List<String> values = headers.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                headers.put(name, values);
            }
            values.add(value);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Attribute<T> attr(AttributeKey<T> key) {
        Attribute<?> attr = attributes.get(key);
        if (attr == null) {
            attr = new Attribute<T>();
            // Two racing threads may both build an Attribute, but putIfAbsent keeps only the
            // first, and the other thread returns that one, so each key maps to exactly one
            // Attribute.
            Attribute<?> old = ((ConcurrentHashMap<AttributeKey<?>, Attribute<?>>) attributes).putIfAbsent(key, attr);
            if (old != null) {
                attr = old;
            }
        }
        return (Attribute<T>) attr;
    }

    public boolean booleanAttr(AttributeKey<Boolean> key, boolean defValue) {
        Boolean value = attr(key).get();
        return value == null ? defValue : value;
    }

    /**
     * Takes the id from a "mid: id n" header when none was set.
     */
    protected void idFromHeader() {
        String mid = header(Constants.MID);
        if (messageID == null && mid != null && mid.trim().length() > 0) {
            // Only the first space-separated token is kept: "5f3a9c01-17 0" gives "5f3a9c01-17".
            // An id set earlier is never overwritten.
            messageID = new MessageID(mid.trim().split(" ")[0]);
        }
    }
}

package com.selrovel.protocol.media;

/**
 * Thrown when a string is not a media id MediaIdManager can read: not one at all, garbled, or of
 * an unsupported type.
 */
public class MediaIdEncodingException extends Exception {

    public MediaIdEncodingException(String message) {
        super(message);
    }
}

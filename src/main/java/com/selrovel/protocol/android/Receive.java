package com.selrovel.protocol.android;

import com.selrovel.protocol.lang.Callback;

/**
 * Handles a request from the server; the answer goes to the callback.
 */
public interface Receive<Q, S> {
    void apply(Q request, Callback<S> callback);
}

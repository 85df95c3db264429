package com.selrovel.idl.client.push;

import java.lang.reflect.Type;

/**
 * Gets the server pushes of one topic ("/s/" + topic), decoded to T. It registers itself with
 * DispatchMessage when created; a later handler of the same topic replaces it.
 */
public abstract class ReceiverMessageHandler<T> {

    /**
     * Answers the push: success() gives 200, failed(msg) 500.
     */
    public interface AckCallback {
        void success();

        void failed(String errorMsg);

        String getMid();
    }

    private final String topic;
    private final Class<T> type;

    @SuppressWarnings("unchecked")
    public ReceiverMessageHandler(String topic, Class<T> type) {
        this.topic = topic;
        this.type = type;
        DispatchMessage.DISPATCH.registryHandler((ReceiverMessageHandler<Object>) (ReceiverMessageHandler<?>) this);
    }

    public abstract void onReceived(T model, AckCallback ack);

    public String getTopic() {
        return topic;
    }

    public Type getReturnType() {
        return type;
    }
}

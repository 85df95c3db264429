/*
 * Describes a request. A Builder collects the URL, headers, payload and timeout, and build()
 * copies them into a new Request and then takes its id from any "mid" header. A request built
 * without that header has a null id until setMessageID is called. The reply field is only stored
 * here and handed back by getReply.
 */
package com.selrovel.protocol.core;

import com.selrovel.protocol.android.Reply;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A request: URL, headers, payload and timeout. A request received from the server carries the
 * Reply that sends its response back.
 */
public class Request extends Message {

    private final String url;
    /**
     * Zero when it is never set by the builder or by setTimeout.
     */
    private long timeout;
    private Reply<Response> reply;

    Request(String url) {
        this.url = url;
    }

    public static Builder request(String url) {
        return new Builder(url);
    }

    public String url() {
        return url;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public Reply<Response> getReply() {
        return reply;
    }

    public void setReply(Reply<Response> reply) {
        this.reply = reply;
    }

    @Override
    public String toString() {
        return "Request{" + url + ", mid=" + getId() + "}";
    }

    public static class Builder {
        private final String url;
        private final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        private byte[] payload;
        private long timeout;

        Builder(String url) {
            this.url = url;
        }

        public Builder header(String name, String value) {
            // Null names or values are ignored, as in Message.addHeader.
            Message.addHeader(headers, name, value);
            return this;
        }

        public List<String> headers(String name) {
            synchronized (headers) {
                return headers.get(name);
            }
        }

        public Builder payload(byte[] payload) {
            this.payload = payload;
            return this;
        }

        public Builder timeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public String url() {
            return url;
        }

        public Request build() {
            Request request = new Request(url);
            request.headers.putAll(headers);
            request.payload = payload;
            request.timeout = timeout;
            // Runs last, so a "mid" header added through header() gives the id: "abc-3 0" yields
            // "abc-3".
            request.idFromHeader();
            return request;
        }
    }
}

/*
 * Builds responses that answer a request. The builder creates the Response at once and fills it in
 * place, copying the request's id into both the id and the "mid" header.
 */
package com.selrovel.protocol.core;

/**
 * A response: status code, headers and payload, with the id of the request it answers.
 */
public class Response extends Message {

    private final int code;

    Response(int code) {
        this.code = code;
    }

    /**
     * The response carries the request's id, so the sender can match it.
     */
    public static Builder response(Request request, Constants.Status status) {
        return new Builder(status.code, request.getMessageID());
    }

    public static Builder response(MessageID mid, int code) {
        return new Builder(code, mid);
    }

    public Constants.Status status() {
        return Constants.Status.of(code);
    }

    public int startLine() {
        return code;
    }

    @Override
    public String toString() {
        return "Response{" + code + ", mid=" + getId() + "}";
    }

    public static class Builder {
        private final Response response;

        Builder(int code, MessageID mid) {
            response = new Response(code);
            // With a null id no mid header is written, and the id stays null unless a "mid" header
            // is added before build().
            if (mid != null) {
                response.setMessageID(mid);
            }
        }

        public Builder header(String name, String value) {
            Message.addHeader(response.headers, name, value);
            return this;
        }

        public Builder payload(byte[] payload) {
            response.payload = payload;
            return this;
        }

        public Response build() {
            // Returns the same instance each time, so later builder calls still change a response
            // that was already built.
            response.idFromHeader();
            return response;
        }
    }
}

package com.selrovel.protocol.core;

public class Constants {

    /**
     * Response status. The codes below 1000 are the ones the server sends; NETWORK_BROKEN and
     * UNKNOWN are made by the client.
     */
    public enum Status {
        OK(200), BAD_REQUEST(400), UNAUTHORIZED(401), FORBIDDEN(403), NOT_FOUND(404),
        REQUEST_TIMEOUT(408), INTERNAL_SERVER_ERROR(500), NETWORK_BROKEN(1001), UNKNOWN(1000);

        public final int code;

        Status(int code) {
            this.code = code;
        }

        /**
         * An unlisted code gives UNKNOWN.
         */
        public static Status of(int code) {
            for (Status s : values()) {
                if (s.code == code) {
                    return s;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * URI of the heartbeat request, answered by the server without authentication.
     */
    public static final String HEARTBEAT_URI = "/!";

    /**
     * Header carrying the message id, "id n".
     */
    public static final String MID = "mid";
}

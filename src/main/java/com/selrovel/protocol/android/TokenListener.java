package com.selrovel.protocol.android;

import java.util.List;

/**
 * Token hooks of the connection's authentication.
 */
public interface TokenListener {

    String token();

    String authUri();

    /**
     * The server asked for a token (auth answered 401).
     */
    void tokenRequired();

    /**
     * The server refused the token (auth answered another error).
     */
    void tokenInvalid();

    void tokenAuthResult(AuthResult result);

    /**
     * Requests that may go out before authentication.
     */
    List<String> noAuthUris();

    class AuthResult {
        public final int code;
        public final String reason;

        public AuthResult(int code, String reason) {
            this.code = code;
            this.reason = reason;
        }

        public boolean isSuccess() {
            return code == 200;
        }
    }
}

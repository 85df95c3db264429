package com.selrovel.protocol.android;

/**
 * Connection events of the long connection, called on its I/O threads.
 */
public interface NetworkListener {

    void onNetworkUnavailable();

    void onConnectFailed(Exception ex);

    void onDisconnected(Exception ex);

    /**
     * The connection is up and authenticated.
     */
    void onConnected();

    /**
     * One request answered: when it was sent, how long it took (ms), and its URI.
     */
    void onRequest(long start, long cost, String uri);

    class NetworkListenerAdapter implements NetworkListener {
        @Override
        public void onNetworkUnavailable() {
        }

        @Override
        public void onConnectFailed(Exception ex) {
        }

        @Override
        public void onDisconnected(Exception ex) {
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onRequest(long start, long cost, String uri) {
        }
    }
}

/*
 * Holds per-connection state and the set of network kinds with their display labels. A
 * ConnectionState pairs a NetworkType with a name and a connected flag, and hands out increasing
 * sequence numbers from a thread-safe counter that can be reset.
 */
package com.selrovel.protocol.network;

import java.util.concurrent.atomic.AtomicInteger;

public class NetworkStates {

    public static class ConnectionState {
        public NetworkType type;
        public String name;
        public boolean connected;

        private AtomicInteger counter = new AtomicInteger();

        public ConnectionState(NetworkType type, String name) {
            this.type = type;
            this.name = name;
        }

        /**
         * The first call after creation or after resetCounter returns 1, and the atomic increment
         * gives concurrent callers distinct values.
         */
        public int nextSeq() {
            return counter.incrementAndGet();
        }

        public void resetCounter() {
            counter.set(0);
        }

        @Override
        public String toString() {
            return "State{" +
                    "type='" + type.label + '\'' +
                    ", name='" + name + '\'' +
                    ", connected=" + connected +
                    '}';
        }
    }

    public static enum NetworkType {
        WIFI("wifi"), _2G("2G"), _3G("3G"), _4G("4G"), OTHER("Other"), NONE("None");
        public String label;

        NetworkType(String label) {
            this.label = label;
        }

        /**
         * Matching is exact and case-sensitive, so "4g" or a null label yields OTHER rather than
         * NONE.
         */
        public static NetworkType fromLabel(String label) {
            for (NetworkType nt : NetworkType.values()) {
                if (nt.label.equals(label)) {
                    return nt;
                }
            }
            return OTHER;
        }
    }

}

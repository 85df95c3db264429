/*
 * Hooks for a heartbeat mode value and for each heartbeat.
 */
package com.selrovel.protocol.android;

public interface HeartBeatListener {

    int heartbeatMode();

    void onHeartBeat();
}

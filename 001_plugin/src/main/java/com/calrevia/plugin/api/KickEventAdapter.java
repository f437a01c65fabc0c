/*
 * Kick event view with the player, the server kicked from, the reason and setCancelServer taking a
 * server.
 */
package com.calrevia.plugin.api;

public interface KickEventAdapter extends EventAdapter {
    PlayerAdapter getPlayer();
    ServerAdapter getKickedFrom();
    String getKickReason();
    void setCancelServer(ServerAdapter server);
}

/*
 * Holds mutable health data for one server adapter: a current ServerState, player counts, the last
 * check time, and two counters that callers increment or reset. The isOffline, isFull and
 * isAvailable checks each compare the state against a single value.
 */
package com.calrevia.plugin.model;

import com.calrevia.plugin.api.ServerAdapter;

public class ServerStatus {
    private final ServerAdapter serverAdapter;
    /**
     * Starts as ONLINE, so isAvailable is true before any check has set a state.
     */
    private ServerState state = ServerState.ONLINE;
    private int playerCount = 0;
    /**
     * Stays -1 until a maximum is set; FallbackLimboRecovery uses this value only when it is above
     * zero and otherwise treats the room as unlimited.
     */
    private int maxPlayers = -1;
    /**
     * Zero until setLastCheck is called.
     */
    private long lastCheck = 0;
    private int consecutiveFailures = 0;
    private int stableCount = 0;

    public ServerStatus(ServerAdapter serverAdapter) {
        this.serverAdapter = serverAdapter;
    }

    public ServerAdapter getServerAdapter() {
        return serverAdapter;
    }

    public ServerState getState() {
        return state;
    }

    public void setState(ServerState state) {
        this.state = state;
    }

    public int getPlayerCount() {
        return playerCount;
    }

    public void setPlayerCount(int playerCount) {
        this.playerCount = playerCount;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public long getLastCheck() {
        return lastCheck;
    }

    public void setLastCheck(long lastCheck) {
        this.lastCheck = lastCheck;
    }

    public int getConsecutiveFailures() {
        return consecutiveFailures;
    }

    public void incrementFailures() {
        this.consecutiveFailures++;
    }

    public void resetFailures() {
        this.consecutiveFailures = 0;
    }

    public int getStableCount() {
        return stableCount;
    }

    public void incrementStableCount() {
        this.stableCount++;
    }

    public void resetStableCount() {
        this.stableCount = 0;
    }

    public boolean isOffline() {
        return state == ServerState.OFFLINE;
    }

    public boolean isFull() {
        return state == ServerState.FULL;
    }

    public boolean isAvailable() {
        return state == ServerState.ONLINE;
    }

}

/*
 * Per-player routing flags read and written from several threads, hence the volatile fields.
 */
package com.calrevia.plugin.routing;

public class PlayerState {
    public volatile boolean isInLimbo = false;
    public volatile boolean isInQueue = false;
    public volatile boolean isFullyConnected = false;
    public volatile boolean isFirstJoin = true;
    public volatile String currentServer = null;
    public volatile long lastWaitingMessage = 0L;

    /**
     * True only for a limbo player who has fully connected, is past their first join and is not
     * already queued.
     */
    public boolean canEnterQueue() {
        return isInLimbo && isFullyConnected && !isFirstJoin && !isInQueue;
    }

}

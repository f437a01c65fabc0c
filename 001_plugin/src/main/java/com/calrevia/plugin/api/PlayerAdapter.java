/*
 * Player handle independent of the proxy platform, covering identity, address, messaging,
 * permission checks and server moves; one connect overload reports its outcome through
 * ConnectionCallback.
 */
package com.calrevia.plugin.api;

import java.net.InetSocketAddress;
import java.util.UUID;

public interface PlayerAdapter {
    String getName();
    UUID getUniqueId();
    InetSocketAddress getAddress();
    boolean isConnected();
    
    void sendMessage(String message);
    void connect(ServerAdapter server);
    void connect(ServerAdapter server, ConnectionCallback callback);
    
    ServerAdapter getCurrentServer();
    ConnectionAdapter getPendingConnection();
    
    boolean hasPermission(String permission);
    
    /**
     * Receives the result of connect as a success flag and a Throwable.
     */
    public interface ConnectionCallback {
        void onComplete(boolean success, Throwable error);
    }
}

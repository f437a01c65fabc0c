/*
 * Exposes a connected Velocity Player through the plugin's PlayerAdapter interface, forwarding
 * identity, address, permission and messaging calls straight to the player. Server switches only
 * act on servers wrapped by VelocityServerAdapter, whose RegisteredServer is unwrapped to build a
 * connection request. The nested connection wrapper reads per-player address and host data, plus
 * the proxy-wide online-mode setting obtained through the VelocityProxyAdapter.
 */
package com.calrevia.plugin.adapter.velocity;

import com.calrevia.plugin.api.ConnectionAdapter;
import com.calrevia.plugin.api.PlayerAdapter;
import com.calrevia.plugin.api.ServerAdapter;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Velocity implementation of PlayerAdapter
 */
public class VelocityPlayerAdapter implements PlayerAdapter {

    private final Player player;
    private final VelocityProxyAdapter proxyAdapter;

    public VelocityPlayerAdapter(Player player, VelocityProxyAdapter proxyAdapter) {
        this.player = player;
        this.proxyAdapter = proxyAdapter;
    }

    @Override
    public String getName() {
        return player.getUsername();
    }

    @Override
    public UUID getUniqueId() {
        return player.getUniqueId();
    }

    @Override
    public InetSocketAddress getAddress() {
        return player.getRemoteAddress();
    }

    @Override
    public boolean isConnected() {
        return player.isActive();
    }

    @Override
    public void sendMessage(String message) {
        // Text uses '&' color codes, so "&cNo" is shown as red "No".
        player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(message));
    }

    @Override
    public void connect(ServerAdapter server) {
        // Any other ServerAdapter implementation is ignored without notice, and the request is
        // fired without waiting for its outcome.
        if (server instanceof VelocityServerAdapter) {
            RegisteredServer registeredServer = ((VelocityServerAdapter) server).getRegisteredServer();
            player.createConnectionRequest(registeredServer).connect();
        }
    }

    @Override
    public void connect(ServerAdapter server, ConnectionCallback callback) {
        if (server instanceof VelocityServerAdapter) {
            RegisteredServer registeredServer = ((VelocityServerAdapter) server).getRegisteredServer();
            // The callback runs when the connection future completes, on whatever thread completes
            // it. Success requires a non-null result that reports success, and any throwable is
            // passed through unchanged. A null callback is tolerated, and for a non-Velocity
            // server the callback is never invoked.
            player.createConnectionRequest(registeredServer).connect().whenComplete((result, throwable) -> {
                if (callback != null) {
                    callback.onComplete(result != null && result.isSuccessful(), throwable);
                }
            });
        }
    }

    @Override
    public ServerAdapter getCurrentServer() {
        // Null while the player is not on any backend server.
        return player.getCurrentServer()
                .map(serverConnection -> proxyAdapter.adaptServer(serverConnection.getServer()))
                .orElse(null);
    }

    /**
     * A new wrapper around the same player is built on each call.
     */
    @Override
    public ConnectionAdapter getPendingConnection() {
        // Velocity equivalent - we'll create a wrapper around the player's connection
        return new VelocityConnectionAdapter(proxyAdapter.getProxyServer(), player);
    }

    @Override
    public boolean hasPermission(String permission) {
        return player.hasPermission(permission);
    }

    /**
     * Inner class to implement ConnectionAdapter for Velocity
     */
    private static class VelocityConnectionAdapter implements ConnectionAdapter {

        private final ProxyServer proxyServer;
        private final Player player;

        public VelocityConnectionAdapter(ProxyServer proxyServer, Player player) {
            this.proxyServer = proxyServer;
            this.player = player;
        }

        @Override
        public InetSocketAddress getAddress() {
            return player.getRemoteAddress();
        }

        @Override
        public boolean isConnected() {
            return player.isActive();
        }

        @Override
        public boolean isOnlineMode() {
            // Proxy-wide setting, so every player's connection wrapper returns the same value.
            return proxyServer.getConfiguration().isOnlineMode();
        }

        @Override
        public String getVirtualHost() {
            // Empty string when the client sent no virtual host; getHostString returns the stored
            // host text without a reverse DNS lookup.
            return player.getVirtualHost()
                    .map(InetSocketAddress::getHostString)
                    .orElse("");
        }
    }
}

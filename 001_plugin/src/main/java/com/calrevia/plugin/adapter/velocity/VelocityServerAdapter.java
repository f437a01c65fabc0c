/*
 * Exposes a Velocity RegisteredServer as a ServerAdapter, reading its name and address from the
 * ServerInfo and wrapping connected players through the VelocityProxyAdapter. getRegisteredServer
 * lets the player and kick wrappers unwrap it for connection requests and redirects.
 */
package com.calrevia.plugin.adapter.velocity;

import com.calrevia.plugin.api.PlayerAdapter;
import com.calrevia.plugin.api.ServerAdapter;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Velocity implementation of ServerAdapter
 */
public class VelocityServerAdapter implements ServerAdapter {

    private final RegisteredServer registeredServer;
    private final VelocityProxyAdapter proxyAdapter;

    public VelocityServerAdapter(RegisteredServer registeredServer, VelocityProxyAdapter proxyAdapter) {
        this.registeredServer = registeredServer;
        this.proxyAdapter = proxyAdapter;
    }

    @Override
    public String getName() {
        return registeredServer.getServerInfo().getName();
    }

    @Override
    public InetSocketAddress getAddress() {
        return registeredServer.getServerInfo().getAddress();
    }

    @Override
    public Collection<PlayerAdapter> getPlayers() {
        // Returns a new list with a snapshot of the players on this server at call time, each
        // wrapped anew.
        return registeredServer.getPlayersConnected().stream()
                .map(player -> proxyAdapter.adaptPlayer(player))
                .collect(Collectors.toList());
    }

    @Override
    public void sendData(String channel, byte[] data) {
        // The channel must be written as "namespace:name", for example "example:data"; from()
        // rejects a string without a colon with an IllegalArgumentException.
        registeredServer.sendPluginMessage(
                MinecraftChannelIdentifier.from(channel), 
                data
        );
    }

    /**
     * Gets the underlying RegisteredServer
     */
    public RegisteredServer getRegisteredServer() {
        return registeredServer;
    }
}

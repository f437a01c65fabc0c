/*
 * Wraps a BungeeCord ServerInfo for the plugin's ServerAdapter interface, reading name, address
 * and players live from it. Players are converted through the shared proxy adapter. getServerInfo
 * is the unwrap point that the player and event adapters use to pass a server back into BungeeCord
 * calls, which is why they check for this class before connecting.
 */
package com.calrevia.plugin.adapter.bungee;

import com.calrevia.plugin.api.PlayerAdapter;
import com.calrevia.plugin.api.ServerAdapter;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.stream.Collectors;

import net.md_5.bungee.api.config.ServerInfo;

/**
 * Adaptateur pour les serveurs BungeeCord
 */
public class BungeeServerAdapter implements ServerAdapter {
    
    private final ServerInfo serverInfo;
    private final BungeeProxyAdapter proxyAdapter;
    
    public BungeeServerAdapter(ServerInfo serverInfo, BungeeProxyAdapter proxyAdapter) {
        this.serverInfo = serverInfo;
        this.proxyAdapter = proxyAdapter;
    }
    
    @Override
    public String getName() {
        return serverInfo.getName();
    }
    
    @Override
    public InetSocketAddress getAddress() {
        return serverInfo.getAddress();
    }
    
    @Override
    public Collection<PlayerAdapter> getPlayers() {
        // A snapshot of the players on this backend at call time, each in a new wrapper.
        return serverInfo.getPlayers().stream()
                .map(player -> proxyAdapter.adaptPlayer(player))
                .collect(Collectors.toList());
    }
    
    @Override
    public void sendData(String channel, byte[] data) {
        // The bytes are forwarded unchanged on the named channel, and their format is left to the
        // caller and the receiving server.
        serverInfo.sendData(channel, data);
    }
    
    public ServerInfo getServerInfo() {
        return serverInfo;
    }
}

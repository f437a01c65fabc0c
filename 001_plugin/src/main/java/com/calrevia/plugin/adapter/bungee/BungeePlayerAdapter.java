/*
 * Presents a BungeeCord ProxiedPlayer through the plugin's PlayerAdapter interface, reading every
 * value live from the wrapped player at call time. Server arguments are unwrapped to their
 * ServerInfo, and servers coming back out are wrapped again through the shared BungeeProxyAdapter.
 * Because of that, only BungeeServerAdapter instances work as connection targets. The nested
 * connection adapter exposes the player's login connection details in the same read-through way.
 */
package com.calrevia.plugin.adapter.bungee;

import com.calrevia.plugin.api.ConnectionAdapter;
import com.calrevia.plugin.api.PlayerAdapter;
import com.calrevia.plugin.api.ServerAdapter;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;

/**
 * Adaptateur pour les joueurs BungeeCord
 */
public class BungeePlayerAdapter implements PlayerAdapter {
    
    private final ProxiedPlayer player;
    private final BungeeProxyAdapter proxyAdapter;
    
    public BungeePlayerAdapter(ProxiedPlayer player, BungeeProxyAdapter proxyAdapter) {
        this.player = player;
        this.proxyAdapter = proxyAdapter;
    }
    
    @Override
    public String getName() {
        return player.getName();
    }
    
    @Override
    public UUID getUniqueId() {
        return player.getUniqueId();
    }
    
    @Override
    public InetSocketAddress getAddress() {
        return player.getAddress();
    }
    
    @Override
    public boolean isConnected() {
        return player.isConnected();
    }
    
    @Override
    public void sendMessage(String message) {
        // '&' codes become section-sign colour codes before delivery, the same translation the
        // sender adapters apply.
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
    }
    
    @Override
    public void connect(ServerAdapter server) {
        // A ServerAdapter that is not a BungeeServerAdapter, or a null target, is ignored with no
        // error and no connection attempt.
        if (server instanceof BungeeServerAdapter) {
            player.connect(((BungeeServerAdapter) server).getServerInfo());
        }
    }
    
    @Override
    public void connect(ServerAdapter server, ConnectionCallback callback) {
        if (server instanceof BungeeServerAdapter) {
            // BungeeCord calls this lambda with a success flag and any throwable once the attempt
            // ends. A null callback is allowed and the result is then dropped. For a non-Bungee
            // target the callback is never invoked, so callers should not wait on it in that case.
            player.connect(((BungeeServerAdapter) server).getServerInfo(), (success, throwable) -> {
                if (callback != null) {
                    callback.onComplete(success, throwable);
                }
            });
        }
    }
    
    @Override
    public ServerAdapter getCurrentServer() {
        // The player has no backend server yet while still joining, for example, and null is then
        // returned instead of a wrapper.
        Server server = player.getServer();
        if (server != null) {
            return proxyAdapter.adaptServer(server.getInfo());
        }
        return null;
    }
    
    @Override
    public ConnectionAdapter getPendingConnection() {
        // Each call wraps the player's PendingConnection anew, so the values are always read from
        // BungeeCord at call time.
        return new BungeeConnectionAdapter(player.getPendingConnection());
    }
    
    @Override
    public boolean hasPermission(String permission) {
        return player.hasPermission(permission);
    }
    
    /**
     * Adaptateur pour les connexions BungeeCord
     */
    private static class BungeeConnectionAdapter implements ConnectionAdapter {
        private final PendingConnection connection;
        
        public BungeeConnectionAdapter(PendingConnection connection) {
            this.connection = connection;
        }
        
        @Override
        public InetSocketAddress getAddress() {
            return connection.getAddress();
        }
        
        @Override
        public boolean isConnected() {
            return connection.isConnected();
        }
        
        @Override
        public boolean isOnlineMode() {
            return connection.isOnlineMode();
        }
        
        @Override
        public String getVirtualHost() {
            // getHostString returns the host name as the client supplied it, or the literal
            // address, without a reverse DNS lookup.
            return connection.getVirtualHost().getHostString();
        }
    }
}

/*
 * Connects the BungeeCord proxy lifecycle and player events to a platform-neutral PluginBootstrap.
 * On enable it wraps the plugin in a BungeeProxyAdapter, initializes the bootstrap with it, and
 * registers itself as a listener even when initialization throws. Each handler then checks that
 * the bootstrap reports itself initialized, converts the Bungee event or player through the
 * adapter, and forwards it to the bootstrap's connection listener. Exceptions from a forwarded
 * handler are logged as warnings, so one failing event does not escape into the proxy.
 */
package com.calrevia.plugin.bungee;

import com.calrevia.plugin.adapter.bungee.BungeeEventAdapter;
import com.calrevia.plugin.adapter.bungee.BungeeProxyAdapter;
import com.calrevia.plugin.bootstrap.PluginBootstrap;

import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

public class BungeePlugin extends Plugin implements Listener {
    
    /**
     * Set in onEnable and returned by getInstance; null until the proxy enables the plugin.
     */
    private static BungeePlugin instance;
    private BungeeProxyAdapter proxyAdapter;
    private PluginBootstrap bootstrap;
    
    @Override
    public void onEnable() {
        // Assigned before init, so getInstance already returns this plugin while the bootstrap
        // initializes.
        instance = this;
        
        proxyAdapter = new BungeeProxyAdapter(this);
        bootstrap = new PluginBootstrap();
        
        // A failed init is logged but not rethrown, so the listener below is still registered; the
        // handlers rely on isReady to skip events while the bootstrap reports itself
        // uninitialized.
        try {
            bootstrap.init(proxyAdapter);
        } catch (Exception e) {
            getLogger().severe("LobbyLimboManager failed to initialize: " + e.getMessage());
            e.printStackTrace();
        }
        
        getProxy().getPluginManager().registerListener(this, this);
    }
    
    @Override
    public void onDisable() {
        // Null only if onEnable never ran; shutdown is still called when init had thrown.
        if (bootstrap != null) {
            bootstrap.shutdown();
        }
    }
    
    public static BungeePlugin getInstance() {
        return instance;
    }
    
    public PluginBootstrap getBootstrap() {
        return bootstrap;
    }
    
    /**
     * True only once onEnable has created the bootstrap and it reports initialized; every
     * forwarding handler returns early otherwise.
     */
    private boolean isReady() {
        return bootstrap != null && bootstrap.isInitialized();
    }
    
    @EventHandler
    public void onServerKick(ServerKickEvent event) {
        if (!isReady()) return;
        try {
            // Kick and login events are converted whole through BungeeEventAdapter, while the
            // disconnect and server-connected handlers pass only the adapted player.
            bootstrap.getConnectionListener().onServerKick(
                BungeeEventAdapter.adaptKickEvent(event, proxyAdapter));
        } catch (Exception e) {
            getLogger().warning("Error handling server kick: " + e.getMessage());
        }
    }
    
    @EventHandler
    public void onPostLogin(PostLoginEvent event) {
        if (!isReady()) return;
        try {
            bootstrap.getConnectionListener().onPlayerLogin(
                BungeeEventAdapter.adaptLoginEvent(event, proxyAdapter));
        } catch (Exception e) {
            getLogger().warning("Error handling post login: " + e.getMessage());
        }
    }
    
    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent event) {
        if (!isReady()) return;
        try {
            bootstrap.getConnectionListener().onPlayerDisconnect(
                proxyAdapter.adaptPlayer(event.getPlayer()));
        } catch (Exception e) {
            getLogger().warning("Error handling disconnect: " + e.getMessage());
        }
    }
    
    @EventHandler
    public void onServerConnected(ServerConnectedEvent event) {
        if (!isReady()) return;
        try {
            // Every ServerConnectedEvent for the player is forwarded as a server switch.
            bootstrap.getConnectionListener().onPlayerServerSwitch(
                proxyAdapter.adaptPlayer(event.getPlayer()));
        } catch (Exception e) {
            getLogger().warning("Error handling server connected: " + e.getMessage());
        }
    }
    
    @EventHandler
    public void onChat(ChatEvent event) {
    }
    
    @EventHandler
    public void onTabComplete(TabCompleteEvent event) {
    }
}

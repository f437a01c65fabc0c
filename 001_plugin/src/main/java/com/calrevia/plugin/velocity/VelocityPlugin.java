/*
 * Entry point for the plugin on Velocity. Velocity hands it the proxy, a logger and a data folder.
 * When the proxy initializes, it builds a Velocity proxy adapter and a PluginBootstrap. After
 * that, kick, login, disconnect and server-connected events are forwarded to the bootstrap's
 * connection listener, wrapped through the adapter layer. Each forwarding handler waits until the
 * bootstrap reports it is initialized, and the bootstrap is shut down when the proxy stops.
 */
package com.calrevia.plugin.velocity;

import com.google.inject.Inject;
import com.calrevia.plugin.adapter.velocity.VelocityEventAdapter;
import com.calrevia.plugin.adapter.velocity.VelocityProxyAdapter;
import com.calrevia.plugin.bootstrap.PluginBootstrap;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;
import java.util.logging.Logger;

@Plugin(
        id = "lobbylimbomanager",
        name = "LobbyLimboManager",
        version = "1.0.8",
        description = "A unified lobby and limbo routing system for BungeeCord/Waterfall and Velocity",
        authors = {"LobbyLimboManager Team"}
)
public class VelocityPlugin {

    private final ProxyServer proxyServer;
    private final Logger logger;
    private final Path dataDirectory;

    private VelocityProxyAdapter proxyAdapter;
    private PluginBootstrap bootstrap;

    // Velocity supplies these three values through Guice injection. The constructor only stores
    // them, because the adapter and bootstrap need the proxy to be initializing first.
    @Inject
    public VelocityPlugin(ProxyServer proxyServer, Logger logger, @DataDirectory Path dataDirectory) {
        this.proxyServer = proxyServer;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // Create the proxy adapter
        this.proxyAdapter = new VelocityProxyAdapter(this, proxyServer);

        // Initialize the bootstrap
        this.bootstrap = new PluginBootstrap();
        // A failed init is logged rather than rethrown, so the proxy keeps running. The bootstrap
        // field stays set, but the event handlers below forward nothing unless isInitialized
        // reports true.
        try {
            bootstrap.init(proxyAdapter);
        } catch (Exception e) {
            logger.severe("LobbyLimboManager failed to initialize: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // The bootstrap is null only if no ProxyInitializeEvent reached this plugin before
        // shutdown.
        if (bootstrap != null) {
            bootstrap.shutdown();
        }
    }

    public PluginBootstrap getBootstrap() {
        return bootstrap;
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }

    /**
     * Check if the bootstrap exists and has been initialized
     */
    private boolean isReady() {
        // Every forwarding handler checks this first, so no event reaches the connection listener
        // before the bootstrap is built and initialized, or after a failed init.
        return bootstrap != null && bootstrap.isInitialized();
    }

    @Subscribe
    public void onServerKick(KickedFromServerEvent event) {
        if (!isReady()) {
            return;
        }
        // Each handler catches its own exceptions and logs only the message. This way, an error in
        // routing one event does not propagate back into Velocity's event dispatch.
        try {
            // Kick and login events are converted whole through VelocityEventAdapter, since the
            // listener needs more than the player from them.
            bootstrap.getConnectionListener().onServerKick(VelocityEventAdapter.adaptKickEvent(event, proxyAdapter));
        } catch (Exception e) {
            logger.warning("Error handling server kick: " + e.getMessage());
        }
    }

    @Subscribe
    public void onPostLogin(PostLoginEvent event) {
        if (!isReady()) {
            return;
        }
        try {
            bootstrap.getConnectionListener().onPlayerLogin(VelocityEventAdapter.adaptLoginEvent(event, proxyAdapter));
        } catch (Exception e) {
            logger.warning("Error handling post login: " + e.getMessage());
        }
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        if (!isReady()) {
            return;
        }
        try {
            // Disconnect and server switches pass only the adapted player to the listener; the
            // rest of the event is not forwarded.
            bootstrap.getConnectionListener().onPlayerDisconnect(proxyAdapter.adaptPlayer(event.getPlayer()));
        } catch (Exception e) {
            logger.warning("Error handling disconnect: " + e.getMessage());
        }
    }

    @Subscribe
    public void onServerConnected(ServerConnectedEvent event) {
        if (!isReady()) {
            return;
        }
        try {
            bootstrap.getConnectionListener().onPlayerServerSwitch(proxyAdapter.adaptPlayer(event.getPlayer()));
        } catch (Exception e) {
            logger.warning("Error handling server connected: " + e.getMessage());
        }
    }

    @Subscribe
    public void onChat(PlayerChatEvent event) {
        // Currently unused
    }

    @Subscribe
    public void onCommandExecute(CommandExecuteEvent event) {
        // Currently unused
    }
}

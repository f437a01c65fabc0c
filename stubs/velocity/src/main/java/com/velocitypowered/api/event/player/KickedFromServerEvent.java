// Stand-in for the Velocity API type of this name (Velocity is not served); written from the calls of 001_plugin.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

import net.kyori.adventure.text.Component;

/**
 * A player kicked from a server. With no result set the player is disconnected; a RedirectPlayer
 * result moves them to its server instead.
 */
public final class KickedFromServerEvent {
    private final Player player;
    private final RegisteredServer server;
    private final Component reason;
    private ServerKickResult result;

    public KickedFromServerEvent(Player player, RegisteredServer server, Component reason) {
        this.player = player;
        this.server = server;
        this.reason = reason;
    }

    public Player getPlayer() {
        return player;
    }

    public RegisteredServer getServer() {
        return server;
    }

    public Optional<Component> getServerKickReason() {
        return Optional.ofNullable(reason);
    }

    public ServerKickResult getResult() {
        return result;
    }

    public void setResult(ServerKickResult result) {
        this.result = result;
    }

    public interface ServerKickResult {
    }

    public static final class RedirectPlayer implements ServerKickResult {
        private final RegisteredServer server;
        private final Component message;

        private RedirectPlayer(RegisteredServer server, Component message) {
            this.server = server;
            this.message = message;
        }

        public static RedirectPlayer create(RegisteredServer server, Component message) {
            return new RedirectPlayer(server, message);
        }

        public RegisteredServer getServer() {
            return server;
        }
    }
}

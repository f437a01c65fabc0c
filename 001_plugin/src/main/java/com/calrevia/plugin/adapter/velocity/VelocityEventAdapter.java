/*
 * Wraps Velocity proxy events in the plugin's platform-neutral event interfaces, so shared
 * listener code can read them without touching Velocity types. Each static adapt factory builds a
 * private wrapper that holds the raw event and the VelocityProxyAdapter. Every player or server a
 * wrapper hands out is produced on demand through that proxy adapter, so each call returns a new
 * wrapper object. Command senders are wrapped by the private adaptCommandSource helper at the end.
 * Only the kick wrapper can change an event's outcome, and only after setCancelServer has been
 * called.
 */
package com.calrevia.plugin.adapter.velocity;

import com.calrevia.plugin.api.ChatEventAdapter;
import com.calrevia.plugin.api.DisconnectEventAdapter;
import com.calrevia.plugin.api.KickEventAdapter;
import com.calrevia.plugin.api.LoginEventAdapter;
import com.calrevia.plugin.api.PlayerAdapter;
import com.calrevia.plugin.api.SenderAdapter;
import com.calrevia.plugin.api.ServerAdapter;
import com.calrevia.plugin.api.TabCompleteEventAdapter;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Adapter for Velocity events
 */
public class VelocityEventAdapter {

    public static KickEventAdapter adaptKickEvent(KickedFromServerEvent event, VelocityProxyAdapter proxyAdapter) {
        return new VelocityKickEventAdapter(event, proxyAdapter);
    }

    public static ChatEventAdapter adaptChatEvent(PlayerChatEvent event, VelocityProxyAdapter proxyAdapter) {
        return new VelocityChatEventAdapter(event, proxyAdapter);
    }

    public static DisconnectEventAdapter adaptDisconnectEvent(DisconnectEvent event, VelocityProxyAdapter proxyAdapter) {
        return new VelocityDisconnectEventAdapter(event, proxyAdapter);
    }

    public static LoginEventAdapter adaptLoginEvent(PostLoginEvent event, VelocityProxyAdapter proxyAdapter) {
        return new VelocityLoginEventAdapter(event, proxyAdapter);
    }

    public static TabCompleteEventAdapter adaptTabCompleteEvent(CommandExecuteEvent event, VelocityProxyAdapter proxyAdapter) {
        return new VelocityTabCompleteEventAdapter(event, proxyAdapter);
    }

    /**
     * Here a cancelled kick means a redirect, so the target server must be supplied through
     * setCancelServer before setCancelled(true) is called.
     */
    private static class VelocityKickEventAdapter implements KickEventAdapter {
        private final KickedFromServerEvent event;
        private final VelocityProxyAdapter proxyAdapter;
        /**
         * Redirect target read by setCancelled; it stays null until setCancelServer runs, and
         * while it is null cancelling has no effect.
         */
        private ServerAdapter cancelServer;

        public VelocityKickEventAdapter(KickedFromServerEvent event, VelocityProxyAdapter proxyAdapter) {
            this.event = event;
            this.proxyAdapter = proxyAdapter;
        }

        @Override
        public String getEventName() {
            return "KickedFromServerEvent";
        }

        @Override
        public boolean isCancelled() {
            // Reports false even after setCancelled has applied a redirect, because it never
            // inspects the event's result.
            return false;
        }

        /**
         * Both conditions must hold: a false argument leaves the event untouched, and a null
         * server or one not backed by VelocityServerAdapter cannot be unwrapped to a
         * RegisteredServer, so nothing is set.
         */
        @Override
        public void setCancelled(boolean cancelled) {
            // In Velocity, we handle this by redirecting the player to another server
            if (cancelled && cancelServer instanceof VelocityServerAdapter) {
                RegisteredServer registeredServer = ((VelocityServerAdapter) cancelServer).getRegisteredServer();
                // Replacing the result sends the player on to the chosen server instead of
                // dropping them, with an empty message component attached.
                event.setResult(KickedFromServerEvent.RedirectPlayer.create(registeredServer, Component.empty()));
            }
        }

        @Override
        public PlayerAdapter getPlayer() {
            return proxyAdapter.adaptPlayer(event.getPlayer());
        }

        @Override
        public ServerAdapter getKickedFrom() {
            // Null when the event carries no server, otherwise a fresh server wrapper.
            return event.getServer() != null ? proxyAdapter.adaptServer(event.getServer()) : null;
        }

        @Override
        public String getKickReason() {
            // The reason is optional on the event. When present it is flattened to legacy text
            // with '§' color codes, so a red "Bye" becomes "§cBye". When absent, the empty string
            // is returned rather than null.
            if (event.getServerKickReason().isPresent()) {
                return LegacyComponentSerializer.legacySection()
                        .serialize(event.getServerKickReason().get());
            }
            return "";
        }

        @Override
        public void setCancelServer(ServerAdapter server) {
            this.cancelServer = server;
        }
    }

    private static class VelocityChatEventAdapter implements ChatEventAdapter {
        private final PlayerChatEvent event;
        private final VelocityProxyAdapter proxyAdapter;

        public VelocityChatEventAdapter(PlayerChatEvent event, VelocityProxyAdapter proxyAdapter) {
            this.event = event;
            this.proxyAdapter = proxyAdapter;
        }

        @Override
        public String getEventName() {
            return "PlayerChatEvent";
        }

        @Override
        public boolean isCancelled() {
            // Derived from the event's result: the chat counts as cancelled once that result no
            // longer allows the message, for example after another listener denied it.
            return !event.getResult().isAllowed();
        }

        @Override
        public void setCancelled(boolean cancelled) {
            // Not supported; left as a no-op
        }

        @Override
        public SenderAdapter getSender() {
            // The chat event's player is itself a CommandSource, so the shared sender wrapper is
            // reused and isPlayer() on the result is true.
            return adaptCommandSource(event.getPlayer(), proxyAdapter);
        }

        @Override
        public String getMessage() {
            return event.getMessage();
        }

        @Override
        public void setMessage(String message) {
            // Not supported; left as a no-op
        }
    }

    private static class VelocityDisconnectEventAdapter implements DisconnectEventAdapter {
        private final DisconnectEvent event;
        private final VelocityProxyAdapter proxyAdapter;

        public VelocityDisconnectEventAdapter(DisconnectEvent event, VelocityProxyAdapter proxyAdapter) {
            this.event = event;
            this.proxyAdapter = proxyAdapter;
        }

        @Override
        public String getEventName() {
            return "DisconnectEvent";
        }

        @Override
        public boolean isCancelled() {
            return false; // Velocity events cannot be cancelled
        }

        @Override
        public void setCancelled(boolean cancelled) {
            // Velocity events cannot be cancelled
        }

        @Override
        public PlayerAdapter getPlayer() {
            // Each call builds a new player wrapper around the event's player, so two calls give
            // distinct objects.
            return proxyAdapter.adaptPlayer(event.getPlayer());
        }
    }

    private static class VelocityLoginEventAdapter implements LoginEventAdapter {
        private final PostLoginEvent event;
        private final VelocityProxyAdapter proxyAdapter;

        public VelocityLoginEventAdapter(PostLoginEvent event, VelocityProxyAdapter proxyAdapter) {
            this.event = event;
            this.proxyAdapter = proxyAdapter;
        }

        @Override
        public String getEventName() {
            return "PostLoginEvent";
        }

        @Override
        public boolean isCancelled() {
            return false; // Velocity events cannot be cancelled
        }

        @Override
        public void setCancelled(boolean cancelled) {
            // Velocity events cannot be cancelled
        }

        @Override
        public PlayerAdapter getPlayer() {
            return proxyAdapter.adaptPlayer(event.getPlayer());
        }
    }

    /**
     * Built from a command execution event, so it can expose the sender but has no suggestion list
     * to offer.
     */
    private static class VelocityTabCompleteEventAdapter implements TabCompleteEventAdapter {
        private final CommandExecuteEvent event;
        private final VelocityProxyAdapter proxyAdapter;

        public VelocityTabCompleteEventAdapter(CommandExecuteEvent event, VelocityProxyAdapter proxyAdapter) {
            this.event = event;
            this.proxyAdapter = proxyAdapter;
        }

        @Override
        public String getEventName() {
            return "CommandExecuteEvent";
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void setCancelled(boolean cancelled) {
            // Not supported; left as a no-op
        }

        @Override
        public SenderAdapter getSender() {
            // The source may be the console or a player, so callers should check isPlayer() before
            // calling asPlayer().
            return adaptCommandSource(event.getCommandSource(), proxyAdapter);
        }

        @Override
        public List<String> getSuggestions() {
            // Suggestions are not available from this event
            return Collections.emptyList();
        }

        @Override
        public void setSuggestions(List<String> suggestions) {
            // Not supported; left as a no-op
        }
    }

    /**
     * Builds a one-off SenderAdapter that forwards to the CommandSource captured by the closure;
     * the proxy adapter is needed only to wrap the source as a player.
     */
    private static SenderAdapter adaptCommandSource(CommandSource source, VelocityProxyAdapter proxyAdapter) {
        return new SenderAdapter() {
            @Override
            public String getName() {
                // Any non-player source, console or otherwise, reports the fixed name "Console".
                if (source instanceof Player) {
                    return ((Player) source).getUsername();
                } else {
                    return "Console";
                }
            }

            @Override
            public void sendMessage(String message) {
                // Text is parsed with '&' as the color prefix, so "&aHi" reaches the source as
                // green "Hi".
                source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(message));
            }

            @Override
            public boolean hasPermission(String permission) {
                return source.hasPermission(permission);
            }

            @Override
            public boolean isPlayer() {
                return source instanceof Player;
            }

            @Override
            public PlayerAdapter asPlayer() {
                // Returns null for non-player sources, otherwise a new player wrapper on each
                // call.
                if (source instanceof Player) {
                    return proxyAdapter.adaptPlayer((Player) source);
                }
                return null;
            }
        };
    }
}

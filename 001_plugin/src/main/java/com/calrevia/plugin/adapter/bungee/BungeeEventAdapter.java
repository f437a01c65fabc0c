/*
 * Wraps BungeeCord proxy events in the plugin's platform-neutral event interfaces, so shared code
 * can read and change them without touching BungeeCord types. Each static adapt method returns a
 * private wrapper that holds the live event and the BungeeProxyAdapter. Getters read through to
 * the event when they are called, and setters write straight back into it. Changes therefore only
 * take effect while BungeeCord is still dispatching that event. Players and servers are wrapped on
 * demand through the proxy adapter. Chat and tab-complete senders are plain Connection objects,
 * and adaptConnection picks either a full command-sender wrapper or a minimal fallback for them.
 */
package com.calrevia.plugin.adapter.bungee;

import com.calrevia.plugin.api.ChatEventAdapter;
import com.calrevia.plugin.api.DisconnectEventAdapter;
import com.calrevia.plugin.api.KickEventAdapter;
import com.calrevia.plugin.api.LoginEventAdapter;
import com.calrevia.plugin.api.PlayerAdapter;
import com.calrevia.plugin.api.SenderAdapter;
import com.calrevia.plugin.api.ServerAdapter;
import com.calrevia.plugin.api.TabCompleteEventAdapter;

import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;

/**
 * Adaptateur pour les événements BungeeCord
 */
public class BungeeEventAdapter {
    
    /**
     * Each adapt call builds a new wrapper and nothing is cached. Two calls for the same event
     * give distinct objects that share and mutate the same underlying event.
     */
    public static KickEventAdapter adaptKickEvent(ServerKickEvent event, BungeeProxyAdapter proxyAdapter) {
        return new BungeeKickEventAdapter(event, proxyAdapter);
    }
    
    public static ChatEventAdapter adaptChatEvent(ChatEvent event, BungeeProxyAdapter proxyAdapter) {
        return new BungeeChatEventAdapter(event, proxyAdapter);
    }
    
    public static DisconnectEventAdapter adaptDisconnectEvent(PlayerDisconnectEvent event, BungeeProxyAdapter proxyAdapter) {
        return new BungeeDisconnectEventAdapter(event, proxyAdapter);
    }
    
    public static LoginEventAdapter adaptLoginEvent(PostLoginEvent event, BungeeProxyAdapter proxyAdapter) {
        return new BungeeLoginEventAdapter(event, proxyAdapter);
    }
    
    public static TabCompleteEventAdapter adaptTabCompleteEvent(TabCompleteEvent event, BungeeProxyAdapter proxyAdapter) {
        return new BungeeTabCompleteEventAdapter(event, proxyAdapter);
    }
    
    /**
     * Read-through view of a ServerKickEvent. Cancelling it and choosing a cancel server act on
     * the real event that BungeeCord will process after listeners return.
     */
    private static class BungeeKickEventAdapter implements KickEventAdapter {
        private final ServerKickEvent event;
        private final BungeeProxyAdapter proxyAdapter;
        
        public BungeeKickEventAdapter(ServerKickEvent event, BungeeProxyAdapter proxyAdapter) {
            this.event = event;
            this.proxyAdapter = proxyAdapter;
        }
        
        @Override
        public String getEventName() {
            // The name is a fixed literal equal to the BungeeCord event class's simple name. It is
            // not looked up at run time.
            return "ServerKickEvent";
        }
        
        @Override
        public boolean isCancelled() {
            return event.isCancelled();
        }
        
        @Override
        public void setCancelled(boolean cancelled) {
            event.setCancelled(cancelled);
        }
        
        @Override
        public PlayerAdapter getPlayer() {
            // A fresh BungeePlayerAdapter is built on every call, so two results are never the
            // same object even for the same player.
            return proxyAdapter.adaptPlayer(event.getPlayer());
        }
        
        @Override
        public ServerAdapter getKickedFrom() {
            // The kicked-from server can be absent. In that case null is returned rather than a
            // wrapper around null.
            return event.getKickedFrom() != null ? proxyAdapter.adaptServer(event.getKickedFrom()) : null;
        }
        
        @Override
        public String getKickReason() {
            // The reason components are flattened to legacy colour-coded text. A missing reason
            // yields an empty string, so callers never get null here.
            if (event.getKickReasonComponent() != null) {
                return BaseComponent.toLegacyText(event.getKickReasonComponent());
            }
            return "";
        }
        
        @Override
        public void setCancelServer(ServerAdapter server) {
            // Only a BungeeServerAdapter carries a ServerInfo that BungeeCord accepts. Any other
            // ServerAdapter, or null, is ignored silently and leaves the event's cancel server
            // unchanged.
            if (server instanceof BungeeServerAdapter) {
                event.setCancelServer(((BungeeServerAdapter) server).getServerInfo());
            }
        }
    }
    
    private static class BungeeChatEventAdapter implements ChatEventAdapter {
        private final ChatEvent event;
        private final BungeeProxyAdapter proxyAdapter;
        
        public BungeeChatEventAdapter(ChatEvent event, BungeeProxyAdapter proxyAdapter) {
            this.event = event;
            this.proxyAdapter = proxyAdapter;
        }
        
        @Override
        public String getEventName() {
            return "ChatEvent";
        }
        
        @Override
        public boolean isCancelled() {
            return event.isCancelled();
        }
        
        @Override
        public void setCancelled(boolean cancelled) {
            event.setCancelled(cancelled);
        }
        
        @Override
        public SenderAdapter getSender() {
            // The chat sender is typed as a Connection, so adaptConnection decides between the
            // player-capable wrapper and the limited fallback.
            return adaptConnection(event.getSender(), proxyAdapter);
        }
        
        @Override
        public String getMessage() {
            return event.getMessage();
        }
        
        @Override
        public void setMessage(String message) {
            // The new text replaces the event's message in place, so it is what BungeeCord handles
            // once listeners finish, unless the event is cancelled.
            event.setMessage(message);
        }
    }
    
    /**
     * PlayerDisconnectEvent has no cancel state, so the cancellation methods below are fixed
     * no-ops and only the player lookup reads the event.
     */
    private static class BungeeDisconnectEventAdapter implements DisconnectEventAdapter {
        private final PlayerDisconnectEvent event;
        private final BungeeProxyAdapter proxyAdapter;
        
        public BungeeDisconnectEventAdapter(PlayerDisconnectEvent event, BungeeProxyAdapter proxyAdapter) {
            this.event = event;
            this.proxyAdapter = proxyAdapter;
        }
        
        @Override
        public String getEventName() {
            return "PlayerDisconnectEvent";
        }
        
        @Override
        public boolean isCancelled() {
            return false; // PlayerDisconnectEvent n'est pas annulable
        }
        
        @Override
        public void setCancelled(boolean cancelled) {
            // PlayerDisconnectEvent n'est pas annulable
        }
        
        @Override
        public PlayerAdapter getPlayer() {
            return proxyAdapter.adaptPlayer(event.getPlayer());
        }
    }
    
    /**
     * Same shape as the disconnect wrapper: PostLoginEvent has no cancel state, so only getPlayer
     * reaches the event.
     */
    private static class BungeeLoginEventAdapter implements LoginEventAdapter {
        private final PostLoginEvent event;
        private final BungeeProxyAdapter proxyAdapter;
        
        public BungeeLoginEventAdapter(PostLoginEvent event, BungeeProxyAdapter proxyAdapter) {
            this.event = event;
            this.proxyAdapter = proxyAdapter;
        }
        
        @Override
        public String getEventName() {
            return "PostLoginEvent";
        }
        
        @Override
        public boolean isCancelled() {
            return false; // PostLoginEvent n'est pas annulable
        }
        
        @Override
        public void setCancelled(boolean cancelled) {
            // PostLoginEvent n'est pas annulable
        }
        
        @Override
        public PlayerAdapter getPlayer() {
            return proxyAdapter.adaptPlayer(event.getPlayer());
        }
    }
    
    private static class BungeeTabCompleteEventAdapter implements TabCompleteEventAdapter {
        private final TabCompleteEvent event;
        private final BungeeProxyAdapter proxyAdapter;
        
        public BungeeTabCompleteEventAdapter(TabCompleteEvent event, BungeeProxyAdapter proxyAdapter) {
            this.event = event;
            this.proxyAdapter = proxyAdapter;
        }
        
        @Override
        public String getEventName() {
            return "TabCompleteEvent";
        }
        
        @Override
        public boolean isCancelled() {
            return event.isCancelled();
        }
        
        @Override
        public void setCancelled(boolean cancelled) {
            event.setCancelled(cancelled);
        }
        
        @Override
        public SenderAdapter getSender() {
            return adaptConnection(event.getSender(), proxyAdapter);
        }
        
        @Override
        public List<String> getSuggestions() {
            // Returns the event's own live list, not a copy. Mutating it changes what is sent back
            // to the client.
            return event.getSuggestions();
        }
        
        @Override
        public void setSuggestions(List<String> suggestions) {
            // The event's list is cleared and refilled in place rather than replaced. Passing the
            // very list returned by getSuggestions empties it first, so it ends up empty. A null
            // argument fails in addAll after the list has already been cleared.
            event.getSuggestions().clear();
            event.getSuggestions().addAll(suggestions);
        }
    }
    
    /**
     * ProxiedPlayer is itself a CommandSender, so players take the first branch and get name,
     * messaging and permission checks. Any other connection falls through to a stub whose name is
     * toString, which drops messages and denies every permission.
     */
    private static SenderAdapter adaptConnection(Connection connection, BungeeProxyAdapter proxyAdapter) {
        if (connection instanceof CommandSender) {
            return adaptCommandSender((CommandSender) connection, proxyAdapter);
        }
        // Pour les connexions générales, on crée un sender basique
        return new SenderAdapter() {
            @Override
            public String getName() {
                // Connection exposes no name accessor, so the text here is whatever the BungeeCord
                // implementation's toString produces.
                return connection.toString();
            }
            
            @Override
            public void sendMessage(String message) {
                // Pas d'interface de chat pour une simple connexion
            }
            
            @Override
            public boolean hasPermission(String permission) {
                return false;
            }
            
            @Override
            public boolean isPlayer() {
                return connection instanceof ProxiedPlayer;
            }
            
            @Override
            public PlayerAdapter asPlayer() {
                // asPlayer returns null exactly when isPlayer is false, so callers can test either
                // one first.
                if (connection instanceof ProxiedPlayer) {
                    return proxyAdapter.adaptPlayer((ProxiedPlayer) connection);
                }
                return null;
            }
        };
    }
    
    private static SenderAdapter adaptCommandSender(CommandSender sender, BungeeProxyAdapter proxyAdapter) {
        return new SenderAdapter() {
            @Override
            public String getName() {
                return sender.getName();
            }
            
            @Override
            public void sendMessage(String message) {
                // '&' colour codes are translated before sending, so "&aHello" arrives as green
                // "Hello". Text without '&' codes passes through unchanged.
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
            }
            
            @Override
            public boolean hasPermission(String permission) {
                return sender.hasPermission(permission);
            }
            
            @Override
            public boolean isPlayer() {
                // Non-player senders such as the console report false here, and asPlayer below
                // returns null for them.
                return sender instanceof ProxiedPlayer;
            }
            
            @Override
            public PlayerAdapter asPlayer() {
                if (sender instanceof ProxiedPlayer) {
                    return proxyAdapter.adaptPlayer((ProxiedPlayer) sender);
                }
                return null;
            }
        };
    }
}

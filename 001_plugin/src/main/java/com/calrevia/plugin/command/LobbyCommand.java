/*
 * Implements /lobby (alias hub), which sends a player to a lobby server unless they are already on
 * one. execute validates the sender and schedules routePlayer 100 ms later on the proxy scheduler.
 * routePlayer asks ServerSelector for a lobby, reports the outcome through configured messages and
 * connects the player. On a successful connection the callback clears the limbo and queue flags in
 * the player's tracked PlayerState and removes the player from LobbyQueueManager.
 */
package com.calrevia.plugin.command;

import com.calrevia.plugin.api.CommandAdapter;
import com.calrevia.plugin.api.PlayerAdapter;
import com.calrevia.plugin.api.ProxyAdapter;
import com.calrevia.plugin.api.SenderAdapter;
import com.calrevia.plugin.config.ConfigManager;
import com.calrevia.plugin.routing.LobbyQueueManager;
import com.calrevia.plugin.routing.PlayerState;
import com.calrevia.plugin.routing.PlayerStateTracker;
import com.calrevia.plugin.routing.ServerSelector;

import java.util.concurrent.TimeUnit;

public class LobbyCommand implements CommandAdapter {
    
    private final ProxyAdapter proxyAdapter;
    private final ConfigManager configManager;
    private final ServerSelector serverSelector;
    private final LobbyQueueManager queueManager;
    private final PlayerStateTracker playerStateTracker;
    
    public LobbyCommand(
            ProxyAdapter proxyAdapter,
            ConfigManager configManager,
            ServerSelector serverSelector,
            LobbyQueueManager queueManager,
            PlayerStateTracker playerStateTracker) {
        this.proxyAdapter = proxyAdapter;
        this.configManager = configManager;
        this.serverSelector = serverSelector;
        this.queueManager = queueManager;
        this.playerStateTracker = playerStateTracker;
    }
    
    @Override
    public String getName() {
        return "lobby";
    }
    
    @Override
    public String[] getAliases() {
        return new String[]{"hub"};
    }
    
    @Override
    public String getPermission() {
        return "lobbylimbomanager.command.lobby";
    }
    
    @Override
    public void execute(SenderAdapter sender, String[] args) {
        // Console and other non-player senders get the command-player-only message; formatMessage
        // turns a null lookup into an empty string.
        if (!sender.isPlayer()) {
            sender.sendMessage(formatMessage(configManager.getMessage("command-player-only")));
            return;
        }
        
        PlayerAdapter player = sender.asPlayer();
        // Stops silently when the player view is missing or its pending connection is no longer
        // connected.
        if (player == null) return;
        if (!player.getPendingConnection().isConnected()) {
            return;
        }
        
        // Routing runs on the scheduler after 100 ms; exceptions inside the task are caught and
        // logged here because they would not reach execute's caller.
        proxyAdapter.getScheduler().schedule(() -> {
            try {
                routePlayer(player);
            } catch (Exception e) {
                proxyAdapter.getLogger().warning("Error routing player " + player.getName() + ": " + e.getMessage());
            }
        }, 100L, TimeUnit.MILLISECONDS);
    }
    
    private void routePlayer(PlayerAdapter player) {
        // Connectivity is checked again because the player may have left during the scheduling
        // delay.
        if (player == null || !player.isConnected()) return;
        
        String currentServerName = null;
        boolean isCurrentlyInLobby = false;
        
        // With no current server the player counts as outside a lobby and is routed normally.
        if (player.getCurrentServer() != null) {
            currentServerName = player.getCurrentServer().getName();
            isCurrentlyInLobby = isLobbyServer(currentServerName);
        }
        
        if (isCurrentlyInLobby) {
            String message = configManager.getMessage("already-in-lobby",
                "%server%", currentServerName,
                "%player%", player.getName());
            // A message configured as empty is not sent, and the early return still applies.
            if (!message.isEmpty()) {
                player.sendMessage(formatMessage(message));
            }
            return;
        }
        
        ServerSelector.SelectionResult result = serverSelector.selectLobby(player);
        // State is fetched before connecting so the callback below updates this same object.
        PlayerState state = playerStateTracker.getState(player);
        
        if (result.isSuccess()) {
            String targetServerName = result.getServer().getName();
            String message = configManager.getMessage("connect-lobby",
                "%server%", targetServerName,
                "%player%", player.getName());
            if (!message.isEmpty()) {
                player.sendMessage(formatMessage(message));
            }
            
            if (configManager.isDebug()) {
                proxyAdapter.getLogger().info("[Command] COMMAND -> LOBBY | " + player.getName() + " -> " + targetServerName);
            }
            
            try {
                // Checked once more just before connect, since selection and messaging happen
                // after the earlier check.
                if (!player.isConnected()) {
                    return;
                }
                
                player.connect(result.getServer(), (success, error) -> {
                    // A failed connect with a null error is neither logged nor retried, and state
                    // and queue stay unchanged.
                    if (success) {
                        state.isInLimbo = false;
                        state.isInQueue = false;
                        queueManager.remove(player);
                    } else if (error != null) {
                        proxyAdapter.getLogger().warning("Failed to connect " + player.getName() + " to " + targetServerName + ": " + error.getMessage());
                    }
                });
            } catch (Exception e) {
                proxyAdapter.getLogger().warning("Exception connecting " + player.getName() + ": " + e.getMessage());
            }
        } else {
            String message = configManager.getMessage("no-lobby-available",
                "%player%", player.getName());
            if (!message.isEmpty()) {
                player.sendMessage(formatMessage(message));
            }
            
            if (configManager.isDebug()) {
                proxyAdapter.getLogger().info("[Command] COMMAND -> NO_LOBBY | " + player.getName());
            }
        }
    }
    
    private boolean isLobbyServer(String serverName) {
        if (serverName == null) return false;
        // Matching is case-insensitive, so a current server named Lobby-1 matches lobby-1 in the
        // configured list.
        return configManager.getLobbyServers().stream()
            .anyMatch(s -> s.equalsIgnoreCase(serverName));
    }
    
    private String formatMessage(String message) {
        return message != null ? message : "";
    }
}

/*
 * Sends a single player to a limbo server. sendToLimbo checks that the player is connected and
 * that the feature is enabled, then asks ServerSelector for a limbo. If none is available it tells
 * the player; otherwise it hands off to connectToLimboServer, which messages the player and starts
 * an asynchronous connect. The reason string appears only in debug and log lines.
 */
package com.calrevia.plugin.routing;

import com.calrevia.plugin.api.PlayerAdapter;
import com.calrevia.plugin.api.ProxyAdapter;
import com.calrevia.plugin.api.ServerAdapter;
import com.calrevia.plugin.config.ConfigManager;

public class LimboRouter {
    private final ProxyAdapter proxyAdapter;
    private final ConfigManager configManager;
    private final ServerSelector serverSelector;
    private final PlayerStateTracker playerStateTracker;

    public LimboRouter(ProxyAdapter proxyAdapter, ConfigManager configManager, ServerSelector serverSelector, PlayerStateTracker playerStateTracker) {
        this.proxyAdapter = proxyAdapter;
        this.configManager = configManager;
        this.serverSelector = serverSelector;
        this.playerStateTracker = playerStateTracker;
    }

    public void sendToLimbo(PlayerAdapter player, String reason) {
        if (player == null || !player.isConnected()) {
            return;
        }
        if (!configManager.isFallbackToLimboEnabled()) {
            if (configManager.isDebug()) {
                proxyAdapter.getLogger().info("[LimboRouter] Limbo disabled, cannot send " + player.getName() + " | reason: " + reason);
            }
            return;
        }
        // A failed selection is not retried here; after the no-limbo message the player stays
        // where they are.
        ServerSelector.SelectionResult result = serverSelector.selectLimbo(player);
        if (!result.isSuccess()) {
            if (configManager.isDebug()) {
                proxyAdapter.getLogger().info("[LimboRouter] No limbo available for " + player.getName() + " | reason: " + reason);
            }
            String message = configManager.getMessage("no-limbo-available", "%player%", player.getName());
            if (!message.isEmpty()) {
                player.sendMessage(message);
            }
            return;
        }
        connectToLimboServer(player, result.getServer(), reason);
    }

    /**
     * Callers that have already chosen a limbo can use this to skip selection. It does not check
     * whether limbo is enabled and needs a non-null limbo.
     */
    public void connectToLimboServer(PlayerAdapter player, ServerAdapter limbo, String reason) {
        if (player == null || !player.isConnected()) {
            return;
        }
        String limboName = limbo.getName();
        // The message goes out before connecting, so the player sees it even if the connect then
        // fails.
        String message = configManager.getMessage("connect-limbo", "%server%", limboName, "%player%", player.getName());
        if (!message.isEmpty()) {
            player.sendMessage(message);
        }
        if (configManager.isDebug()) {
            proxyAdapter.getLogger().info("[LimboRouter] LIMBO ENTRY | " + player.getName() + " -> " + limboName + " | reason: " + reason);
        }
        // Callback failures and exceptions thrown by connect are both only logged, and no state is
        // changed.
        try {
            player.connect(limbo, (success, error) -> {
                if (!success) {
                    String err = error != null ? error.getMessage() : "unknown";
                    proxyAdapter.getLogger().warning("[LimboRouter] Failed to send " + player.getName() + " to limbo " + limboName + ": " + err);
                }
            });
        } catch (Exception e) {
            proxyAdapter.getLogger().warning("[LimboRouter] Exception sending " + player.getName() + " to limbo " + limboName + ": " + e.getMessage());
        }
    }
}

/*
 * Reacts to proxy login, kick, server-switch and disconnect callbacks, keeping each player's
 * PlayerState flags in PlayerStateTracker in step with where the player is. Login resets the state
 * and, 500 ms later, asks ServerSelector for a lobby; if the connect fails, or no lobby is found
 * and limbo fallback is on, the player goes to LimboRouter. A kick passes through no-fallback
 * keyword and per-server allow/deny checks before ServerSelector picks a replacement, and the kick
 * event is then cancelled and pointed at that server. Disconnect drops the player from the
 * tracker, the lobby queue and the selector's attempt records.
 */
package com.calrevia.plugin.listener;

import com.calrevia.plugin.api.KickEventAdapter;
import com.calrevia.plugin.api.LoginEventAdapter;
import com.calrevia.plugin.api.PlayerAdapter;
import com.calrevia.plugin.api.ProxyAdapter;
import com.calrevia.plugin.api.ServerAdapter;
import com.calrevia.plugin.config.ConfigManager;
import com.calrevia.plugin.routing.LimboRouter;
import com.calrevia.plugin.routing.LobbyQueueManager;
import com.calrevia.plugin.routing.PlayerState;
import com.calrevia.plugin.routing.PlayerStateTracker;
import com.calrevia.plugin.routing.ServerSelector;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Player-side lifecycle listener.
 *
 * <p>Tracks login / kick / disconnect events and drives the fallback
 * routing. A kick is redirected via
 * {@link KickEventAdapter#setCancelled(boolean)} +
 * {@link KickEventAdapter#setCancelServer(ServerAdapter)}.
 */
public class ConnectionListener {

    /**
     * Collaborators set once by the constructor; the listener holds no other fields, so all
     * per-player data lives in playerStateTracker, queueManager and serverSelector.
     */
    private final ProxyAdapter proxyAdapter;
    private final ConfigManager configManager;
    private final ServerSelector serverSelector;
    private final LobbyQueueManager queueManager;
    private final LimboRouter limboRouter;
    private final PlayerStateTracker playerStateTracker;

    public ConnectionListener(ProxyAdapter proxyAdapter,
                              ConfigManager configManager,
                              ServerSelector serverSelector,
                              LobbyQueueManager queueManager,
                              LimboRouter limboRouter,
                              PlayerStateTracker playerStateTracker) {
        this.proxyAdapter = proxyAdapter;
        this.configManager = configManager;
        this.serverSelector = serverSelector;
        this.queueManager = queueManager;
        this.limboRouter = limboRouter;
        this.playerStateTracker = playerStateTracker;
    }

    /**
     * A null or already disconnected player is ignored; otherwise every state flag is reset as for
     * a fresh join before routing is deferred.
     */
    public void onPlayerLogin(final LoginEventAdapter event) {
        final PlayerAdapter player = event.getPlayer();
        if (player == null || !player.isConnected()) {
            return;
        }

        PlayerState state = playerStateTracker.getState(player);
        state.isFirstJoin = true;
        state.isFullyConnected = true;
        state.isInLimbo = false;
        state.isInQueue = false;
        // currentServer is cleared because no backend is known yet; onPlayerServerSwitch fills it
        // in and clears isFirstJoin on the first switch.
        state.currentServer = null;

        if (configManager.isDebug()) {
            proxyAdapter.getLogger().info("[State] LOGIN | " + player.getName() + " | firstJoin=true");
        }

        // The player may leave during the 500 ms delay, which routeToLobbyOrLimbo rechecks; any
        // Exception thrown while routing is logged as a warning instead of escaping the scheduled
        // task.
        proxyAdapter.getScheduler().schedule(() -> {
            try {
                routeToLobbyOrLimbo(player, false);
            } catch (Exception e) {
                proxyAdapter.getLogger().warning(
                    "Error routing player on login " + player.getName() + ": " + e.getMessage());
            }
        }, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * Early returns leave the kick untouched, checked in this order: no source server or
     * disconnected player, a no-fallback keyword in the reason, both fallback modes disabled, then
     * the source server excluded by the allow/deny list.
     */
    public void onServerKick(final KickEventAdapter event) {
        final PlayerAdapter player = event.getPlayer();
        final ServerAdapter kickedFrom = event.getKickedFrom();

        if (kickedFrom == null || !player.isConnected()) {
            return;
        }

        final String kickedFromName = kickedFrom.getName();
        // A null reason becomes an empty string, so keyword matching and logging never see null.
        final String kickReason = getKickReasonString(event);

        proxyAdapter.getLogger().info(
            "[Kick] Player " + player.getName() + " kicked from " + kickedFromName + " for: " + kickReason);

        if (shouldPreventFallback(kickReason)) {
            proxyAdapter.getLogger().info(
                "[Kick] No-fallback keyword matched for " + player.getName());
            return;
        }

        if (!configManager.isFallbackToLobbyEnabled() && !configManager.isFallbackToLimboEnabled()) {
            return;
        }

        if (!isFallbackAllowed(kickedFromName)) {
            proxyAdapter.getLogger().info(
                "[Kick] Fallback not allowed for server " + kickedFromName + ", letting kick proceed for " + player.getName());
            return;
        }

        try {
            // The selector's result carries success, the target server and an optional message
            // that takes precedence over the configured templates.
            ServerSelector.SelectionResult result = serverSelector.handleServerKick(player, kickedFromName);

            if (result.isSuccess()) {
                ServerAdapter target = result.getServer();
                String targetName = target.getName();
                String message = result.getMessage();

                // With no selector message, the template depends on whether the target is a
                // configured lobby, e.g. target "Lobby-1" with lobby list [lobby-1] picks
                // fallback-lobby; an empty template then sends nothing.
                if (message == null || message.isEmpty()) {
                    if (isLobbyServer(targetName)) {
                        message = configManager.getMessage("fallback-lobby", "%server%", targetName, "%player%", player.getName());
                    } else {
                        message = configManager.getMessage("fallback-limbo", "%server%", targetName, "%player%", player.getName());
                    }
                }

                // Setting the replacement server and cancelling the kick together redirect the
                // player to target, as the class doc describes.
                event.setCancelServer(target);
                event.setCancelled(true);
                if (!message.isEmpty()) {
                    player.sendMessage(formatMessage(message));
                }

                // State follows the target: a lobby clears the limbo and queue flags and drops the
                // queue entry, while any non-lobby target is recorded as limbo with isInQueue left
                // as it was.
                PlayerState state = playerStateTracker.getState(player);
                if (isLobbyServer(targetName)) {
                    state.isInLimbo = false;
                    state.isInQueue = false;
                    queueManager.remove(player);
                    if (configManager.isDebug()) {
                        proxyAdapter.getLogger().info("[Fallback] FALLBACK -> LOBBY | " + player.getName() + " -> " + targetName);
                    }
                } else {
                    state.isInLimbo = true;
                    if (configManager.isDebug()) {
                        proxyAdapter.getLogger().info("[Fallback] FALLBACK -> LIMBO REDIRECT | " + player.getName() + " -> " + targetName);
                    }
                }
            } else {
                // No replacement was found, so the event is not cancelled and the kick proceeds;
                // the player is only sent a message and a warning is logged.
                String message = result.getMessage();
                if (message == null || message.isEmpty()) {
                    message = configManager.getMessage("no-server-available", "%player%", player.getName());
                }
                if (!message.isEmpty()) {
                    player.sendMessage(formatMessage(message));
                }
                proxyAdapter.getLogger().warning("[Kick] No fallback available for kicked player " + player.getName());
            }
        } catch (Exception e) {
            proxyAdapter.getLogger().warning(
                "Error handling kick for " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Unlike the other handlers it skips the isConnected check, since the player is leaving.
     */
    public void onPlayerDisconnect(PlayerAdapter player) {
        if (player == null) {
            return;
        }
        if (configManager.isDebug()) {
            proxyAdapter.getLogger().info("[State] DISCONNECT | " + player.getName() + " | clearing state");
        }
        playerStateTracker.removeState(player);
        queueManager.remove(player);
        serverSelector.clearPlayerAttempts(player);
    }

    /**
     * Records the new backend name, or null when the player has none, ends first-join status on
     * the first switch and keeps isInLimbo true only while the player is on a configured limbo
     * fallback server.
     */
    public void onPlayerServerSwitch(PlayerAdapter player) {
        if (player == null || !player.isConnected()) {
            return;
        }

        PlayerState state = playerStateTracker.getState(player);
        ServerAdapter currentServer = player.getCurrentServer();
        String serverName = currentServer != null ? currentServer.getName() : null;

        state.currentServer = serverName;

        if (state.isFirstJoin) {
            state.isFirstJoin = false;
            if (configManager.isDebug()) {
                proxyAdapter.getLogger().info(
                    "[State] FIRST SWITCH | " + player.getName() + " -> " + serverName + " | firstJoin=false");
            }
        }

        // Example: a move from a limbo server to "survival" takes the else branch and clears
        // isInLimbo.
        if (serverName != null && configManager.isFallbackLimboServer(serverName)) {
            state.isInLimbo = true;
            if (configManager.isDebug()) {
                proxyAdapter.getLogger().info("[State] LIMBO | " + player.getName() + " -> " + serverName);
            }
        } else {
            if (state.isInLimbo && configManager.isDebug()) {
                proxyAdapter.getLogger().info(
                    "[State] NON-LIMBO | " + player.getName() + " -> " + serverName + " | clearing limbo flag");
            }
            state.isInLimbo = false;
        }
    }

    /**
     * Tries a lobby from ServerSelector first; isKick only changes log prefixes and the reason
     * strings given to LimboRouter, and the only caller in this class passes false.
     */
    private void routeToLobbyOrLimbo(final PlayerAdapter player, final boolean isKick) {
        if (player == null || !player.isConnected()) {
            return;
        }

        final PlayerState state = playerStateTracker.getState(player);
        ServerSelector.SelectionResult result = serverSelector.selectLobby(player);

        if (result.isSuccess()) {
            final String targetServerName = result.getServer().getName();
            String message = configManager.getMessage("connect-lobby", "%server%", targetServerName, "%player%", player.getName());
            if (!message.isEmpty()) {
                player.sendMessage(formatMessage(message));
            }
            if (configManager.isDebug()) {
                proxyAdapter.getLogger().info(
                    (isKick ? "[Fallback]" : "[Join]") + " " + (isKick ? "FALLBACK" : "JOIN") + " -> LOBBY | "
                    + player.getName() + " -> " + targetServerName);
            }

            try {
                // The player may have left between selection and connect; returning here skips
                // limbo routing as well.
                if (!player.isConnected()) {
                    return;
                }
                // The outcome arrives through the callback: only success clears the limbo and
                // queue flags, while failure logs the error, or "unknown" when none is given, and
                // hands the player to LimboRouter.
                player.connect(result.getServer(), (success, error) -> {
                    if (success) {
                        state.isInLimbo = false;
                        state.isInQueue = false;
                        queueManager.remove(player);
                        if (configManager.isDebug()) {
                            proxyAdapter.getLogger().info(
                                "[Queue] REMOVE | " + player.getName() + " (connected to lobby " + targetServerName + ")");
                        }
                    } else {
                        String err = error != null ? error.getMessage() : "unknown";
                        proxyAdapter.getLogger().warning(
                            "Failed to connect " + player.getName() + " to " + targetServerName + ": " + err);
                        limboRouter.sendToLimbo(player, isKick ? "kick-lobby-connect-failed" : "join-lobby-connect-failed");
                    }
                });
            } catch (Exception e) {
                // A synchronous exception from connect takes the same limbo route with its own
                // reason string.
                proxyAdapter.getLogger().warning(
                    "Exception connecting " + player.getName() + ": " + e.getMessage());
                limboRouter.sendToLimbo(player, isKick ? "kick-lobby-connect-exception" : "join-lobby-connect-exception");
            }
            return;
        }

        // Without a lobby, limbo is tried only when enabled; otherwise the player just receives
        // the selector's message or the no-server-available template and is not moved.
        if (configManager.isFallbackToLimboEnabled()) {
            limboRouter.sendToLimbo(player, isKick ? "kick-no-lobby" : "join-no-lobby");
            return;
        }

        String message = result.getMessage();
        if (message == null || message.isEmpty()) {
            message = configManager.getMessage("no-server-available", "%player%", player.getName());
        }
        if (!message.isEmpty()) {
            player.sendMessage(formatMessage(message));
        }
        if (configManager.isDebug()) {
            proxyAdapter.getLogger().info(
                (isKick ? "[Fallback]" : "[Join]") + " NO SERVER AVAILABLE | " + player.getName());
        }
    }

    private String getKickReasonString(KickEventAdapter event) {
        String reason = event.getKickReason();
        return reason != null ? reason : "";
    }

    /**
     * Case-insensitive substring match of each configured keyword against the reason; null or
     * empty keywords are skipped because an empty keyword would match every reason. Example:
     * keyword "Banned" matches reason "You are banned!".
     */
    private boolean shouldPreventFallback(String kickReason) {
        if (kickReason == null || kickReason.isEmpty()) {
            return false;
        }
        String lower = kickReason.toLowerCase();
        for (String keyword : configManager.getKickMessageNoFallback()) {
            if (keyword == null || keyword.isEmpty()) continue;
            if (lower.contains(keyword.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * In "allow" mode only listed or lobby servers allow fallback; any other mode, with null
     * treated as "deny", allows every server except listed ones. Example: mode deny, list
     * [minigames], kicked from "MiniGames" returns false.
     */
    private boolean isFallbackAllowed(String serverName) {
        if (serverName == null) {
            return false;
        }
        boolean isLobby = configManager.getLobbyServers().stream()
            .anyMatch(s -> s.equalsIgnoreCase(serverName));
        String mode = configManager.getServersFallbackMode();
        List<String> list = configManager.getServersFallbackList();
        if (mode == null) {
            mode = "deny";
        }
        boolean inList = list.stream().anyMatch(s -> s.equalsIgnoreCase(serverName));
        if (mode.equalsIgnoreCase("allow")) {
            return inList || isLobby;
        } else {
            return !inList;
        }
    }

    /**
     * Case-insensitive membership in the configured lobby list with null entries skipped; after a
     * kick it decides between lobby and limbo for both the message and the state.
     */
    private boolean isLobbyServer(String serverName) {
        if (serverName == null) {
            return false;
        }
        return configManager.getLobbyServers().stream()
            .anyMatch(s -> s != null && s.equalsIgnoreCase(serverName));
    }

    /**
     * Only maps null to an empty string; the text itself is passed through unchanged.
     */
    private String formatMessage(String message) {
        return message != null ? message : "";
    }
}

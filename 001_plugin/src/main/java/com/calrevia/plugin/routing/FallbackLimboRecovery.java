/*
 * Periodic task that moves players out of the fallback limbo and into lobby servers. Each run does
 * three things in order. It first reconciles every online player's PlayerState with the server
 * they are actually on, enqueueing limbo players who qualify and dropping those who left. It then
 * sends queued players, in queue order, to ready lobbies that have spare room. Finally it sends
 * periodic waiting messages. State lives in the shared PlayerStateTracker and LobbyQueueManager,
 * so the order matters: reconciliation fills the queue that dispatch drains in the same run. The
 * whole run is skipped when fallback-to-limbo is disabled.
 */
package com.calrevia.plugin.routing;

import com.calrevia.plugin.api.PlayerAdapter;
import com.calrevia.plugin.api.ProxyAdapter;
import com.calrevia.plugin.api.ServerAdapter;
import com.calrevia.plugin.config.ConfigManager;
import com.calrevia.plugin.model.ServerStatus;
import com.calrevia.plugin.routing.health.HealthMonitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FallbackLimboRecovery implements Runnable {
    private final ProxyAdapter proxyAdapter;
    private final ConfigManager configManager;
    /**
     * Used only to reach the health monitor.
     */
    private final ServerSelector serverSelector;
    private final LobbyQueueManager queueManager;
    private final PlayerStateTracker playerStateTracker;

    public FallbackLimboRecovery(
        ProxyAdapter proxyAdapter,
        ConfigManager configManager,
        ServerSelector serverSelector,
        LobbyQueueManager queueManager,
        PlayerStateTracker playerStateTracker
    ) {
        this.proxyAdapter = proxyAdapter;
        this.configManager = configManager;
        this.serverSelector = serverSelector;
        this.queueManager = queueManager;
        this.playerStateTracker = playerStateTracker;
    }

    @Override
    public void run() {
        if (!configManager.isFallbackToLimboEnabled()) return;
        // Each stage has its own try block, so an exception in one still lets the later stages
        // run. Only the exception message is logged.
        try {
            reconcileAllPlayers();
        } catch (Exception e) {
            proxyAdapter.getLogger().warning("Error reconciling players: " + e.getMessage());
        }
        try {
            processQueue();
        } catch (Exception e) {
            proxyAdapter.getLogger().warning("Error processing queue: " + e.getMessage());
        }
        try {
            sendWaitingMessages();
        } catch (Exception e) {
            proxyAdapter.getLogger().warning("Error sending waiting messages: " + e.getMessage());
        }
    }

    private void reconcileAllPlayers() {
        for (PlayerAdapter player : proxyAdapter.getPlayers()) {
            // Disconnected players are removed from both the queue and the state tracker.
            if (!player.isConnected()) {
                queueManager.remove(player);
                playerStateTracker.removeState(player);
                continue;
            }
            // getState creates a new PlayerState for an untracked player. A new state has
            // isFullyConnected false and isFirstJoin true, so canEnterQueue stays false until
            // those fields are changed elsewhere.
            PlayerState state = playerStateTracker.getState(player);
            ServerAdapter currentServer = player.getCurrentServer();
            String serverName = currentServer != null ? currentServer.getName() : null;
            state.currentServer = serverName;
            // A player with no current server counts as not in limbo.
            boolean inLimbo = serverName != null && configManager.isFallbackLimboServer(serverName);

            if (inLimbo) {
                if (!state.isInLimbo) {
                    state.isInLimbo = true;
                    if (configManager.isDebug()) {
                        proxyAdapter.getLogger().info("[State] RECONCILE | " + player.getName() + " -> inLimbo=true");
                    }
                }
                // canEnterQueue checks isInQueue and enqueue rejects UUIDs already present, so a
                // player already queued is not added twice and is not sent the join message again.
                if (state.canEnterQueue()) {
                    boolean added = queueManager.enqueue(player);
                    if (added) {
                        state.isInQueue = true;
                        String queueMessage = configManager.getMessage("queue-join");
                        if (!queueMessage.isEmpty()) {
                            player.sendMessage(queueMessage);
                        }
                        if (configManager.isDebug()) {
                            proxyAdapter.getLogger().info("[Queue] ADD | " + player.getName() + " (reconciler)");
                        }
                    }
                }
                // Limbo players skip the cleanup below, which applies only to players found
                // outside limbo.
                continue;
            }

            // A player marked as queued but now outside limbo loses their queue slot.
            if (state.isInQueue) {
                state.isInQueue = false;
                queueManager.remove(player);
                if (configManager.isDebug()) {
                    proxyAdapter.getLogger().info("[Queue] REMOVE | " + player.getName() + " (reconciler: not in limbo)");
                }
            }
            state.isInLimbo = false;
        }
    }

    private void processQueue() {
        // The map holds only lobbies that are ready and have room. It is decremented as players
        // are sent, so one run never assigns a lobby more players than its remaining space.
        Map<String, Integer> lobbyCapacity = buildLobbyCapacityMap();
        if (lobbyCapacity.isEmpty()) {
            if (configManager.isDebug()) {
                proxyAdapter.getLogger().info("[Queue] DISPATCH | No ready lobbies with capacity");
            }
            return;
        }

        // The loop iterates over a copy, so removing entries from the live queue inside it is
        // allowed.
        List<UUID> snapshot = queueManager.getQueueSnapshot();
        int dispatched = 0;
        for (UUID uuid : snapshot) {
            // Chooses the lobby with the most remaining space each time. With A=3 and B=1, the
            // first player goes to A, leaving A=2 and B=1, and the next also goes to A. Once the
            // map is empty the loop stops and the remaining players wait for a later run.
            String targetLobby = findBestLobby(lobbyCapacity);
            if (targetLobby == null) {
                break;
            }

            PlayerAdapter player = proxyAdapter.getPlayer(uuid);
            // An offline player has no adapter, so they are removed by UUID.
            if (player == null || !player.isConnected()) {
                queueManager.remove(uuid);
                playerStateTracker.removeState(uuid);
                continue;
            }
            PlayerState state = playerStateTracker.getState(player);

            ServerAdapter currentServer = player.getCurrentServer();
            String serverName = currentServer != null ? currentServer.getName() : null;
            boolean inLimbo = serverName != null && configManager.isFallbackLimboServer(serverName);
            // Checked again because the player may have left limbo since reconciliation. Such a
            // player is removed without being sent anywhere.
            if (!inLimbo) {
                state.isInLimbo = false;
                state.isInQueue = false;
                queueManager.remove(player);
                if (configManager.isDebug()) {
                    proxyAdapter.getLogger().info("[Queue] REMOVE | " + player.getName() + " (no longer in limbo)");
                }
                continue;
            }

            ServerAdapter lobby = proxyAdapter.getServer(targetLobby);
            // If the lobby cannot be resolved, the player stays queued and no capacity is
            // consumed.
            if (lobby == null) continue;

            String availMessage = configManager.getMessage("lobby-available", "%server%", targetLobby, "%player%", player.getName());
            if (!availMessage.isEmpty()) {
                player.sendMessage(availMessage);
            }

            // The player is removed from the queue before connecting, and the callback removes
            // again only on success. A failed connect therefore leaves the player unqueued with
            // isInQueue false until a later reconciliation re-enqueues them while they are still
            // in limbo.
            queueManager.remove(player);
            state.isInQueue = false;
            connectPlayerToLobby(player, lobby, state);
            dispatched++;

            // Consumes one slot. A lobby that reaches zero is dropped from the map so
            // findBestLobby stops choosing it. An unlimited lobby at Integer.MAX_VALUE simply
            // decrements.
            int remaining = lobbyCapacity.get(targetLobby) - 1;
            if (remaining <= 0) {
                lobbyCapacity.remove(targetLobby);
            } else {
                lobbyCapacity.put(targetLobby, remaining);
            }
        }

        if (configManager.isDebug() && dispatched > 0) {
            proxyAdapter.getLogger().info("[Queue] DISPATCH | Dispatched " + dispatched + " players this cycle");
        }
    }

    /**
     * Skips blank names, unknown servers, lobbies without positive remaining space, and lobbies
     * the health monitor does not report as ready. When no monitor exists, every lobby is skipped.
     */
    private Map<String, Integer> buildLobbyCapacityMap() {
        Map<String, Integer> capacity = new HashMap<>();
        HealthMonitor healthMonitor = serverSelector.getHealthMonitor();

        for (String serverName : configManager.getLobbyServers()) {
            if (serverName == null || serverName.isEmpty()) continue;
            if (healthMonitor == null || !healthMonitor.isReady(serverName)) continue;

            ServerAdapter server = proxyAdapter.getServer(serverName);
            if (server == null) continue;

            int remaining = getRemainingSpace(serverName, server);
            if (remaining > 0) {
                capacity.put(serverName, remaining);
            }
        }
        return capacity;
    }

    // A configured limit of -1 means unlimited; 0 defers to the server's reported maximum.
    private int getRemainingSpace(String serverName, ServerAdapter server) {
        // The result can be zero or negative when a lobby is over its limit. For example, a limit
        // of 50 with 52 online gives -2, which buildLobbyCapacityMap discards. With a limit of 0
        // and no known maximum, the space counts as unlimited.
        int limit = configManager.getServerMaxPlayers(serverName);
        if (limit == -1) return Integer.MAX_VALUE;
        int online = server.getPlayers().size();
        if (limit == 0) {
            HealthMonitor healthMonitor = serverSelector.getHealthMonitor();
            if (healthMonitor != null) {
                ServerStatus status = healthMonitor.getStatus(serverName);
                if (status != null && status.getMaxPlayers() > 0) {
                    return status.getMaxPlayers() - online;
                }
            }
            return Integer.MAX_VALUE;
        }
        return limit - online;
    }

    /**
     * Returns the entry with the largest value, or null for an empty map. Ties go to whichever
     * entry HashMap iteration reaches first.
     */
    private String findBestLobby(Map<String, Integer> lobbyCapacity) {
        String best = null;
        int mostSpace = -1;
        for (Map.Entry<String, Integer> entry : lobbyCapacity.entrySet()) {
            if (entry.getValue() > mostSpace) {
                mostSpace = entry.getValue();
                best = entry.getKey();
            }
        }
        return best;
    }

    /**
     * Sends each queued player the waiting message at most once per interval, tracked in
     * PlayerState.lastWaitingMessage. An interval of zero or less turns the messages off.
     */
    private void sendWaitingMessages() {
        long now = System.currentTimeMillis();
        long interval = configManager.getQueueWaitingInterval();
        if (interval <= 0) return;

        List<UUID> snapshot = queueManager.getQueueSnapshot();
        for (UUID uuid : snapshot) {
            PlayerAdapter player = proxyAdapter.getPlayer(uuid);
            if (player == null || !player.isConnected()) {
                continue;
            }
            PlayerState state = playerStateTracker.getState(player);
            // Queue entries whose state says they are not queued are skipped.
            if (!state.isInQueue) continue;
            // lastWaitingMessage starts at 0, so a newly queued player gets a message on the first
            // run. With an interval of 30000 ms, the next message comes no sooner than 30 seconds
            // later.
            if (now - state.lastWaitingMessage < interval) continue;
            // getPosition walks the queue and returns a 1-based position, so every message costs a
            // linear scan.
            String msg = configManager.getMessage(
                "queue-waiting",
                "%player%", player.getName(),
                "%position%", String.valueOf(queueManager.getPosition(player)),
                "%total%", String.valueOf(queueManager.getQueueSize())
            );
            if (!msg.isEmpty()) {
                player.sendMessage(msg);
            }
            state.lastWaitingMessage = now;
            if (configManager.isDebug()) {
                proxyAdapter.getLogger().info("[Queue] WAITING msg | " + player.getName() + " pos=" + queueManager.getPosition(player));
            }
        }
    }

    /**
     * Connecting is asynchronous. The callback clears the limbo and queue flags only on success,
     * and a failure is only logged. An exception thrown directly by connect is caught, so it
     * cannot abort the dispatch loop.
     */
    private void connectPlayerToLobby(PlayerAdapter player, ServerAdapter lobby, PlayerState state) {
        if (player == null || !player.isConnected()) {
            return;
        }
        if (configManager.isDebug()) {
            proxyAdapter.getLogger().info("[Queue] DISPATCH connect | " + player.getName() + " -> " + lobby.getName());
        }
        try {
            player.connect(lobby, (success, error) -> {
                if (success) {
                    state.isInLimbo = false;
                    state.isInQueue = false;
                    queueManager.remove(player);
                    if (configManager.isDebug()) {
                        proxyAdapter.getLogger().info("[Queue] REMOVE | " + player.getName() + " (connected to lobby " + lobby.getName() + ")");
                    }
                } else {
                    String err = error != null ? error.getMessage() : "unknown";
                    proxyAdapter.getLogger().warning("Failed to recover " + player.getName() + " from fallback limbo: " + err);
                }
            });
        } catch (Exception e) {
            proxyAdapter.getLogger().warning("Exception recovering " + player.getName() + " from limbo: " + e.getMessage());
        }
    }

}

/*
 * Picks a backend server for a player when routing to a lobby or limbo, or when falling back after
 * a kick. Candidates come from the lobby and limbo name lists in ConfigManager. They are filtered
 * by whether the proxy knows the server, by the optional HealthMonitor status, by per-player
 * attempts in PlayerRouteTracker, and by a shared, case-insensitive map of recently failed
 * servers. The survivors are chosen by round robin, random or least-players order. Each public
 * selection returns a SelectionResult that holds either a server or null, plus a configured
 * message. Until setHealthMonitor is called, a server with no status counts as available.
 */
package com.calrevia.plugin.routing;

import com.calrevia.plugin.api.PlayerAdapter;
import com.calrevia.plugin.api.ProxyAdapter;
import com.calrevia.plugin.api.ServerAdapter;
import com.calrevia.plugin.config.ConfigManager;
import com.calrevia.plugin.model.ServerState;
import com.calrevia.plugin.model.ServerStatus;
import com.calrevia.plugin.routing.health.HealthMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Selects target servers for lobby/limbo routing.
 */
public class ServerSelector {

    private final ProxyAdapter proxyAdapter;
    private final ConfigManager configManager;
    private final PlayerRouteTracker routeTracker;
    /**
     * Round-robin counters shared by all players and calls, so successive selections rotate across
     * servers no matter which player asks.
     */
    private final AtomicInteger lobbyIndex = new AtomicInteger(0);
    private final AtomicInteger limboIndex = new AtomicInteger(0);
    private final Random random = new Random();
    /**
     * Maps a lowercased server name to the epoch millis when it was marked failed. Entries are
     * dropped lazily in isServerFailed once the retry interval passes, or when a limbo is chosen.
     */
    private final ConcurrentHashMap<String, Long> failedServers = new ConcurrentHashMap<>();
    /**
     * Not final and may stay null; every status lookup below checks for null and then treats the
     * server's status as unknown.
     */
    private HealthMonitor healthMonitor;
    /**
     * Set after the first check whether or not an overlap was found, so later changes to the
     * server lists are never rechecked.
     */
    private boolean overlapWarned = false;

    public ServerSelector(ProxyAdapter proxyAdapter, ConfigManager configManager) {
        this.proxyAdapter = proxyAdapter;
        this.configManager = configManager;
        // The attempt expiry is read once here, so changing it in config later does not affect
        // this tracker.
        this.routeTracker = new PlayerRouteTracker(configManager.getAttemptExpirySeconds());
    }

    public void setHealthMonitor(HealthMonitor healthMonitor) {
        this.healthMonitor = healthMonitor;
    }

    /**
     * Compares names case-insensitively and logs one warning for each lobby name that also appears
     * among the limbos. selectLimbo is what actually skips such servers.
     */
    private void checkOverlap() {
        if (overlapWarned) return;
        
        List<String> lobbies = configManager.getLobbyServers();
        List<String> limbos = configManager.getLimboServers();
        
        for (String lobby : lobbies) {
            if (limbos.stream().anyMatch(s -> s.equalsIgnoreCase(lobby))) {
                proxyAdapter.getLogger().warning("[ServerSelector] Server '" + lobby
                    + "' appears in BOTH lobbies and limbos lists. It will be ignored in limbo selection.");
            }
        }
        overlapWarned = true;
    }

    /**
     * Skips servers marked failed but ignores per-player attempts. A success carries a null
     * message, and a failure carries the no-lobby-available message.
     */
    public SelectionResult selectLobby(PlayerAdapter player) {
        if (player == null || !player.isConnected()) {
            // When the player is null, the %player% placeholder is filled with an empty string
            // instead of dereferencing the player.
            return new SelectionResult(null, configManager.getMessage("no-lobby-available", "%player%", player == null ? "" : player.getName()));
        }

        checkOverlap();

        List<String> availableLobbies = getAvailableLobbyServers(player, false);

        if (configManager.isDebug()) {
            proxyAdapter.getLogger().info("[ServerSelector] selectLobby for " + player.getName() 
                + " | available lobbies: " + availableLobbies);
        }

        ServerAdapter selected = findValidLobby(availableLobbies, player);
        if (selected != null) {
            if (configManager.isDebug()) {
                proxyAdapter.getLogger().info("[ServerSelector] selectLobby -> " + selected.getName() 
                    + " for " + player.getName());
            }
            return new SelectionResult(selected, null);
        }

        // The offline and full checks run only for this debug line, so they cost nothing when
        // debug is off.
        if (configManager.isDebug()) {
            proxyAdapter.getLogger().info("[ServerSelector] selectLobby failed for " + player.getName() 
                + " | all offline: " + areAllLobbiesOffline() 
                + " | all full: " + areAllLobbiesFull());
        }

        return new SelectionResult(null, configManager.getMessage("no-lobby-available", "%player%", player.getName()));
    }

    /**
     * Same flow as selectLobby, except a server with a known status must also be reported ready by
     * the health monitor.
     */
    public SelectionResult selectReadyLobby(PlayerAdapter player) {
        if (player == null || !player.isConnected()) {
            return new SelectionResult(null, configManager.getMessage("no-lobby-available", "%player%", player == null ? "" : player.getName()));
        }

        checkOverlap();

        List<String> readyLobbies = getReadyLobbyServers(player, false);

        if (configManager.isDebug()) {
            proxyAdapter.getLogger().info("[ServerSelector] selectReadyLobby for " + player.getName() 
                + " | ready lobbies: " + readyLobbies);
        }

        ServerAdapter selected = findValidLobby(readyLobbies, player);
        if (selected != null) {
            if (configManager.isDebug()) {
                proxyAdapter.getLogger().info("[ServerSelector] selectReadyLobby -> " + selected.getName() 
                    + " for " + player.getName());
            }
            return new SelectionResult(selected, null);
        }

        if (configManager.isDebug()) {
            proxyAdapter.getLogger().info("[ServerSelector] selectReadyLobby failed for " + player.getName() 
                + " | all offline: " + areAllLobbiesOffline() 
                + " | all full: " + areAllLobbiesFull());
        }

        return new SelectionResult(null, configManager.getMessage("no-lobby-available", "%player%", player.getName()));
    }

    /**
     * Unlike the lobby path, this consults the player's past attempts but not the failed-server
     * map. It also accepts FULL as well as ONLINE, while any other known state excludes the
     * server.
     */
    public SelectionResult selectLimbo(PlayerAdapter player) {
        if (player == null || !player.isConnected()) {
            return new SelectionResult(null, configManager.getMessage("no-limbo-available", "%player%", player == null ? "" : player.getName()));
        }

        checkOverlap();

        List<String> limbos = configManager.getLimboServers();
        List<String> lobbies = configManager.getLobbyServers();
        List<String> availableLimbos = new ArrayList<>();

        for (String serverName : limbos) {
            if (serverName == null || serverName.isEmpty()) continue;

            // Must be different from all lobbies
            if (lobbies.stream().anyMatch(s -> s.equalsIgnoreCase(serverName))) continue;

            // Skip servers already attempted by this player
            if (routeTracker.hasAttempted(player, serverName)) continue;

            ServerAdapter serverAdapter = proxyAdapter.getServer(serverName);
            if (serverAdapter == null) continue;

            // A missing monitor or a missing status lets the limbo through, so a fresh server with
            // no health data can still be picked.
            ServerStatus status = healthMonitor != null ? healthMonitor.getStatus(serverName) : null;
            if (status != null) {
                if (status.getState() == ServerState.ONLINE || status.getState() == ServerState.FULL) {
                    availableLimbos.add(serverName);
                }
            } else {
                // No health monitor or no status yet - allow
                availableLimbos.add(serverName);
            }
        }

        if (configManager.isDebug()) {
            proxyAdapter.getLogger().info("[ServerSelector] selectLimbo for " + player.getName() 
                + " | available limbos: " + availableLimbos);
        }

        if (availableLimbos.isEmpty()) {
            return new SelectionResult(null, configManager.getMessage("no-limbo-available", "%player%", player.getName()));
        }

        ServerAdapter selected = findValidLimbo(availableLimbos, player);
        if (selected != null) {
            // Recording the attempt keeps this player from being offered the same limbo again
            // while the tracker holds it. Clearing the failed mark lets the server reappear in
            // lobby lists if it is also configured as a lobby.
            routeTracker.recordAttempt(player, selected.getName());
            clearServerFailed(selected.getName());
            String message = configManager.getMessage("connect-limbo", "%server%", selected.getName(), "%player%", player.getName());
            if (configManager.isDebug()) {
                proxyAdapter.getLogger().info("[ServerSelector] selectLimbo -> " + selected.getName() 
                    + " for " + player.getName());
            }
            return new SelectionResult(selected, message);
        }

        return new SelectionResult(null, configManager.getMessage("no-limbo-available", "%player%", player.getName()));
    }

    /**
     * Tries a lobby first and then a limbo, each only when its fallback flag is on. If both are
     * off or both fail, it returns the no-server-available message.
     */
    public SelectionResult handleServerKick(PlayerAdapter player, String kickedFrom) {
        if (player == null || !player.isConnected()) {
            return new SelectionResult(null, configManager.getMessage("no-server-available", "%player%", player == null ? "" : player.getName()));
        }

        // These two steps run before the fallback flags are checked, so the kicked server is
        // always recorded and marked failed, even when no fallback happens.
        routeTracker.recordAttempt(player, kickedFrom);
        // The failed mark is global, so other players' lobby selections also skip this server
        // until the retry interval passes.
        markServerFailed(kickedFrom);

        if (!configManager.isFallbackToLobbyEnabled() && !configManager.isFallbackToLimboEnabled()) {
            return new SelectionResult(null, configManager.getMessage("no-server-available", "%player%", player.getName()));
        }

        // Try lobbies first
        if (configManager.isFallbackToLobbyEnabled()) {
            List<String> availableLobbies = getAvailableLobbyServers(player, false);
            // Removing it by name as well keeps the kicked server out even if its failed mark has
            // already expired, for example with a zero retry interval.
            availableLobbies.removeIf(name -> name.equalsIgnoreCase(kickedFrom));

            ServerAdapter selected = findValidLobby(availableLobbies, player);
            if (selected != null) {
                String message = configManager.getMessage("fallback-lobby", "%server%", selected.getName(), "%player%", player.getName());
                if (configManager.isDebug()) {
                    proxyAdapter.getLogger().info("[ServerSelector] kick fallback -> lobby " + selected.getName() + " for " + player.getName());
                }
                return new SelectionResult(selected, message);
            }
        }

        // Try limbos if no lobby available
        if (configManager.isFallbackToLimboEnabled()) {
            // selectLimbo repeats the connection check and skips the kicked server through the
            // attempt recorded above, provided the tracker matches that name.
            SelectionResult limboResult = selectLimbo(player);
            if (limboResult.isSuccess()) {
                if (configManager.isDebug()) {
                    proxyAdapter.getLogger().info("[ServerSelector] kick fallback -> limbo " 
                        + limboResult.getServer().getName() + " for " + player.getName());
                }
                return limboResult;
            }
        }

        return new SelectionResult(null, configManager.getMessage("no-server-available", "%player%", player.getName()));
    }

    /**
     * An empty lobby list counts as all offline, and so does a list of only blank names, since
     * those are skipped. A single lobby with no status returns false. For example, with lobbies
     * a=OFFLINE and b=unknown, the result is false.
     */
    public boolean areAllLobbiesOffline() {
        HealthMonitor healthMonitor = getHealthMonitor();
        List<String> lobbies = configManager.getLobbyServers();

        if (lobbies.isEmpty()) return true;

        for (String serverName : lobbies) {
            if (serverName == null || serverName.isEmpty()) continue;
            ServerStatus status = healthMonitor != null ? healthMonitor.getStatus(serverName) : null;
            if (status != null) {
                if (!status.isOffline()) return false;
            } else {
                // Unknown status - assume not offline
                return false;
            }
        }
        return true;
    }

    /**
     * An empty list is never full. Offline lobbies count toward "all full", so a=FULL and
     * b=OFFLINE gives true, while any lobby with no status gives false.
     */
    public boolean areAllLobbiesFull() {
        HealthMonitor healthMonitor = getHealthMonitor();
        List<String> lobbies = configManager.getLobbyServers();

        if (lobbies.isEmpty()) return false;

        for (String serverName : lobbies) {
            if (serverName == null || serverName.isEmpty()) continue;
            ServerStatus status = healthMonitor != null ? healthMonitor.getStatus(serverName) : null;
            if (status != null) {
                if (!status.isOffline() && !status.isFull()) return false;
            } else {
                // Unknown status - not confirmed full
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps configured lobbies, in config order, that are non-blank, not recently failed (unless
     * includeFailed), known to the proxy, and whose known status reports available.
     */
    private List<String> getAvailableLobbyServers(PlayerAdapter player, boolean includeFailed) {
        List<String> result = new ArrayList<>();
        HealthMonitor healthMonitor = getHealthMonitor();

        for (String serverName : configManager.getLobbyServers()) {
            if (serverName == null || serverName.isEmpty()) continue;
            if (!includeFailed && isServerFailed(serverName)) continue;

            ServerAdapter serverAdapter = proxyAdapter.getServer(serverName);
            if (serverAdapter == null) continue;

            ServerStatus status = healthMonitor != null ? healthMonitor.getStatus(serverName) : null;
            if (status != null) {
                if (status.isAvailable()) {
                    result.add(serverName);
                }
            } else {
                // No health monitor or no status - assume available
                result.add(serverName);
            }
        }

        return result;
    }

    /**
     * Same filters as getAvailableLobbyServers, plus isReady when a status exists. A missing
     * status still admits the server, so readiness is only enforced where health data exists.
     */
    private List<String> getReadyLobbyServers(PlayerAdapter player, boolean includeFailed) {
        List<String> result = new ArrayList<>();
        HealthMonitor healthMonitor = getHealthMonitor();

        for (String serverName : configManager.getLobbyServers()) {
            if (serverName == null || serverName.isEmpty()) continue;
            if (!includeFailed && isServerFailed(serverName)) continue;

            ServerAdapter serverAdapter = proxyAdapter.getServer(serverName);
            if (serverAdapter == null) continue;

            ServerStatus status = healthMonitor != null ? healthMonitor.getStatus(serverName) : null;
            if (status != null) {
                if (status.isAvailable() && healthMonitor.isReady(serverName)) {
                    result.add(serverName);
                }
            } else {
                // No health monitor or no status - assume available
                result.add(serverName);
            }
        }

        return result;
    }

    /**
     * Works on a copy and removes each rejected pick, so the loop ends after at most
     * candidates.size() tries. With round robin, the counter advances on every try. For example,
     * with [a,b,c] and index 4, floorMod gives 1 and picks b. If b is rejected, [a,c] with index 5
     * gives 1 and picks c.
     */
    private ServerAdapter findValidLobby(List<String> candidates, PlayerAdapter player) {
        if (candidates == null || candidates.isEmpty()) return null;

        List<String> remaining = new ArrayList<>(candidates);

        while (!remaining.isEmpty()) {
            String selected = selectByStrategy(remaining, configManager.getLobbyStrategy(), lobbyIndex);
            if (selected == null || selected.isEmpty()) break;

            ServerAdapter serverAdapter = proxyAdapter.getServer(selected);
            // Status is rechecked here because it may have changed since the candidate list was
            // built.
            if (serverAdapter != null && isServerAvailable(selected)) {
                return serverAdapter;
            }

            remaining.remove(selected);
        }

        return null;
    }

    /**
     * Only ROUND_ROBIN rotates; any other limbo strategy picks at random. The only check here is
     * that the proxy still knows the server, since selectLimbo has already filtered by status.
     */
    private ServerAdapter findValidLimbo(List<String> candidates, PlayerAdapter player) {
        if (candidates == null || candidates.isEmpty()) return null;

        LimboStrategy strategy = configManager.getLimboStrategy();
        List<String> remaining = new ArrayList<>(candidates);

        while (!remaining.isEmpty()) {
            String selected;
            if (strategy == LimboStrategy.ROUND_ROBIN) {
                selected = selectRoundRobin(remaining, limboIndex);
            } else {
                selected = selectRandom(remaining);
            }

            if (selected == null || selected.isEmpty()) break;

            ServerAdapter serverAdapter = proxyAdapter.getServer(selected);
            if (serverAdapter != null) {
                return serverAdapter;
            }

            remaining.remove(selected);
        }

        return null;
    }

    /**
     * Any strategy not matched by a case falls back to round robin. A single-element list returns
     * directly without advancing the counter.
     */
    private String selectByStrategy(List<String> servers, LobbyStrategy strategy, AtomicInteger index) {
        if (servers == null || servers.isEmpty()) return null;
        if (servers.size() == 1) return servers.get(0);

        switch (strategy) {
            case ROUND_ROBIN:
                return selectRoundRobin(servers, index);
            case RANDOM:
                return selectRandom(servers);
            case LEAST_PLAYERS:
                return selectLeastPlayers(servers);
            default:
                return selectRoundRobin(servers, index);
        }
    }

    /**
     * floorMod keeps the slot in range after the counter overflows to negative values. For
     * example, an index of -2147483648 with 3 servers gives slot 1, whereas the % operator would
     * give a negative slot.
     */
    private String selectRoundRobin(List<String> servers, AtomicInteger index) {
        if (servers == null || servers.isEmpty()) return null;
        if (servers.size() == 1) return servers.get(0);

        int currentIndex = index.getAndIncrement();
        int wrappedIndex = Math.floorMod(currentIndex, servers.size());
        return servers.get(wrappedIndex);
    }

    private String selectRandom(List<String> servers) {
        if (servers == null || servers.isEmpty()) return null;
        if (servers.size() == 1) return servers.get(0);
        return servers.get(random.nextInt(servers.size()));
    }

    /**
     * Without a monitor this falls back to random. A server with no status counts as 0 players, so
     * unknown servers are preferred. Ties keep the earliest server because the comparison is
     * strict. For example, [a=5, b=unknown, c=0] yields b.
     */
    private String selectLeastPlayers(List<String> servers) {
        if (servers == null || servers.isEmpty()) return null;
        if (servers.size() == 1) return servers.get(0);

        HealthMonitor healthMonitor = getHealthMonitor();
        if (healthMonitor == null) {
            return selectRandom(servers);
        }

        String bestServer = null;
        int lowestCount = Integer.MAX_VALUE;

        for (String serverName : servers) {
            ServerStatus status = healthMonitor.getStatus(serverName);
            int count = status != null ? status.getPlayerCount() : 0;
            if (count < lowestCount) {
                lowestCount = count;
                bestServer = serverName;
            }
        }

        // bestServer stays null only if every count equals Integer.MAX_VALUE; the first server
        // covers that case.
        return bestServer != null ? bestServer : servers.get(0);
    }

    /**
     * Returns false only when the proxy lacks the server or a known status says unavailable; an
     * unknown status passes.
     */
    private boolean isServerAvailable(String serverName) {
        if (serverName == null || serverName.isEmpty()) return false;
        ServerAdapter serverAdapter = proxyAdapter.getServer(serverName);
        if (serverAdapter == null) return false;

        HealthMonitor healthMonitor = getHealthMonitor();
        if (healthMonitor != null) {
            ServerStatus status = healthMonitor.getStatus(serverName);
            if (status != null && !status.isAvailable()) return false;
        }
        return true;
    }

    private void markServerFailed(String serverName) {
        if (serverName == null) return;
        // Overwriting the timestamp restarts the retry window each time the server fails again.
        failedServers.put(serverName.toLowerCase(), System.currentTimeMillis());
    }

    private void clearServerFailed(String serverName) {
        if (serverName == null) return;
        failedServers.remove(serverName.toLowerCase());
    }

    /**
     * Expiry is strict: with a 30-second setting, the interval is 30000 ms. A mark made at 1000
     * still counts at 31000 but is removed and ignored at 31001.
     */
    private boolean isServerFailed(String serverName) {
        if (serverName == null) return false;

        Long failedTime = failedServers.get(serverName.toLowerCase());
        if (failedTime == null) return false;

        long retryInterval = configManager.getFailedServerRetrySeconds() * 1000L;
        if (System.currentTimeMillis() - failedTime > retryInterval) {
            failedServers.remove(serverName.toLowerCase());
            return false;
        }

        return true;
    }

    /**
     * Only the route tracker is reset; the shared failed-server marks are not touched.
     */
    public void clearPlayerAttempts(PlayerAdapter player) {
        routeTracker.clearAttempts(player);
    }

    public boolean hasAttempted(PlayerAdapter player, String serverName) {
        return routeTracker.hasAttempted(player, serverName);
    }

    public HealthMonitor getHealthMonitor() {
        return healthMonitor;
    }

    /**
     * Success depends only on the server being non-null. The message may accompany a success, as
     * with limbo and fallback, may be null on a plain lobby success, and explains the reason on
     * failure.
     */
    public static class SelectionResult {
        private final ServerAdapter server;
        private final String message;

        public SelectionResult(ServerAdapter server, String message) {
            this.server = server;
            this.message = message;
        }

        public ServerAdapter getServer() {
            return server;
        }

        public String getMessage() {
            return message;
        }

        public boolean isSuccess() {
            return server != null;
        }
    }
}

/*
 * Remembers which servers each player has tried to connect to, keyed by the UUID string. Server
 * names are lowercased so lookups ignore case. Each player's set shares one timestamp that is
 * refreshed on every new attempt. Once that timestamp is older than the expiry, the whole set is
 * discarded, either lazily on the next record or lookup or eagerly by cleanup.
 */
package com.calrevia.plugin.routing;

import com.calrevia.plugin.api.PlayerAdapter;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class PlayerRouteTracker {
    private final ConcurrentHashMap<String, Set<String>> playerAttempts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> playerTimestamps = new ConcurrentHashMap<>();
    private final long expiryMillis;

    public PlayerRouteTracker(long expirySeconds) {
        this.expiryMillis = TimeUnit.SECONDS.toMillis(expirySeconds);
    }

    public void recordAttempt(PlayerAdapter player, String serverName) {
        if (player == null || serverName == null) {
            return;
        }
        String playerId = player.getUniqueId().toString();
        // An expired set is cleared first, so an attempt after expiry starts a fresh set instead
        // of extending the old one. A player with no timestamp counts as expired, which here
        // clears nothing.
        cleanupOldAttempts(playerId);
        Set<String> attempts = playerAttempts.computeIfAbsent(playerId, k -> ConcurrentHashMap.newKeySet());
        attempts.add(serverName.toLowerCase());
        playerTimestamps.put(playerId, System.currentTimeMillis());
    }

    public boolean hasAttempted(PlayerAdapter player, String serverName) {
        if (player == null || serverName == null) {
            return false;
        }
        String playerId = player.getUniqueId().toString();
        Set<String> attempts = playerAttempts.get(playerId);
        if (attempts == null) {
            return false;
        }
        if (isExpired(playerId)) {
            clearAttempts(playerId);
            return false;
        }
        return attempts.contains(serverName.toLowerCase());
    }

    public void clearAttempts(PlayerAdapter player) {
        if (player == null) {
            return;
        }
        String playerId = player.getUniqueId().toString();
        clearAttempts(playerId);
    }

    private void clearAttempts(String playerId) {
        playerAttempts.remove(playerId);
        playerTimestamps.remove(playerId);
    }

    private void cleanupOldAttempts(String playerId) {
        if (isExpired(playerId)) {
            clearAttempts(playerId);
        }
    }

    private boolean isExpired(String playerId) {
        Long timestamp = playerTimestamps.get(playerId);
        if (timestamp == null) {
            return true;
        }
        // The comparison is strictly greater: with a 60 second expiry, an attempt exactly 60000 ms
        // old still counts.
        return System.currentTimeMillis() - timestamp > expiryMillis;
    }

    public void cleanup() {
        long now = System.currentTimeMillis();
        // Removing entries from a ConcurrentHashMap while iterating it does not throw.
        playerTimestamps.forEach((playerId, timestamp) -> {
            if (now - timestamp > expiryMillis) {
                clearAttempts(playerId);
            }
        });
    }
}

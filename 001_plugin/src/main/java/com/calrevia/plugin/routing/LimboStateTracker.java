/*
 * Concurrent set of player UUIDs marked as being in fallback limbo; the Boolean value is always
 * true and only key presence matters. Each method reads the player's UUID, so a null player
 * throws.
 */
package com.calrevia.plugin.routing;

import com.calrevia.plugin.api.PlayerAdapter;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LimboStateTracker {
    private final Map<UUID, Boolean> fallbackLimboPlayers = new ConcurrentHashMap<>();

    public void setInFallbackLimbo(PlayerAdapter player) {
        fallbackLimboPlayers.put(player.getUniqueId(), true);
    }

    public void clear(PlayerAdapter player) {
        fallbackLimboPlayers.remove(player.getUniqueId());
    }

    public boolean isInFallbackLimbo(PlayerAdapter player) {
        return fallbackLimboPlayers.containsKey(player.getUniqueId());
    }
}

/*
 * Keeps one mutable PlayerState per player UUID and shares it by reference with callers such as
 * FallbackLimboRecovery, which change its fields directly.
 */
package com.calrevia.plugin.routing;

import com.calrevia.plugin.api.PlayerAdapter;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerStateTracker {
    private final Map<UUID, PlayerState> states = new ConcurrentHashMap<>();

    /**
     * Creates and stores a state on first request, whereas the UUID overload only looks up and may
     * return null.
     */
    public PlayerState getState(PlayerAdapter player) {
        if (player == null) {
            return null;
        }
        return states.computeIfAbsent(player.getUniqueId(), k -> new PlayerState());
    }

    public PlayerState getState(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        return states.get(uuid);
    }

    public void removeState(PlayerAdapter player) {
        if (player == null) {
            return;
        }
        states.remove(player.getUniqueId());
    }

    public void removeState(UUID uuid) {
        if (uuid == null) {
            return;
        }
        states.remove(uuid);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<UUID, PlayerState> getAllStates() {
        return states;
    }

    public void clear() {
        states.clear();
    }
}

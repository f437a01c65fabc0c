/*
 * First-come lobby queue of player UUIDs. A linked queue keeps the order while a concurrent map
 * mirrors membership for constant-time duplicate checks, so the two must change together; enqueue,
 * both remove overloads, pollNext and clear update both. pollNext adds a rate limit and hands out
 * at most one connected player per configured interval.
 */
package com.calrevia.plugin.routing;

import com.calrevia.plugin.api.PlayerAdapter;
import com.calrevia.plugin.api.ProxyAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

public class LobbyQueueManager {
    private final ConcurrentLinkedQueue<UUID> queue = new ConcurrentLinkedQueue<>();
    private final ConcurrentHashMap<UUID, Boolean> queuedPlayers = new ConcurrentHashMap<>();
    private final AtomicLong lastDequeueTime = new AtomicLong(0);
    private final long dequeueIntervalMs;

    public LobbyQueueManager(long dequeueIntervalMs) {
        this.dequeueIntervalMs = dequeueIntervalMs;
    }

    public boolean enqueue(PlayerAdapter player) {
        if (player == null) {
            return false;
        }
        UUID uuid = player.getUniqueId();
        // This check only returns early; the putIfAbsent below is what stops two threads from
        // adding the same UUID.
        if (queuedPlayers.containsKey(uuid)) {
            return false;
        }
        if (queuedPlayers.putIfAbsent(uuid, true) == null) {
            queue.add(uuid);
            return true;
        }
        return false;
    }

    public void remove(PlayerAdapter player) {
        if (player == null) {
            return;
        }
        remove(player.getUniqueId());
    }

    public void remove(UUID uuid) {
        queuedPlayers.remove(uuid);
        queue.remove(uuid);
    }

    public boolean isQueued(PlayerAdapter player) {
        return player != null && queuedPlayers.containsKey(player.getUniqueId());
    }

    public boolean isQueued(UUID uuid) {
        return uuid != null && queuedPlayers.containsKey(uuid);
    }

    public int getQueueSize() {
        return queue.size();
    }

    public List<UUID> getQueueSnapshot() {
        return new ArrayList<>(queue);
    }

    /**
     * Finds a 1-based position by walking the queue; -1 means not queued. A UUID already in the
     * map but not yet added to the queue also gives -1.
     */
    public int getPosition(PlayerAdapter player) {
        if (player == null || !isQueued(player)) {
            return -1;
        }
        int pos = 1;
        for (UUID uuid : queue) {
            if (uuid.equals(player.getUniqueId())) {
                return pos;
            }
            pos++;
        }
        return -1;
    }

    /**
     * lastDequeueTime starts at 0, so the first call passes at once.
     */
    public boolean canDequeue() {
        return (System.currentTimeMillis() - lastDequeueTime.get()) >= dequeueIntervalMs;
    }

    public PlayerAdapter pollNext(ProxyAdapter proxyAdapter) {
        if (!canDequeue()) {
            return null;
        }
        // Unknown or disconnected players are dropped and the loop tries the next entry. One call
        // can therefore consume several entries, but only a successful hand-out resets the timer.
        while (true) {
            UUID uuid = queue.poll();
            if (uuid == null) {
                return null;
            }
            queuedPlayers.remove(uuid);
            PlayerAdapter player = proxyAdapter.getPlayer(uuid);
            if (player != null && player.isConnected()) {
                lastDequeueTime.set(System.currentTimeMillis());
                return player;
            }
        }
    }

    public void clear() {
        queue.clear();
        queuedPlayers.clear();
    }
}

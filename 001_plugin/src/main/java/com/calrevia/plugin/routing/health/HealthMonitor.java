package com.calrevia.plugin.routing.health;

import com.calrevia.plugin.api.ProxyAdapter;
import com.calrevia.plugin.api.ServerAdapter;
import com.calrevia.plugin.config.ConfigManager;
import com.calrevia.plugin.model.ServerState;
import com.calrevia.plugin.model.ServerStatus;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Monitors the health of the configured lobby and limbo servers.
 *
 * Key design principle: STABILITY COUNTING instead of binary up/down.
 *
 * Each Runnable tick this monitor:
 * 1. PROBES every configured lobby and limbo server
 * 2. TRACKS consecutive failures, and for lobby servers how many consecutive
 *    successful checks each server has accumulated
 * 3. REPORTS which servers have reached the configured stability threshold
 */
public class HealthMonitor implements Runnable {

    private final ProxyAdapter proxyAdapter;
    private final ConfigManager configManager;
    /**
     * Entries are created on a server's first check and never removed, so a server dropped from
     * config keeps its last status here.
     */
    private final Map<String, ServerStatus> serverStatuses = new ConcurrentHashMap<>();
    /**
     * Volatile so a shutdown() call from another thread is seen by the next run.
     */
    private volatile boolean shutdown = false;

    // Number of consecutive failures before marking server OFFLINE
    private static final int OFFLINE_FAILURE_THRESHOLD = 2;

    // Socket timeout for connection attempts (ms)
    private static final int SOCKET_TIMEOUT_MS = 3000;

    // The "max" of the "players" object in a status ping's JSON response
    private static final Pattern MAX_PLAYERS = Pattern.compile("\"max\"\\s*:\\s*(\\d+)");

    public HealthMonitor(ProxyAdapter proxyAdapter, ConfigManager configManager) {
        this.proxyAdapter = proxyAdapter;
        this.configManager = configManager;
    }

    @Override
    public void run() {
        if (shutdown) {
            return;
        }
        // Errors are logged here so a failed tick never throws out of run().
        try {
            checkAllServers();
        } catch (Exception e) {
            proxyAdapter.getLogger().warning("Error during health check: " + e.getMessage());
        }
    }

    private void checkAllServers() {
        // Check lobby servers
        for (String serverName : configManager.getLobbyServers()) {
            // Blank names and names the proxy doesn't know get no status entry, so isReady stays
            // false for them.
            if (serverName == null || serverName.isEmpty()) {
                continue;
            }
            ServerAdapter serverAdapter = proxyAdapter.getServer(serverName);
            if (serverAdapter != null) {
                checkServer(serverAdapter, true);
            }
        }

        // Check limbo servers
        for (String serverName : configManager.getLimboServers()) {
            if (serverName == null || serverName.isEmpty()) {
                continue;
            }
            ServerAdapter serverAdapter = proxyAdapter.getServer(serverName);
            if (serverAdapter != null) {
                checkServer(serverAdapter, false);
            }
        }
    }

    private void checkServer(ServerAdapter serverAdapter, boolean isLobby) {
        String serverName = serverAdapter.getName();
        // Keyed by the adapter's name; the status is created lazily on the first check.
        ServerStatus status = serverStatuses.computeIfAbsent(serverName, k -> new ServerStatus(serverAdapter));

        try {
            // If reading players throws, the catch below counts it as a failed check.
            int playerCount = serverAdapter.getPlayers().size();
            status.setPlayerCount(playerCount);

            // Check whether the server accepts connections
            InetSocketAddress address = serverAdapter.getAddress();
            boolean reachable = isServerReachable(address);

            if (reachable) {
                // One success clears all failures. Going offline needs two misses, but recovery
                // takes effect at once.
                status.resetFailures();

                // Use a detected max player count only if one is available
                int detectedMax = pingMaxPlayers(address);
                if (detectedMax > 0) {
                    status.setMaxPlayers(detectedMax);
                }

                // Check if server is full
                if (isFull(serverName, playerCount, status.getMaxPlayers())) {
                    // For a lobby this resets the stable count. Example: with a threshold of 3,
                    // the checks ONLINE, ONLINE, FULL, ONLINE leave stable=1, so it is not ready.
                    status.setState(ServerState.FULL);
                    if (isLobby) {
                        // A full server doesn't make progress toward stability
                        status.resetStableCount();
                    }
                    if (configManager.isDebug()) {
                        proxyAdapter.getLogger().info("[Health] " + serverName + " is FULL (" + playerCount + "/"
                                + getEffectiveLimit(serverName, status.getMaxPlayers()) + ")");
                    }
                } else {
                    status.setState(ServerState.ONLINE);

                    if (isLobby) {
                        // Only lobby servers count toward stability
                        status.incrementStableCount();
                    }

                    if (configManager.isDebug()) {
                        proxyAdapter.getLogger().info("[Health] " + serverName + " is ONLINE (" + playerCount + "/"
                                + getEffectiveLimit(serverName, status.getMaxPlayers()) + ") stable="
                                + status.getStableCount());
                    }
                }
            } else {
                // A first miss leaves the state as it was, e.g. still ONLINE. The stable count is
                // already zeroed, so isReady turns false at once.
                status.incrementFailures();
                if (isLobby) {
                    status.resetStableCount();
                }

                // With the threshold at 2, the second consecutive miss is the first to mark the
                // server OFFLINE.
                if (status.getConsecutiveFailures() >= OFFLINE_FAILURE_THRESHOLD) {
                    status.setState(ServerState.OFFLINE);

                    if (configManager.isDebug()) {
                        proxyAdapter.getLogger().info("[Health] " + serverName + " is OFFLINE (failures: "
                                + status.getConsecutiveFailures() + ")");
                    }
                }
            }

        } catch (Exception e) {
            // Server might not be available
            status.incrementFailures();
            // Treated exactly like an unreachable server.
            if (isLobby) {
                status.resetStableCount();
            }
            if (status.getConsecutiveFailures() >= OFFLINE_FAILURE_THRESHOLD) {
                status.setState(ServerState.OFFLINE);
                if (configManager.isDebug()) {
                    proxyAdapter.getLogger().info("[Health] " + serverName + " is OFFLINE (exception: " + e.getMessage() + ")");
                }
            }
        }

        // Stamped on every path, including failures and exceptions.
        status.setLastCheck(System.currentTimeMillis());
    }

    /**
     * Connect to the server's port to verify it's accepting connections.
     * A raw TCP connect is used as the liveness probe.
     */
    private boolean isServerReachable(InetSocketAddress address) {
        // A missing address counts as a failed probe.
        if (address == null) {
            return false;
        }
        // Blocks for up to SOCKET_TIMEOUT_MS per server. A reachable server is connected to again
        // by pingMaxPlayers, so one server can take two connects per tick.
        try (Socket socket = new Socket()) {
            socket.connect(address, SOCKET_TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the server's max player count with the Minecraft status ping: a handshake with the
     * server's host and port and next state 1, a status request, then players.max from the JSON
     * response. Returns -1 (unknown) when the server does not answer the ping, so the configured
     * limit applies.
     */
    private int pingMaxPlayers(InetSocketAddress address) {
        if (address == null) {
            return -1;
        }
        try (Socket socket = new Socket()) {
            socket.connect(address, SOCKET_TIMEOUT_MS);
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());

            ByteArrayOutputStream handshake = new ByteArrayOutputStream();
            DataOutputStream packet = new DataOutputStream(handshake);
            writeVarInt(packet, 0); // handshake packet id
            writeVarInt(packet, -1); // protocol version, unknown to a status ping
            byte[] host = address.getHostString().getBytes(StandardCharsets.UTF_8);
            writeVarInt(packet, host.length);
            packet.write(host);
            packet.writeShort(address.getPort());
            writeVarInt(packet, 1); // next state: status
            writeVarInt(out, handshake.size());
            out.write(handshake.toByteArray());
            writeVarInt(out, 1); // status request: length 1, packet id 0
            writeVarInt(out, 0);
            out.flush();

            readVarInt(in); // packet length
            readVarInt(in); // packet id
            byte[] json = new byte[readVarInt(in)];
            in.readFully(json);
            String status = new String(json, StandardCharsets.UTF_8);
            Matcher max = MAX_PLAYERS.matcher(status);
            int players = status.indexOf("\"players\"");
            return players >= 0 && max.find(players) ? Integer.parseInt(max.group(1)) : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("VarInt too long");
    }

    // ── Public API ───────────────────────────────────────────────────────────

    /**
     * Returns true if this server is available and has been confirmed stable.
     *
     * Stable = has accumulated at least dispatchAttemptThreshold consecutive
     * successful health checks. Servers with fewer successful checks are
     * considered not ready.
     */
    public boolean isReady(String serverName) {
        // Servers never checked are never ready.
        if (serverName == null || serverName.isEmpty()) {
            return false;
        }
        ServerStatus status = serverStatuses.get(serverName);
        if (status == null) {
            return false;
        }
        return status.isAvailable()
                && status.getStableCount() >= configManager.getDispatchAttemptThreshold();
    }

    /**
     * Returns the number of consecutive successful health checks for a server.
     */
    public int getStableCount(String serverName) {
        if (serverName == null || serverName.isEmpty()) {
            return 0;
        }
        ServerStatus status = serverStatuses.get(serverName);
        return status != null ? status.getStableCount() : 0;
    }

    /**
     * Check if a server is at its player limit.
     * Uses maxPlayers from config; if that is 0, falls back to the detected limit.
     */
    public boolean isFull(String serverName, int playerCount, int detectedMax) {
        // -1 means unlimited, 0 defers to the detected maximum, and any other value is the limit.
        // Example: limit 50 with 50 players is full.
        int configuredLimit = configManager.getServerMaxPlayers(serverName);
        if (configuredLimit == -1) {
            return false; // -1 = unlimited
        }
        if (configuredLimit == 0) {
            if (detectedMax > 0) {
                return playerCount >= detectedMax;
            }
            return false;
        }
        return playerCount >= configuredLimit;
    }

    /**
     * Same rules as isFull. Returns -1 for unlimited and 0 when no limit is known. Used only in
     * debug output here.
     */
    public int getEffectiveLimit(String serverName, int detectedMax) {
        int configuredLimit = configManager.getServerMaxPlayers(serverName);
        if (configuredLimit == -1) {
            return -1;
        }
        if (configuredLimit == 0) {
            return detectedMax > 0 ? detectedMax : 0;
        }
        return configuredLimit;
    }

    /**
     * Null for a server that has not been checked yet.
     */
    public ServerStatus getStatus(String serverName) {
        return serverStatuses.get(serverName);
    }

    public Map<String, ServerStatus> getAllStatuses() {
        // This is a read-only view of the live map, not a copy. The ServerStatus values it holds
        // are still mutable.
        return Collections.unmodifiableMap(serverStatuses);
    }

    public void shutdown() {
        // Only sets the flag. A tick that is already running completes.
        shutdown = true;
    }

}

/*
 * Runs LobbyLimboManager in a separate BungeeCord host process and checks its health monitor and
 * limbo queue through console lines and output. Each test writes a config.yml into the temporary
 * folder, starts the host with lobby1, lobby2, limbo1 and creative on free ports, then drives it
 * with lines such as "up", "down", "join" and "send". The health-check interval is one second, so
 * each wait spans a few real check cycles. Assertions mostly wait, up to twenty seconds, for
 * expected chat, placement or debug lines.
 */
package com.calrevia.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The health monitor and the limbo queue, on the BungeeCord stand-in with one-second health checks.
 */
class HealthAndQueueTest {

    @TempDir
    Path folder;

    /**
     * The config is written before the process starts, so the plugin finds it when it loads.
     */
    private StandIn start(String... configLines) throws IOException {
        StandIn.writeConfig(folder, "LobbyLimboManager", configLines);
        return new StandIn("bungeecord", StandIn.LOBBY_LIMBO_MANAGER, folder,
                StandIn.servers("lobby1", "lobby2", "limbo1", "creative"));
    }

    @Test
    void lobbyAtTheMaxPlayersItReportsIsFullAndSkipped() throws Exception {
        // Both server limits are 0, yet the health lines show 1/1 and 2/100, so the capacity shown
        // comes from what each backend reports ("up lobby1 1" versus a plain "up").
        try (StandIn proxy = start("lobbies: {servers: [lobby1, lobby2]}", "modes: {lobby-mode: LEAST_PLAYERS}",
                "settings: {health-check-interval: 1, debug: true, server-limits: {lobby1: 0, lobby2: 0}}")) {
            proxy.send("up lobby1 1", "up lobby2", "join A").await("A @ lobby1");
            proxy.send("join B", "join C").await("B @", "C @");
            // After these moves lobby1 holds 1 of 1 and lobby2 holds 2 of 100.
            proxy.send("send A lobby1", "send B lobby2", "send C lobby2")
                    .await("[Health] lobby1 is FULL (1/1)", "[Health] lobby2 is ONLINE (2/100)");
            // LEAST_PLAYERS would pick lobby1 (1 player against 2), so D landing on lobby2 shows
            // that the full lobby is skipped.
            proxy.send("join D").await("D @ lobby2");
        }
    }

    @Test
    void lobbyWhoseBackendGoesDownIsOfflineAfterTwoChecksAndSkipped() throws Exception {
        try (StandIn proxy = start("lobbies: {servers: [lobby1, lobby2]}", "modes: {lobby-mode: LEAST_PLAYERS}",
                "settings: {health-check-interval: 1, debug: true}")) {
            proxy.send("up lobby1", "up lobby2").await("[Health] lobby1 is ONLINE");
            // With a one-second interval, two failed checks in a row are needed before lobby1 is
            // reported OFFLINE.
            proxy.send("down lobby1").await("[Health] lobby1 is OFFLINE (failures: 2)");
            proxy.send("join A").await("A @ lobby2");
        }
    }

    @Test
    void queuedPlayerIsSentToALobbyOnceItIsReady() throws Exception {
        try (StandIn proxy = start("lobbies: {servers: [lobby1]}", "limbos: {servers: [limbo1]}",
                "queue: {dispatch-attempt-threshold: 3}",
                "settings: {health-check-interval: 1, queue-waiting-interval: 1000, debug: true}")) {
            // Only the limbo is up, so Carol is placed there and queued as the only entry.
            proxy.send("up limbo1", "join Carol").await("Carol @ limbo1",
                    "Carol < All lobbies are full. You have been added to the queue.",
                    "Carol < You are in the queue. Position: 1 of 1. Please wait...");
            proxy.send("up lobby1").await("Carol < A lobby is now available! Connecting you to lobby1...", "Carol @ lobby1");
            // With dispatch-attempt-threshold 3, the "stable=3" debug line must appear, and it
            // must come before the first "A lobby is now available" line. The ready >= 0 check
            // stops a missing line (-1) from passing.
            int ready = proxy.indexOf("stable=3");
            assertTrue(ready >= 0 && ready < proxy.indexOf("A lobby is now available"), "sent before three good checks");
        }
    }

    @Test
    void queueSendsNoMorePlayersThanTheLobbyHasRoomFor() throws Exception {
        try (StandIn proxy = start("lobbies: {servers: [lobby1]}", "limbos: {servers: [limbo1]}",
                "settings: {health-check-interval: 1, debug: true, server-limits: {lobby1: 1}}")) {
            // Two players are queued, so the text is awaited twice.
            proxy.send("up limbo1", "join A", "join B").await("You have been added to the queue.", 2);
            proxy.send("up lobby1").await("A lobby is now available!").await("@ lobby1");
            // This is a snapshot of the current count, because count sees all earlier lines;
            // waiting for two more proves that two later dispatch passes found no room.
            int idle = proxy.count("No ready lobbies with capacity");
            proxy.await("No ready lobbies with capacity", idle + 2);
            // lobby1 has a limit of 1, so only one queued player may have been offered it.
            assertEquals(1, proxy.count("A lobby is now available!"));
        }
    }

    @Test
    void playerWhoLeavesLimboLeavesTheQueue() throws Exception {
        try (StandIn proxy = start("lobbies: {servers: [lobby1]}", "limbos: {servers: [limbo1]}",
                "settings: {health-check-interval: 1, queue-waiting-interval: 1000}")) {
            proxy.send("up limbo1", "up creative", "join A").await("A < All lobbies are full.");
            proxy.send("join B").await("B < You are in the queue. Position: 2 of 2.");
            // Moving A off the limbo removes A from the queue, so B moves from position 2 of 2 to
            // 1 of 1.
            proxy.send("send A creative").await("A @ creative").await("B < You are in the queue. Position: 1 of 1.");
        }
    }
}

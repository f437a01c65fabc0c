/*
 * Runs LobbyLimboManager in a Velocity host process to check its startup and config writing, login
 * placement, kick handling, its /lobby, /hub and /llm commands, and permission checks. Most tests
 * start with no config, so the plugin writes its defaults into the lowercase
 * plugins/lobbylimbomanager folder. lobbyAndHubCommands writes its own config before starting.
 * Each test sends "up", "join", "kick" and command lines, then waits for chat, placement or log
 * lines from the StandIn output.
 */
package com.calrevia.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * LobbyLimboManager on the Velocity stand-in, where the Velocity adapters carry the jobs. The
 * routing rules are tested through BungeeCord.
 */
class VelocityJobsTest {

    @TempDir
    Path folder;

    /**
     * Unlike the BungeeCord tests, no config is written here, and each test picks which named
     * servers get ports.
     */
    private StandIn start(String... names) throws IOException {
        return new StandIn("velocity", StandIn.LOBBY_LIMBO_MANAGER, folder, StandIn.servers(names));
    }

    @Test
    void startWritesConfigInTheInjectedFolderAndStop() throws Exception {
        try (StandIn proxy = start("lobby1")) {
            // Waiting for the startup line first ensures the plugin has written its config before
            // the file is read.
            proxy.await("Proxy: VELOCITY");
            assertTrue(Files.readString(folder.resolve("plugins/lobbylimbomanager/config.yml")).contains("config-version: 1"));
            proxy.end();
            // Exactly one disable line is expected after a clean end.
            assertEquals(1, proxy.count("LobbyLimboManager v1.1.0 disabled!"));
        }
    }

    @Test
    void loginSendsPlayerToALobby() throws Exception {
        try (StandIn proxy = start("lobby1", "lobby2")) {
            // Only lobby1 is up, so with the default config Alice is sent there.
            proxy.send("up lobby1", "join Alice").await("Alice < Connecting you to lobby lobby1...", "Alice @ lobby1");
        }
    }

    @Test
    void kickIsRedirectedToAnotherLobbyOrLetThrough() throws Exception {
        try (StandIn proxy = start("lobby1", "lobby2")) {
            proxy.send("up lobby1", "up lobby2", "join Alice").await("Alice @ lobby1");
            proxy.send("join Bob").await("Bob @ lobby2");
            // A kick with "Server closed" moves Alice to lobby2, the other lobby that is up. A
            // kick with "You are banned" is passed through as a disconnect.
            proxy.send("kick Alice Server closed")
                    .await("Alice < The server you were on became unavailable. Moving you to lobby2...", "Alice @ lobby2");
            proxy.send("kick Bob You are banned").await("Bob disconnected: You are banned");
        }
    }

    @Test
    void lobbyAndHubCommands() throws Exception {
        // The Velocity folder name is lowercase, and the config must be written before start()
        // launches the process.
        StandIn.writeConfig(folder, "lobbylimbomanager", "lobbies: {servers: [lobby1]}", "limbos: {servers: [limbo1]}");
        try (StandIn proxy = start("lobby1", "limbo1")) {
            // lobby1 is not up yet, so both players land on limbo1. Only Alice is given the lobby
            // command permission.
            proxy.send("up limbo1", "join Alice lobbylimbomanager.command.lobby", "join Bob").await("Alice @ limbo1", "Bob @ limbo1");
            proxy.send("up lobby1", "Alice /lobby").await("Alice < Connecting you to lobby lobby1...", "Alice @ lobby1");
            // Alice is already on lobby1, so /hub does not move her.
            proxy.send("Alice /hub").await("Alice < You are already connected to a lobby server.");
            // Bob has no permission, so /hub is refused.
            proxy.send("Bob /hub").await("Bob < You do not have permission to run this command.");
        }
    }

    @Test
    void adminReloadNeedsThePermission() throws Exception {
        try (StandIn proxy = start("lobby1")) {
            proxy.send("join Admin lobbylimbomanager.admin", "join Bob", "Admin /llm reload")
                    .await("Admin < LobbyLimboManager configuration reloaded successfully.");
            proxy.send("Bob /llm reload").await("Bob < You do not have permission to run this command.");
            // Exactly one reload line shows that Bob's refused /llm reload did not reload the
            // configuration.
            assertEquals(1, proxy.count("reloading configuration"));
        }
    }
}

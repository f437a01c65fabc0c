/*
 * Runs LobbyLimboManager inside a StandIn proxy that takes scripted text lines and checks the
 * output lines it prints. Any config is written before start() so it is in place when the proxy
 * starts. Input lines include "up server", "join Name [permission]", "kick Name reason", "send
 * Name server", "quit Name" and "Name /command". The awaited output includes "Name @ server" for a
 * move and "Name < text" for a message. Edits to config.yml during a run only count after "/llm
 * reload".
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
 * LobbyLimboManager on the BungeeCord stand-in: one test a job, then the rules the jobs rest on.
 */
class BungeeJobsTest {

    /**
     * JUnit gives each test method its own empty folder, so no config or plugin data carries over
     * between tests.
     */
    @TempDir
    Path folder;

    /**
     * Only the named servers are registered, and they answer only after an "up" line, so each test
     * chooses which backends are reachable.
     */
    private StandIn start(String... names) throws IOException {
        return new StandIn("bungeecord", StandIn.LOBBY_LIMBO_MANAGER, folder, StandIn.servers(names));
    }

    /**
     * Each line is a YAML flow mapping that becomes one top-level section of the plugin's config
     * file.
     */
    private void config(String... lines) throws IOException {
        StandIn.writeConfig(folder, "LobbyLimboManager", lines);
    }

    /**
     * This is where the plugin writes its defaults; tests read the file back, or edit it and then
     * send a reload.
     */
    private Path configFile() {
        return folder.resolve("plugins/LobbyLimboManager/config.yml");
    }

    @Test
    void startWritesDefaultsRegistersCommandsAndStop() throws Exception {
        // Try-with-resources closes the proxy even when an await or assertion fails.
        try (StandIn proxy = start("lobby1")) {
            proxy.await("Proxy: BUNGEECORD", "Lobbies: 3 configured");
            assertTrue(Files.readString(configFile()).contains("lobby-mode: ROUND_ROBIN"));
            proxy.send("/lobbylimbomanager", "/hub")
                    .await("console < LobbyLimboManager Admin Commands:", "console < This command can only be used by players.");
            // Ending the proxy before counting checks that the shutdown message appears exactly
            // once.
            proxy.end();
            assertEquals(1, proxy.count("LobbyLimboManager v1.1.0 disabled!"));
        }
    }

    @Test
    void reloadAppliesChangedSettings() throws Exception {
        try (StandIn proxy = start("lobby1", "lobby2")) {
            proxy.send("up lobby1", "up lobby2").await("Proxy: BUNGEECORD");
            // Removing the indented "- lobby1" entry drops lobby1 from the default lobby list. The
            // "&a" colour code does not appear in the awaited output, so the new message reads
            // "Welcome to lobby2...".
            Files.writeString(configFile(), Files.readString(configFile())
                    .replace("    - lobby1\n", "").replace("&aConnecting you to lobby", "&aWelcome to"));
            proxy.send("/llm reload").await("console < LobbyLimboManager configuration reloaded successfully.");
            proxy.send("join Alice").await("Alice < Welcome to lobby2...", "Alice @ lobby2");
        }
    }

    @Test
    void loginSendsPlayerToALobby() throws Exception {
        try (StandIn proxy = start("lobby1", "lobby2", "limbo1")) {
            // lobby2 and limbo1 are never brought up, so lobby1 is the only reachable choice.
            proxy.send("up lobby1", "join Alice").await("Alice < Connecting you to lobby lobby1...", "Alice @ lobby1");
        }
    }

    @Test
    void loginWithoutLobbyGoesToLimboOrIsToldNothingIsFree() throws Exception {
        config("lobbies: {servers: [lobby1]}", "limbos: {servers: [limbo1]}",
                "settings: {health-check-interval: 1, debug: true}");
        try (StandIn proxy = start("lobby1", "limbo1")) {
            // Waiting for the health log line ensures lobby1 is already marked offline before
            // Alice joins; otherwise she could be routed to lobby1.
            proxy.send("up limbo1").await("[Health] lobby1 is OFFLINE");
            proxy.send("join Alice").await("Alice < Connecting you to limbo server limbo1...", "Alice @ limbo1");
            // The appended section switches off limbo fallback after reload, so Bob gets only the
            // refusal message and never a move line, which the zero count confirms.
            Files.writeString(configFile(), Files.readString(configFile()) + "fallback: {fallback-to-limbo-enabled: false}\n");
            proxy.send("/llm reload", "join Bob").await("Bob < No lobby servers are currently available. Please try again later.");
            assertEquals(0, proxy.count("Bob @"));
        }
    }

    @Test
    void kickMovesPlayerToAnotherLobbyUnlessTheReasonForbidsIt() throws Exception {
        try (StandIn proxy = start("lobby1", "lobby2", "limbo1", "creative")) {
            proxy.send("up lobby1", "up lobby2", "join Alice").await("Alice @ lobby1");
            proxy.send("join Bob").await("Bob @ lobby2");
            // The kick reason alone decides the outcome: "Server closed" redirects Alice to the
            // other online lobby, while "You are banned" disconnects Bob.
            proxy.send("kick Alice Server closed")
                    .await("Alice < The server you were on became unavailable. Moving you to lobby2...", "Alice @ lobby2");
            proxy.send("kick Bob You are banned").await("Bob disconnected: You are banned");
        }
    }

    @Test
    void kickGoesThroughFromADeniedServerAndWhenNothingIsFree() throws Exception {
        // creative is on the deny list and there are no limbos, so a kick from creative
        // disconnects, and a kick from lobby1 finds no other server.
        config("lobbies: {servers: [lobby1]}", "limbos: {servers: []}",
                "fallback: {servers-fallback-disabled: {mode: deny, servers: [creative]}}");
        try (StandIn proxy = start("lobby1", "creative")) {
            proxy.send("up lobby1", "up creative", "join Alice", "join Bob").await("Alice @ lobby1", "Bob @ lobby1");
            proxy.send("send Bob creative").await("Bob @ creative");
            proxy.send("kick Bob Server closed").await("Fallback not allowed for server creative", "Bob disconnected: Server closed");
            proxy.send("kick Alice Server closed")
                    .await("Alice < No servers are currently available. Please try again later.", "Alice disconnected: Server closed");
        }
    }

    @Test
    void allowModeFallsBackOnlyFromListedServersAndLobbies() throws Exception {
        // With mode allow only listed servers fall back, so Alice leaves survival for lobby1 (her
        // second "@ lobby1" line), while Bob on creative is disconnected.
        config("lobbies: {servers: [lobby1]}", "limbos: {servers: []}",
                "fallback: {servers-fallback-disabled: {mode: allow, servers: [survival]}}");
        try (StandIn proxy = start("lobby1", "survival", "creative")) {
            proxy.send("up lobby1", "up survival", "up creative", "join Alice", "join Bob").await("Alice @ lobby1", "Bob @ lobby1");
            proxy.send("send Alice survival", "send Bob creative").await("Alice @ survival", "Bob @ creative");
            proxy.send("kick Alice Server closed").await("Alice @ lobby1", 2);
            proxy.send("kick Bob Server closed").await("Bob disconnected: Server closed");
        }
    }

    @Test
    void lobbyCommandSendsPlayerToALobby() throws Exception {
        config("lobbies: {servers: [lobby1]}", "limbos: {servers: [limbo1]}");
        try (StandIn proxy = start("lobby1", "limbo1")) {
            // The third token of a join line grants that permission, which is the one the lobby
            // command checks.
            proxy.send("up limbo1", "join Alice lobbylimbomanager.command.lobby").await("Alice @ limbo1");
            proxy.send("up lobby1", "Alice /lobby").await("Alice < Connecting you to lobby lobby1...", "Alice @ lobby1");
            // The hub alias reaches the same command, which sees Alice is already on a lobby.
            proxy.send("Alice /hub").await("Alice < You are already connected to a lobby server.");
        }
    }

    @Test
    void lobbyCommandRefusesConsoleUnpermittedPlayersAndFullNetworks() throws Exception {
        config("lobbies: {servers: [lobby1]}", "limbos: {servers: [limbo1]}",
                "settings: {health-check-interval: 1, debug: true}");
        try (StandIn proxy = start("lobby1", "limbo1")) {
            proxy.send("up limbo1").await("[Health] lobby1 is OFFLINE");
            proxy.send("join Alice lobbylimbomanager.command.lobby", "join Bob").await("Alice @ limbo1", "Bob @ limbo1");
            proxy.send("Alice /lobby").await("Alice < No lobby servers are currently available. Please try again later.");
            proxy.send("Bob /lobby").await("Bob < You do not have permission to run this command.");
            proxy.send("/lobby").await("console < This command can only be used by players.");
        }
    }

    @Test
    void adminCommandReloadsForAdminsOnly() throws Exception {
        try (StandIn proxy = start("lobby1")) {
            proxy.send("join Admin lobbylimbomanager.admin", "join Bob", "Admin /llm reload")
                    .await("Admin < LobbyLimboManager configuration reloaded successfully.");
            proxy.send("Admin /llm purge").await("Admin < Unknown subcommand. Use /llm for help.");
            proxy.send("Bob /llm reload").await("Bob < You do not have permission to run this command.");
            // Only Admin's first reload reaches the reload code; the unknown subcommand and Bob's
            // refused reload never log it.
            assertEquals(1, proxy.count("reloading configuration"));
        }
    }

    @Test
    void switchAndDisconnectKeepPlayerStateCurrent() throws Exception {
        config("lobbies: {servers: [lobby1]}", "limbos: {servers: [limbo1]}",
                "settings: {health-check-interval: 1, debug: true}");
        try (StandIn proxy = start("lobby1", "limbo1")) {
            proxy.send("up limbo1").await("[Health] lobby1 is OFFLINE");
            // Queued only once the switch to limbo has been seen; queued again after a rejoin only if
            // the disconnect cleared the queue place, and sent to limbo1 again only if it cleared
            // the tried servers.
            proxy.send("join Alice").await("Alice @ limbo1", "Alice < All lobbies are full. You have been added to the queue.");
            // The count of 2 waits for the second occurrence, so the rejoin must repeat both the
            // limbo move and the queue message.
            proxy.send("quit Alice", "join Alice").await("Alice @ limbo1", 2)
                    .await("Alice < All lobbies are full. You have been added to the queue.", 2);
        }
    }

    @Test
    void lobbyModesPickRoundRobinOrLeastPlayers() throws Exception {
        // ROUND_ROBIN cycles in list order: A to lobby1, B to lobby2, C to lobby1.
        config("lobbies: {servers: [lobby1, lobby2]}", "modes: {lobby-mode: ROUND_ROBIN}",
                "settings: {health-check-interval: 1, debug: true}");
        try (StandIn proxy = start("lobby1", "lobby2")) {
            proxy.send("up lobby1", "up lobby2", "join A").await("A @ lobby1");
            proxy.send("join B").await("B @ lobby2");
            proxy.send("join C").await("C @ lobby1");
            Files.writeString(configFile(), Files.readString(configFile()).replace("ROUND_ROBIN", "LEAST_PLAYERS"));
            // After A and C move, lobby1 holds 0 players and lobby2 holds 3. Awaiting the health
            // line with 3 ensures the counts are refreshed before D joins.
            proxy.send("/llm reload", "send A lobby2", "send C lobby2").await("[Health] lobby2 is ONLINE (3/");
            proxy.send("join D").await("D @ lobby1");
        }
    }

    @Test
    void recentlyFailedLobbyIsSkipped() throws Exception {
        // X's kick marks lobby1 as failed. Y then goes to lobby2 (1 player) even though lobby1 has
        // 0, so least-players skips the recently failed lobby.
        config("lobbies: {servers: [lobby1, lobby2]}", "modes: {lobby-mode: LEAST_PLAYERS}");
        try (StandIn proxy = start("lobby1", "lobby2")) {
            proxy.send("up lobby1", "up lobby2", "join X").await("X @ lobby1");
            proxy.send("kick X Server closed").await("X @ lobby2");
            proxy.send("join Y").await("Y @ lobby2");
        }
    }
}

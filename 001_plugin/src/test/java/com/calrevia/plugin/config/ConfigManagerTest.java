/*
 * Checks that ConfigManager reads config.yml from a new temporary folder into its getters, using a
 * ProxyAdapter assembled from three reflection proxies. Each test may first write its own
 * config.yml, then calls load(), which builds the proxies and runs loadConfig once. Logger calls
 * are collected in the log list, so a test can assert on what was reported as well as on the
 * values read. The cases cover a missing file, changed values, an old layout that gets rewritten,
 * and a file that cannot be parsed.
 */
package com.calrevia.plugin.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrevia.plugin.api.ConfigurationAdapter;
import com.calrevia.plugin.api.ProxyAdapter;
import com.calrevia.plugin.routing.LimboStrategy;
import com.calrevia.plugin.routing.LobbyStrategy;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Settings read from config.yml through YamlConfigurationAdapter, as the plug-in's start reads them.
 */
class ConfigManagerTest {

    /**
     * JUnit gives each test its own empty folder, so a config.yml written by one test never
     * reaches another.
     */
    @TempDir
    Path folder;

    /**
     * JUnit makes a new instance for each test, so this starts empty every time; each entry is the
     * logger method's name, a space and its first argument, such as "severe Failed to load
     * config".
     */
    private final List<String> log = new ArrayList<>();

    /**
     * A proxy that only gives the data folder and a logger, all ConfigManager asks of it.
     */
    private ConfigManager load() {
        // Every method of this proxy answers with the folder, so only getDataFolder gives a usable
        // value.
        ConfigurationAdapter configuration = (ConfigurationAdapter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ConfigurationAdapter.class}, (self, method, args) -> folder.toFile());
        ProxyAdapter.LoggerAdapter logger = (ProxyAdapter.LoggerAdapter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ProxyAdapter.LoggerAdapter.class}, (self, method, args) -> log.add(method.getName() + " " + args[0]));
        // getLogger gives the recording logger; every other ProxyAdapter method gives the
        // configuration proxy.
        ProxyAdapter proxy = (ProxyAdapter) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ProxyAdapter.class},
                (self, method, args) -> method.getName().equals("getLogger") ? logger : configuration);
        ConfigManager config = new ConfigManager(proxy);
        config.loadConfig();
        return config;
    }

    /**
     * No config.yml exists yet, so this checks that loading writes one and that each getter
     * returns the value of that default file.
     */
    @Test
    void everyKeyOfTheDefaultFileReachesItsGetter() {
        ConfigManager config = load();
        assertTrue(new File(folder.toFile(), "config.yml").isFile());
        assertEquals(LobbyStrategy.ROUND_ROBIN, config.getLobbyStrategy());
        assertEquals(LimboStrategy.FALLBACK, config.getLimboStrategy());
        assertEquals(List.of("lobby1", "lobby2", "lobby3"), config.getLobbyServers());
        assertEquals(List.of("limbo1", "limbo2"), config.getLimboServers());
        assertEquals(List.of(30, 60, 30, 2000, 5000, 1), List.of(config.getHealthCheckInterval(),
                config.getFailedServerRetrySeconds(), config.getAttemptExpirySeconds(), config.getQueueDispatchInterval(),
                config.getQueueWaitingInterval(), config.getDispatchAttemptThreshold()));
        assertFalse(config.isDebug());
        assertTrue(config.isFallbackToLobbyEnabled() && config.isFallbackToLimboEnabled());
        assertEquals("deny", config.getServersFallbackMode());
        assertEquals(List.of("creative"), config.getServersFallbackList());
        assertEquals(List.of("banned", "kicked by", "timed out", "disconnect.spam", "flying"), config.getKickMessageNoFallback());
        // With the "Hub"/"hub" case in the next test, this shows that limit lookups ignore letter
        // case; a server with no limit, such as limbo1, gives -1.
        assertEquals(100, config.getServerMaxPlayers("LOBBY2"));
        assertEquals(-1, config.getServerMaxPlayers("limbo1"));
        // Placeholders and values come in pairs, so %position% becomes 3 and %total% becomes 10.
        assertEquals("&eYou are in position &c3 &eof &c10 &ein the queue.",
                config.getMessage("queue-position", "%position%", "3", "%total%", "10"));
        assertTrue(log.isEmpty(), log.toString());
    }

    @Test
    void changedValuesAreRead() throws Exception {
        // Only some keys are given, in flow style, so the rest must fall back to defaults; the
        // lobbies key is left out entirely.
        Files.writeString(folder.resolve("config.yml"), "modes: {lobby-mode: least_players, limbo-mode: ROUND_ROBIN}\n"
                + "settings: {debug: true, health-check-interval: 5, server-limits: {Hub: 0, quoted: '7'}}\n"
                + "fallback: {fallback-to-lobby-enabled: false}\n"
                + "messages: {connect-lobby: 'Go: %server%', queue-join: ''}\n");
        ConfigManager config = load();
        // The lobby mode is written in lower case and still maps to LEAST_PLAYERS, so the mode
        // name is matched ignoring case.
        assertEquals(LobbyStrategy.LEAST_PLAYERS, config.getLobbyStrategy());
        assertEquals(LimboStrategy.ROUND_ROBIN, config.getLimboStrategy());
        assertTrue(config.isDebug());
        assertEquals(5, config.getHealthCheckInterval());
        assertEquals(0, config.getServerMaxPlayers("hub"));
        // '7' is quoted, so YAML reads it as a string, and the test expects that to count as no
        // limit.
        assertEquals(-1, config.getServerMaxPlayers("quoted"));
        assertFalse(config.isFallbackToLobbyEnabled());
        // The limbo flag is absent from the file, so it keeps its default of true.
        assertTrue(config.isFallbackToLimboEnabled());
        assertEquals("Go: lobby1", config.getMessage("connect-lobby", "%server%", "lobby1"));
        // An empty message text gives the default message instead.
        assertEquals("&cAll lobbies are full. You have been added to the queue.", config.getMessage("queue-join"));
        // With no lobbies key the list is empty; the default lobby1 to lobby3 are not filled in.
        assertTrue(config.getLobbyServers().isEmpty());
    }

    @Test
    void versionZeroFileIsRewrittenInTheCurrentLayoutKeepingItsValues() throws Exception {
        // The old layout keeps the servers under lobbies.servers and names the flag debug-enabled
        // rather than debug.
        Files.writeString(folder.resolve("config.yml"), "config-version: 0\nlobbies:\n  servers:\n    - hubA\n    - hubB\n"
                + "settings:\n  debug-enabled: true\n  health-check-interval: 12\n  server-limits:\n    hubA: 5\n"
                + "messages:\n  connect-lobby: '&aTo %server%: now'\n  queue-join: 'Wait \"here\" \\o/'\n");
        ConfigManager config = load();
        String rewritten = Files.readString(folder.resolve("config.yml"));
        // The rewritten file carries the new version and the commented template, yet the values
        // read below are the old file's.
        assertTrue(rewritten.contains("config-version: 1") && rewritten.contains("# LIMBO SERVERS"), rewritten);
        assertTrue(log.contains("info Config updated successfully"), log.toString());
        assertEquals(List.of("hubA", "hubB"), config.getLobbyServers());
        // The old file had no limbo servers, so the defaults appear.
        assertEquals(List.of("limbo1", "limbo2"), config.getLimboServers());
        assertTrue(config.isDebug());
        assertEquals(12, config.getHealthCheckInterval());
        assertEquals(5, config.getServerMaxPlayers("hubA"));
        assertEquals("&aTo x: now", config.getMessage("connect-lobby", "%server%", "x"));
        assertEquals("Wait \"here\" \\o/", config.getMessage("queue-join"));
    }

    @Test
    void unreadableFileIsLoggedAndTheDefaultsApply() throws Exception {
        // Both the flow sequence and the flow mapping are left open, so the YAML cannot be parsed.
        Files.writeString(folder.resolve("config.yml"), "lobbies: [lobby1\nsettings: {health-check-interval: 5\n");
        ConfigManager config = load();
        assertTrue(log.contains("severe Failed to load config"), log.toString());
        // Nothing of the broken file is kept, and the lobby list is empty rather than the default
        // three, while the interval and the messages take their defaults.
        assertTrue(config.getLobbyServers().isEmpty());
        assertEquals(30, config.getHealthCheckInterval());
        assertEquals("&cNo servers are currently available. Please try again later.", config.getMessage("no-server-available"));
    }
}

/*
 * Runs SimpleLobby in a Bukkit host process and checks its commands, its French messages and its
 * saved config. Each test starts the host on a temporary folder without writing any config, so the
 * plugin creates its own under plugins/SimpleLobby. Tests send join lines that grant permissions,
 * teleport lines and command lines, then wait for the replies. The last test runs two processes in
 * turn on the same folder, so the lobby saved by the first one must survive into the second.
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
 * SimpleLobby on the Bukkit stand-in.
 */
class SimpleLobbyJobsTest {

    /**
     * This text is expected both in the default config file and in the reply to a player without
     * the permission.
     */
    private static final String NO_PERMISSION = "Tu n'as pas la permission d'utiliser cette commande";

    @TempDir
    Path folder;

    private StandIn start() throws IOException {
        return new StandIn("bukkit", StandIn.SIMPLE_LOBBY, folder);
    }

    @Test
    void startWritesTheDefaultConfigAndStop() throws Exception {
        try (StandIn server = start()) {
            server.await("[Lobby] Lobby est activé");
            // No lobby has been set yet, so /lobby fails even for a player who has lobby.use.
            server.send("join Steve lobby.use", "Steve /lobby").await("Steve < Erreur: Le lobby n'existe pas !");
            assertTrue(Files.readString(folder.resolve("plugins/SimpleLobby/config.yml")).contains(NO_PERMISSION));
            // Ending first makes sure the process has exited before the disable line and stderr
            // are checked. An empty err list means nothing at all was written to stderr.
            server.end();
            server.await("[Lobby] Lobby est désactivé");
            assertEquals(0, server.err.size(), String.join("\n", server.err));
        }
    }

    @Test
    void setLobbySavesWhereThePlayerStands() throws Exception {
        try (StandIn server = start()) {
            // The teleport arguments are world, x, y, z, yaw and pitch: 90 is saved as Yaw and 10
            // as Pitch. A bare "/setlobby" runs as the console, which is refused because it is not
            // a player.
            server.send("join Steve setlobby.use", "join Alex", "tp Steve world 12.7 65 -3.4 90 10", "Steve /setlobby",
                    "Alex /setlobby", "/setlobby").await("Steve < Le lobby est défini.", "Alex < " + NO_PERMISSION,
                    "console < Seul un joueur peut utiliser cette commande !");
            // The file is read only after the process has exited, so it is not read while it may
            // still be written.
            server.end();
            String saved = Files.readString(folder.resolve("plugins/SimpleLobby/config.yml"));
            // The whole numbers come back as 65.0, 10.0 and 90.0 because they are stored as
            // decimals.
            for (String value : new String[]{"World: world", "X: 12.7", "Y: 65.0", "Z: -3.4", "Pitch: 10.0", "Yaw: 90.0"}) {
                assertTrue(saved.contains(value), value + " in " + saved);
            }
        }
    }

    @Test
    void lobbyTeleportsToTheSavedSpotAfterARestart() throws Exception {
        try (StandIn server = start()) {
            server.send("join Steve setlobby.use", "tp Steve world 12.7 65 -3.4 90 10", "Steve /setlobby")
                    .await("Steve < Le lobby est défini.");
            server.end();
        }
        // The second process reuses the folder, so it can only know the spot through the saved
        // config.
        try (StandIn server = start()) {
            server.send("join Steve lobby.use", "join Alex", "Steve /lobby", "Alex /lobby", "/lobby")
                    .await("Steve @ world 12.7 65.0 -3.4 90.0 10.0", "Steve < Teleportation au lobby.",
                            "Alex < " + NO_PERMISSION, "console < Seul un joueur peut faire cette commande");
        }
    }
}

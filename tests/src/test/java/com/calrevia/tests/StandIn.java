/*
 * Starts a plugin host as a child Java process and lets tests talk to it through its console. The
 * constructor builds the command from the current JVM, the host jar, the plugin jar, the data
 * folder and any NAME=PORT server entries, then starts daemon threads that copy stdout and stderr
 * into the out and err lists. Tests chain send, which writes console lines, with await, which
 * polls out until the expected text appears or fails after twenty seconds. end sends "end" and
 * waits for a real exit, while close kills the process, so try-with-resources never leaves a host
 * running. servers and writeConfig are static helpers used before construction: they pick the
 * ports and write the plugin's config.yml.
 */
package com.calrevia.tests;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in host started as its README command starts it, fed console lines, its output collected.
 */
final class StandIn implements AutoCloseable {

    /**
     * Paths resolve against the project.root system property, or against the working directory's
     * parent when it is unset.
     */
    static final Path ROOT = Path.of(System.getProperty("project.root", ".."));
    static final Path LOBBY_LIMBO_MANAGER = ROOT.resolve("001_plugin/target/LobbyLimboManager-1.1.0.jar");
    static final Path SIMPLE_LOBBY = ROOT.resolve("002_plugin/target/SimpleLobby-1.0.jar");

    private final Process process;
    private final PrintWriter input;
    /**
     * These lists are written by reader threads and read by the test thread, hence the
     * copy-on-write lists.
     */
    final List<String> out = new CopyOnWriteArrayList<>();
    final List<String> err = new CopyOnWriteArrayList<>();

    StandIn(String host, Path plugin, Path folder, String... servers) throws IOException {
        // The host runs on the same Java installation as the tests. Its jar path is built from the
        // host name, for example "bungeecord" becomes
        // stubs/bungeecord/target/bungeecord-standin-1.0-all.jar.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", ROOT.resolve("stubs/" + host + "/target/" + host + "-standin-1.0-all.jar").toString(),
                plugin.toString(), folder.toString()));
        command.addAll(List.of(servers));
        process = new ProcessBuilder(command).start();
        // Autoflush makes each println reach the process at once, so send needs no explicit flush.
        input = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        // Both streams are drained at all times, so a full pipe buffer cannot stall the child
        // process.
        collect(process.getInputStream(), out);
        collect(process.getErrorStream(), err);
    }

    /**
     * NAME=PORT for each name, on distinct ports free at this moment: each socket stays open until
     * all are picked, so no two names get the same port.
     */
    static String[] servers(String... names) throws IOException {
        String[] servers = new String[names.length];
        ServerSocket[] sockets = new ServerSocket[names.length];
        try {
            for (int i = 0; i < names.length; i++) {
                // Port 0 lets the operating system pick a free port.
                sockets[i] = new ServerSocket(0);
                servers[i] = names[i] + "=" + sockets[i].getLocalPort();
            }
        } finally {
            for (ServerSocket socket : sockets) {
                // A slot stays null if an earlier ServerSocket constructor threw, so only the
                // sockets that were opened get closed.
                if (socket != null) {
                    socket.close();
                }
            }
        }
        return servers;
    }

    static void writeConfig(Path folder, String pluginFolder, String... lines) throws IOException {
        Path config = folder.resolve("plugins").resolve(pluginFolder).resolve("config.yml");
        Files.createDirectories(config.getParent());
        // Any existing file is overwritten, and the lines are joined with newlines plus a trailing
        // newline.
        Files.writeString(config, String.join("\n", lines) + "\n");
    }

    private static void collect(InputStream stream, List<String> lines) {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // The process ended.
            }
        });
        // As a daemon, the reader never keeps the test JVM alive. It stops on end of stream once
        // the process closes its output.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Lines are written in order and nothing waits for them, so the caller must await some output
     * before assuming an effect.
     */
    StandIn send(String... lines) {
        for (String line : lines) {
            input.println(line);
        }
        return this;
    }

    /**
     * Every line collected so far is counted, including ones from earlier steps, so callers
     * compare against earlier snapshots.
     */
    int count(String text) {
        return (int) out.stream().filter(line -> line.contains(text)).count();
    }

    /**
     * Gives the position of the first matching line, or -1 if none matches, so tests can compare
     * the order of two events.
     */
    int indexOf(String text) {
        for (int i = 0; i < out.size(); i++) {
            if (out.get(i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Waits until the output holds the text the given number of times.
     */
    StandIn await(String text, int times) throws InterruptedException {
        // The loop polls every 50 ms. On timeout, fail throws with all of stdout and stderr in the
        // message.
        long deadline = System.currentTimeMillis() + 20000;
        while (count(text) < times) {
            if (System.currentTimeMillis() > deadline) {
                fail("No '" + text + "' (x" + times + ") in:\n" + String.join("\n", out) + "\n" + String.join("\n", err));
            }
            Thread.sleep(50);
        }
        return this;
    }

    StandIn await(String... texts) throws InterruptedException {
        // Each text only has to appear once anywhere in the output, so the order of the texts is
        // not checked, and a line that appeared before this call also counts.
        for (String text : texts) {
            await(text, 1);
        }
        return this;
    }

    /**
     * Sends "end" and waits for the process to exit.
     */
    void end() throws InterruptedException {
        send("end");
        // If the process is still running after twenty seconds, the test fails.
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            fail("The stand-in did not stop:\n" + String.join("\n", out));
        }
    }

    @Override
    public void close() {
        // This is a no-op in effect if end() already let the process exit. Otherwise it kills the
        // host so it does not outlive the test.
        process.destroyForcibly();
    }
}

// Part of the stand-in proxies (BungeeCord and Velocity are not served): the console both share. It
// reads the console lines the README lists, starts and stops the backend stand-ins, and prints what
// the proxy shows, with colour codes removed. Each stand-in proxy fills in the player and command parts.
package com.calrevia.stubs.backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;

/**
 * @param <P> the stand-in's own player type
 */
public abstract class ProxyConsole<P> {

    private static final Pattern COLOUR_CODES = Pattern.compile("\u00A7[0-9A-FK-ORXa-fk-orx]|\u001B\\[[0-9;]*m");

    private final PrintStream out;
    /**
     * Backend servers the proxy knows, by name, each at 127.0.0.1 on its port.
     */
    protected final Map<String, Integer> ports;
    private final Map<String, BackendServer> backends = new ConcurrentHashMap<>();
    /**
     * Online players, by name.
     */
    protected final Map<String, P> players = new ConcurrentHashMap<>();

    protected ProxyConsole(PrintStream out, Map<String, Integer> ports) {
        this.out = out;
        this.ports = ports;
    }

    /**
     * Reads NAME=PORT arguments.
     */
    public static Map<String, Integer> parsePorts(List<String> args) {
        Map<String, Integer> ports = new LinkedHashMap<>();
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            ports.put(pair[0], Integer.parseInt(pair[1]));
        }
        return ports;
    }

    /**
     * Handles console lines until "end" or the end of input, then shuts down.
     */
    public void run(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            if (!handle(line)) {
                return;
            }
        }
        shutdown();
    }

    /**
     * Handles one console line; false once the proxy has shut down.
     */
    public boolean handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "":
                    break;
                case "up":
                    up(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 100);
                    break;
                case "down":
                    down(words[1]);
                    break;
                case "join":
                    join(words[1], Arrays.asList(words).subList(2, words.length));
                    break;
                case "send":
                    send(words[1], words[2]);
                    break;
                case "kick":
                    kick(words[1], rest(line, 2));
                    break;
                case "quit":
                    quit(words[1]);
                    break;
                case "list":
                    list();
                    break;
                case "end":
                    shutdown();
                    return false;
                default:
                    if (words[0].startsWith("/")) {
                        command(null, line.trim().substring(1));
                    } else if (words.length > 1 && words[1].startsWith("/")) {
                        command(words[0], rest(line, 1).substring(1));
                    } else {
                        print("Unknown console line: " + line);
                    }
            }
        } catch (RuntimeException e) {
            print("Error in console line '" + line + "': " + e);
        }
        return true;
    }

    private static String rest(String line, int wordsBefore) {
        String[] parts = line.trim().split("\\s+", wordsBefore + 1);
        return parts.length > wordsBefore ? parts[wordsBefore] : "";
    }

    private void up(String name, int maxPlayers) {
        Integer port = ports.get(name);
        if (port == null || backends.containsKey(name)) {
            print("Server " + name + " is unknown or already up");
            return;
        }
        BackendServer backend = new BackendServer(port, maxPlayers);
        try {
            backend.start();
        } catch (IOException e) {
            print("Server " + name + " could not start: " + e.getMessage());
            return;
        }
        backends.put(name, backend);
        print("Server " + name + " is up on port " + port + " (max " + maxPlayers + ")");
    }

    private void down(String name) {
        BackendServer backend = backends.remove(name);
        if (backend != null) {
            try {
                backend.stop();
            } catch (IOException ignored) {
                // Already closed.
            }
            print("Server " + name + " is down");
        }
    }

    protected void stopBackends() {
        for (String name : List.copyOf(backends.keySet())) {
            down(name);
        }
    }

    /**
     * Tries a TCP connection to the server's port, as a proxy does before it moves a player there.
     */
    protected void tryConnect(String server) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", ports.get(server)), 2000);
        }
    }

    protected P player(String name) {
        P player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("No player " + name);
        }
        return player;
    }

    public void print(String text) {
        out.println(COLOUR_CODES.matcher(text).replaceAll(""));
    }

    /**
     * Prints log records as "[LEVEL] message", the way the proxy's console shows them.
     */
    protected Handler logHandler() {
        return new Handler() {
            @Override
            public void publish(LogRecord record) {
                Throwable thrown = record.getThrown();
                print("[" + record.getLevel() + "] " + new SimpleFormatter().formatMessage(record) + (thrown != null ? ": " + thrown : ""));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
    }

    protected abstract void join(String player, List<String> permissions);

    protected abstract void send(String player, String server);

    protected abstract void kick(String player, String reason);

    protected abstract void quit(String player);

    protected abstract void list();

    /**
     * A typed proxy command without its slash; player is null for the console.
     */
    protected abstract void command(String player, String commandLine);

    public abstract void shutdown();
}

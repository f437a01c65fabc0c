// Stand-in for the Bukkit API type of this name (Bukkit/Spigot is not served); written from the calls of 002_plugin.
package org.bukkit;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server running) {
        server = running;
    }
}

// Stand-in for the Bukkit API type of this name (Bukkit/Spigot is not served); written from the calls of 002_plugin.
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

// Stand-in for a Bukkit/Spigot server (not served). It loads the plug-in jar by its plugin.yml,
// gives it the data folder plugins/<name> under the server folder, enables it, routes the commands
// it declares to onCommand, and disables it on "end". Worlds and players are the stand-in's own.
package com.calrevia.stubs.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;
import org.yaml.snakeyaml.Yaml;

public class BukkitStandIn implements Server {

    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, Object> commands;
    private final JavaPlugin plugin;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println("console < " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    /**
     * Usage: PLUGIN_JAR SERVER_FOLDER. What the server and the plug-in print goes to standard
     * output with colour codes removed.
     */
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8) {
            @Override
            public void println(String line) {
                super.println(line.replaceAll("\u00A7[0-9a-fk-orx]", ""));
            }
        });
        BukkitStandIn server = new BukkitStandIn(new File(args[0]), new File(args[1]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.handle(line)) {
            // handle runs each line; "end" stops the loop.
        }
        if (line == null) {
            server.shutdown();
        }
    }

    @SuppressWarnings("unchecked")
    public BukkitStandIn(File pluginJar, File serverFolder) throws Exception {
        Map<String, Object> description;
        try (JarFile jar = new JarFile(pluginJar); InputStream in = jar.getInputStream(jar.getEntry("plugin.yml"))) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        commands = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        File pluginsFolder = new File(serverFolder, "plugins");
        pluginsFolder.mkdirs();
        File installed = new File(pluginsFolder, pluginJar.getName());
        Files.copy(pluginJar.toPath(), installed.toPath(), StandardCopyOption.REPLACE_EXISTING);

        world("world");
        Bukkit.setServer(this);
        PluginClassLoader loader = new PluginClassLoader(installed.toURI().toURL(), getClass().getClassLoader(),
                new File(pluginsFolder, name));
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        System.out.println("[Server] Enabling " + name + " v" + description.get("version"));
        plugin.onEnable();
    }

    private World world(String name) {
        // Any name used by tp creates a world on the spot, whereas Bukkit only knows worlds that
        // were loaded.
        return worlds.computeIfAbsent(name, n -> () -> n);
    }

    @Override
    public World getWorld(String name) {
        return name != null ? worlds.get(name) : null;
    }

    /**
     * Handles one console line; false after "end".
     */
    public boolean handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].equals("end")) {
                shutdown();
                return false;
            } else if (words[0].equals("join")) {
                players.put(words[1], new StandInPlayer(words[1], new HashSet<>(Arrays.asList(words).subList(2, words.length))));
                System.out.println(words[1] + " joined");
            } else if (words[0].equals("tp")) {
                players.get(words[1]).teleport(new Location(world(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4]), Double.parseDouble(words[5]),
                        Float.parseFloat(words[6]), Float.parseFloat(words[7])));
            } else if (words[0].startsWith("/")) {
                command(console, words, 0);
            } else if (words.length > 1 && words[1].startsWith("/")) {
                command(players.get(words[0]), words, 1);
            } else if (!words[0].isEmpty()) {
                System.out.println("Unknown console line: " + line);
            }
        } catch (RuntimeException e) {
            System.out.println("Error in console line '" + line + "': " + e);
        }
        return true;
    }

    /**
     * Passes a command the plug-in declares to its onCommand; the label is the typed name.
     */
    private void command(CommandSender sender, String[] words, int at) {
        String label = words[at].substring(1);
        if (!commands.containsKey(label.toLowerCase())) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        // Unlike Bukkit, aliases from plugin.yml are not resolved, the command's declared
        // permission is not checked first, and a false return from onCommand prints no usage
        // message.
        plugin.onCommand(sender, new Command(label.toLowerCase()), label, Arrays.copyOfRange(words, at + 1, words.length));
    }

    private void shutdown() {
        plugin.onDisable();
        System.out.println("[Server] Stopped");
    }

    private static class StandInPlayer implements Player {
        private final String name;
        private final Set<String> permissions;
        private volatile Location location;

        StandInPlayer(String name, Set<String> permissions) {
            this.name = name;
            this.permissions = permissions;
            this.location = new Location(Bukkit.getServer().getWorld("world"), 0, 64, 0, 0, 0);
        }

        @Override
        public void sendMessage(String message) {
            System.out.println(name + " < " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Only the permissions listed on the join line count; unlike Bukkit, permission
            // defaults declared in plugin.yml play no part.
            return permissions.contains(permission);
        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public boolean teleport(Location target) {
            location = target;
            System.out.println(name + " @ " + target.getWorld().getName() + " " + target.getX() + " " + target.getY()
                    + " " + target.getZ() + " " + target.getYaw() + " " + target.getPitch());
            // This always succeeds, while Bukkit returns false when the teleport is cancelled.
            return true;
        }
    }
}

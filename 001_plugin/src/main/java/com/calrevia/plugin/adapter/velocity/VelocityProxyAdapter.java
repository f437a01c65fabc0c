/*
 * Bridges the plugin's ProxyAdapter API to a Velocity ProxyServer. Player and server lookups go
 * through the ProxyServer and come back as new wrapper objects from adaptPlayer and adaptServer,
 * with null for names or ids that are not found. The logger, configuration and scheduler helpers
 * are built once in the constructor and returned on every call. Commands, listeners and tasks are
 * registered with Velocity under the plugin object given at construction. The configuration helper
 * stores nothing, and its getters return the supplied defaults or empty values.
 */
package com.calrevia.plugin.adapter.velocity;

import com.calrevia.plugin.api.CommandAdapter;
import com.calrevia.plugin.api.ConfigurationAdapter;
import com.calrevia.plugin.api.PlayerAdapter;
import com.calrevia.plugin.api.ProxyAdapter;
import com.calrevia.plugin.api.SchedulerAdapter;
import com.calrevia.plugin.api.SenderAdapter;
import com.calrevia.plugin.api.ServerAdapter;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.TaskStatus;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Velocity implementation of the ProxyAdapter
 */
public class VelocityProxyAdapter implements ProxyAdapter {

    /**
     * Passed to Velocity as the owner of commands, listeners and tasks, and inspected by
     * reflection for its data directory.
     */
    private final Object plugin;
    private final ProxyServer proxyServer;
    private final LoggerAdapter loggerAdapter;
    private final ConfigurationAdapter configurationAdapter;
    private final SchedulerAdapter schedulerAdapter;

    public VelocityProxyAdapter(Object plugin, ProxyServer proxyServer) {
        this.plugin = plugin;
        this.proxyServer = proxyServer;
        this.loggerAdapter = new VelocityLoggerAdapter(plugin);
        this.configurationAdapter = new VelocityConfigurationAdapter(plugin);
        this.schedulerAdapter = new VelocitySchedulerAdapter(plugin, proxyServer);
    }

    @Override
    public String getName() {
        // Name and version describe the proxy software as reported by ProxyServer.getVersion(),
        // not this plugin.
        return proxyServer.getVersion().getName();
    }

    @Override
    public String getVersion() {
        return proxyServer.getVersion().getVersion();
    }

    @Override
    public Collection<PlayerAdapter> getPlayers() {
        // Returns a new list holding a snapshot of the players online at call time, each freshly
        // wrapped; later joins or quits are not reflected in it.
        return proxyServer.getAllPlayers().stream()
                .map(this::adaptPlayer)
                .collect(Collectors.toList());
    }

    @Override
    public PlayerAdapter getPlayer(UUID uniqueId) {
        // Null when no online player has that UUID.
        Optional<Player> player = proxyServer.getPlayer(uniqueId);
        return player.map(this::adaptPlayer).orElse(null);
    }

    @Override
    public PlayerAdapter getPlayer(String name) {
        // Null when no online player has that name.
        Optional<Player> player = proxyServer.getPlayer(name);
        return player.map(this::adaptPlayer).orElse(null);
    }

    @Override
    public ServerAdapter getServer(String name) {
        // Null when no server of that name is registered with the proxy.
        Optional<RegisteredServer> server = proxyServer.getServer(name);
        return server.map(this::adaptServer).orElse(null);
    }

    @Override
    public Collection<ServerAdapter> getServers() {
        return proxyServer.getAllServers().stream()
                .map(this::adaptServer)
                .collect(Collectors.toList());
    }

    @Override
    public SchedulerAdapter getScheduler() {
        return schedulerAdapter;
    }

    @Override
    public LoggerAdapter getLogger() {
        return loggerAdapter;
    }

    @Override
    public ConfigurationAdapter getConfiguration() {
        return configurationAdapter;
    }

    @Override
    public void registerCommand(CommandAdapter command) {
        // Register command with the proxy server
        CommandManager commandManager = proxyServer.getCommandManager();
        // Registers the command under its primary name plus its aliases, with the plugin as owner
        // so Velocity ties the command to this plugin.
        CommandMeta meta = commandManager.metaBuilder(command.getName())
                .aliases(command.getAliases())
                .plugin(plugin)
                .build();
        
        // Create a Velocity SimpleCommand that wraps the CommandAdapter
        SimpleCommand velocityCommand = new SimpleCommand() {
            @Override
            public void execute(Invocation invocation) {
                // The source is wrapped anew on each invocation, and the arguments are the words
                // after the command name, passed as the String array Velocity supplies.
                command.execute(adaptCommandSource(invocation.source()), invocation.arguments());
            }

            // Velocity checks this before execute, so a false result stops the command from
            // running for that sender.
            @Override
            public boolean hasPermission(Invocation invocation) {
                return command.hasPermission(adaptCommandSource(invocation.source()));
            }
        };
        
        commandManager.register(meta, velocityCommand);
    }

    @Override
    public void registerListener(Object listener) {
        EventManager eventManager = proxyServer.getEventManager();
        // Velocity registers the listener's annotated handler methods; unregisterListener must
        // receive the same plugin and listener objects to remove them again.
        eventManager.register(plugin, listener);
    }

    @Override
    public void unregisterListener(Object listener) {
        EventManager eventManager = proxyServer.getEventManager();
        eventManager.unregisterListener(plugin, listener);
    }

    @Override
    public String translateColorCodes(char altColorChar, String text) {
        // Convert color codes from alternate char to section sign
        if (altColorChar == '&') {
            // Only an '&' followed by a color code is replaced: "&aA & B" becomes "§aA & B".
            return text.replaceAll("&(?=[0-9a-fk-orxA-FK-ORX])", "§");
        }
        // For any other prefix, the character is quoted so that regex metacharacters such as '$'
        // or '.' match literally: translateColorCodes('$', "$cHi $ 5") gives "§cHi $ 5". The
        // lookahead accepts digits, a–f, k–o, r and x in either case, and the replacement "§" has
        // no '$' or '\', so it is inserted as is.
        return text.replaceAll(Pattern.quote(String.valueOf(altColorChar)) + "(?=[0-9a-fk-orxA-FK-ORX])", "§");
    }

    /**
     * Adapts a Velocity Player to a PlayerAdapter
     */
    public PlayerAdapter adaptPlayer(Player player) {
        // Results are not cached: every call makes a new wrapper, so two adapters for the same
        // player are distinct objects.
        return new VelocityPlayerAdapter(player, this);
    }

    /**
     * Adapts a Velocity RegisteredServer to a ServerAdapter
     */
    public ServerAdapter adaptServer(RegisteredServer server) {
        // Also uncached; the wrapper keeps the RegisteredServer so the player and kick wrappers
        // can unwrap it.
        return new VelocityServerAdapter(server, this);
    }

    /**
     * Gets the underlying ProxyServer
     */
    public ProxyServer getProxyServer() {
        return proxyServer;
    }

    /**
     * Gets the plugin instance
     */
    public Object getPlugin() {
        return plugin;
    }

    /**
     * Inner class to implement LoggerAdapter for Velocity
     */
    private static class VelocityLoggerAdapter implements LoggerAdapter {

        private final Object plugin;
        /**
         * Logger.getLogger returns the shared java.util.logging logger for this fixed name, so
         * output goes to whatever handlers that logger and its parents have.
         */
        private final Logger logger;

        public VelocityLoggerAdapter(Object plugin) {
            this.plugin = plugin;
            this.logger = Logger.getLogger("LobbyLimboManager");
        }

        @Override
        public void info(String message) {
            logger.info(message);
        }

        @Override
        public void warning(String message) {
            logger.warning(message);
        }

        @Override
        public void severe(String message, Throwable throwable) {
            // Logs at SEVERE with the throwable attached, so its stack trace is recorded.
            logger.log(Level.SEVERE, message, throwable);
        }
    }

    /**
     * Inner class to implement ConfigurationAdapter for Velocity
     */
    private static class VelocityConfigurationAdapter implements ConfigurationAdapter {

        private final Object plugin;

        public VelocityConfigurationAdapter(Object plugin) {
            this.plugin = plugin;
        }

        /**
         * Nothing is read or written here. Since the getters below return only defaults,
         * configuration values never change at runtime.
         */
        @Override
        public void load() {
        }

        @Override
        public void save() {
        }

        @Override
        public File getDataFolder() {
            // getMethod finds only public methods, inherited ones included, so the plugin must
            // expose a public no-argument getDataDirectory that returns a Path.
            try {
                // Use reflection to get the data directory
                Method method = plugin.getClass().getMethod("getDataDirectory");
                // Any failure falls into the catch, including a missing method, a non-Path result
                // (ClassCastException) or a null path (NullPointerException in toFile). The
                // fallback is a relative folder, resolved against the process working directory.
                Path path = (Path) method.invoke(plugin);
                return path.toFile();
            } catch (Exception e) {
                // Fallback
                return new File("plugins/LobbyLimboManager");
            }
        }

        @Override
        public Object get(String path) {
            // Nothing is stored, so every key lookup yields null.
            return null;
        }

        @Override
        public String getString(String path, String def) {
            // Each typed getter returns the caller's default, so getInt("limit", 5) gives 5.
            return def;
        }

        @Override
        public int getInt(String path, int def) {
            return def;
        }

        @Override
        public boolean getBoolean(String path, boolean def) {
            return def;
        }

        @Override
        public List<String> getStringList(String path) {
            // A fresh mutable list on each call, so a caller's changes do not show up in later
            // calls.
            return new ArrayList<>();
        }

        @Override
        public Map<String, Object> getSection(String path) {
            return new HashMap<>();
        }

        @Override
        public void set(String path, Object value) {
        }

        @Override
        public boolean contains(String path) {
            return false;
        }
    }

    /**
     * Inner class to implement SchedulerAdapter for Velocity
     */
    private static class VelocitySchedulerAdapter implements SchedulerAdapter {

        private final Object plugin;
        private final ProxyServer proxyServer;

        public VelocitySchedulerAdapter(Object plugin, ProxyServer proxyServer) {
            this.plugin = plugin;
            this.proxyServer = proxyServer;
        }

        @Override
        public TaskAdapter schedule(Runnable task, long delay, TimeUnit unit) {
            // The delay is counted in the given unit; the task runs once on Velocity's scheduler,
            // registered under the plugin.
            ScheduledTask scheduledTask = proxyServer.getScheduler()
                    .buildTask(plugin, task)
                    .delay(delay, unit)
                    .schedule();
            return new VelocityTaskAdapter(scheduledTask);
        }

        @Override
        public TaskAdapter schedule(Runnable task, long delay, long period, TimeUnit unit) {
            // The first run comes after the delay, then one run every period in the same unit
            // until the task is cancelled.
            ScheduledTask scheduledTask = proxyServer.getScheduler()
                    .buildTask(plugin, task)
                    .delay(delay, unit)
                    .repeat(period, unit)
                    .schedule();
            return new VelocityTaskAdapter(scheduledTask);
        }

        @Override
        public TaskAdapter scheduleAsync(Runnable task, long delay, TimeUnit unit) {
            // Velocity scheduler runs on async threads by default
            return schedule(task, delay, unit);
        }

        @Override
        public TaskAdapter scheduleAsync(Runnable task, long delay, long period, TimeUnit unit) {
            return schedule(task, delay, period, unit);
        }
    }

    /**
     * Inner class to implement TaskAdapter for Velocity
     */
    private static class VelocityTaskAdapter implements SchedulerAdapter.TaskAdapter {

        private final ScheduledTask task;

        public VelocityTaskAdapter(ScheduledTask task) {
            this.task = task;
        }

        @Override
        public void cancel() {
            task.cancel();
        }

        @Override
        public boolean isCancelled() {
            // Only the CANCELLED status counts; a one-shot task that has already run reports
            // FINISHED, so it returns false here.
            return task.status() == TaskStatus.CANCELLED;
        }
    }

    /**
     * Adapt Velocity CommandSource to SenderAdapter
     */
    private SenderAdapter adaptCommandSource(CommandSource source) {
        // Maps the source the same way as the sender wrapper in VelocityEventAdapter: non-players
        // are named "Console", messages are parsed from '&' codes, and asPlayer returns null
        // unless the source is a Player.
        return new SenderAdapter() {
            @Override
            public String getName() {
                if (source instanceof Player) {
                    return ((Player) source).getUsername();
                } else {
                    return "Console";
                }
            }

            @Override
            public void sendMessage(String message) {
                source.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(message));
            }

            @Override
            public boolean hasPermission(String permission) {
                return source.hasPermission(permission);
            }

            @Override
            public boolean isPlayer() {
                return source instanceof Player;
            }

            @Override
            public PlayerAdapter asPlayer() {
                if (source instanceof Player) {
                    return adaptPlayer((Player) source);
                }
                return null;
            }
        };
    }
}

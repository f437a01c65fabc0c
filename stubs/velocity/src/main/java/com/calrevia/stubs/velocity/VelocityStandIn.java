// Stand-in for the Velocity proxy (not served). It reads velocity-plugin.json from the plug-in jar,
// creates the main class through Guice, registers it for its @Subscribe methods and fires the
// proxy's events; commands, scheduler, players and backend servers are the stand-in's own.
package com.calrevia.stubs.velocity;

import com.calrevia.stubs.backend.ProxyConsole;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.scheduler.TaskStatus;
import com.velocitypowered.api.util.ProxyVersion;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class VelocityStandIn extends ProxyConsole<VelocityStandIn.StandInPlayer> implements ProxyServer {

    private final Logger rootLogger = Logger.getLogger("");
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
    private final Map<String, RegisteredServer> servers = new LinkedHashMap<>();
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final CommandSource console = new CommandSource() {
        @Override
        public void sendMessage(Component message) {
            print("console < " + plain(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private final URLClassLoader pluginLoader;

    /**
     * Usage: PLUGIN_JAR SERVER_FOLDER [NAME=PORT...]
     */
    public static void main(String[] args) throws Exception {
        VelocityStandIn proxy = new VelocityStandIn(new File(args[0]), new File(args[1]),
                parsePorts(Arrays.asList(args).subList(2, args.length)), System.out);
        proxy.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    public VelocityStandIn(File pluginJar, File serverFolder, Map<String, Integer> ports, PrintStream out) throws Exception {
        super(out, ports);
        // Everything logged through java.util.logging shows on this console, as on the proxy.
        for (Handler handler : rootLogger.getHandlers()) {
            rootLogger.removeHandler(handler);
        }
        rootLogger.addHandler(logHandler());
        ports.forEach((name, port) -> servers.put(name, new StandInServer(new ServerInfo(name, new InetSocketAddress("127.0.0.1", port)))));

        String descriptor;
        try (JarFile jar = new JarFile(pluginJar); InputStream in = jar.getInputStream(jar.getEntry("velocity-plugin.json"))) {
            descriptor = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String id = descriptorValue(descriptor, "id");
        pluginLoader = new URLClassLoader(new URL[]{pluginJar.toURI().toURL()}, getClass().getClassLoader());
        Class<?> mainClass = pluginLoader.loadClass(descriptorValue(descriptor, "main"));
        Path dataDirectory = serverFolder.toPath().resolve("plugins").resolve(id);
        Injector injector = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
        });
        Object plugin = injector.getInstance(mainClass);
        getEventManager().register(plugin, plugin);
        print("Loaded plugin " + id);
        fire(new ProxyInitializeEvent());
    }

    private static String descriptorValue(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!matcher.find()) {
            throw new IllegalArgumentException("velocity-plugin.json has no " + key);
        }
        return matcher.group(1);
    }

    private static String plain(Component message) {
        return LegacyComponentSerializer.legacySection().serialize(message);
    }

    /**
     * Calls every @Subscribe method of the registered listeners that takes this event.
     */
    private void fire(Object event) {
        // Handlers run at once on the calling thread, in the order the listeners were registered,
        // and @Subscribe order is ignored, where Velocity fires events asynchronously and returns
        // a future; a handler that throws is logged and the others still run.
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        rootLogger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + listener, e);
                    }
                }
            }
        }
    }

    @Override
    protected void join(String name, List<String> permissions) {
        StandInPlayer player = new StandInPlayer(name, new HashSet<>(permissions));
        players.put(name, player);
        print(name + " joined");
        fire(new PostLoginEvent(player));
    }

    @Override
    protected void send(String name, String server) {
        StandInPlayer player = player(name);
        player.createConnectionRequest(servers.get(server)).connect().thenAccept(result -> {
            if (!result.isSuccessful()) {
                player.sendMessage(Component.text("Could not connect to " + server));
            }
        });
    }

    @Override
    protected void kick(String name, String reason) {
        StandInPlayer player = player(name);
        KickedFromServerEvent event = new KickedFromServerEvent(player, player.server, Component.text(reason));
        fire(event);
        if (event.getResult() instanceof KickedFromServerEvent.RedirectPlayer) {
            RegisteredServer target = ((KickedFromServerEvent.RedirectPlayer) event.getResult()).getServer();
            player.createConnectionRequest(target).connect().thenAccept(result -> {
                if (!result.isSuccessful()) {
                    disconnect(player, reason);
                }
            });
        } else {
            disconnect(player, reason);
        }
    }

    @Override
    protected void quit(String name) {
        disconnect(player(name), "Quit");
    }

    private void disconnect(StandInPlayer player, String reason) {
        if (!player.active) {
            return;
        }
        player.active = false;
        print(player.name + " disconnected: " + reason);
        fire(new DisconnectEvent(player));
        players.remove(player.name);
    }

    @Override
    protected void list() {
        for (StandInPlayer player : players.values()) {
            print(player.name + " " + (player.server != null ? player.server.getServerInfo().getName() : "(no server)"));
        }
    }

    /**
     * Runs a registered command after its hasPermission; the arguments leave out the label.
     */
    @Override
    protected void command(String name, String commandLine) {
        CommandSource source = name == null ? console : player(name);
        String[] words = commandLine.trim().split("\\s+");
        String[] arguments = Arrays.copyOfRange(words, 1, words.length);
        SimpleCommand command = commands.get(words[0].toLowerCase());
        SimpleCommand.Invocation invocation = new SimpleCommand.Invocation() {
            @Override
            public CommandSource source() {
                return source;
            }

            @Override
            public String[] arguments() {
                return arguments;
            }
        };
        if (command == null) {
            source.sendMessage(Component.text("Unknown command: /" + words[0]));
        } else if (!command.hasPermission(invocation)) {
            source.sendMessage(Component.text("You do not have permission to run this command."));
        } else {
            command.execute(invocation);
        }
    }

    @Override
    public void shutdown() {
        fire(new ProxyShutdownEvent());
        executor.shutdownNow();
        stopBackends();
        try {
            pluginLoader.close();
        } catch (IOException ignored) {
            // The jar stays open until the JVM ends.
        }
        print("Proxy stopped");
        rootLogger.removeHandler(rootLogger.getHandlers()[0]);
        for (Handler handler : rootLogger.getHandlers()) {
            rootLogger.addHandler(handler);
        }
    }

    @Override
    public ProxyVersion getVersion() {
        return new ProxyVersion("Velocity stand-in", "3.3.0");
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.uuid.equals(uuid)).map(p -> (Player) p).findFirst();
    }

    @Override
    public Optional<Player> getPlayer(String username) {
        return Optional.ofNullable(players.get(username));
    }

    @Override
    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(name));
    }

    @Override
    public Collection<RegisteredServer> getAllServers() {
        return servers.values();
    }

    @Override
    public CommandManager getCommandManager() {
        return new CommandManager() {
            @Override
            public CommandMeta.Builder metaBuilder(String alias) {
                return new MetaBuilder(alias);
            }

            @Override
            public void register(CommandMeta meta, Command command) {
                for (String alias : meta.getAliases()) {
                    // Only SimpleCommand can be registered here, since any other Command type
                    // fails this cast, where Velocity also accepts BrigadierCommand and
                    // RawCommand.
                    commands.put(alias.toLowerCase(), (SimpleCommand) command);
                }
            }
        };
    }

    @Override
    public EventManager getEventManager() {
        return new EventManager() {
            @Override
            public void register(Object plugin, Object listener) {
                // The plugin argument is ignored here, where Velocity checks that it is a loaded
                // plug-in.
                listeners.add(listener);
            }

            @Override
            public void unregisterListener(Object plugin, Object listener) {
                listeners.remove(listener);
            }
        };
    }

    /**
     * Runs tasks on real timers and reports SCHEDULED, CANCELLED, or FINISHED once a one-shot
     * task has run.
     */
    @Override
    public Scheduler getScheduler() {
        return (plugin, runnable) -> new Scheduler.TaskBuilder() {
            private long delay;
            private long repeat;

            @Override
            public Scheduler.TaskBuilder delay(long time, TimeUnit unit) {
                delay = unit.toMillis(time);
                return this;
            }

            @Override
            public Scheduler.TaskBuilder repeat(long time, TimeUnit unit) {
                repeat = unit.toMillis(time);
                return this;
            }

            @Override
            public ScheduledTask schedule() {
                Task task = new Task();
                Runnable run = () -> {
                    try {
                        runnable.run();
                    } catch (Throwable t) {
                        rootLogger.log(Level.WARNING, "Task threw", t);
                    }
                    if (repeat == 0) {
                        task.status = TaskStatus.FINISHED;
                    }
                };
                task.future = repeat > 0
                        ? executor.scheduleAtFixedRate(run, delay, repeat, TimeUnit.MILLISECONDS)
                        : executor.schedule(run, delay, TimeUnit.MILLISECONDS);
                return task;
            }
        };
    }

    @Override
    public ProxyConfig getConfiguration() {
        return () -> false;
    }

    private static class Task implements ScheduledTask {
        private volatile TaskStatus status = TaskStatus.SCHEDULED;
        private volatile ScheduledFuture<?> future;

        @Override
        public TaskStatus status() {
            return status;
        }

        @Override
        public void cancel() {
            future.cancel(false);
            status = TaskStatus.CANCELLED;
        }
    }

    private static class MetaBuilder implements CommandMeta.Builder {
        private final Set<String> aliases = new HashSet<>();
        private Object plugin;

        MetaBuilder(String alias) {
            aliases.add(alias);
        }

        @Override
        public CommandMeta.Builder aliases(String... more) {
            aliases.addAll(Arrays.asList(more));
            return this;
        }

        @Override
        public CommandMeta.Builder plugin(Object owner) {
            plugin = owner;
            return this;
        }

        @Override
        public CommandMeta build() {
            return new CommandMeta() {
                @Override
                public Collection<String> getAliases() {
                    return aliases;
                }

                @Override
                public Object getPlugin() {
                    return plugin;
                }
            };
        }
    }

    private class StandInServer implements RegisteredServer {
        private final ServerInfo info;

        StandInServer(ServerInfo info) {
            this.info = info;
        }

        @Override
        public ServerInfo getServerInfo() {
            return info;
        }

        @Override
        public Collection<Player> getPlayersConnected() {
            return players.values().stream().filter(p -> p.server == this).collect(Collectors.toList());
        }

        @Override
        public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
            // Sends nothing and always reports false, where Velocity sends through a player on
            // that server and returns true when one is connected.
            return false;
        }
    }

    class StandInPlayer implements Player {
        private final String name;
        private final UUID uuid;
        private final Set<String> permissions;
        private volatile RegisteredServer server;
        private volatile boolean active = true;

        StandInPlayer(String name, Set<String> permissions) {
            this.name = name;
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.permissions = permissions;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public InetSocketAddress getRemoteAddress() {
            return new InetSocketAddress("127.0.0.1", 25565);
        }

        @Override
        public Optional<InetSocketAddress> getVirtualHost() {
            return Optional.of(getRemoteAddress());
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            RegisteredServer current = server;
            return current != null ? Optional.of(() -> current) : Optional.empty();
        }

        /**
         * The player moves after a TCP connection to the backend succeeds; a refused connection
         * gives an unsuccessful result.
         */
        @Override
        public ConnectionRequestBuilder createConnectionRequest(RegisteredServer target) {
            return () -> CompletableFuture.supplyAsync(() -> {
                try {
                    tryConnect(target.getServerInfo().getName());
                } catch (IOException e) {
                    return () -> false;
                }
                server = target;
                print(name + " @ " + target.getServerInfo().getName());
                fire(new ServerConnectedEvent(this, target));
                return () -> true;
            }, executor);
        }

        @Override
        public void sendMessage(Component message) {
            print(name + " < " + plain(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            // Players hold only the permissions given at join, where Velocity with no permission
            // plug-in grants players none.
            return permissions.contains(permission);
        }
    }
}

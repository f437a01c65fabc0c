// Stand-in for the BungeeCord proxy (the proxy is not served; its API is). The API's own
// PluginManager loads the plug-in from <server folder>/plugins by its bungee.yml, enables it, fires
// the events and dispatches the commands; players and backend servers are the stand-in's own.
package com.calrevia.stubs.bungeecord;

import com.calrevia.stubs.backend.ProxyConsole;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeStandIn extends ProxyConsole<BungeeStandIn.PlayerHandler> {

    private final File pluginsFolder;
    private final Logger logger = Logger.getAnonymousLogger();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
    private final StandInProxyServer proxyServer = new StandInProxyServer();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final CommandSender console = new PlayerHandler("console", null).sender(CommandSender.class);
    private final PluginManager pluginManager;

    /**
     * Usage: PLUGIN_JAR SERVER_FOLDER [NAME=PORT...]
     */
    public static void main(String[] args) throws IOException {
        BungeeStandIn proxy = new BungeeStandIn(new File(args[0]), new File(args[1]),
                parsePorts(Arrays.asList(args).subList(2, args.length)), System.out);
        proxy.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    public BungeeStandIn(File pluginJar, File serverFolder, Map<String, Integer> ports, PrintStream out) throws IOException {
        super(out, ports);
        logger.setUseParentHandlers(false);
        logger.addHandler(logHandler());
        ports.forEach((name, port) -> servers.put(name, new StandInServerInfo(name, new InetSocketAddress("127.0.0.1", port))));
        ProxyServer.setInstance(proxyServer);

        pluginsFolder = new File(serverFolder, "plugins");
        pluginsFolder.mkdirs();
        Files.copy(pluginJar.toPath(), pluginsFolder.toPath().resolve(pluginJar.getName()), StandardCopyOption.REPLACE_EXISTING);
        pluginManager = new PluginManager(proxyServer);
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    @Override
    protected void join(String name, List<String> permissions) {
        PlayerHandler handler = new PlayerHandler(name, new HashSet<>(permissions));
        players.put(name, handler);
        print(name + " joined");
        pluginManager.callEvent(new PostLoginEvent(handler.player, null, (event, error) -> { }));
    }

    @Override
    protected void send(String name, String server) {
        connect(player(name), servers.get(server), null);
    }

    @Override
    protected void kick(String name, String reason) {
        PlayerHandler handler = player(name);
        ServerKickEvent event = pluginManager.callEvent(new ServerKickEvent(handler.player, handler.server,
                new TextComponent(reason), null, ServerKickEvent.State.CONNECTED));
        if (event.isCancelled() && event.getCancelServer() != null) {
            connect(handler, event.getCancelServer(), (success, error) -> {
                if (!success) {
                    disconnect(handler, reason);
                }
            });
        } else {
            disconnect(handler, reason);
        }
    }

    @Override
    protected void quit(String name) {
        disconnect(player(name), "Quit");
    }

    @Override
    protected void list() {
        for (PlayerHandler handler : players.values()) {
            print(handler.name + " " + (handler.server != null ? handler.server.getName() : "(no server)"));
        }
    }

    @Override
    protected void command(String name, String commandLine) {
        CommandSender sender = name == null ? console : player(name).player;
        if (!pluginManager.dispatchCommand(sender, commandLine)) {
            sender.sendMessage("Unknown command: /" + commandLine);
        }
    }

    @Override
    public void shutdown() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
            pluginManager.unregisterListeners(plugin);
            pluginManager.unregisterCommands(plugin);
            try {
                ((URLClassLoader) plugin.getClass().getClassLoader()).close();
            } catch (IOException ignored) {
                // The jar stays open until the JVM ends.
            }
        }
        executor.shutdownNow();
        stopBackends();
        print("Proxy stopped");
    }

    /**
     * Moves the player after a TCP connection to the backend succeeds; a refused connection is
     * reported to the callback, or to the player when there is none.
     */
    private void connect(PlayerHandler handler, ServerInfo target, Callback<Boolean> callback) {
        executor.execute(() -> {
            try {
                tryConnect(target.getName());
            } catch (IOException e) {
                if (callback != null) {
                    callback.done(false, e);
                } else {
                    handler.player.sendMessage("Could not connect to " + target.getName() + ": " + e.getMessage());
                }
                return;
            }
            handler.server = target;
            print(handler.name + " @ " + target.getName());
            pluginManager.callEvent(new ServerConnectedEvent(handler.player, handler.serverConnection()));
            if (callback != null) {
                callback.done(true, null);
            }
        });
    }

    private void disconnect(PlayerHandler handler, String reason) {
        if (!handler.connected) {
            return;
        }
        handler.connected = false;
        print(handler.name + " disconnected: " + reason);
        pluginManager.callEvent(new PlayerDisconnectEvent(handler.player));
        players.remove(handler.name);
    }

    private static Object defaultValue(Method method) {
        Class<?> type = method.getReturnType();
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }

    private static String text(Object message) {
        if (message instanceof BaseComponent) {
            return ((BaseComponent) message).toLegacyText();
        }
        if (message instanceof BaseComponent[]) {
            return BaseComponent.toLegacyText((BaseComponent[]) message);
        }
        if (message instanceof String[]) {
            return String.join("\n", (String[]) message);
        }
        return String.valueOf(message);
    }

    /**
     * Answers the ProxiedPlayer calls (and, with no permission set, the console's); calls nothing
     * here makes get their type's default.
     */
    class PlayerHandler implements InvocationHandler {
        private final String name;
        private final UUID uuid;
        private final Set<String> permissions;
        private final ProxiedPlayer player;
        private volatile ServerInfo server;
        private volatile boolean connected = true;

        PlayerHandler(String name, Set<String> permissions) {
            this.name = name;
            // Every player gets the name-based UUID of offline mode here, where a proxy in online
            // mode takes the UUID from the player's login.
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.permissions = permissions;
            this.player = permissions != null ? sender(ProxiedPlayer.class) : null;
        }

        <T> T sender(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
        }

        Server serverConnection() {
            ServerInfo info = server;
            return (Server) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[]{Server.class},
                    (self, method, args) -> method.getName().equals("getInfo") ? info
                            : method.getName().equals("getAddress") ? info.getAddress() : defaultValue(method));
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) {
            switch (method.getName()) {
                case "getName":
                case "getDisplayName":
                case "toString":
                    return name;
                case "getUniqueId":
                    return uuid;
                case "getUUID":
                    return uuid.toString();
                case "getAddress":
                case "getSocketAddress":
                case "getVirtualHost":
                    return new InetSocketAddress("127.0.0.1", 25565);
                case "isConnected":
                    return connected;
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "hasPermission":
                    return permissions == null || permissions.contains((String) args[0]);
                case "getPermissions":
                    return permissions;
                case "sendMessage":
                case "sendMessages":
                    print(name + " < " + text(args[args.length - 1]));
                    return null;
                case "connect":
                    @SuppressWarnings("unchecked")
                    Callback<Boolean> callback = args.length > 1 && args[1] instanceof Callback ? (Callback<Boolean>) args[1] : null;
                    connect(this, (ServerInfo) args[0], callback);
                    return null;
                case "getServer":
                    return server != null ? serverConnection() : null;
                case "getPendingConnection":
                    return sender(PendingConnection.class);
                case "disconnect":
                    disconnect(this, text(args[0]));
                    return null;
                default:
                    // Any other call does nothing and gives 0, false or null, so getPing reads 0,
                    // where BungeeCord answers from the live connection.
                    return defaultValue(method);
            }
        }
    }

    private class StandInServerInfo implements ServerInfo {
        private final String name;
        private final InetSocketAddress address;

        StandInServerInfo(String name, InetSocketAddress address) {
            this.name = name;
            this.address = address;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public InetSocketAddress getAddress() {
            return address;
        }

        @Override
        public SocketAddress getSocketAddress() {
            return address;
        }

        @Override
        public Collection<ProxiedPlayer> getPlayers() {
            return players.values().stream().filter(p -> p.server == this).map(p -> p.player).collect(Collectors.toList());
        }

        @Override
        public String getMotd() {
            return name;
        }

        @Override
        public boolean isRestricted() {
            return false;
        }

        @Override
        public String getPermission() {
            return "bungeecord.server." + name;
        }

        @Override
        public boolean canAccess(CommandSender sender) {
            return true;
        }

        /**
         * Both sendData forms drop the message here, and the second always reports false, where
         * BungeeCord sends it through a player on that server or queues it.
         */
        @Override
        public void sendData(String channel, byte[] data) {
        }

        @Override
        public boolean sendData(String channel, byte[] data, boolean queue) {
            return false;
        }

        /**
         * The callback is never called here, where BungeeCord pings the backend and hands the
         * callback the result or the error.
         */
        @Override
        public void ping(Callback<ServerPing> callback) {
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Runs tasks on real timers; a repeating task waits its period after each run ends.
     */
    private class StandInScheduler implements TaskScheduler {
        private final AtomicInteger ids = new AtomicInteger();

        private Runnable guarded(Runnable task) {
            return () -> {
                try {
                    task.run();
                } catch (Throwable t) {
                    logger.log(Level.WARNING, "Task threw", t);
                }
            };
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
            return new Task(ids.incrementAndGet(), owner, task, executor.schedule(guarded(task), delay, unit));
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
            return new Task(ids.incrementAndGet(), owner, task, executor.scheduleWithFixedDelay(guarded(task), delay, period, unit));
        }

        @Override
        public ScheduledTask runAsync(Plugin owner, Runnable task) {
            return schedule(owner, task, 0, TimeUnit.MILLISECONDS);
        }

        @Override
        public void cancel(ScheduledTask task) {
            task.cancel();
        }

        /**
         * Cancelling by id does nothing here, and cancelling by plug-in cancels nothing and
         * returns 0, where BungeeCord cancels the matching tasks; only ScheduledTask.cancel stops
         * a task.
         */
        @Override
        public void cancel(int id) {
        }

        @Override
        public int cancel(Plugin plugin) {
            return 0;
        }

        @Override
        public Unsafe unsafe() {
            return null;
        }
    }

    private static class Task implements ScheduledTask {
        private final int id;
        private final Plugin owner;
        private final Runnable task;
        private final ScheduledFuture<?> future;

        Task(int id, Plugin owner, Runnable task, ScheduledFuture<?> future) {
            this.id = id;
            this.owner = owner;
            this.task = task;
            this.future = future;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public Runnable getTask() {
            return task;
        }

        @Override
        public void cancel() {
            future.cancel(false);
        }
    }

    private class StandInProxyServer extends ProxyServer {
        @Override
        public String getName() {
            return "BungeeCord stand-in";
        }

        @Override
        public String getVersion() {
            return "1.21-R0.4";
        }

        @Override
        public String getTranslation(String name, Object... args) {
            // Only no_permission has a text here; any other key comes back as the key itself, run
            // through MessageFormat with the arguments, where BungeeCord reads its message bundle.
            String text = name.equals("no_permission") ? "You do not have permission to run this command." : name;
            return MessageFormat.format(text, args);
        }

        @Override
        public Logger getLogger() {
            return logger;
        }

        @Override
        public Collection<ProxiedPlayer> getPlayers() {
            return players.values().stream().map(p -> p.player).collect(Collectors.toList());
        }

        @Override
        public ProxiedPlayer getPlayer(String name) {
            PlayerHandler handler = players.get(name);
            return handler != null ? handler.player : null;
        }

        @Override
        public ProxiedPlayer getPlayer(UUID uuid) {
            return players.values().stream().filter(p -> p.uuid.equals(uuid)).map(p -> p.player).findFirst().orElse(null);
        }

        @Override
        public Map<String, ServerInfo> getServers() {
            return servers;
        }

        @Override
        public ServerInfo getServerInfo(String name) {
            return servers.get(name);
        }

        @Override
        public PluginManager getPluginManager() {
            return pluginManager;
        }

        @Override
        public ConfigurationAdapter getConfigurationAdapter() {
            // No configuration adapter or reconnect handler exists here, and both setters ignore
            // their argument.
            return null;
        }

        @Override
        public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        }

        @Override
        public ReconnectHandler getReconnectHandler() {
            return null;
        }

        @Override
        public void setReconnectHandler(ReconnectHandler handler) {
        }

        @Override
        public void stop() {
        }

        @Override
        public void stop(String reason) {
        }

        @Override
        public void registerChannel(String channel) {
        }

        @Override
        public void unregisterChannel(String channel) {
        }

        @Override
        public Collection<String> getChannels() {
            return List.of();
        }

        @Override
        public String getGameVersion() {
            return "1.21";
        }

        @Override
        public int getProtocolVersion() {
            return 767;
        }

        @Override
        public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
            return new StandInServerInfo(name, address);
        }

        @Override
        public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
            return new StandInServerInfo(name, (InetSocketAddress) address);
        }

        @Override
        public CommandSender getConsole() {
            return console;
        }

        @Override
        public File getPluginsFolder() {
            return pluginsFolder;
        }

        @Override
        public TaskScheduler getScheduler() {
            return scheduler;
        }

        @Override
        public int getOnlineCount() {
            return players.size();
        }

        /**
         * The three broadcast forms send nothing here, where BungeeCord sends the message to every
         * player and the console.
         */
        @Override
        public void broadcast(String message) {
        }

        @Override
        public void broadcast(BaseComponent... message) {
        }

        @Override
        public void broadcast(BaseComponent message) {
        }

        @Override
        public Collection<String> getDisabledCommands() {
            return List.of();
        }

        @Override
        public ProxyConfig getConfig() {
            // Each call gives a new ProxyConfig whose every method returns 0, false or null, so a
            // plug-in reading the proxy's settings sees none of them.
            return (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(), new Class<?>[]{ProxyConfig.class},
                    (self, method, args) -> defaultValue(method));
        }

        @Override
        public Collection<ProxiedPlayer> matchPlayer(String partialName) {
            // No partial name ever matches here, where BungeeCord returns the online players whose
            // names match.
            return List.of();
        }

        @Override
        public Title createTitle() {
            return null;
        }

        @Override
        public Unsafe unsafe() {
            return null;
        }
    }
}

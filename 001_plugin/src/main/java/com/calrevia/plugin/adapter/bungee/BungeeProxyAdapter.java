/*
 * Central BungeeCord implementation of ProxyAdapter, built from the Plugin. The constructor caches
 * the proxy and creates the logger, configuration and scheduler adapters once, and later calls
 * hand out those same instances. Player and server lookups query the live ProxyServer each time
 * and wrap results via adaptPlayer and adaptServer, which the other adapter classes also call to
 * convert BungeeCord objects. Commands are bridged by a Command subclass that converts the sender
 * on each execution. Listeners reach the plugin manager only if they already implement
 * BungeeCord's Listener.
 */
package com.calrevia.plugin.adapter.bungee;

import com.calrevia.plugin.api.CommandAdapter;
import com.calrevia.plugin.api.ConfigurationAdapter;
import com.calrevia.plugin.api.PlayerAdapter;
import com.calrevia.plugin.api.ProxyAdapter;
import com.calrevia.plugin.api.SchedulerAdapter;
import com.calrevia.plugin.api.SenderAdapter;
import com.calrevia.plugin.api.ServerAdapter;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;

/**
 * Adaptateur pour BungeeCord
 * Implémente l'abstraction ProxyAdapter pour BungeeCord
 */
public class BungeeProxyAdapter implements ProxyAdapter {
    
    private final Plugin plugin;
    private final ProxyServer proxyServer;
    private final LoggerAdapter loggerAdapter;
    private final ConfigurationAdapter configurationAdapter;
    private final SchedulerAdapter schedulerAdapter;
    
    /**
     * The plugin must already be able to return its proxy here, since the proxy is captured once.
     * The helper adapters depend only on the plugin, so their creation order does not matter.
     */
    public BungeeProxyAdapter(Plugin plugin) {
        this.plugin = plugin;
        this.proxyServer = plugin.getProxy();
        this.loggerAdapter = new BungeeLoggerAdapter(plugin);
        this.configurationAdapter = new BungeeConfigurationAdapter(plugin);
        this.schedulerAdapter = new BungeeSchedulerAdapter(plugin);
    }
    
    @Override
    public String getName() {
        return proxyServer.getName();
    }
    
    @Override
    public String getVersion() {
        return proxyServer.getVersion();
    }
    
    @Override
    public Collection<PlayerAdapter> getPlayers() {
        // The list is a snapshot with a new wrapper per player. Players who join or leave later
        // are not reflected in it.
        return proxyServer.getPlayers().stream()
                .map(this::adaptPlayer)
                .collect(Collectors.toList());
    }
    
    @Override
    public PlayerAdapter getPlayer(UUID uniqueId) {
        // Null when no player with that UUID is online, and the wrapper is only built for a found
        // player.
        ProxiedPlayer player = proxyServer.getPlayer(uniqueId);
        return player != null ? adaptPlayer(player) : null;
    }
    
    @Override
    public PlayerAdapter getPlayer(String name) {
        ProxiedPlayer player = proxyServer.getPlayer(name);
        return player != null ? adaptPlayer(player) : null;
    }
    
    @Override
    public ServerAdapter getServer(String name) {
        // Null for a name unknown to the proxy's server list, so callers must check before use.
        ServerInfo server = proxyServer.getServerInfo(name);
        return server != null ? adaptServer(server) : null;
    }
    
    @Override
    public Collection<ServerAdapter> getServers() {
        // The proxy's server map is copied into a new list of fresh wrappers, so later changes to
        // the map do not show here.
        return proxyServer.getServers().values().stream()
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
        // BungeeCord registers the wrapper under the name, permission and aliases read once in its
        // constructor. Changing them on the CommandAdapter afterwards has no effect on the
        // registration.
        proxyServer.getPluginManager().registerCommand(plugin, new BungeeCommandWrapper(command, this));
    }
    
    @Override
    public void registerListener(Object listener) {
        // Objects that do not implement BungeeCord's Listener are skipped silently, so a wrong
        // type fails quietly rather than raising an error.
        if (listener instanceof Listener) {
            proxyServer.getPluginManager().registerListener(plugin, (Listener) listener);
        }
    }
    
    @Override
    public void unregisterListener(Object listener) {
        if (listener instanceof Listener) {
            // The same type check as registration applies, so only an object that could have been
            // registered is passed on.
            proxyServer.getPluginManager().unregisterListener((Listener) listener);
        }
    }
    
    @Override
    public String translateColorCodes(char altColorChar, String text) {
        return ChatColor.translateAlternateColorCodes(altColorChar, text);
    }
    
    // Méthodes utilitaires pour l'adaptation
    public PlayerAdapter adaptPlayer(ProxiedPlayer player) {
        // Wrappers hold nothing but the player and this adapter. Making a new one per call is
        // therefore cheap, and two wrappers for the same player behave alike.
        return new BungeePlayerAdapter(player, this);
    }
    
    public ServerAdapter adaptServer(ServerInfo server) {
        // Other adapters unwrap the result through BungeeServerAdapter.getServerInfo, so servers
        // handed back into this layer should come from this method.
        return new BungeeServerAdapter(server, this);
    }
    
    // Getters pour les composants internes
    public Plugin getPlugin() {
        return plugin;
    }
    
    public ProxyServer getProxyServer() {
        return proxyServer;
    }
    
    /**
     * Adaptateur de logging pour BungeeCord
     */
    private static class BungeeLoggerAdapter implements LoggerAdapter {
        private final Plugin plugin;
        
        public BungeeLoggerAdapter(Plugin plugin) {
            this.plugin = plugin;
        }
        
        @Override
        public void info(String message) {
            // Every level writes through the plugin's java.util.logging logger, so output follows
            // BungeeCord's logging setup.
            plugin.getLogger().info(message);
        }
        
        @Override
        public void warning(String message) {
            plugin.getLogger().warning(message);
        }
        
        @Override
        public void severe(String message, Throwable throwable) {
            // Passing the throwable to log at SEVERE prints its stack trace with the message. A
            // null throwable logs the message alone.
            plugin.getLogger().log(Level.SEVERE, message, throwable);
        }
    }
    
    /**
     * Adaptateur de configuration pour BungeeCord
     */
    private static class BungeeConfigurationAdapter implements ConfigurationAdapter {
        private final Plugin plugin;
        
        public BungeeConfigurationAdapter(Plugin plugin) {
            this.plugin = plugin;
        }
        
        @Override
        public void load() {
        }
        
        @Override
        public void save() {
        }
        
        @Override
        public File getDataFolder() {
            // This is the plugin's own data folder as BungeeCord reports it.
            return plugin.getDataFolder();
        }
        
        @Override
        public Object get(String path) {
            // Implémentation simplifiée
            return null;
        }
        
        @Override
        public String getString(String path, String def) {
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
            return Collections.emptyList();
        }
        
        @Override
        public Map<String, Object> getSection(String path) {
            return Collections.emptyMap();
        }
        
        @Override
        public void set(String path, Object value) {
            // Implémentation simplifiée
        }
        
        @Override
        public boolean contains(String path) {
            return false;
        }
    }
    
    /**
     * Adaptateur de planificateur pour BungeeCord
     */
    private static class BungeeSchedulerAdapter implements SchedulerAdapter {
        private final Plugin plugin;
        
        public BungeeSchedulerAdapter(Plugin plugin) {
            this.plugin = plugin;
        }
        
        @Override
        public TaskAdapter schedule(Runnable task, long delay, TimeUnit unit) {
            // The task is registered with this plugin as its owner, and BungeeCord's ScheduledTask
            // handle is wrapped so callers can cancel it.
            return new BungeeTaskAdapter(plugin.getProxy().getScheduler().schedule(plugin, task, delay, unit));
        }
        
        @Override
        public TaskAdapter schedule(Runnable task, long delay, long period, TimeUnit unit) {
            // The task first waits delay and then repeats every period, both in unit. With delay
            // 0, period 5 and SECONDS it runs at once, then every five seconds.
            return new BungeeTaskAdapter(plugin.getProxy().getScheduler().schedule(plugin, task, delay, period, unit));
        }
        
        @Override
        public TaskAdapter scheduleAsync(Runnable task, long delay, TimeUnit unit) {
            // The async variants reuse the plain schedule methods, so both kinds go through the
            // same BungeeCord scheduler call.
            return schedule(task, delay, unit);
        }
        
        @Override
        public TaskAdapter scheduleAsync(Runnable task, long delay, long period, TimeUnit unit) {
            return schedule(task, delay, period, unit);
        }
    }
    
    /**
     * Adaptateur de tâche pour BungeeCord
     */
    private static class BungeeTaskAdapter implements SchedulerAdapter.TaskAdapter {
        private final ScheduledTask task;
        
        public BungeeTaskAdapter(ScheduledTask task) {
            this.task = task;
        }
        
        @Override
        public void cancel() {
            // Cancelling goes straight to the wrapped BungeeCord task.
            task.cancel();
        }
        
        @Override
        public boolean isCancelled() {
            return false;
        }
    }
    
    /**
     * Wrapper pour les commandes BungeeCord
     */
    private static class BungeeCommandWrapper extends Command {
        private final CommandAdapter commandAdapter;
        private final BungeeProxyAdapter proxyAdapter;
        
        public BungeeCommandWrapper(CommandAdapter commandAdapter, BungeeProxyAdapter proxyAdapter) {
            // Name, permission and aliases are fixed when the command is built. BungeeCord checks
            // that permission before execute runs, and a null permission lets every sender use the
            // command.
            super(commandAdapter.getName(), commandAdapter.getPermission(), commandAdapter.getAliases());
            this.commandAdapter = commandAdapter;
            this.proxyAdapter = proxyAdapter;
        }
        
        @Override
        public void execute(CommandSender sender, String[] args) {
            // Each execution wraps the sender anew. The args array is passed on exactly as
            // BungeeCord split it after the command name.
            commandAdapter.execute(adaptSender(sender), args);
        }
        
        private SenderAdapter adaptSender(CommandSender sender) {
            return new BungeeSenderAdapter(sender, proxyAdapter);
        }
    }
    
    /**
     * Adaptateur pour les expéditeurs BungeeCord
     */
    private static class BungeeSenderAdapter implements SenderAdapter {
        private final CommandSender sender;
        private final BungeeProxyAdapter proxyAdapter;
        
        public BungeeSenderAdapter(CommandSender sender, BungeeProxyAdapter proxyAdapter) {
            this.sender = sender;
            this.proxyAdapter = proxyAdapter;
        }
        
        @Override
        public String getName() {
            return sender.getName();
        }
        
        @Override
        public void sendMessage(String message) {
            // '&' colour codes are translated before sending, as in the player adapter.
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
        }
        
        @Override
        public boolean hasPermission(String permission) {
            return sender.hasPermission(permission);
        }
        
        @Override
        public boolean isPlayer() {
            // isPlayer and asPlayer agree: asPlayer returns null exactly when the sender is not a
            // ProxiedPlayer, such as the console.
            return sender instanceof ProxiedPlayer;
        }
        
        @Override
        public PlayerAdapter asPlayer() {
            if (sender instanceof ProxiedPlayer) {
                return proxyAdapter.adaptPlayer((ProxiedPlayer) sender);
            }
            return null;
        }
    }
}

/*
 * Wires the lobby and limbo routing plugin together on top of a ProxyAdapter. init runs a fixed
 * sequence: load config, build the components, register two commands, schedule the health monitor
 * and fallback recovery as repeating tasks, then mark the plugin initialized and schedule a
 * one-off summary log. The components share the single ConfigManager, ServerSelector,
 * LobbyQueueManager and PlayerStateTracker built here. reload reloads that same ConfigManager
 * instance instead of rebuilding anything. Any exception during init is logged and leaves
 * initialized false.
 */
package com.calrevia.plugin.bootstrap;

import com.calrevia.plugin.adapter.bungee.BungeeProxyAdapter;
import com.calrevia.plugin.adapter.velocity.VelocityProxyAdapter;
import com.calrevia.plugin.api.ProxyAdapter;
import com.calrevia.plugin.command.AdminCommand;
import com.calrevia.plugin.command.LobbyCommand;
import com.calrevia.plugin.config.ConfigManager;
import com.calrevia.plugin.listener.ConnectionListener;
import com.calrevia.plugin.routing.FallbackLimboRecovery;
import com.calrevia.plugin.routing.LimboRouter;
import com.calrevia.plugin.routing.LobbyQueueManager;
import com.calrevia.plugin.routing.PlayerStateTracker;
import com.calrevia.plugin.routing.ServerSelector;
import com.calrevia.plugin.routing.health.HealthMonitor;

import java.util.concurrent.TimeUnit;

public class PluginBootstrap {
    
    /**
     * Appears in every lifecycle log line and in the startup summary.
     */
    public static final String VERSION = "1.1.0";
    
    private ProxyAdapter proxyAdapter;
    private ConfigManager configManager;
    private ServerSelector serverSelector;
    private HealthMonitor healthMonitor;
    private FallbackLimboRecovery fallbackLimboRecovery;
    private LobbyQueueManager queueManager;
    private ConnectionListener connectionListener;
    private LimboRouter limboRouter;
    private PlayerStateTracker playerStateTracker;
    /**
     * Volatile so that readers on other threads, such as scheduled tasks, see the value written by
     * init.
     */
    private volatile boolean initialized = false;
    
    /**
     * Order matters: components need the loaded config, commands need the components, and the
     * scheduled tasks need healthMonitor and fallbackLimboRecovery to exist. If a step throws, the
     * later steps never run and their fields stay null.
     */
    public void init(ProxyAdapter proxyAdapter) {
        this.proxyAdapter = proxyAdapter;
        
        try {
            proxyAdapter.getLogger().info("LobbyLimboManager v" + VERSION + " initializing...");
            
            loadConfig();
            initializeComponents();
            registerCommands();
            startHealthMonitor();
            startFallbackRecovery();
            
            // Set only after every step above succeeded.
            initialized = true;
            
            // Print the startup summary one second later, with ANSI colours
            proxyAdapter.getScheduler().schedule(() -> {
                // ANSI escape sequences named by colour; reset closes each coloured span so the
                // next log line starts uncoloured.
                String reset = "\u001B[0m";
                String cyan = "\u001B[96m";
                String yellow = "\u001B[93m";
                String green = "\u001B[92m";
                String red = "\u001B[91m";
                String gray = "\u001B[90m";
                String white = "\u001B[97m";
                
                // The proxy type comes from the adapter's concrete class; any other ProxyAdapter
                // implementation prints UNKNOWN.
                String proxyType;
                if (proxyAdapter instanceof VelocityProxyAdapter) {
                    proxyType = "VELOCITY";
                } else if (proxyAdapter instanceof BungeeProxyAdapter) {
                    proxyType = "BUNGEECORD";
                } else {
                    proxyType = "UNKNOWN";
                }
                
                int lobbyCount = configManager.getLobbyServers().size();
                int limboCount = configManager.getLimboServers().size();
                
                // This task is scheduled only after initialized becomes true, so these normally
                // print ENABLED and REGISTERED; the red branches apply only if the flag is false
                // when the task runs.
                String statusVal = initialized ? green + "ENABLED" + reset : red + "DISABLED" + reset;
                String queueVal = queueManager != null ? green + "ACTIVE" + reset : red + "INACTIVE" + reset;
                // ACTIVE when either lobby or limbo fallback is enabled in config.
                String fallbackVal = (configManager.isFallbackToLobbyEnabled() || configManager.isFallbackToLimboEnabled()) ? green + "ACTIVE" + reset : red + "INACTIVE" + reset;
                String cmdVal = initialized ? green + "REGISTERED" + reset : red + "FAILED" + reset;

                proxyAdapter.getLogger().info("┌─────────────────────────────┐");
                proxyAdapter.getLogger().info(cyan + "LobbyLimboManager" + white + " v" + yellow + VERSION + reset);
                proxyAdapter.getLogger().info(gray + "Status: " + reset + statusVal);
                proxyAdapter.getLogger().info(gray + "Proxy: " + reset + white + proxyType + reset);
                proxyAdapter.getLogger().info(gray + "Lobbies: " + reset + white + lobbyCount + " configured" + reset);
                proxyAdapter.getLogger().info(gray + "Limbos: " + reset + white + limboCount + " configured" + reset);
                proxyAdapter.getLogger().info(gray + "Queue: " + reset + queueVal);
                proxyAdapter.getLogger().info(gray + "Fallback: " + reset + fallbackVal);
                proxyAdapter.getLogger().info(gray + "Commands: " + reset + cmdVal);
                proxyAdapter.getLogger().info("└─────────────────────────────┘");
            }, 1, TimeUnit.SECONDS);
            
        } catch (Exception e) {
            // A throw from any init step lands here, before the summary task is scheduled, so no
            // summary is printed.
            this.initialized = false;
            proxyAdapter.getLogger().severe("LobbyLimboManager v" + VERSION + " FAILED to initialize: " + e.getMessage(), e);
        }
    }
    
    public boolean isInitialized() {
        return initialized;
    }
    
    /**
     * Only the health monitor gets an explicit shutdown; its null check covers an init that failed
     * before initializeComponents. Call only after init, since proxyAdapter is used without a
     * check.
     */
    public void shutdown() {
        if (healthMonitor != null) {
            healthMonitor.shutdown();
        }
        proxyAdapter.getLogger().info("LobbyLimboManager v" + VERSION + " disabled!");
    }
    
    /**
     * Does nothing before init. Reloads the existing ConfigManager and reattaches the same
     * healthMonitor to serverSelector. Values already read at startup, such as the schedule
     * intervals and the queue dispatch interval, are not reapplied.
     */
    public void reload() {
        if (proxyAdapter == null) return;
        proxyAdapter.getLogger().info("LobbyLimboManager v" + VERSION + " reloading configuration...");
        loadConfig();
        serverSelector.setHealthMonitor(healthMonitor);
        proxyAdapter.getLogger().info("LobbyLimboManager reloaded successfully.");
    }
    
    /**
     * Creates the ConfigManager once and only reloads it on later calls, so every component keeps
     * the same instance.
     */
    private void loadConfig() {
        if (configManager == null) {
            configManager = new ConfigManager(proxyAdapter);
        }
        configManager.loadConfig();
    }
    
    /**
     * Build order follows dependencies: the selector gets the health monitor attached, and the
     * router, recovery and listener receive the same shared selector, queue and tracker.
     */
    private void initializeComponents() {
        playerStateTracker = new PlayerStateTracker();
        // The dispatch interval is read once here as a constructor argument.
        queueManager = new LobbyQueueManager(configManager.getQueueDispatchInterval());
        serverSelector = new ServerSelector(proxyAdapter, configManager);
        healthMonitor = new HealthMonitor(proxyAdapter, configManager);
        serverSelector.setHealthMonitor(healthMonitor);
        
        limboRouter = new LimboRouter(proxyAdapter, configManager, serverSelector, playerStateTracker);
        
        fallbackLimboRecovery = new FallbackLimboRecovery(
                proxyAdapter, configManager, serverSelector, queueManager, playerStateTracker);
        
        connectionListener = new ConnectionListener(
                proxyAdapter, configManager, serverSelector, queueManager, limboRouter, playerStateTracker);
    }
    
    private void registerCommands() {
        proxyAdapter.registerCommand(new LobbyCommand(proxyAdapter, configManager, serverSelector, 
                queueManager, playerStateTracker));
        // AdminCommand receives this bootstrap itself rather than individual components.
        proxyAdapter.registerCommand(new AdminCommand(this));
    }
    
    private void startHealthMonitor() {
        // The interval in seconds is both the initial delay and the period; with 10, the first
        // check runs after 10 s and then every 10 s.
        int interval = configManager.getHealthCheckInterval();
        proxyAdapter.getScheduler().schedule(healthMonitor, interval, interval, TimeUnit.SECONDS);
    }
    
    private void startFallbackRecovery() {
        // Recovery runs every 3 seconds after a 3-second delay, a fixed rate not taken from
        // config.
        proxyAdapter.getScheduler().schedule(fallbackLimboRecovery, 3, 3, TimeUnit.SECONDS);
    }
    
    /**
     * These getters return null for any component whose construction never ran because init failed
     * earlier.
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    public ServerSelector getServerSelector() {
        return serverSelector;
    }
    
    public HealthMonitor getHealthMonitor() {
        return healthMonitor;
    }
    
    public LobbyQueueManager getQueueManager() {
        return queueManager;
    }
    
    public ConnectionListener getConnectionListener() {
        return connectionListener;
    }
    
    public FallbackLimboRecovery getFallbackLimboRecovery() {
        return fallbackLimboRecovery;
    }
    
    public PlayerStateTracker getPlayerStateTracker() {
        return playerStateTracker;
    }
}

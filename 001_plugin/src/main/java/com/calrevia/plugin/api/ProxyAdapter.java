/*
 * Entry point to the underlying proxy platform: players and servers are looked up through it, it
 * hands out the scheduler, logger and configuration, and it registers commands and listeners.
 * PluginBootstrap receives one instance and passes it to each component it builds.
 */
package com.calrevia.plugin.api;

import java.util.Collection;
import java.util.UUID;

public interface ProxyAdapter {
    String getName();
    String getVersion();
    
    Collection<PlayerAdapter> getPlayers();
    PlayerAdapter getPlayer(UUID uuid);
    PlayerAdapter getPlayer(String name);
    
    ServerAdapter getServer(String name);
    Collection<ServerAdapter> getServers();
    
    SchedulerAdapter getScheduler();
    LoggerAdapter getLogger();
    
    ConfigurationAdapter getConfiguration();
    
    void registerCommand(CommandAdapter command);
    void registerListener(Object listener);
    void unregisterListener(Object listener);
    
    String translateColorCodes(char code, String text);
    
    /**
     * Small logging facade; severe carries a throwable alongside the message.
     */
    public interface LoggerAdapter {
        void info(String message);
        void warning(String message);
        void severe(String message, Throwable throwable);
    }
}

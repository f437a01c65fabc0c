// Stand-in for the Velocity API type of this name (Velocity is not served); written from the calls of 001_plugin.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public interface ProxyServer {
    ProxyVersion getVersion();

    Collection<Player> getAllPlayers();

    Optional<Player> getPlayer(UUID uuid);

    Optional<Player> getPlayer(String username);

    Optional<RegisteredServer> getServer(String name);

    Collection<RegisteredServer> getAllServers();

    CommandManager getCommandManager();

    EventManager getEventManager();

    Scheduler getScheduler();

    ProxyConfig getConfiguration();
}

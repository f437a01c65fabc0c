// Stand-in for the Velocity API type of this name (Velocity is not served); written from the calls of 001_plugin.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;

import java.util.Collection;

public interface RegisteredServer {
    ServerInfo getServerInfo();

    Collection<Player> getPlayersConnected();

    boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data);
}

/*
 * Backend server handle: name, address, connected players, and sendData for channel messages.
 */
package com.calrevia.plugin.api;

import java.net.InetSocketAddress;
import java.util.Collection;

public interface ServerAdapter {
    String getName();
    InetSocketAddress getAddress();
    Collection<PlayerAdapter> getPlayers();
    void sendData(String channel, byte[] data);
}

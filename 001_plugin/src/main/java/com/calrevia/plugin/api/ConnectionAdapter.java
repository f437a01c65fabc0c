/*
 * Read-only view of a connection's address, connected state, online mode and virtual host.
 */
package com.calrevia.plugin.api;

import java.net.InetSocketAddress;

public interface ConnectionAdapter {
    InetSocketAddress getAddress();
    boolean isConnected();
    boolean isOnlineMode();
    String getVirtualHost();
}

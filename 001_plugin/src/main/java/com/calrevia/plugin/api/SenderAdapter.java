/*
 * Command sender with name, messaging and permission checks; isPlayer and asPlayer reach the
 * player behind it.
 */
package com.calrevia.plugin.api;

public interface SenderAdapter {
    String getName();
    void sendMessage(String message);
    boolean hasPermission(String permission);
    boolean isPlayer();
    PlayerAdapter asPlayer();
}

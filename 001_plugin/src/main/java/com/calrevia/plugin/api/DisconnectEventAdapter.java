/*
 * Disconnect event view whose only addition is the affected player.
 */
package com.calrevia.plugin.api;

public interface DisconnectEventAdapter extends EventAdapter {
    PlayerAdapter getPlayer();
}

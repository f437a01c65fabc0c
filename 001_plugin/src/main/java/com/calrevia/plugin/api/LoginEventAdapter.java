/*
 * Login event view whose only addition is the joining player.
 */
package com.calrevia.plugin.api;

public interface LoginEventAdapter extends EventAdapter {
    PlayerAdapter getPlayer();
}

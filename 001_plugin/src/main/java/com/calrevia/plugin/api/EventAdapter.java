/*
 * Base contract for every event view here: a name and a cancel flag.
 */
package com.calrevia.plugin.api;

public interface EventAdapter {
    String getEventName();
    boolean isCancelled();
    void setCancelled(boolean cancelled);
}

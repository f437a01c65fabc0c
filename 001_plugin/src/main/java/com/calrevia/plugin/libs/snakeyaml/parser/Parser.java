package com.calrevia.plugin.libs.snakeyaml.parser;

import com.calrevia.plugin.libs.snakeyaml.events.Event;

/**
 * Parse input and produce Parse Events.
 * <p>
 * This interface has no notion of the fact that parsing is done from a stream, and can be used for other input.
 * </p>
 *
 */
public interface Parser {
    /**
     * checkEvent tests the next event's ID; peekEvent leaves it in place, getEvent consumes it.
     */
    boolean checkEvent(Event.ID choice);
    Event peekEvent();
    Event getEvent();
}

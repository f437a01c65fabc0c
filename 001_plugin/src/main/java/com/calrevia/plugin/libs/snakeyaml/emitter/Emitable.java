/*
 * Single-method contract for consuming an Event, which may throw IOException.
 */
package com.calrevia.plugin.libs.snakeyaml.emitter;

import com.calrevia.plugin.libs.snakeyaml.events.Event;

import java.io.IOException;

public interface Emitable {
    void emit(Event event) throws IOException;
}

package com.calrevia.plugin.libs.snakeyaml.parser;

import com.calrevia.plugin.libs.snakeyaml.events.Event;

// Functional interface for YAML parser productions
interface Production {
    /**
     * One parser step; each call yields a single Event.
     */
    Event produce();
}

package com.calrevia.plugin.libs.snakeyaml.emitter;

import java.io.IOException;

// Functional interface for emitter states
interface EmitterState {
    void expect() throws IOException;
}

/*
 * YAMLException subclass carrying only a message, with a fixed serialVersionUID so serialized
 * forms stay compatible.
 */
package com.calrevia.plugin.libs.snakeyaml.emitter;

import com.calrevia.plugin.libs.snakeyaml.error.YAMLException;

public class EmitterException extends YAMLException {
    private static final long serialVersionUID = -8280070025452995908L;
    public EmitterException(String msg) { super(msg); }
}

/*
 * YAMLException subclass carrying only a message, with a fixed serialVersionUID so serialized
 * forms stay compatible.
 */
package com.calrevia.plugin.libs.snakeyaml.serializer;

import com.calrevia.plugin.libs.snakeyaml.error.YAMLException;

public class SerializerException extends YAMLException {
    private static final long serialVersionUID = 2632638197498912433L;
    public SerializerException(String message) { super(message); }
}

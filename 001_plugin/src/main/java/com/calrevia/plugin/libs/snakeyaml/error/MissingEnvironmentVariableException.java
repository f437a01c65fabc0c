/*
 * YAMLException subclass whose only constructor forwards a message to its parent.
 */
package com.calrevia.plugin.libs.snakeyaml.error;

public class MissingEnvironmentVariableException extends YAMLException {

    public MissingEnvironmentVariableException(String message) {
        super(message);
    }
}

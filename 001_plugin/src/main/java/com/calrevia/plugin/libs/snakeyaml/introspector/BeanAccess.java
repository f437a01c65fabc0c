/*
 * Enumerates three bean access choices: DEFAULT, FIELD and PROPERTY.
 */
package com.calrevia.plugin.libs.snakeyaml.introspector;

public enum BeanAccess {
    DEFAULT, FIELD, PROPERTY
}

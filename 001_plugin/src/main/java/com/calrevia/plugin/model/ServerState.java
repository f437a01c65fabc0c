/*
 * Three availability states that a server's status can hold.
 */
package com.calrevia.plugin.model;

public enum ServerState {
    ONLINE,
    OFFLINE,
    FULL
}

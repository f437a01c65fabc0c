/*
 * Lobby selection strategies parsed from configuration text.
 */
package com.calrevia.plugin.routing;

public enum LobbyStrategy {
    ROUND_ROBIN("ROUND_ROBIN"),
    RANDOM("RANDOM"),
    LEAST_PLAYERS("LEAST_PLAYERS");

    private final String name;

    LobbyStrategy(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matching ignores case. Null or an unrecognised value such as "fallback" gives the default
     * ROUND_ROBIN rather than an exception.
     */
    public static LobbyStrategy fromString(String value) {
        if (value == null) {
            return ROUND_ROBIN;
        }
        try {
            return LobbyStrategy.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException e) {
            return ROUND_ROBIN;
        }
    }
}

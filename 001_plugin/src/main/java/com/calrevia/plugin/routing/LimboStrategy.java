/*
 * Limbo selection strategies parsed from configuration text.
 */
package com.calrevia.plugin.routing;

public enum LimboStrategy {
    FALLBACK("FALLBACK"),
    ROUND_ROBIN("ROUND_ROBIN"),
    STANDALONE("STANDALONE");

    private final String name;

    LimboStrategy(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matching ignores case. Null or an unknown name such as "random" falls back to FALLBACK
     * instead of throwing.
     */
    public static LimboStrategy fromString(String value) {
        if (value == null) {
            return FALLBACK;
        }
        try {
            return LimboStrategy.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException e) {
            return FALLBACK;
        }
    }
}

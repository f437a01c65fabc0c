// Stand-in for the Bukkit API type of this name (Bukkit/Spigot is not served); written from the calls of 002_plugin.
package org.bukkit;

/**
 * Colours as the section-sign codes the game reads.
 */
public enum ChatColor {
    DARK_GREEN('2'),
    DARK_RED('4'),
    DARK_GRAY('8'),
    GREEN('a'),
    AQUA('b'),
    RED('c');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }
}

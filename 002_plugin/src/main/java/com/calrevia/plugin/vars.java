/*
 * Shared chat prefix and plugin name for Core's enable and disable messages.
 */
package com.calrevia.plugin;

import org.bukkit.ChatColor;

public class vars {
    public static String prefix = ChatColor.DARK_GRAY + "[" + ChatColor.AQUA + "Lobby" + ChatColor.DARK_GRAY + "]";
    public static String pluginname = "Lobby";

}

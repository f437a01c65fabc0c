// Stand-in for the Bukkit API type of this name (Bukkit/Spigot is not served); written from the calls of 002_plugin.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads one plug-in jar and knows the plug-in's data folder, which JavaPlugin takes on creation.
 */
public class PluginClassLoader extends URLClassLoader {
    final File dataFolder;

    public PluginClassLoader(URL jar, ClassLoader parent, File dataFolder) {
        super(new URL[]{jar}, parent);
        this.dataFolder = dataFolder;
    }
}

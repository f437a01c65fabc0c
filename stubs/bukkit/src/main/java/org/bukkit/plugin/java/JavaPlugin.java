// Stand-in for the Bukkit API type of this name (Bukkit/Spigot is not served); written from the calls of 002_plugin.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Base of a plug-in. Its data folder is known from construction on, so field initialisers of a
 * plug-in may use it.
 */
public abstract class JavaPlugin {
    private final File dataFolder;
    private YamlConfiguration config;

    protected JavaPlugin() {
        dataFolder = ((PluginClassLoader) getClass().getClassLoader()).dataFolder;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    private File configFile() {
        return new File(dataFolder, "config.yml");
    }

    /**
     * Read from config.yml in the data folder on first use.
     */
    public FileConfiguration getConfig() {
        if (config == null) {
            config = YamlConfiguration.loadConfiguration(configFile());
        }
        return config;
    }

    public void saveConfig() {
        try {
            dataFolder.mkdirs();
            ((YamlConfiguration) getConfig()).save(configFile());
        } catch (IOException e) {
            System.err.println("Could not save config to " + configFile() + ": " + e);
        }
    }

    /**
     * Copies the config.yml bundled in the jar, unless the data folder already has one.
     */
    public void saveDefaultConfig() {
        if (configFile().exists()) {
            return;
        }
        URL bundled = ((PluginClassLoader) getClass().getClassLoader()).findResource("config.yml");
        if (bundled == null) {
            throw new IllegalArgumentException("The plug-in jar holds no config.yml");
        }
        try (InputStream in = bundled.openStream()) {
            dataFolder.mkdirs();
            Files.copy(in, configFile().toPath());
        } catch (IOException e) {
            System.err.println("Could not save config.yml to " + configFile() + ": " + e);
        }
    }
}

/*
 * Stores one lobby position in the plugin configuration and teleports players there. /setlobby
 * copies the player's world name, coordinates, pitch and yaw into config keys and saves them;
 * /lobby reads those keys back into a Location. Both commands need a player sender and a
 * permission, and console senders get a refusal message instead.
 */
package com.calrevia.plugin;

import java.io.File;
import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.plugin.java.JavaPlugin;

public class Core extends JavaPlugin {

	/**
	 * Field initializers run when the plugin object is constructed, so this file is read before
	 * onEnable.
	 */
	File configFile = new File(getDataFolder(), "config.yml");
	FileConfiguration config = YamlConfiguration.loadConfiguration(configFile);

	/**
	 * Fonction lancée à l'activation du plugin
	 */

	@EventHandler
	public void onEnable() {
		System.out.println("==================");
		System.out.println(vars.prefix + " " + vars.pluginname + " est activé");
		System.out.println("==================");
		saveDefaultConfig();

		// Creates an empty config.yml only if it is still missing after saveDefaultConfig.
		if (!configFile.exists()){
			try {
				configFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fonction lancée à la désactivation du plugin
	 */
	
	@EventHandler
	public void onDisable() {
		System.out.println("==================");
		System.out.println(vars.prefix + " " + vars.pluginname + " est désactivé");
		System.out.println("==================");
	}

	/**
	 * Fonction lancée à l'exécution d'une commande
	 */

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Null for console senders; each branch below checks instanceof before using player.
		Player player = sender instanceof Player ? (Player) sender : null;

		if(sender instanceof Player) {
			if (label.equalsIgnoreCase("lobby")) {
				if (player.hasPermission("lobby.use")) {
					// A missing World key or an unloaded world gives null, and the teleport is
					// refused; missing X, Y, Z, Pitch or Yaw read as 0.0.
					World world = getConfig().contains("World") ? Bukkit.getServer().getWorld(getConfig().getString("World")) : null;
					double x = getConfig().getDouble("X");
					double y = getConfig().getDouble("Y");
					double z = getConfig().getDouble("Z");
					float pitch = (float)getConfig().getDouble("Pitch");
					float yaw = (float)getConfig().getDouble("Yaw");
					// The Location constructor takes yaw before pitch.
					Location lobby = new Location(world, x, y, z, yaw, pitch);
					if(world == null) {
						player.sendMessage(ChatColor.RED + "Erreur: Le lobby n'existe pas !");
					} else {
						player.teleport(lobby);
						player.sendMessage(ChatColor.DARK_GREEN + "Teleportation au lobby.");
					}
				} else {

					player.sendMessage(ChatColor.RED + getConfig().getString("PLAYERHASNOTPERM"));
				}
			}
		} else if (label.equalsIgnoreCase("lobby")) {

			sender.sendMessage("Seul un joueur peut faire cette commande");

		}

		if(sender instanceof Player) {
			if (label.equalsIgnoreCase("setlobby")) {
				if (player.hasPermission("setlobby.use")) {
					// Overwrites any previous lobby.
					getConfig().set("World", player.getLocation().getWorld().getName());
					getConfig().set("X", player.getLocation().getX());
					getConfig().set("Y", player.getLocation().getY());
					getConfig().set("Z", player.getLocation().getZ());
					getConfig().set("Pitch", player.getLocation().getPitch());
					getConfig().set("Yaw", player.getLocation().getYaw());
					// These defaults are written only when absent, so edited values survive
					// repeated /setlobby.
					if (!getConfig().contains("PLAYERHASNOTPERM")) {
						getConfig().set("PLAYERHASNOTPERM", "Tu n'as pas la permission d'utiliser cette commande");
					}
					if (!getConfig().contains("ItemId")) {
						getConfig().set("ItemId", "355");
					}
					// Persists the in-memory changes so the lobby survives restarts.
					saveConfig();
					player.sendMessage(ChatColor.GREEN + "Le lobby est défini.");
				} else {
					player.sendMessage(ChatColor.DARK_RED + getConfig().getString("PLAYERHASNOTPERM"));
				}
			}
		} else if (label.equalsIgnoreCase("setlobby")) {
			sender.sendMessage("Seul un joueur peut utiliser cette commande !");
		}

			// Returning true tells Bukkit the command was handled for every label, so no usage
			// text is shown.
			return true;
	}
}

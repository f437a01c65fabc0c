/*
 * Loads the plugin's YAML settings from config.yml in the proxy's data folder and serves them
 * through getters. loadConfig creates a fully commented default file when none exists, rewrites a
 * file whose config-version is below CURRENT_CONFIG_VERSION into the current layout while keeping
 * its values, and reloads it. parseConfig then copies each setting into fields and refills the
 * messages and serverMaxPlayers maps. Any exception along that path is logged and answered by
 * loadDefaults, which sets hard-coded values so the object stays usable. Callers must run
 * loadConfig before the getters return configured values, and getMessage fills placeholder pairs
 * into the stored message templates.
 */
package com.calrevia.plugin.config;

import com.calrevia.plugin.api.ConfigurationAdapter;
import com.calrevia.plugin.api.ProxyAdapter;
import com.calrevia.plugin.routing.LimboStrategy;
import com.calrevia.plugin.routing.LobbyStrategy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one snapshot of the settings. Scalar and list fields are reassigned on every loadConfig,
 * while the two maps are final and are cleared and refilled in place by parseConfig.
 */
public class ConfigManager {
    
    /**
     * Supplies the data folder and the logger; it is the only dependency given at construction and
     * is never replaced.
     */
    private final ProxyAdapter proxyAdapter;
    /**
     * Reader for config.yml. loadConfig builds a new one on each call, so it stays null until the
     * first call reaches that point; parseConfig, loadMessages and loadServerLimits all read
     * through it.
     */
    private ConfigurationAdapter configAdapter;
    
    /**
     * Message templates keyed by the exact, case-sensitive key under messages:. After loadMessages
     * or loadDefaults, every one of the 15 built-in keys holds a non-empty text.
     */
    private final Map<String, String> messages = new HashMap<>();
    /**
     * Per-server player limits keyed by lower-cased server name so lookups ignore case; only
     * numeric entries from settings.server-limits get in.
     */
    private final Map<String, Integer> serverMaxPlayers = new HashMap<>();
    
    /**
     * Both strategies are null until loadConfig runs, since neither the constructor nor the
     * getters supply a fallback.
     */
    private LobbyStrategy lobbyStrategy;
    private LimboStrategy limboStrategy;
    /**
     * Server lists in file order. parseConfig and loadDefaults never leave them null, and the
     * getters also guard the window before the first load.
     */
    private List<String> lobbyServers;
    private List<String> limboServers;
    /**
     * Each int here is 0 before the first load. Afterwards it holds the file value or the default
     * shared by parseConfig and loadDefaults: 30, 60, 30, 2000, 5000 and 1 in field order. The
     * generated file documents the first three as seconds and the two queue intervals as
     * milliseconds.
     */
    private int healthCheckInterval;
    private int failedServerRetrySeconds;
    private int attemptExpirySeconds;
    private int queueDispatchInterval;
    private int queueWaitingInterval;
    private int dispatchAttemptThreshold;
    /**
     * Both default to true in parseConfig and loadDefaults; only text equal to true, ignoring
     * case, turns them on.
     */
    private boolean fallbackToLobbyEnabled;
    private boolean fallbackToLimboEnabled;
    private boolean debug;
    /**
     * Kept exactly as written in the file, without case folding or validation, so a value such as
     * Allow passes through unchanged.
     */
    private String serversFallbackMode;
    private List<String> serversFallbackList;
    /**
     * Keywords from fallback.kick-message-nofallback, stored as given; no lower-casing happens
     * here.
     */
    private List<String> kickMessageNoFallback;
    /**
     * Version read from the file and used in updateConfig's log line. After an upgrade it still
     * holds the old number, because nothing rereads it.
     */
    private int configVersion;
    
    /**
     * Layout version this class writes. A file with a lower config-version is rewritten, while an
     * equal or higher one is parsed as it is. Raising this constant sends every existing file
     * through updateConfig once, since the rewrite stores the new number.
     */
    private static final int CURRENT_CONFIG_VERSION = 1;
    
    /**
     * Only stores the adapter; nothing is read or written until loadConfig is called.
     */
    public ConfigManager(ProxyAdapter proxyAdapter) {
        this.proxyAdapter = proxyAdapter;
    }
    
    /**
     * Runs the whole load sequence: ensure folder, ensure file, read, upgrade if old, parse. It
     * may be called again for a reload, because each call builds a fresh adapter and assigns every
     * field, so no separate reset is needed. Exceptions from these steps are caught, logged and
     * answered with defaults instead of reaching the caller.
     */
    public void loadConfig() {
        try {
            File dataFolder = proxyAdapter.getConfiguration().getDataFolder();
            
            // The folder must exist before createDefaultConfig runs, because Files.write creates
            // the file but not missing parent directories, and it would throw NoSuchFileException.
            if (!dataFolder.exists()) {
                dataFolder.mkdirs();
            }
            
            File configFile = new File(dataFolder, "config.yml");
            
            // A file that already exists is never overwritten here, even if it is empty or broken;
            // only a missing file gets the default text.
            if (!configFile.exists()) {
                createDefaultConfig(configFile);
            }
            
            // A new adapter per call replaces whatever the previous one had loaded, so a reload
            // sees only what is on disk now.
            configAdapter = new YamlConfigurationAdapter(configFile);
            configAdapter.load();
            
            // A file with no config-version key counts as current and is not migrated.
            configVersion = configAdapter.getInt("config-version", CURRENT_CONFIG_VERSION);
            
            // Example: a file with config-version: 0 gives 0 < 1 and is rewritten, while a file
            // with 1 or 2 is parsed unchanged.
            if (configVersion < CURRENT_CONFIG_VERSION) {
                updateConfig(configFile);
                // updateConfig writes through its own adapter, so configAdapter still holds the
                // values read before the rewrite; loading it again makes parseConfig read the
                // rewritten file.
                configAdapter.load();
            }
            
            // Parsing runs only after any rewrite, so every field comes from the final file
            // contents.
            parseConfig();
            
        } catch (Exception e) {
            // The whole sequence shares one catch, so a failure in any step above ends in the same
            // defaults; the file on disk stays as it was at the moment of failure.
            proxyAdapter.getLogger().severe("Failed to load config", e);
            // Fields already set by a parseConfig that failed partway are overwritten here, so the
            // scalar fields never mix file values with half-parsed ones.
            loadDefaults();
        }
    }
    
    /**
     * Writes the text from getDefaultConfigContent as is; loadConfig calls it only after finding
     * that the file does not exist.
     */
    private void createDefaultConfig(File configFile) throws IOException {
        String defaultConfig = getDefaultConfigContent();
        // Files.write with no options creates the file or truncates an existing one, and
        // getBytes() encodes with the platform's default charset.
        Files.write(configFile.toPath(), defaultConfig.getBytes());
    }
    
    // Rewrites the config file in the current layout, carrying over values from the existing file.
    private void updateConfig(File configFile) throws IOException {
        // configVersion must already hold the file's version, which loadConfig assigns just before
        // calling this, or the log line would report a stale number.
        proxyAdapter.getLogger().info("Updating config from version " + configVersion + " to " + CURRENT_CONFIG_VERSION);
        
        // A separate adapter reads the old file, so the values copied below come from disk as it
        // stands before the rewrite.
        ConfigurationAdapter oldAdapter = new YamlConfigurationAdapter(configFile);
        oldAdapter.load();
        
        // The new file is assembled as text, not through the adapter, so the explanatory comment
        // lines can sit beside the values. The section order and comments match
        // getDefaultConfigContent.
        StringBuilder newConfig = new StringBuilder();
        
        newConfig.append("# ============================================================\n");
        newConfig.append("# LobbyLimboManager Configuration\n");
        newConfig.append("# ============================================================\n");
        newConfig.append("# This file controls how players are routed between lobby and\n");
        newConfig.append("# limbo servers on BungeeCord, Waterfall, and Velocity proxies.\n");
        newConfig.append("#\n");
        newConfig.append("# IMPORTANT: Server names listed below must match the names\n");
        newConfig.append("# defined in your proxy configuration EXACTLY.\n");
        newConfig.append("# They are NOT case-sensitive in this file, but must exist.\n");
        newConfig.append("# ============================================================\n");
        newConfig.append("\n");
        newConfig.append("# -----------------------------------------------------------\n");
        newConfig.append("# Config Version\n");
        newConfig.append("# -----------------------------------------------------------\n");
        newConfig.append("# This value is managed by the plugin. Do not modify it.\n");
        newConfig.append("# Changing it may reset your configuration on next reload.\n");
        // The current version is written here, so the next loadConfig sees config-version equal to
        // CURRENT_CONFIG_VERSION and does not rewrite the file again.
        newConfig.append("config-version: ").append(CURRENT_CONFIG_VERSION).append("\n");
        newConfig.append("\n");
        
        newConfig.append("# ============================================================\n");
        newConfig.append("# LOBBY SERVERS\n");
        newConfig.append("# ============================================================\n");
        newConfig.append("# List all lobby servers that players can be sent to.\n");
        newConfig.append("# These are the main servers players join when logging in or\n");
        newConfig.append("# being recovered from a kick.\n");
        newConfig.append("#\n");
        newConfig.append("# NOTE: Names MUST match the servers defined in your proxy\n");
        newConfig.append("#       configuration (e.g. BungeeCord config.yml or Velocity\n");
        newConfig.append("#       velocity.toml). The plugin looks up servers by these\n");
        newConfig.append("#       names at runtime.\n");
        newConfig.append("lobbies:\n");
        newConfig.append("  servers:\n");
        
        // Lobby names are written back one per line as unquoted list items, in the order the old
        // file held them.
        List<String> existingLobbies = oldAdapter.getStringList("lobbies.servers");
        // A missing list and an empty list are treated the same: both get the sample names lobby1
        // to lobby3, so a list left empty on purpose comes back filled.
        if (existingLobbies != null && !existingLobbies.isEmpty()) {
            for (String server : existingLobbies) {
                newConfig.append("    - ").append(server).append("\n");
            }
        } else {
            newConfig.append("    - lobby1\n");
            newConfig.append("    - lobby2\n");
            newConfig.append("    - lobby3\n");
        }
        
        newConfig.append("\n");
        newConfig.append("# ============================================================\n");
        newConfig.append("# LIMBO SERVERS\n");
        newConfig.append("# ============================================================\n");
        newConfig.append("# Limbo servers are lightweight holding servers used when no\n");
        newConfig.append("# lobbies are available or a player is queued.\n");
        newConfig.append("#\n");
        newConfig.append("# NOTE: A server listed here should NOT also be listed under\n");
        newConfig.append("#       lobbies. The plugin will ignore overlapping names in\n");
        newConfig.append("#       limbo selection.\n");
        newConfig.append("limbos:\n");
        newConfig.append("  servers:\n");
        
        // Same rule as the lobby list: a missing or empty limbos.servers list is replaced by
        // limbo1 and limbo2.
        List<String> existingLimbos = oldAdapter.getStringList("limbos.servers");
        if (existingLimbos != null && !existingLimbos.isEmpty()) {
            for (String server : existingLimbos) {
                newConfig.append("    - ").append(server).append("\n");
            }
        } else {
            newConfig.append("    - limbo1\n");
            newConfig.append("    - limbo2\n");
        }
        
        newConfig.append("\n");
        newConfig.append("# ============================================================\n");
        newConfig.append("# SELECTION MODES\n");
        newConfig.append("# ============================================================\n");
        newConfig.append("# Controls how the plugin chooses which server to send a\n");
        newConfig.append("# player to.\n");
        newConfig.append("modes:\n");
        newConfig.append("\n");
        newConfig.append("  # Lobby Selection Mode\n");
        newConfig.append("  # --------------------\n");
        newConfig.append("  # Determines how a lobby is chosen when a player needs one.\n");
        newConfig.append("  #\n");
        newConfig.append("  # Valid values:\n");
        newConfig.append("  #   ROUND_ROBIN   - Cycles through lobbies in order.\n");
        newConfig.append("  #                   Example: lobby1 -> lobby2 -> lobby3 -> lobby1\n");
        newConfig.append("  #   RANDOM        - Picks a random available lobby.\n");
        newConfig.append("  #   LEAST_PLAYERS - Picks the lobby with the lowest player\n");
        newConfig.append("  #                   count at that moment.\n");
        // Mode names are copied as plain text and not checked here; parseConfig later hands
        // whatever text is there to LobbyStrategy.fromString and LimboStrategy.fromString.
        newConfig.append("  lobby-mode: ").append(oldAdapter.getString("modes.lobby-mode", "ROUND_ROBIN")).append("\n");
        newConfig.append("\n");
        newConfig.append("  # Limbo Selection Mode\n");
        newConfig.append("  # --------------------\n");
        newConfig.append("  # Determines how a limbo server is chosen.\n");
        newConfig.append("  #\n");
        newConfig.append("  # Valid values:\n");
        newConfig.append("  #   FALLBACK    - Limbos are ONLY used when no lobby is\n");
        newConfig.append("  #                 available. This is the recommended default.\n");
        newConfig.append("  #   ROUND_ROBIN - Rotates through limbo servers independently.\n");
        newConfig.append("  #   STANDALONE  - Limbo servers are never used automatically.\n");
        newConfig.append("  #                 They must be targeted manually.\n");
        newConfig.append("  limbo-mode: ").append(oldAdapter.getString("modes.limbo-mode", "FALLBACK")).append("\n");
        newConfig.append("\n");
        
        newConfig.append("# ============================================================\n");
        newConfig.append("# FALLBACK SETTINGS\n");
        newConfig.append("# ============================================================\n");
        newConfig.append("# Controls what happens when a player is kicked from a server.\n");
        newConfig.append("#\n");
        newConfig.append("# Fallback Flow (in order):\n");
        newConfig.append("#   1. If kick message contains a no-fallback keyword, the\n");
        newConfig.append("#      player is disconnected (no recovery attempted).\n");
        newConfig.append("#   2. If fallback-to-lobby is enabled, the plugin tries to\n");
        newConfig.append("#      find another available lobby.\n");
        newConfig.append("#   3. If no lobby is available and fallback-to-limbo is\n");
        newConfig.append("#      enabled, the player is sent to a limbo server.\n");
        newConfig.append("#   4. If nothing is available, the kick proceeds normally.\n");
        newConfig.append("fallback:\n");
        newConfig.append("\n");
        newConfig.append("  # Enable fallback to another lobby when a player is kicked.\n");
        newConfig.append("  # Set to false if you want kicked players to disconnect\n");
        newConfig.append("  # instead of being moved to another lobby.\n");
        // Booleans are read with getString and written back as text, with true as the default when
        // the key is absent.
        newConfig.append("  fallback-to-lobby-enabled: ").append(oldAdapter.getString("fallback.fallback-to-lobby-enabled", "true")).append("\n");
        newConfig.append("\n");
        newConfig.append("  # Enable fallback to limbo when no lobbies are available.\n");
        newConfig.append("  # If both this and fallback-to-lobby are false, kicked\n");
        newConfig.append("  # players will simply be disconnected.\n");
        newConfig.append("  fallback-to-limbo-enabled: ").append(oldAdapter.getString("fallback.fallback-to-limbo-enabled", "true")).append("\n");
        newConfig.append("\n");
        newConfig.append("  # Server Fallback Control\n");
        newConfig.append("  # --------------------\n");
        newConfig.append("  # Controls which servers are allowed to trigger fallback.\n");
        newConfig.append("  #\n");
        newConfig.append("  # Mode: allow\n");
        newConfig.append("  #   Only servers listed below PLUS all lobby servers can\n");
        newConfig.append("  #   trigger fallback. All other servers will disconnect\n");
        newConfig.append("  #   players on kick.\n");
        newConfig.append("  #\n");
        newConfig.append("  # Mode: deny\n");
        newConfig.append("  #   Servers listed below will NEVER trigger fallback.\n");
        newConfig.append("  #   All other servers (including lobbies) will trigger\n");
        newConfig.append("  #   fallback normally.\n");
        newConfig.append("  servers-fallback-disabled:\n");
        // The mode is copied as written, defaulting to deny for a file that lacks it.
        newConfig.append("    mode: ").append(oldAdapter.getString("fallback.servers-fallback-disabled.mode", "deny")).append("\n");
        newConfig.append("    servers:\n");
        
        // Unlike the lobby and limbo lists, a missing or empty list gets no sample entry here,
        // leaving servers: with no items, whereas a new default file lists creative. parseConfig
        // turns a null list from the adapter into an empty list.
        List<String> existingFallbackServers = oldAdapter.getStringList("fallback.servers-fallback-disabled.servers");
        if (existingFallbackServers != null && !existingFallbackServers.isEmpty()) {
            for (String server : existingFallbackServers) {
                newConfig.append("      - ").append(server).append("\n");
            }
        }
        
        newConfig.append("\n");
        newConfig.append("  # Kick Message No-Fallback Keywords\n");
        newConfig.append("  # ---------------------------------\n");
        newConfig.append("  # If a kick message contains any of these keywords (case\n");
        newConfig.append("  # insensitive), the plugin will NOT attempt fallback.\n");
        newConfig.append("  # This is useful for bans, manual kicks, or anti-cheat\n");
        newConfig.append("  # disconnects where moving the player is undesirable.\n");
        newConfig.append("  #\n");
        newConfig.append("  # Examples of common keywords:\n");
        newConfig.append("  #   banned      - Prevents banned players from rejoining\n");
        newConfig.append("  #   kicked by   - Prevents staff kicks from triggering fallback\n");
        newConfig.append("  #   timed out   - Connection issues usually don't need fallback\n");
        newConfig.append("  kick-message-nofallback:\n");
        
        // Keywords are carried over if present; a missing or empty list gets the five sample
        // keywords that the default file also uses.
        List<String> existingKickNoFallback = oldAdapter.getStringList("fallback.kick-message-nofallback");
        if (existingKickNoFallback != null && !existingKickNoFallback.isEmpty()) {
            for (String keyword : existingKickNoFallback) {
                newConfig.append("    - ").append(keyword).append("\n");
            }
        } else {
            newConfig.append("    - banned\n");
            newConfig.append("    - kicked by\n");
            newConfig.append("    - timed out\n");
            newConfig.append("    - disconnect.spam\n");
            newConfig.append("    - flying\n");
        }
        
        newConfig.append("\n");
        newConfig.append("# ============================================================\n");
        newConfig.append("# QUEUE SETTINGS\n");
        newConfig.append("# ============================================================\n");
        newConfig.append("# When all lobbies are full, players are placed in a queue.\n");
        newConfig.append("# These settings control how and when they are released.\n");
        newConfig.append("queue:\n");
        newConfig.append("\n");
        newConfig.append("  # Dispatch Attempt Threshold\n");
        newConfig.append("  # --------------------------\n");
        newConfig.append("  # Number of consecutive successful health checks a lobby\n");
        newConfig.append("  # must pass before it is considered READY for queue dispatch.\n");
        newConfig.append("  #\n");
        newConfig.append("  # This works together with health-check-interval:\n");
        newConfig.append("  #   If health-check-interval = 30 and this value = 2,\n");
        newConfig.append("  #   a newly started lobby must be healthy for 60 seconds\n");
        newConfig.append("  #   before queued players are sent to it.\n");
        newConfig.append("  #\n");
        newConfig.append("  # WARNING: Setting this too low (e.g. 1) may send players to\n");
        newConfig.append("  #          lobbies that are still warming up, causing join\n");
        newConfig.append("  #          failures. Setting it too high delays recovery.\n");
        newConfig.append("  #\n");
        newConfig.append("  # Recommended: 1-3 for quick recovery, 3-5 for stability.\n");
        // This value is read with getInt and written as a number, so the line holds whatever
        // getInt yields, whereas the settings block below copies its values as raw text via
        // getString.
        newConfig.append("  dispatch-attempt-threshold: ").append(oldAdapter.getInt("queue.dispatch-attempt-threshold", 1)).append("\n");
        newConfig.append("\n");
        
        newConfig.append("# ============================================================\n");
        newConfig.append("# GENERAL SETTINGS\n");
        newConfig.append("# ============================================================\n");
        newConfig.append("settings:\n");
        newConfig.append("\n");
        newConfig.append("  # Health Check Interval (seconds)\n");
        newConfig.append("  # -------------------------------\n");
        newConfig.append("  # How often the plugin pings all configured servers to check\n");
        newConfig.append("  # if they are online, full, or offline.\n");
        newConfig.append("  #\n");
        newConfig.append("  # Trade-off: Lower values detect crashes faster but increase\n");
        newConfig.append("  # network load. Higher values are lighter but slower to\n");
        newConfig.append("  # react.\n");
        newConfig.append("  #\n");
        newConfig.append("  # Recommended: 30 for small networks, 60 for large networks.\n");
        // Interval values are copied as text, so whatever the old file held, valid or not, is
        // written back and later read by parseConfig with getInt.
        newConfig.append("  health-check-interval: ").append(oldAdapter.getString("settings.health-check-interval", "30")).append("\n");
        newConfig.append("\n");
        newConfig.append("  # Failed Server Retry Interval (seconds)\n");
        newConfig.append("  # --------------------------------------\n");
        newConfig.append("  # When a server fails a health check, it is marked as failed\n");
        newConfig.append("  # and will not be selected for routing until this time has\n");
        newConfig.append("  # passed AND it passes a new health check.\n");
        newConfig.append("  #\n");
        newConfig.append("  # This prevents repeatedly sending players to a crashed\n");
        newConfig.append("  # server.\n");
        newConfig.append("  failed-server-retry-seconds: ").append(oldAdapter.getString("settings.failed-server-retry-seconds", "60")).append("\n");
        newConfig.append("\n");
        newConfig.append("  # Attempt Expiry (seconds)\n");
        newConfig.append("  # ------------------------\n");
        newConfig.append("  # How long the plugin remembers that it already tried to\n");
        newConfig.append("  # send a specific player to a specific server.\n");
        newConfig.append("  #\n");
        newConfig.append("  # This prevents infinite loops: if a player fails to connect\n");
        newConfig.append("  # to lobby1, the plugin won't try lobby1 again for this\n");
        newConfig.append("  # duration. After expiry, it can be retried.\n");
        newConfig.append("  attempt-expiry-seconds: ").append(oldAdapter.getString("settings.attempt-expiry-seconds", "30")).append("\n");
        newConfig.append("\n");
        newConfig.append("  # Queue Dispatch Interval (milliseconds)\n");
        newConfig.append("  # --------------------------------------\n");
        newConfig.append("  # Minimum time between queue processing cycles.\n");
        newConfig.append("  #\n");
        newConfig.append("  # Lower values move players faster but increase CPU usage.\n");
        newConfig.append("  # The plugin will still respect server capacity and readiness.\n");
        newConfig.append("  queue-dispatch-interval: ").append(oldAdapter.getString("settings.queue-dispatch-interval", "2000")).append("\n");
        newConfig.append("\n");
        newConfig.append("  # Queue Waiting Message Interval (milliseconds)\n");
        newConfig.append("  # -----------------------------------------------\n");
        newConfig.append("  # How often queued players receive a waiting message.\n");
        newConfig.append("  # Set to 0 to disable waiting messages entirely.\n");
        newConfig.append("  queue-waiting-interval: ").append(oldAdapter.getString("settings.queue-waiting-interval", "5000")).append("\n");
        newConfig.append("\n");
        newConfig.append("  # Debug Mode\n");
        newConfig.append("  # ----------\n");
        newConfig.append("  # When enabled, the plugin prints detailed state transitions,\n");
        newConfig.append("  # routing decisions, and queue activity to the console.\n");
        newConfig.append("  #\n");
        newConfig.append("  # WARNING: This generates a LOT of output. Only enable when\n");
        newConfig.append("  #          troubleshooting. Disable for production.\n");
        // settings.debug-enabled is read first, and settings.debug is used only when it is absent.
        // Either way the result is written under debug, the one key parseConfig reads. Example: an
        // old file with debug-enabled: true and debug: false upgrades to debug: true.
        newConfig.append("  debug: ").append(oldAdapter.getString("settings.debug-enabled", oldAdapter.getString("settings.debug", "false"))).append("\n");
        newConfig.append("\n");
        newConfig.append("  # Server Player Limits\n");
        newConfig.append("  # --------------------\n");
        newConfig.append("  # Defines the maximum number of players each server can hold.\n");
        newConfig.append("  # This is used to determine if a lobby is FULL and to decide\n");
        newConfig.append("  # how many queued players can be dispatched.\n");
        newConfig.append("  #\n");
        newConfig.append("  # Valid values for each server:\n");
        newConfig.append("  #   -1  = Unlimited. The server is never marked FULL.\n");
        newConfig.append("  #    0  = Auto-detect. The plugin pings the server to read\n");
        newConfig.append("  #         its max-player value (from server.properties or\n");
        newConfig.append("  #         the server's own configuration).\n");
        newConfig.append("  #   >0  = Fixed limit. The server is marked FULL when its\n");
        newConfig.append("  #         online player count reaches this number.\n");
        newConfig.append("  #\n");
        newConfig.append("  # Example: A survival server with 50 slots should be set to\n");
        newConfig.append("  #          50 so the plugin knows when it is full.\n");
        newConfig.append("  server-limits:\n");
        
        // Limits are copied entry by entry from the old section. A section that exists but has no
        // entries writes nothing under server-limits; only a missing section gets the three sample
        // limits of 100.
        Map<String, Object> existingLimits = oldAdapter.getSection("settings.server-limits");
        if (existingLimits != null) {
            for (Map.Entry<String, Object> entry : existingLimits.entrySet()) {
                // Key and value are joined with their toString forms, so a limit of 100 for lobby1
                // becomes the line lobby1: 100, indented under server-limits.
                newConfig.append("    ").append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
            }
        } else {
            newConfig.append("    lobby1: 100\n");
            newConfig.append("    lobby2: 100\n");
            newConfig.append("    lobby3: 100\n");
        }
        
        newConfig.append("\n");
        newConfig.append("# ============================================================\n");
        newConfig.append("# MESSAGES\n");
        newConfig.append("# ============================================================\n");
        newConfig.append("# All messages shown to players support Minecraft color codes\n");
        newConfig.append("# using the '&' symbol (e.g. &a = green, &c = red).\n");
        newConfig.append("#\n");
        newConfig.append("# Available placeholders:\n");
        newConfig.append("#   %server%   - Replaced with the target server name\n");
        newConfig.append("#   %player%   - Replaced with the player's name\n");
        newConfig.append("#   %position% - The player's position in the queue\n");
        newConfig.append("#   %total%    - The total number of players in the queue\n");
        newConfig.append("#\n");
        newConfig.append("# NOTE: Placeholders only work in messages that reference them.\n");
        newConfig.append("#       Using an unsupported placeholder will leave the raw\n");
        newConfig.append("#       text in the message.\n");
        newConfig.append("messages:\n");
        newConfig.append("\n");
        newConfig.append("  # Shown when a player is successfully connected to a lobby.\n");
        // Message values are wrapped in double quotes so text starting with '&' or containing ':'
        // stays a YAML string; escapeQuoted keeps any '"' or '\' in the text.
        newConfig.append("  connect-lobby: \"").append(escapeQuoted(oldAdapter.getString("messages.connect-lobby", "&aConnecting you to lobby &e%server%&a..."))).append("\"\n");
        // Each message keeps the old file's text when present, and otherwise takes the same
        // default that applyMessageDefaults supplies.
        newConfig.append("\n");
        newConfig.append("  # Shown when a player is sent to a limbo server.\n");
        newConfig.append("  connect-limbo: \"").append(escapeQuoted(oldAdapter.getString("messages.connect-limbo", "&eConnecting you to limbo server &7%server%&e..."))).append("\"\n");
        newConfig.append("\n");
        newConfig.append("  # Shown when a player is kicked and moved to a fallback lobby.\n");
        newConfig.append("  fallback-lobby: \"").append(escapeQuoted(oldAdapter.getString("messages.fallback-lobby", "&eThe server you were on became unavailable. Moving you to &a%server%&e..."))).append("\"\n");
        newConfig.append("\n");
        newConfig.append("  # Shown when a player is kicked and moved to a fallback limbo.\n");
        newConfig.append("  fallback-limbo: \"").append(escapeQuoted(oldAdapter.getString("messages.fallback-limbo", "&cAll lobbies are full or unavailable. Moving you to limbo &7%server%&c..."))).append("\"\n");
        newConfig.append("\n");
        newConfig.append("  # -----------------------------------------------------------\n");
        newConfig.append("  # Error / Status Messages\n");
        newConfig.append("  # -----------------------------------------------------------\n");
        newConfig.append("  no-lobby-available: \"").append(escapeQuoted(oldAdapter.getString("messages.no-lobby-available", "&cNo lobby servers are currently available. Please try again later."))).append("\"\n");
        newConfig.append("  no-limbo-available: \"").append(escapeQuoted(oldAdapter.getString("messages.no-limbo-available", "&cNo limbo servers are currently available. Please try again later."))).append("\"\n");
        newConfig.append("  no-server-available: \"").append(escapeQuoted(oldAdapter.getString("messages.no-server-available", "&cNo servers are currently available. Please try again later."))).append("\"\n");
        newConfig.append("  server-not-found: \"").append(escapeQuoted(oldAdapter.getString("messages.server-not-found", "&cThe target server could not be found."))).append("\"\n");
        newConfig.append("  already-connecting: \"").append(escapeQuoted(oldAdapter.getString("messages.already-connecting", "&cYou are already being connected to a server."))).append("\"\n");
        newConfig.append("  command-player-only: \"").append(escapeQuoted(oldAdapter.getString("messages.command-player-only", "&cThis command can only be used by players."))).append("\"\n");
        newConfig.append("  already-in-lobby: \"").append(escapeQuoted(oldAdapter.getString("messages.already-in-lobby", "&cYou are already connected to a lobby server."))).append("\"\n");
        newConfig.append("\n");
        newConfig.append("  # -----------------------------------------------------------\n");
        newConfig.append("  # Queue Messages\n");
        newConfig.append("  # -----------------------------------------------------------\n");
        newConfig.append("  # These messages are sent automatically by the queue system.\n");
        // Queue messages keep their %position% and %total% placeholders in the written text;
        // getMessage replaces them when the caller passes those pairs.
        newConfig.append("  queue-position: \"").append(escapeQuoted(oldAdapter.getString("messages.queue-position", "&eYou are in position &c%position% &eof &c%total% &ein the queue."))).append("\"\n");
        newConfig.append("  queue-join: \"").append(escapeQuoted(oldAdapter.getString("messages.queue-join", "&cAll lobbies are full. You have been added to the queue."))).append("\"\n");
        newConfig.append("  queue-waiting: \"").append(escapeQuoted(oldAdapter.getString("messages.queue-waiting", "&eYou are in the queue. Position: &c%position%&e of &c%total%&e. Please wait..."))).append("\"\n");
        newConfig.append("  lobby-available: \"").append(escapeQuoted(oldAdapter.getString("messages.lobby-available", "&aA lobby is now available! Connecting you to &e%server%&a..."))).append("\"\n");
        
        // The rewrite replaces the whole file in one Files.write call, truncating the old
        // contents. Anything in the old file under keys not copied above, and all of its own
        // comments, is not kept.
        Files.write(configFile.toPath(), newConfig.toString().getBytes());
        proxyAdapter.getLogger().info("Config updated successfully");
    }
    
    // Escapes backslashes and double quotes for a value written inside double quotes.
    private static String escapeQuoted(String value) {
        // Backslashes are doubled before quotes are escaped. Example: the text a\b"c becomes
        // a\\b\"c; with the steps swapped it would become a\\b\\"c, where the quote ends the YAML
        // string early.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    
    /**
     * Copies every setting out of configAdapter and assumes load has already run on that adapter.
     * Each value has a default, so a key missing from the file never leaves a field unset.
     */
    private void parseConfig() {
        // Mode text goes to the strategy enums' fromString, whose handling of unknown names
        // decides what a misspelled mode becomes.
        lobbyStrategy = LobbyStrategy.fromString(configAdapter.getString("modes.lobby-mode", "ROUND_ROBIN"));
        limboStrategy = LimboStrategy.fromString(configAdapter.getString("modes.limbo-mode", "FALLBACK"));
        
        // Lists are taken as the adapter returns them, with no trimming, case folding or removal
        // of duplicates.
        lobbyServers = configAdapter.getStringList("lobbies.servers");
        limboServers = configAdapter.getStringList("limbos.servers");
        
        // A missing key may come back as null; swapping in an empty list keeps these fields
        // non-null once any load has finished.
        if (lobbyServers == null) lobbyServers = Collections.emptyList();
        if (limboServers == null) limboServers = Collections.emptyList();
        
        // Each int falls back to its second argument when the key is absent; these numbers match
        // the ones loadDefaults uses.
        healthCheckInterval = configAdapter.getInt("settings.health-check-interval", 30);
        failedServerRetrySeconds = configAdapter.getInt("settings.failed-server-retry-seconds", 60);
        attemptExpirySeconds = configAdapter.getInt("settings.attempt-expiry-seconds", 30);
        queueDispatchInterval = configAdapter.getInt("settings.queue-dispatch-interval", 2000);
        queueWaitingInterval = configAdapter.getInt("settings.queue-waiting-interval", 5000);
        dispatchAttemptThreshold = configAdapter.getInt("queue.dispatch-attempt-threshold", 1);
        // Only text equal to true, ignoring case, enables debug; any other text, including an
        // empty value, leaves it off.
        debug = configAdapter.getString("settings.debug", "false").equalsIgnoreCase("true");
        
        // Both fallbacks default to true when the key is absent; text other than true, ignoring
        // case, disables them.
        fallbackToLobbyEnabled = configAdapter.getString("fallback.fallback-to-lobby-enabled", "true").equalsIgnoreCase("true");
        fallbackToLimboEnabled = configAdapter.getString("fallback.fallback-to-limbo-enabled", "true").equalsIgnoreCase("true");
        // The key is read under fallback.servers-fallback-disabled, matching the nesting that both
        // generated layouts write.
        serversFallbackMode = configAdapter.getString("fallback.servers-fallback-disabled.mode", "deny");
        serversFallbackList = configAdapter.getStringList("fallback.servers-fallback-disabled.servers");
        kickMessageNoFallback = configAdapter.getStringList("fallback.kick-message-nofallback");
        
        // Same null-to-empty rule as the server lists.
        if (serversFallbackList == null) serversFallbackList = Collections.emptyList();
        if (kickMessageNoFallback == null) kickMessageNoFallback = Collections.emptyList();
        
        // Both maps are refilled only after every scalar field is set; an exception in either
        // lands in loadConfig's catch block.
        loadMessages();
        loadServerLimits();
    }
    
    /**
     * Rebuilds the message map from the file's messages section, then fills in built-in texts for
     * any key the file lacks or leaves empty.
     */
    private void loadMessages() {
        // Clearing first means a key removed from the file since the last load does not linger;
        // the built-in keys get their defaults back below.
        messages.clear();
        
        Map<String, Object> messagesSection = configAdapter.getSection("messages");
        if (messagesSection != null) {
            // Keys outside the built-in set are kept too and can be fetched through getMessage.
            for (Map.Entry<String, Object> entry : messagesSection.entrySet()) {
                // A key with no value is skipped, so it falls to the default. A non-text value is
                // stored through toString; a numeric 5, for example, becomes the text 5.
                if (entry.getValue() != null) {
                    messages.put(entry.getKey(), entry.getValue().toString());
                }
            }
        }
        
        applyMessageDefaults();
    }
    
    /**
     * Supplies the 15 built-in templates, the same texts the default file writes, through
     * addDefaultMessage so values already loaded are kept. loadMessages and loadDefaults both call
     * it.
     */
    private void applyMessageDefaults() {
        addDefaultMessage("connect-lobby", "&aConnecting you to lobby &e%server%&a...");
        addDefaultMessage("connect-limbo", "&eConnecting you to limbo server &7%server%&e...");
        addDefaultMessage("fallback-lobby", "&eThe server you were on became unavailable. Moving you to &a%server%&e...");
        addDefaultMessage("fallback-limbo", "&cAll lobbies are full or unavailable. Moving you to limbo &7%server%&c...");
        addDefaultMessage("no-lobby-available", "&cNo lobby servers are currently available. Please try again later.");
        addDefaultMessage("no-limbo-available", "&cNo limbo servers are currently available. Please try again later.");
        addDefaultMessage("no-server-available", "&cNo servers are currently available. Please try again later.");
        addDefaultMessage("server-not-found", "&cThe target server could not be found.");
        addDefaultMessage("already-connecting", "&cYou are already being connected to a server.");
        addDefaultMessage("command-player-only", "&cThis command can only be used by players.");
        addDefaultMessage("already-in-lobby", "&cYou are already connected to a lobby server.");
        addDefaultMessage("queue-position", "&eYou are in position &c%position% &eof &c%total% &ein the queue.");
        addDefaultMessage("queue-join", "&cAll lobbies are full. You have been added to the queue.");
        addDefaultMessage("queue-waiting", "&eYou are in the queue. Position: &c%position%&e of &c%total%&e. Please wait...");
        addDefaultMessage("lobby-available", "&aA lobby is now available! Connecting you to &e%server%&a...");
    }
    
    private void addDefaultMessage(String key, String defaultValue) {
        // A key counts as unset when absent, null or the empty string; whitespace-only text counts
        // as set and is kept.
        if (!messages.containsKey(key) || messages.get(key) == null || messages.get(key).isEmpty()) {
            messages.put(key, defaultValue);
        }
    }
    
    /**
     * Rebuilds serverMaxPlayers from settings.server-limits.
     */
    private void loadServerLimits() {
        // Clearing first removes servers dropped from the file since the last load; a missing
        // section therefore leaves the map empty.
        serverMaxPlayers.clear();
        
        Map<String, Object> limitsSection = configAdapter.getSection("settings.server-limits");
        if (limitsSection != null) {
            for (Map.Entry<String, Object> entry : limitsSection.entrySet()) {
                // Only YAML numbers are taken. A quoted value such as '100' is a string and is
                // skipped, and that server then reads as -1 through getServerMaxPlayers.
                if (entry.getValue() instanceof Number) {
                    // Keys are lower-cased so Lobby1 and lobby1 address the same entry; if both
                    // appear, the one the section yields later overwrites the other. intValue cuts
                    // a fractional value to its whole part, so 99.9 stores 99.
                    serverMaxPlayers.put(entry.getKey().toLowerCase(), ((Number) entry.getValue()).intValue());
                }
            }
        }
    }
    
    /**
     * Used when loading fails. Sets every scalar and list field to the same numbers, flags and
     * modes that parseConfig uses as key defaults.
     */
    private void loadDefaults() {
        lobbyStrategy = LobbyStrategy.ROUND_ROBIN;
        limboStrategy = LimboStrategy.FALLBACK;
        // Empty server lists mean nothing is configured for routing; Collections.emptyList() is
        // immutable, so callers cannot add to it.
        lobbyServers = Collections.emptyList();
        limboServers = Collections.emptyList();
        healthCheckInterval = 30;
        failedServerRetrySeconds = 60;
        attemptExpirySeconds = 30;
        queueDispatchInterval = 2000;
        queueWaitingInterval = 5000;
        dispatchAttemptThreshold = 1;
        debug = false;
        fallbackToLobbyEnabled = true;
        fallbackToLimboEnabled = true;
        serversFallbackMode = "deny";
        serversFallbackList = Collections.emptyList();
        kickMessageNoFallback = Collections.emptyList();
        // The version is reported as current, since no file was read to say otherwise.
        configVersion = CURRENT_CONFIG_VERSION;
        
        // The maps are not cleared here. messages keeps what an earlier successful load stored and
        // only gains defaults for missing or empty keys, and serverMaxPlayers keeps its earlier
        // entries unless loadServerLimits cleared it before the failure.
        applyMessageDefaults();
    }
    
    /**
     * Returns null if loadConfig has not run yet.
     */
    public LobbyStrategy getLobbyStrategy() {
        return lobbyStrategy;
    }
    
    public LimboStrategy getLimboStrategy() {
        return limboStrategy;
    }
    
    /**
     * Never null: before the first load it returns an empty list instead of the unset field.
     */
    public List<String> getLobbyServers() {
        return lobbyServers != null ? lobbyServers : Collections.emptyList();
    }
    
    public List<String> getLimboServers() {
        return limboServers != null ? limboServers : Collections.emptyList();
    }
    
    /**
     * Like the other int getters, this returns 0 before the first load and the parsed or default
     * value afterwards.
     */
    public int getHealthCheckInterval() {
        return healthCheckInterval;
    }
    
    public int getFailedServerRetrySeconds() {
        return failedServerRetrySeconds;
    }
    
    public int getAttemptExpirySeconds() {
        return attemptExpirySeconds;
    }
    
    public int getQueueDispatchInterval() {
        return queueDispatchInterval;
    }
    
    public int getQueueWaitingInterval() {
        return queueWaitingInterval;
    }
    
    public int getDispatchAttemptThreshold() {
        return dispatchAttemptThreshold;
    }
    
    /**
     * False before the first load, and false after a load unless the file's debug text is true.
     */
    public boolean isDebug() {
        return debug;
    }
    
    public boolean isFallbackToLobbyEnabled() {
        return fallbackToLobbyEnabled;
    }
    
    public boolean isFallbackToLimboEnabled() {
        return fallbackToLimboEnabled;
    }
    
    /**
     * Returns the mode exactly as loaded, so Deny stays Deny and callers comparing it see the
     * original case. The deny fallback only covers the time before the first load.
     */
    public String getServersFallbackMode() {
        return serversFallbackMode != null ? serversFallbackMode : "deny";
    }
    
    /**
     * Never null, for the same reason as the server list getters.
     */
    public List<String> getServersFallbackList() {
        return serversFallbackList != null ? serversFallbackList : Collections.emptyList();
    }
    
    public List<String> getKickMessageNoFallback() {
        return kickMessageNoFallback != null ? kickMessageNoFallback : Collections.emptyList();
    }
    
    /**
     * Returns the configured limit for a server, matching the name without regard to case.
     */
    public int getServerMaxPlayers(String serverName) {
        if (serverName == null) return -1;
        // A null name and a server absent from server-limits both give -1, the same value an
        // explicit -1 entry gives, so a caller cannot tell them apart. Example: with Lobby1: 50 in
        // the file, getServerMaxPlayers("LOBBY1") returns 50.
        return serverMaxPlayers.getOrDefault(serverName.toLowerCase(), -1);
    }
    
    /**
     * Returns the stored template with no substitution, or empty text for an unknown key or before
     * any load. A call with only a key resolves to this overload, not the varargs one, because
     * Java prefers a match that needs no varargs.
     */
    public String getMessage(String key) {
        return messages.getOrDefault(key, "");
    }
    
    // Placeholders are passed as alternating pairs: placeholder, value, placeholder, value, ...
    public String getMessage(String key, String... placeholders) {
        // An unknown key yields empty text, so the pairs are never scanned for it.
        String message = messages.getOrDefault(key, "");
        
        if (message.isEmpty()) {
            return "";
        }
        
        // Pairs are read two at a time, and a trailing placeholder with no value is ignored.
        // Replacement is literal and hits every occurrence, and it runs in argument order, so a
        // value that contains a later pair's placeholder text is replaced by that later pair too.
        for (int i = 0; i < placeholders.length; i += 2) {
            if (i + 1 < placeholders.length) {
                String placeholder = placeholders[i];
                String value = placeholders[i + 1];
                // A null value becomes empty text; the placeholder itself must not be null, since
                // String.replace rejects a null target. Example: queue-position with "%position%",
                // "3", "%total%", "10" yields "&eYou are in position &c3 &eof &c10 &ein the
                // queue."
                message = message.replace(placeholder, value != null ? value : "");
            }
        }
        
        return message;
    }
    
    /**
     * Checks membership in the limbo list ignoring case, regardless of the limbo strategy; a null
     * name is never a member, and null list entries are skipped.
     */
    public boolean isFallbackLimboServer(String serverName) {
        if (serverName == null) return false;
        return getLimboServers().stream().anyMatch(s -> s != null && s.equalsIgnoreCase(serverName));
    }
    
    /**
     * Builds the full first-run file: every key with its default value, each after the comment
     * block an admin reads. The section order, comments and defaults mirror updateConfig, so a key
     * added to one must be added to the other or new and upgraded installs will differ.
     */
    private String getDefaultConfigContent() {
        StringBuilder sb = new StringBuilder();
        sb.append("# ============================================================\n");
        sb.append("# LobbyLimboManager Configuration\n");
        sb.append("# ============================================================\n");
        sb.append("# This file controls how players are routed between lobby and\n");
        sb.append("# limbo servers on BungeeCord, Waterfall, and Velocity proxies.\n");
        sb.append("#\n");
        sb.append("# IMPORTANT: Server names listed below must match the names\n");
        sb.append("# defined in your proxy configuration EXACTLY.\n");
        sb.append("# They are NOT case-sensitive in this file, but must exist.\n");
        sb.append("# ============================================================\n");
        sb.append("\n");
        sb.append("# -----------------------------------------------------------\n");
        sb.append("# Config Version\n");
        sb.append("# -----------------------------------------------------------\n");
        sb.append("# This value is managed by the plugin. Do not modify it.\n");
        sb.append("# Changing it may reset your configuration on next reload.\n");
        // A new file starts at the current version, so the load that follows never sends it
        // through updateConfig.
        sb.append("config-version: ").append(CURRENT_CONFIG_VERSION).append("\n");
        sb.append("\n");
        sb.append("# ============================================================\n");
        sb.append("# LOBBY SERVERS\n");
        sb.append("# ============================================================\n");
        sb.append("# List all lobby servers that players can be sent to.\n");
        sb.append("# These are the main servers players join when logging in or\n");
        sb.append("# being recovered from a kick.\n");
        sb.append("#\n");
        sb.append("# NOTE: Names MUST match the servers defined in your proxy\n");
        sb.append("#       configuration (e.g. BungeeCord config.yml or Velocity\n");
        sb.append("#       velocity.toml). The plugin looks up servers by these\n");
        sb.append("#       names at runtime.\n");
        sb.append("lobbies:\n");
        sb.append("  servers:\n");
        // These sample names are the same ones updateConfig writes for a missing or empty lobby
        // list.
        sb.append("    - lobby1\n");
        sb.append("    - lobby2\n");
        sb.append("    - lobby3\n");
        sb.append("\n");
        sb.append("# ============================================================\n");
        sb.append("# LIMBO SERVERS\n");
        sb.append("# ============================================================\n");
        sb.append("# Limbo servers are lightweight holding servers used when no\n");
        sb.append("# lobbies are available or a player is queued.\n");
        sb.append("#\n");
        sb.append("# NOTE: A server listed here should NOT also be listed under\n");
        sb.append("#       lobbies. The plugin will ignore overlapping names in\n");
        sb.append("#       limbo selection.\n");
        sb.append("limbos:\n");
        sb.append("  servers:\n");
        sb.append("    - limbo1\n");
        sb.append("    - limbo2\n");
        sb.append("\n");
        sb.append("# ============================================================\n");
        sb.append("# SELECTION MODES\n");
        sb.append("# ============================================================\n");
        sb.append("# Controls how the plugin chooses which server to send a\n");
        sb.append("# player to.\n");
        sb.append("modes:\n");
        sb.append("\n");
        sb.append("  # Lobby Selection Mode\n");
        sb.append("  # --------------------\n");
        sb.append("  # Determines how a lobby is chosen when a player needs one.\n");
        sb.append("  #\n");
        sb.append("  # Valid values:\n");
        sb.append("  #   ROUND_ROBIN   - Cycles through lobbies in order.\n");
        sb.append("  #                   Example: lobby1 -> lobby2 -> lobby3 -> lobby1\n");
        sb.append("  #   RANDOM        - Picks a random available lobby.\n");
        sb.append("  #   LEAST_PLAYERS - Picks the lobby with the lowest player\n");
        sb.append("  #                   count at that moment.\n");
        sb.append("  lobby-mode: ROUND_ROBIN\n");
        sb.append("\n");
        sb.append("  # Limbo Selection Mode\n");
        sb.append("  # --------------------\n");
        sb.append("  # Determines how a limbo server is chosen.\n");
        sb.append("  #\n");
        sb.append("  # Valid values:\n");
        sb.append("  #   FALLBACK    - Limbos are ONLY used when no lobby is\n");
        sb.append("  #                 available. This is the recommended default.\n");
        sb.append("  #   ROUND_ROBIN - Rotates through limbo servers independently.\n");
        sb.append("  #   STANDALONE  - Limbo servers are never used automatically.\n");
        sb.append("  #                 They must be targeted manually.\n");
        sb.append("  limbo-mode: FALLBACK\n");
        sb.append("\n");
        sb.append("# ============================================================\n");
        sb.append("# FALLBACK SETTINGS\n");
        sb.append("# ============================================================\n");
        sb.append("# Controls what happens when a player is kicked from a server.\n");
        sb.append("#\n");
        sb.append("# Fallback Flow (in order):\n");
        sb.append("#   1. If kick message contains a no-fallback keyword, the\n");
        sb.append("#      player is disconnected (no recovery attempted).\n");
        sb.append("#   2. If fallback-to-lobby is enabled, the plugin tries to\n");
        sb.append("#      find another available lobby.\n");
        sb.append("#   3. If no lobby is available and fallback-to-limbo is\n");
        sb.append("#      enabled, the player is sent to a limbo server.\n");
        sb.append("#   4. If nothing is available, the kick proceeds normally.\n");
        sb.append("fallback:\n");
        sb.append("\n");
        sb.append("  # Enable fallback to another lobby when a player is kicked.\n");
        sb.append("  # Set to false if you want kicked players to disconnect\n");
        sb.append("  # instead of being moved to another lobby.\n");
        sb.append("  fallback-to-lobby-enabled: true\n");
        sb.append("\n");
        sb.append("  # Enable fallback to limbo when no lobbies are available.\n");
        sb.append("  # If both this and fallback-to-lobby are false, kicked\n");
        sb.append("  # players will simply be disconnected.\n");
        sb.append("  fallback-to-limbo-enabled: true\n");
        sb.append("\n");
        sb.append("  # Server Fallback Control\n");
        sb.append("  # --------------------\n");
        sb.append("  # Controls which servers are allowed to trigger fallback.\n");
        sb.append("  #\n");
        sb.append("  # Mode: allow\n");
        sb.append("  #   Only servers listed below PLUS all lobby servers can\n");
        sb.append("  #   trigger fallback. All other servers will disconnect\n");
        sb.append("  #   players on kick.\n");
        sb.append("  #\n");
        sb.append("  # Mode: deny\n");
        sb.append("  #   Servers listed below will NEVER trigger fallback.\n");
        sb.append("  #   All other servers (including lobbies) will trigger\n");
        sb.append("  #   fallback normally.\n");
        sb.append("  servers-fallback-disabled:\n");
        sb.append("    mode: deny\n");
        sb.append("    servers:\n");
        // creative is the single sample entry; updateConfig writes no entry here when the old list
        // is missing or empty.
        sb.append("      - creative\n");
        sb.append("\n");
        sb.append("  # Kick Message No-Fallback Keywords\n");
        sb.append("  # ---------------------------------\n");
        sb.append("  # If a kick message contains any of these keywords (case\n");
        sb.append("  # insensitive), the plugin will NOT attempt fallback.\n");
        sb.append("  # This is useful for bans, manual kicks, or anti-cheat\n");
        sb.append("  # disconnects where moving the player is undesirable.\n");
        sb.append("  #\n");
        sb.append("  # Examples of common keywords:\n");
        sb.append("  #   banned      - Prevents banned players from rejoining\n");
        sb.append("  #   kicked by   - Prevents staff kicks from triggering fallback\n");
        sb.append("  #   timed out   - Connection issues usually don't need fallback\n");
        sb.append("  kick-message-nofallback:\n");
        sb.append("    - banned\n");
        sb.append("    - kicked by\n");
        sb.append("    - timed out\n");
        sb.append("    - disconnect.spam\n");
        sb.append("    - flying\n");
        sb.append("\n");
        sb.append("# ============================================================\n");
        sb.append("# QUEUE SETTINGS\n");
        sb.append("# ============================================================\n");
        sb.append("# When all lobbies are full, players are placed in a queue.\n");
        sb.append("# These settings control how and when they are released.\n");
        sb.append("queue:\n");
        sb.append("\n");
        sb.append("  # Dispatch Attempt Threshold\n");
        sb.append("  # --------------------------\n");
        sb.append("  # Number of consecutive successful health checks a lobby\n");
        sb.append("  # must pass before it is considered READY for queue dispatch.\n");
        sb.append("  #\n");
        sb.append("  # This works together with health-check-interval:\n");
        sb.append("  #   If health-check-interval = 30 and this value = 2,\n");
        sb.append("  #   a newly started lobby must be healthy for 60 seconds\n");
        sb.append("  #   before queued players are sent to it.\n");
        sb.append("  #\n");
        sb.append("  # WARNING: Setting this too low (e.g. 1) may send players to\n");
        sb.append("  #          lobbies that are still warming up, causing join\n");
        sb.append("  #          failures. Setting it too high delays recovery.\n");
        sb.append("  #\n");
        sb.append("  # Recommended: 1-3 for quick recovery, 3-5 for stability.\n");
        // A threshold of 1 matches the default in parseConfig and loadDefaults.
        sb.append("  dispatch-attempt-threshold: 1\n");
        sb.append("\n");
        sb.append("# ============================================================\n");
        sb.append("# GENERAL SETTINGS\n");
        sb.append("# ============================================================\n");
        sb.append("settings:\n");
        sb.append("\n");
        sb.append("  # Health Check Interval (seconds)\n");
        sb.append("  # -------------------------------\n");
        sb.append("  # How often the plugin pings all configured servers to check\n");
        sb.append("  # if they are online, full, or offline.\n");
        sb.append("  #\n");
        sb.append("  # Trade-off: Lower values detect crashes faster but increase\n");
        sb.append("  # network load. Higher values are lighter but slower to\n");
        sb.append("  # react.\n");
        sb.append("  #\n");
        sb.append("  # Recommended: 30 for small networks, 60 for large networks.\n");
        // These values equal the defaults parseConfig passes to getInt, so deleting one of these
        // lines from the file leaves the loaded value the same.
        sb.append("  health-check-interval: 30\n");
        sb.append("\n");
        sb.append("  # Failed Server Retry Interval (seconds)\n");
        sb.append("  # --------------------------------------\n");
        sb.append("  # When a server fails a health check, it is marked as failed\n");
        sb.append("  # and will not be selected for routing until this time has\n");
        sb.append("  # passed AND it passes a new health check.\n");
        sb.append("  #\n");
        sb.append("  # This prevents repeatedly sending players to a crashed\n");
        sb.append("  # server.\n");
        sb.append("  failed-server-retry-seconds: 60\n");
        sb.append("\n");
        sb.append("  # Attempt Expiry (seconds)\n");
        sb.append("  # ------------------------\n");
        sb.append("  # How long the plugin remembers that it already tried to\n");
        sb.append("  # send a specific player to a specific server.\n");
        sb.append("  #\n");
        sb.append("  # This prevents infinite loops: if a player fails to connect\n");
        sb.append("  # to lobby1, the plugin won't try lobby1 again for this\n");
        sb.append("  # duration. After expiry, it can be retried.\n");
        sb.append("  attempt-expiry-seconds: 30\n");
        sb.append("\n");
        sb.append("  # Queue Dispatch Interval (milliseconds)\n");
        sb.append("  # --------------------------------------\n");
        sb.append("  # Minimum time between queue processing cycles.\n");
        sb.append("  #\n");
        sb.append("  # Lower values move players faster but increase CPU usage.\n");
        sb.append("  # The plugin will still respect server capacity and readiness.\n");
        sb.append("  queue-dispatch-interval: 2000\n");
        sb.append("\n");
        sb.append("  # Queue Waiting Message Interval (milliseconds)\n");
        sb.append("  # -----------------------------------------------\n");
        sb.append("  # How often queued players receive a waiting message.\n");
        sb.append("  # Set to 0 to disable waiting messages entirely.\n");
        sb.append("  queue-waiting-interval: 5000\n");
        sb.append("\n");
        sb.append("  # Debug Mode\n");
        sb.append("  # ----------\n");
        sb.append("  # When enabled, the plugin prints detailed state transitions,\n");
        sb.append("  # routing decisions, and queue activity to the console.\n");
        sb.append("  #\n");
        sb.append("  # WARNING: This generates a LOT of output. Only enable when\n");
        sb.append("  #          troubleshooting. Disable for production.\n");
        sb.append("  debug: false\n");
        sb.append("\n");
        sb.append("  # Server Player Limits\n");
        sb.append("  # --------------------\n");
        sb.append("  # Defines the maximum number of players each server can hold.\n");
        sb.append("  # This is used to determine if a lobby is FULL and to decide\n");
        sb.append("  # how many queued players can be dispatched.\n");
        sb.append("  #\n");
        sb.append("  # Valid values for each server:\n");
        sb.append("  #   -1  = Unlimited. The server is never marked FULL.\n");
        sb.append("  #    0  = Auto-detect. The plugin pings the server to read\n");
        sb.append("  #         its max-player value (from server.properties or\n");
        sb.append("  #         the server's own configuration).\n");
        sb.append("  #   >0  = Fixed limit. The server is marked FULL when its\n");
        sb.append("  #         online player count reaches this number.\n");
        sb.append("  #\n");
        sb.append("  # Example: A survival server with 50 slots should be set to\n");
        sb.append("  #          50 so the plugin knows when it is full.\n");
        sb.append("  server-limits:\n");
        // Only lobby1 to lobby3 get limits; every other server reads as -1 from
        // getServerMaxPlayers until an entry is added for it.
        sb.append("    lobby1: 100\n");
        sb.append("    lobby2: 100\n");
        sb.append("    lobby3: 100\n");
        sb.append("\n");
        sb.append("# ============================================================\n");
        sb.append("# MESSAGES\n");
        sb.append("# ============================================================\n");
        sb.append("# All messages shown to players support Minecraft color codes\n");
        sb.append("# using the '&' symbol (e.g. &a = green, &c = red).\n");
        sb.append("#\n");
        sb.append("# Available placeholders:\n");
        sb.append("#   %server%   - Replaced with the target server name\n");
        sb.append("#   %player%   - Replaced with the player's name\n");
        sb.append("#   %position% - The player's position in the queue\n");
        sb.append("#   %total%    - The total number of players in the queue\n");
        sb.append("#\n");
        sb.append("# NOTE: Placeholders only work in messages that reference them.\n");
        sb.append("#       Using an unsupported placeholder will leave the raw\n");
        sb.append("#       text in the message.\n");
        sb.append("messages:\n");
        sb.append("\n");
        sb.append("  # Shown when a player is successfully connected to a lobby.\n");
        // The default texts are literal and contain no quotes or backslashes, so unlike
        // updateConfig they are written without escapeQuoted.
        sb.append("  connect-lobby: \"&aConnecting you to lobby &e%server%&a...\"\n");
        sb.append("\n");
        sb.append("  # Shown when a player is sent to a limbo server.\n");
        sb.append("  connect-limbo: \"&eConnecting you to limbo server &7%server%&e...\"\n");
        sb.append("\n");
        sb.append("  # Shown when a player is kicked and moved to a fallback lobby.\n");
        sb.append("  fallback-lobby: \"&eThe server you were on became unavailable. Moving you to &a%server%&e...\"\n");
        sb.append("\n");
        sb.append("  # Shown when a player is kicked and moved to a fallback limbo.\n");
        sb.append("  fallback-limbo: \"&cAll lobbies are full or unavailable. Moving you to limbo &7%server%&c...\"\n");
        sb.append("\n");
        sb.append("  # -----------------------------------------------------------\n");
        sb.append("  # Error / Status Messages\n");
        sb.append("  # -----------------------------------------------------------\n");
        sb.append("  no-lobby-available: \"&cNo lobby servers are currently available. Please try again later.\"\n");
        sb.append("  no-limbo-available: \"&cNo limbo servers are currently available. Please try again later.\"\n");
        sb.append("  no-server-available: \"&cNo servers are currently available. Please try again later.\"\n");
        sb.append("  server-not-found: \"&cThe target server could not be found.\"\n");
        sb.append("  already-connecting: \"&cYou are already being connected to a server.\"\n");
        sb.append("  command-player-only: \"&cThis command can only be used by players.\"\n");
        sb.append("  already-in-lobby: \"&cYou are already connected to a lobby server.\"\n");
        sb.append("\n");
        sb.append("  # -----------------------------------------------------------\n");
        sb.append("  # Queue Messages\n");
        sb.append("  # -----------------------------------------------------------\n");
        sb.append("  # These messages are sent automatically by the queue system.\n");
        sb.append("  queue-position: \"&eYou are in position &c%position% &eof &c%total% &ein the queue.\"\n");
        sb.append("  queue-join: \"&cAll lobbies are full. You have been added to the queue.\"\n");
        sb.append("  queue-waiting: \"&eYou are in the queue. Position: &c%position%&e of &c%total%&e. Please wait...\"\n");
        sb.append("  lobby-available: \"&aA lobby is now available! Connecting you to &e%server%&a...\"\n");
        // The result is one string, which createDefaultConfig writes in a single call.
        return sb.toString();
    }
}

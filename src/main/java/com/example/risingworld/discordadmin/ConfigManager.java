/*
 * Loads the plugin's .properties files and saves them again so that comments, blank lines and key
 * order survive. Reading and migration go through the migration manager. After each load, the
 * file's lines and the line index of every key are cached per filename. A later save rewrites only
 * the key lines, appends new keys and drops keys that are gone. A save for a filename with no
 * cached structure falls back to Properties.store, so a file should be loaded before it is saved.
 * The class also writes the default main, admins and mapping files, and copies mappings between
 * plain maps and Properties.
 */
package com.example.risingworld.discordadmin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manages plugin configuration files, preserving their structure
 * and updating properties selectively on save
 */
public class ConfigManager {
    /**
     * Directory against which every file name passed to this class is resolved.
     */
    private final String pluginPath;
    private final PluginLogger logger;
    /**
     * Built with the same path and logger, and handed this instance in the constructor, so both
     * objects refer to each other.
     */
    private final ConfigMigrationManager migrationManager;
    private final ConfigFormatVerifier formatVerifier;

    // Map to store file contents and line numbers by property for preserving structure
    private final Map<String, Map<String, Integer>> propertyLineMap = new LinkedHashMap<>();
    /**
     * Holds the lines of each file as last read or written, keyed by file name. The integers in
     * propertyLineMap index into this array. Both maps must describe the same snapshot, or a save
     * could overwrite the wrong line.
     */
    private final Map<String, String[]> fileContentsCache = new LinkedHashMap<>();

    /**
     * The migration manager receives this instance before formatVerifier is assigned on the last
     * line of the constructor.
     */
    public ConfigManager(String pluginPath, PluginLogger logger) {
        this.pluginPath = pluginPath;
        this.logger = logger;
        this.migrationManager = new ConfigMigrationManager(pluginPath, logger);
        this.migrationManager.setConfigManager(this);
        this.formatVerifier = new ConfigFormatVerifier(logger, pluginPath);
    }
    /**
     * Returns whatever the verifier reports, which loadMainConfig treats as "formatting was
     * restored". Without a verifier it returns false and nothing is checked.
     */
    public boolean checkAndFixConfigFormatting(Properties config) {
        if (formatVerifier != null) {
            return formatVerifier.verifyAndFixConfigFormatting(config);
        }
        return false;
    }
    /**
     * Loads config.properties, writing the full default template first if the file does not exist,
     * and then runs the formatting check on the loaded values.
     */
    public Properties loadMainConfig() {
        // The type "main" and the default creator are passed straight through to the migration
        // manager.
        Properties config = loadConfigWithStructure("config.properties", "main", true, this::createDefaultConfig);

        // Check and restore the file's formatting
        if (checkAndFixConfigFormatting(config)) {
            logger.info("Restored formatting in config.properties file");
        }

        return config;
    }

    /**
     * Load a configuration file and cache its structure
     *
     * @param filename Name of the config file
     * @param configType Type of configuration (e.g. main, admins, mappings)
     * @param createDefaultIfMissing Create default config if file doesn't exist
     * @param defaultCreator Function to create default config if needed
     * @return Loaded properties with preserved structure mapping
     */
    public Properties loadConfigWithStructure(String filename, String configType,
                                              boolean createDefaultIfMissing,
                                              BiConsumer<Properties, File> defaultCreator) {
        // Reading, default creation and migration are left to the migration manager. This method
        // only records the file's structure once that call returns.
        Properties config = migrationManager.loadAndMigrateConfig(
                filename, configType, createDefaultIfMissing, defaultCreator);

        // Build property line map for structure preservation
        cacheFileStructure(filename);
        // The structure cache is built from the file on disk, not from the returned Properties. A
        // key that only the migration step added in memory therefore has no line index until the
        // next save appends it.
        return config;
    }
    /**
     * Cache the structure of a file for selective property updates
     *
     * @param filename Name of the config file to cache
     */
    private void cacheFileStructure(String filename) {
        // If the file is missing, the method returns early and any entries already cached for this
        // name stay as they were.
        File configFile = new File(pluginPath, filename);
        if (!configFile.exists()) return;

        try {
            // Read file content and split into lines
            String content = new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8);
            // Accepts both \n and \r\n endings. String.split drops trailing empty strings, so
            // trailing blank lines are not kept. For example, "a=1\r\n\r\n" gives just ["a=1"],
            // and a later save writes the file without those blank lines.
            String[] lines = content.split("\\r?\\n");
            // The stored array is the same one that the line indexes below point into.
            fileContentsCache.put(filename, lines);

            // Map properties to line numbers
            Map<String, Integer> lineMap = new LinkedHashMap<>();
            // Group 1 is the raw key text: it starts with a character that is not '#', '=' or
            // whitespace, and runs lazily up to the spaces before the first '='. For "
            // status.updates.interval = 10" the key is "status.updates.interval". Comment lines
            // starting with '#', lines without '=', and lines that use ':' as separator get no
            // entry. The captured text keeps any backslash escapes, so "a\ b=1" is stored as "a\
            // b".
            Pattern propertyPattern = Pattern.compile("^\\s*([^#=\\s][^=]*?)\\s*=\\s*(.*)$");

            // Indexes are 0-based positions in the lines array cached above.
            for (int i = 0; i < lines.length; i++) {
                Matcher matcher = propertyPattern.matcher(lines[i]);
                if (matcher.matches()) {
                    String key = matcher.group(1);
                    // When a key appears twice, the later line overwrites the earlier index. Saves
                    // then update or drop only the last occurrence, and earlier duplicate lines
                    // stay in the file unchanged.
                    lineMap.put(key, i);
                }
            }

            // Replaces the whole map for this file, so keys deleted from the file since the last
            // cache lose their index.
            propertyLineMap.put(filename, lineMap);
            logger.debug("Cached structure of " + filename + " with " + lineMap.size() + " properties");
        } catch (IOException e) {
            // A read failure leaves fileContentsCache possibly updated but propertyLineMap holding
            // the older mapping only if the failure came after the put. In practice readAllBytes
            // fails first, so both stay unchanged.
            logger.log(Level.WARNING, "Failed to cache file structure for " + filename, e);
        }
    }

    /**
     * Save configuration while preserving the file structure using a more selective approach.
     * Existing properties are updated in place, new ones are appended, lines of properties no longer in
     * config are dropped, and the rest of the file is preserved.
     *
     * @param config Properties to save
     * @param filename Name of the file
     * @param comment Comment for the file
     */
    public void saveConfigPreservingStructure(Properties config, String filename, String comment) {
        // The same location that the File(parent, child) form elsewhere resolves to when
        // pluginPath is set.
        File configFile = new File(pluginPath + File.separator + filename);

        // Ensure parent directory exists
        if (!FileUtils.ensureParentDirectoryExists(configFile)) {
            // Nothing is written and no fallback is tried when the directory cannot be made.
            logger.severe("Failed to create parent directory for: " + configFile.getAbsolutePath());
            return;
        }

        // If we don't have a file structure cache, just use standard save
        if (!fileContentsCache.containsKey(filename) || !propertyLineMap.containsKey(filename)) {
            // Without cached lines and line indexes there is no structure to keep.
            // Properties.store writes every key in its own format and order, and existing comments
            // are lost.
            saveConfigSimple(config, configFile, comment);
            return;
        }

        // Every exception from here down to the write, backup copy included, lands in the catch
        // below and triggers the simple save.
        try {
            // Copy backup of existing file
            File backupFile = new File(configFile.getParentFile(), configFile.getName() + ".bak");
            // The .bak copy is replaced on each save, so it always holds the file as it was just
            // before this save.
            if (configFile.exists()) {
                Files.copy(
                        configFile.toPath(),
                        backupFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING
                );
            }

            // Get cached file structure
            String[] lines = fileContentsCache.get(filename);
            // Both values come from the last load or save of this filename, so their indexes
            // agree.
            Map<String, Integer> lineMap = propertyLineMap.get(filename);

            // Create a copy of lines to modify
            String[] updatedLines = lines.clone();

            // Process each property in the config
            Set<String> savedKeys = new HashSet<>();
            // Properties iteration order is not guaranteed, so keys that are appended at the end
            // come out in no fixed order.
            for (Map.Entry<Object, Object> entry : config.entrySet()) {
                // Keys are escaped before lookup because the cached keys are the raw escaped text
                // from the file. A key "a b" is looked up as "a\ b", which matches the line "a\
                // b=1".
                String key = escapeProperty(entry.getKey().toString(), true);
                // Only the value's leading blank is escaped. " x" becomes "\ x", and
                // Properties.load then keeps that space instead of trimming it.
                String value = escapeProperty(entry.getValue().toString(), false);

                // Skip config.version property
                if (key.equals("config.version")) {
                    // The version key is never rewritten, appended or dropped here, so the file
                    // keeps its version line exactly as it is on disk.
                    continue;
                }
                // Holds escaped keys, the same form as the lineMap keys, so the drop pass below
                // can compare them directly.
                savedKeys.add(key);

                // If property exists in file, update its line
                if (lineMap.containsKey(key)) {
                    // Indexes stay valid after earlier appends, because appending only adds slots
                    // at the end of the array.
                    int lineNumber = lineMap.get(key);
                    // The whole line is replaced, so surrounding spaces are dropped. For example,
                    // "  status.updates.interval = 10" becomes "status.updates.interval=15".
                    // Keys and values are escaped so Properties.load reads them back unchanged;
                    // the file is UTF-8, as it is loaded, so non-ASCII text stays as it is.
                    updatedLines[lineNumber] = key + "=" + value;
                } else {
                    // Property doesn't exist in file, append it at the end
                    String[] newLines = new String[updatedLines.length + 1];
                    // Each new key copies the array into one that is one slot longer. Five new
                    // keys on a 60-line file end with 65 lines, and every old index keeps pointing
                    // at the same line.
                    System.arraycopy(updatedLines, 0, newLines, 0, updatedLines.length);
                    // Appended entries get no comment or blank line before them; they simply
                    // follow the last line of the file.
                    newLines[updatedLines.length] = key + "=" + value;
                    updatedLines = newLines;
                }
            }

            // Drop the line of each key no longer in config (config.version stays), so a removed
            // entry is not loaded again
            for (Map.Entry<String, Integer> mapped : lineMap.entrySet()) {
                // Lines are marked null instead of removed, so the indexes of the other keys stay
                // correct until every key has been handled. For example, if the file has
                // "old.key=1" and config lacks it, that line is nulled while the comment lines
                // around it stay.
                if (!savedKeys.contains(mapped.getKey()) && !mapped.getKey().equals("config.version")) {
                    updatedLines[mapped.getValue()] = null;
                }
            }
            // Nulls are filtered out only now, after all the index-based writes, because removing
            // a line earlier would shift every later index.
            updatedLines = Arrays.stream(updatedLines).filter(Objects::nonNull).toArray(String[]::new);

            // Write the updated file
            try (FileWriter writer = new FileWriter(configFile, StandardCharsets.UTF_8)) {
                // Every line, including the last, ends with the platform separator. A file read
                // with \n endings is therefore written with \r\n on Windows.
                for (String line : updatedLines) {
                    writer.write(line + System.lineSeparator());
                }
            }

            // The cache then takes the written lines and is rebuilt from the file, so keys that
            // were appended get line indexes for the next save.
            logger.info("Configuration saved with preserved structure: " + filename);

            // Update the cache with the new content
            fileContentsCache.put(filename, updatedLines);
            // Also update the line mappings if new properties were added
            cacheFileStructure(filename);

        } catch (Exception e) {
            // After this fallback the cache is not refreshed, and it still holds the snapshot
            // taken before this save. If the backup copy succeeded, the .bak file has the earlier
            // text.
            logger.log(Level.SEVERE, "Error saving configuration with preserved structure: " + filename, e);

            // Fall back to simple save if there's an error
            saveConfigSimple(config, configFile, comment);
        }
    }

    /**
     * Escapes a key or value for a properties line so that Properties.load reads back the same
     * text: backslashes and line breaks always, a value's leading blank, a key's blanks and
     * separators.
     */
    static String escapeProperty(String text, boolean key) {
        // Works character by character. Empty input gives an empty result, and characters outside
        // ASCII pass through unchanged because the file is written as UTF-8.
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Line breaks become the two-character sequences \n and \r, so every entry stays on
            // one physical line and load turns them back into breaks.
            if (c == '\n') {
                escaped.append("\\n");
            } else if (c == '\r') {
                escaped.append("\\r");
            } else if (c == '\\' || " \t\f".indexOf(c) >= 0 && (key || i == 0)
                    || key && ("=:".indexOf(c) >= 0 || i == 0 && "#!".indexOf(c) >= 0)) {
                // Reached for a backslash anywhere, for a space, tab or form feed in a key or at
                // the start of a value, and in keys for '=' or ':' anywhere and '#' or '!' in
                // first place. Examples: key "a=b" becomes "a\=b", key "#k" becomes "\#k", and
                // value "x y" stays as it is.
                escaped.append('\\').append(c);
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Helper method to save Properties object to file without preserving structure
     */
    private void saveConfigSimple(Properties config, File configFile, String comment) {
        // The file is truncated and fully rewritten. store adds the comment and a timestamp line
        // at the top and applies its own escaping.
        try (FileOutputStream fos = new FileOutputStream(configFile)) {
            config.store(fos, comment);
            logger.info("Configuration saved (without structure preservation): " + configFile.getName());
        } catch (IOException e) {
            // Failures are only logged, so callers are never told that nothing was saved.
            logger.log(Level.SEVERE, "Error saving configuration: " + configFile.getName(), e);
        }
    }

    /**
     * Save configuration, falling back to a simple save on error
     */
    public void saveConfig(Properties config, String filename, String comment) {
        // The structure-preserving save catches its own write errors. This outer catch covers what
        // is thrown before that method's try block.
        try {
            // Use the selective property update method
            saveConfigPreservingStructure(config, filename, comment);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in saveConfig", e);
            // Fall back to a simple save if an error occurs
            File configFile = new File(pluginPath, filename);
            saveConfigSimple(config, configFile, comment);
        }
    }

    /**
     * Writes the commented template and then fills config with matching values, so the caller can
     * use the settings without reading the file again. Three keys set in memory here,
     * error.retry.max, error.retry.delay and error.log.verbose, have no line in the template, so a
     * later structure-preserving save appends them at the end of the file.
     */
    private void createDefaultConfig(Properties config, File configFile) {
        try {
            if (!FileUtils.ensureParentDirectoryExists(configFile)) {
                // Creation goes on after this warning, so the file write below may fail and be
                // caught at the end.
                logger.warning("Failed to create parent directories for config file. Using current directory instead.");
            }

            // Create an empty file
            FileUtils.createEmptyFile(configFile, logger);

            // Create a comprehensive, well-formatted config file
            try (FileWriter writer = new FileWriter(configFile, StandardCharsets.UTF_8)) {
                // File header
                writer.write("# Discord Admin Plugin Configuration v3.7\n");
                writer.write("# This file contains all configuration settings for the Discord Admin Plugin.\n");
                writer.write("# Settings are grouped by function for easier navigation.\n\n");

                // Discord integration
                writer.write("# =========================================================================\n");
                writer.write("# Discord Bot Configuration\n");
                writer.write("# =========================================================================\n");
                writer.write("# Required settings for Discord bot functionality\n");
                writer.write("# Your Discord bot token (required) - Get this from the Discord Developer Portal\n");
                // The token and the admin channel are left empty in both the file and memory, and
                // the user has to fill them in.
                writer.write("discord.token=\n\n");

                writer.write("# Discord channel ID for admin communications (required)\n");
                writer.write("discord.admin.channel=\n\n");

                writer.write("# Bot activity status shown in Discord (e.g. \"Watching Rising World\")\n");
                writer.write("discord.bot.activity=Watching Rising World\n\n");

                // Chat relay settings
                writer.write("# =========================================================================\n");
                writer.write("# Chat Relay Settings\n");
                writer.write("# =========================================================================\n");
                writer.write("# Configure communication between Discord and the game\n\n");

                writer.write("# Enable chat relay from game to Discord\n");
                writer.write("chat.relay.game_to_discord=true\n\n");

                writer.write("# Enable chat relay from Discord to game\n");
                writer.write("chat.relay.discord_to_game=true\n\n");

                writer.write("# Format for messages sent from Discord to game\n");
                writer.write("# Available placeholders: %author%, %message%\n");
                writer.write("chat.format.discord_to_game=[Discord] %author%: %message%\n\n");

                writer.write("# Format for messages sent from game to Discord\n");
                writer.write("# Available placeholders: %player%, %message%\n");
                writer.write("chat.format.game_to_discord=[Game] %player%: %message%\n\n");

                // Chat filter settings
                writer.write("# =========================================================================\n");
                writer.write("# Chat Filter Settings\n");
                writer.write("# =========================================================================\n");
                writer.write("# Configure filtering of inappropriate content in chat\n\n");

                writer.write("# Enable the chat filter (true/false)\n");
                writer.write("chat.filter.enabled=false\n\n");

                writer.write("# Comma-separated list of words to filter from chat\n");
                writer.write("chat.filter.words=badword1,badword2\n\n");

                // Status updates
                writer.write("# =========================================================================\n");
                writer.write("# Server Status Display Settings\n");
                writer.write("# =========================================================================\n");
                writer.write("# Configure how server status is displayed in Discord\n\n");

                writer.write("# Enable automatic status updates\n");
                writer.write("status.updates.enabled=true\n\n");

                writer.write("# Status update interval in minutes\n");
                writer.write("status.updates.interval=10\n\n");

                writer.write("# Embed colors for different server states (hex format)\n");
                writer.write("status.embed.online.color=#00FF00\n");
                writer.write("status.embed.offline.color=#FF0000\n");
                writer.write("status.embed.restart.color=#FFA500\n\n");

                writer.write("# Maximum number of players to display in status message\n");
                writer.write("status.embed.max_players=15\n\n");

                writer.write("# Show admin status in player list (true/false)\n");
                writer.write("status.embed.show_admin=false\n\n");

                writer.write("# Show player connection time in player list (true/false)\n");
                writer.write("status.embed.show_player_time=false\n\n");

                writer.write("# Always recreate status message on startup instead of reusing existing one (true/false)\n");
                writer.write("status.embed.recreate_on_startup=false\n\n");

                // Restart schedule
                writer.write("# =========================================================================\n");
                writer.write("# Automatic Restart Configuration\n");
                writer.write("# =========================================================================\n");
                writer.write("# Configure scheduled server restarts\n\n");

                writer.write("# Enable daily automatic restarts (true/false)\n");
                writer.write("restart.daily.enabled=true\n\n");

                writer.write("# Daily restart time in 24-hour format (HH:MM)\n");
                writer.write("restart.daily.time=04:00\n\n");

                writer.write("# Timezone for restart scheduling (e.g. UTC, America/New_York)\n");
                // Uses the JVM's default zone ID at creation time. The in-memory default below
                // calls the same method again.
                writer.write("restart.timezone=" + TimeZone.getDefault().getID() + "\n\n");

                writer.write("# Warning countdown in minutes before restart\n");
                writer.write("restart.countdown.minutes=30\n\n");

                writer.write("# Warning times in minutes (comma-separated)\n");
                writer.write("restart.warning.times=20,15,10,5,3,1\n\n");

                writer.write("# Prefix for restart warning messages\n");
                // The marker characters are written literally; the writer uses UTF-8, matching the
                // string set in memory further down.
                writer.write("restart.broadcast.prefix=⚠️ **SERVER RESTART**\n\n");

                writer.write("# Create backup before restart (true/false)\n");
                writer.write("restart.pre_shutdown.backup=true\n\n");

                writer.write("# Action to take when immediate restart is triggered: \"lock\" or \"kick\"\n");
                writer.write("restart.immediate_action=lock\n\n");

                // Get OS-specific restart command example
                String osName = System.getProperty("os.name").toLowerCase();
                writer.write("# Server restart command\n");
                // The same check is repeated for the in-memory value below, so the file and config
                // agree: an empty command on Windows, the bash example everywhere else.
                if (osName.contains("windows")) {
                    writer.write("# Windows example: start cmd /c start_server.bat\n");
                    writer.write("restart.command=\n\n");
                } else {
                    writer.write("# Linux example: bash -c \"./rwserver restart > /Home/RWserver/log/command_output.log 2>&1 &\"\n");
                    writer.write("restart.command=bash -c \"./rwserver restart > /Home/RWserver/log/command_output.log 2>&1 &\"\n\n");
                }

                // Message handling
                writer.write("# =========================================================================\n");
                writer.write("# Discord Message Management\n");
                writer.write("# =========================================================================\n");
                writer.write("# Configure how plugin messages are handled in Discord\n\n");

                writer.write("# Delay (in seconds) before deleting messages\n");
                writer.write("discord.message.delete.delay=300\n\n");

                writer.write("# Message deletion mode: \"always\", \"on_restart\", or \"never\"\n");
                writer.write("discord.message.delete.mode=always\n\n");

                writer.write("# Send notifications about errors (true/false)\n");
                writer.write("discord.error.notification.enabled=true\n\n");

                writer.write("# Send notification when plugin starts (true/false)\n");
                writer.write("discord.startup.notification=true\n\n");

                // Player management
                writer.write("# =========================================================================\n");
                writer.write("# Player Management\n");
                writer.write("# =========================================================================\n");
                writer.write("# Configure player connection settings\n\n");

                writer.write("# Enable logging of player connections (true/false)\n");
                writer.write("player.connection.log.enabled=true\n\n");

                writer.write("# Directory for player connection logs\n");
                writer.write("player.connection.log.directory=player_connections\n\n");

                writer.write("# Track time between player rejoins (true/false)\n");
                writer.write("player.rejoin.time.track=true\n\n");

                writer.write("# Enable player history tracking (true/false)\n");
                writer.write("player.history.enabled=true\n\n");

                writer.write("# Maximum number of notes per player\n");
                writer.write("player.history.max_notes=50\n\n");

                writer.write("# Enable welcome message for new players (true/false)\n");
                writer.write("player.welcome.message.enabled=true\n\n");

                writer.write("# Welcome message text (placeholder: %player%)\n");
                writer.write("player.welcome.message=Welcome to the server, %player%!\n\n");

                // Message format
                writer.write("# =========================================================================\n");
                writer.write("# Message Format Settings\n");
                writer.write("# =========================================================================\n");
                writer.write("# Format for various system messages\n\n");

                writer.write("# Player join message format (placeholder: %player%)\n");
                writer.write("message.join.format=\\uD83D\\uDFE2 **%player% joined the server**\n\n");

                writer.write("# Player leave message format (placeholder: %player%)\n");
                writer.write("message.leave.format=\\uD83D\\uDD34 **%player% left the server**\n\n");

                // Invite tracking
                writer.write("# =========================================================================\n");
                writer.write("# Discord Invite Management\n");
                writer.write("# =========================================================================\n");
                writer.write("# Configure automatic role assignments and Discord invites\n\n");

                writer.write("# Automatically assign roles based on invite used\n");
                writer.write("invite.auto_assign_role=true\n\n");

                writer.write("# Tracking window (in seconds) for invite usage detection\n");
                writer.write("invite.tracking_window=15\n\n");

                writer.write("# Discord welcome message for new members (placeholder: %user%)\n");
                writer.write("invite.welcome_message=Welcome, %user%! Join our game server with /link\n\n");

                writer.write("# Master switch to enable/disable Discord invites completely\n");
                writer.write("invite.enabled=true\n\n");

                writer.write("# Use dynamic invites with expiry (true) or permanent invites (false)\n");
                writer.write("invite.use_dynamic=false\n\n");

                writer.write("# Enable automatic Discord invite on player join (true/false)\n");
                writer.write("invite.auto_send_on_join=true\n\n");

                writer.write("# Default maximum uses for dynamic invites (0 for unlimited)\n");
                writer.write("invite.dynamic.max_uses=1\n\n");

                writer.write("# Default expiration hours for dynamic invites (0 for never)\n");
                writer.write("invite.dynamic.expiration_hours=24\n\n");

                writer.write("# Role ID to assign for dynamic invites (required)\n");
                writer.write("invite.dynamic.role_id=\n\n");

                // Backup settings
                writer.write("# =========================================================================\n");
                writer.write("# Backup Configuration\n");
                writer.write("# =========================================================================\n");
                writer.write("# Configure automatic backups\n\n");

                writer.write("# Directory for backups\n");
                writer.write("backup.directory=backups\n\n");

                writer.write("# Maximum number of backups to keep\n");
                writer.write("backup.max_count=10\n\n");

                // Logging settings
                writer.write("# =========================================================================\n");
                writer.write("# Plugin Logging\n");
                writer.write("# =========================================================================\n");
                writer.write("# Configure plugin logging behavior\n\n");

                writer.write("# Maximum number of log files to keep\n");
                writer.write("logs.max_files=30\n\n");

                writer.write("# Directory for log files\n");
                writer.write("logs.directory=logs\n\n");

                writer.write("# Log level (DEBUG, INFO, WARNING, SEVERE, CRITICAL)\n");
                writer.write("logs.level=INFO\n\n");

                writer.write("# Enable console output for debug logs (true/false)\n");
                writer.write("logs.console.debug=false\n\n");

                // Command cooldown settings
                writer.write("# =========================================================================\n");
                writer.write("# Command Cooldown Settings\n");
                writer.write("# =========================================================================\n");
                writer.write("# Configure cooldowns for commands to prevent spam\n\n");

                writer.write("# Enable command cooldowns (true/false)\n");
                writer.write("command.cooldown.enabled=false\n\n");

                writer.write("# Cooldown period in seconds\n");
                writer.write("command.cooldown.seconds=5\n\n");

                writer.write("# Enable command permissions (true/false)\n");
                writer.write("command.permissions.enabled=true\n\n");

                // Version
                writer.write("# =========================================================================\n");
                writer.write("# System Information\n");
                writer.write("# =========================================================================\n");
                writer.write("# Internal version tracking (do not modify)\n");
                // Written last without a trailing blank line. Structure-preserving saves never
                // touch this line.
                writer.write("config.version=3.7\n");
            }

            // Also set the properties in memory for immediate use
            config.setProperty("discord.token", "");
            config.setProperty("discord.admin.channel", "");
            config.setProperty("discord.message.delete.delay", "300");
            config.setProperty("discord.message.delete.mode", "always");
            config.setProperty("discord.error.notification.enabled", "true");
            config.setProperty("discord.bot.activity", "Watching Rising World");
            config.setProperty("discord.startup.notification", "true");
            config.setProperty("chat.relay.game_to_discord", "true");
            config.setProperty("chat.relay.discord_to_game", "true");
            config.setProperty("chat.format.discord_to_game", "[Discord] %author%: %message%");
            config.setProperty("chat.format.game_to_discord", "[Game] %player%: %message%");

            // Chat filter defaults
            config.setProperty("chat.filter.enabled", "false");
            config.setProperty("chat.filter.words", "badword1,badword2");

            // Restart parameters
            String osName = System.getProperty("os.name").toLowerCase();
            // Same OS test as for the template, so the two restart.command values match.
            if (osName.contains("windows")) {
                config.setProperty("restart.command", "");
            } else {
                config.setProperty("restart.command", "bash -c \"./rwserver restart > /Home/RWserver/log/command_output.log 2>&1 &\""); // Default path
            }
            config.setProperty("invite.enabled", "true");
            config.setProperty("invite.use_dynamic", "false");
            config.setProperty("invite.auto_send_on_join", "true");
            config.setProperty("invite.dynamic.max_uses", "1");
            config.setProperty("invite.dynamic.expiration_hours", "24");
            config.setProperty("invite.dynamic.role_id", "");
            config.setProperty("restart.daily.time", "04:00");
            config.setProperty("restart.daily.enabled", "true");
            config.setProperty("restart.countdown.minutes", "30");
            config.setProperty("restart.timezone", TimeZone.getDefault().getID());
            config.setProperty("restart.broadcast.prefix", "⚠️ **SERVER RESTART**");
            config.setProperty("restart.warning.times", "20,15,10,5,3,1");
            config.setProperty("restart.pre_shutdown.backup", "true");
            config.setProperty("restart.immediate_action", "lock");
            config.setProperty("backup.directory", "backups");
            config.setProperty("backup.max_count", "10");
            config.setProperty("status.updates.enabled", "true");
            config.setProperty("status.updates.interval", "10");
            config.setProperty("status.embed.online.color", "#00FF00");
            config.setProperty("status.embed.offline.color", "#FF0000");
            config.setProperty("status.embed.restart.color", "#FFA500");
            config.setProperty("status.embed.max_players", "15");
            config.setProperty("status.embed.show_admin", "false");
            config.setProperty("status.embed.show_player_time", "false");
            config.setProperty("status.embed.recreate_on_startup", "false");
            config.setProperty("error.retry.max", "3");
            config.setProperty("error.retry.delay", "1000");
            config.setProperty("error.log.verbose", "false");
            config.setProperty("logs.max_files", "30");
            config.setProperty("logs.directory", "logs");
            config.setProperty("logs.level", "INFO");
            config.setProperty("logs.console.debug", "false");
            config.setProperty("player.connection.log.enabled", "true");
            config.setProperty("player.connection.log.directory", "player_connections");
            config.setProperty("player.welcome.message.enabled", "true");
            config.setProperty("player.welcome.message", "Welcome to the server, %player%!");
            config.setProperty("player.rejoin.time.track", "true");
            config.setProperty("player.history.enabled", "true");
            config.setProperty("player.history.max_notes", "50");
            config.setProperty("command.permissions.enabled", "true");
            config.setProperty("command.cooldown.enabled", "false");
            config.setProperty("command.cooldown.seconds", "5");
            config.setProperty("invite.auto_assign_role", "true");
            config.setProperty("invite.tracking_window", "15");
            config.setProperty("invite.welcome_message", "Welcome, %user%! Join our game server with /link");
            config.setProperty("message.join.format", "🟢 **%player% joined the server**");
            config.setProperty("message.leave.format", "🔴 **%player% left the server**");
            // Set in memory too, although saves skip this key and keep the file's own version
            // line.
            config.setProperty("config.version", "3.7");

            // The cache call after these logs uses the fixed name config.properties, matching the
            // name loadMainConfig passes. loadConfigWithStructure caches the same file again after
            // the migration manager returns.
            logger.info("Default configuration created. Please edit the config.properties file.");
            logger.info("Note: You MUST update the restart.command property with the correct path for your system.");

            // Cache the new file structure
            cacheFileStructure("config.properties");

        } catch (Exception e) {
            // On failure config may hold none or only part of the defaults, and the file may be
            // partly written.
            logger.log(Level.SEVERE, "Error creating configuration", e);
        }
    }

    /**
     * Get the migration manager instance
     */
    public ConfigMigrationManager getMigrationManager() {
        return migrationManager;
    }

    /**
     * Helper to extract string property with default
     */
    public String getConfigString(Properties props, String key, String defaultValue) {
        // Returns defaultValue only when the key is absent. A present but empty value comes back
        // as "".
        return props.getProperty(key, defaultValue);
    }

    /**
     * Helper to extract integer property with default
     */
    public int getConfigInt(Properties props, String key, int defaultValue) {
        try {
            // The default is turned into a string and parsed back when the key is missing. A
            // present value such as "ten" or " 10" with a leading space fails to parse and also
            // yields the default, with a warning.
            return Integer.parseInt(props.getProperty(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            logger.warning("Invalid integer value for " + key + " in config, using default: " + defaultValue);
            return defaultValue;
        }
    }

    /**
     * Helper to extract boolean property with default
     */
    public boolean getConfigBoolean(Properties props, String key, boolean defaultValue) {
        String value = props.getProperty(key);
        if (value == null) return defaultValue;
        // parseBoolean returns true only for "true" in any letter case. A value such as "yes" or
        // "1" gives false rather than the default.
        return Boolean.parseBoolean(value);
    }

    // Admin configuration methods

    public Properties loadAuthorizedAdmins() {
        // Admin IDs are stored as keys with the value "true", in the same key=value form as the
        // main config.
        return loadConfigWithStructure("admins.properties", "admins",
                true, this::createDefaultAdmins);
    }

    private void createDefaultAdmins(Properties authorizedAdmins, File adminsFile) {
        try {
            if (FileUtils.ensureParentDirectoryExists(adminsFile)) {
                // Only the example entry is put in memory. The version line goes to the file
                // alone, and nothing is set if the directory cannot be created.
                authorizedAdmins.setProperty("example_discord_id", "true");
                try (FileWriter writer = new FileWriter(adminsFile)) {
                    writer.write("# Authorized Discord Admin IDs\n");
                    writer.write("# Add Discord IDs of admins below (one per line)\n");
                    // The template leaves a blank line before the example entry, and that blank
                    // line survives later structure-preserving saves.
                    writer.write("# Format: discord_id=true\n\n");
                    writer.write("example_discord_id=true\n");
                    writer.write("config.version=3.7\n");
                }
                logger.info("Default admins file created. Please edit the admins.properties file.");
            } else {
                logger.severe("Failed to create parent directories for admin file: " + adminsFile.getAbsolutePath());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error creating admins file", e);
        }
    }

    /**
     * A key removed from the Properties passed in has its line dropped from admins.properties,
     * while config.version stays.
     */
    public void saveAuthorizedAdmins(Properties authorizedAdmins) {
        saveConfigPreservingStructure(authorizedAdmins, "admins.properties", "Authorized Discord Admin IDs");
    }

    // Mapping methods

    public void loadDiscordMappings(Map<String, String> discordToGameMap) {
        // Entries are added to the caller's map without clearing it first. The logged count is
        // therefore the map's full size, earlier entries included.
        Properties discordMappings = loadConfigWithStructure("discord_mappings.properties", "mappings",
                true, this::createEmptyMappingsFile);

        // The version key is skipped because it is file metadata, not a Discord ID.
        for (String key : discordMappings.stringPropertyNames()) {
            if (!key.equals("config.version")) {  // Skip version property
                discordToGameMap.put(key, discordMappings.getProperty(key));
            }
        }
        logger.info("Loaded " + discordToGameMap.size() + " Discord to game account mappings.");
    }

    /**
     * A null key or value in the map makes Properties.setProperty throw before anything is
     * written, and the exception reaches the caller.
     */
    public void saveDiscordMappings(Map<String, String> discordToGameMap) {
        // Convert map to properties and use structure-preserving save
        Properties props = new Properties();
        // The Properties built here never holds config.version, so the file's version line is kept
        // by the save rule for that key.
        for (String key : discordToGameMap.keySet()) {
            String value = discordToGameMap.get(key);
            props.setProperty(key, value);
        }

        // Mappings still present in the map are rewritten, and the line of a mapping removed from
        // the map is dropped.
        saveConfigPreservingStructure(props, "discord_mappings.properties", "Discord ID to Game Username Mappings");
    }

    /**
     * As with the Discord mappings, the caller's map is added to without being cleared, and keys
     * read from the file overwrite matching entries.
     */
    public void loadPlayerUidMappings(Map<String, String> playerNameToUidMap) {
        Properties playerUidMappings = loadConfigWithStructure("player_uid_mappings.properties",
                "mappings", true, this::createEmptyMappingsFile);

        for (String key : playerUidMappings.stringPropertyNames()) {
            if (!key.equals("config.version")) {  // Skip version property
                playerNameToUidMap.put(key, playerUidMappings.getProperty(key));
            }
        }
        logger.info("Loaded " + playerNameToUidMap.size() + " player name to UID mappings.");
    }
    /**
     * Used for both mapping files. Only the file is written: a header naming the file, the
     * creation time in Date.toString form, and the version line.
     */
    private void createEmptyMappingsFile(Properties properties, File file) {
        try {
            // Ensure parent directory exists
            if (FileUtils.ensureParentDirectoryExists(file)) {
                try (FileWriter writer = new FileWriter(file)) {
                    writer.write("# " + file.getName() + " Mappings\n");
                    // The timestamp is for people reading the file. It is a comment line, so it
                    // gets no line index and is kept on every save.
                    writer.write("# Created on " + new Date() + "\n\n");
                    writer.write("config.version=3.7\n");
                }
                logger.info("Empty " + file.getName() + " file created.");
            } else {
                logger.severe("Failed to create parent directory for file: " + file.getAbsolutePath());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error creating " + file.getName() + " file", e);
        }
    }

    /**
     * As with the Discord mappings, a null name or UID in the map makes setProperty throw before
     * the file is touched.
     */
    public void savePlayerUidMappings(Map<String, String> playerNameToUidMap) {
        // Convert map to properties and use structure-preserving save
        Properties props = new Properties();
        for (String key : playerNameToUidMap.keySet()) {
            String value = playerNameToUidMap.get(key);
            props.setProperty(key, value);
        }

        // Same rule as the Discord mappings: entries missing from the map are dropped from the
        // file, and new ones are appended.
        saveConfigPreservingStructure(props, "player_uid_mappings.properties", "Player Name to UID Mappings");
    }

}

/*
 * Checks whether config.properties has lost its comment-and-divider layout and, if it has,
 * regenerates the whole file from the settings already loaded in memory.
 * verifyAndFixConfigFormatting is the entry point. It scans the file with hasProperFormatting, and
 * only when no known section title follows a divider does it copy the file to a backup and call
 * rewriteConfigWithProperFormatting. The rewrite emits a fixed template of sections, comments and
 * keys, taking each value from the passed Properties through getProperty, which falls back to a
 * built-in default and escapes the result. The backup has to come before the rewrite, because
 * opening the writer truncates the file, and both file names are resolved against the plugin path
 * given to the constructor.
 */
package com.example.risingworld.discordadmin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Verifies and restores config.properties formatting if comments and section
 * dividers get lost
 */
public class ConfigFormatVerifier {

    /**
     * Every status and error message goes here; the verify method reports its outcome only through
     * this logger and its boolean return value.
     */
    private final PluginLogger logger;
    /**
     * Directory that holds config.properties and its backup copy; both files are resolved against
     * it with new File(parent, name).
     */
    private final String pluginPath;

    // Section titles that mark a properly formatted config file
    private static final List<String> REQUIRED_SECTIONS = Arrays.asList(
            "Discord Bot Configuration",
            "Chat Relay Settings",
            "Server Status Display Settings",
            "Automatic Restart Configuration");

    /**
     * Matches a whole line that is a divider: one '#', optional spaces, at least ten '=' signs,
     * then optional trailing spaces. For example '# ==========' with ten signs matches, '#
     * =========' with nine does not, and '## ==========' does not because only one '#' may start
     * the line.
     */
    private static final Pattern SECTION_HEADER_PATTERN = Pattern.compile("^#\\s*={10,}\\s*$");

    /**
     * No file is touched here; all reading and writing happens when verifyAndFixConfigFormatting
     * is called.
     */
    public ConfigFormatVerifier(PluginLogger logger, String pluginPath) {
        this.logger = logger;
        this.pluginPath = pluginPath;
    }

    /**
     * Checks if the config file has proper formatting and restores it if needed
     * 
     * @param config The already-loaded properties (with current settings)
     * @return True if formatting was repaired, false if no repair was needed
     */
    public boolean verifyAndFixConfigFormatting(Properties config) {
        // The path is rebuilt on each call, so a file created or removed between calls is seen as
        // it currently stands.
        File configFile = new File(pluginPath, "config.properties");

        // An absent file is not created here; the method logs a warning and reports that nothing
        // was repaired.
        if (!configFile.exists()) {
            logger.warning("Config file not found, cannot check formatting");
            return false;
        }

        // Any Exception from reading, copying or writing is caught below, so callers get a false
        // result instead of an exception.
        try {
            // Check if file has proper formatting
            boolean needsReformatting = !hasProperFormatting(configFile);

            // Only a file with no recognised section title after a divider reaches this branch. A
            // file that passes the check is left untouched, even if some of its other sections or
            // comments are missing.
            if (needsReformatting) {
                logger.info("Config file has lost its formatting. Restoring format while preserving settings...");

                // Create backup of current unformatted file
                File backupFile = new File(pluginPath, "config.properties.unformatted.bak");
                // The copy must happen before the rewrite, because opening the FileWriter
                // truncates config.properties; if the rewrite then fails partway, the backup still
                // holds the previous contents. An earlier backup with the same name is replaced.
                FileUtils.copyFile(configFile, backupFile);
                logger.info("Created backup of unformatted config at: " + backupFile.getAbsolutePath());

                // Rewrite with proper formatting
                rewriteConfigWithProperFormatting(configFile, config);

                logger.info("Config file formatting has been restored");
                // True tells the caller that the file on disk was regenerated; the Properties
                // object itself is only read during the repair, never modified.
                return true;
            } else {
                // A file that passes the check is never opened for writing, and no backup is made.
                logger.debug("Config file has proper formatting");
                return false;
            }

        } catch (Exception e) {
            // Failures during the check, the backup copy or the rewrite are all logged here
            // together with the exception at SEVERE level.
            logger.log(Level.SEVERE, "Error verifying config formatting", e);
            return false;
        }
    }

    /**
     * Checks if the config file has the proper section dividers and structure
     */
    private boolean hasProperFormatting(File configFile) throws IOException {
        // The file is read and written as UTF-8, the charset it is loaded with, so the non-ASCII
        // defaults written below read back as they were.
        try (BufferedReader reader = new BufferedReader(new FileReader(configFile, StandardCharsets.UTF_8))) {
            // Lines are read one at a time until end of file, and the method returns as soon as a
            // matching section is found, so the rest of the file is not read.
            String line;
            while ((line = reader.readLine()) != null) {
                // Check for section headers using pattern matching
                if (SECTION_HEADER_PATTERN.matcher(line).matches()) {
                    // Get the next line to verify it's a section title
                    String nextLine = reader.readLine();
                    // A divider on the very last line has no title after it, so scanning ends and
                    // the method falls through to return false.
                    if (nextLine == null) {
                        break;
                    }

                    // If we find at least one of our expected sections, formatting is probably OK
                    for (String requiredSection : REQUIRED_SECTIONS) {
                        // The title line is consumed here, so it is never itself tested as a
                        // divider. Matching is by substring: a divider followed by '# Chat Relay
                        // Settings' passes, while one followed by '# Chat Filter Settings' does
                        // not and the loop moves on. A single matching section is enough to accept
                        // the whole file.
                        if (nextLine.contains(requiredSection)) {
                            return true;
                        }
                    }
                }
            }
        }

        // No expected section found after a divider, so the file needs reformatting
        return false;
    }

    /**
     * Rewrites the config file with proper formatting, preserving the current
     * settings
     */
    private void rewriteConfigWithProperFormatting(File configFile, Properties config) throws IOException {
        // Opening the writer empties the file at once. Try-with-resources flushes and closes it
        // after the last write, so the new contents are complete only when this block exits
        // normally.
        try (FileWriter writer = new FileWriter(configFile, StandardCharsets.UTF_8)) {
            // Write file header
            writer.write("# Discord Admin Plugin Configuration v3.7\n");
            // Only keys written in this method appear in the rewritten file. A new setting needs
            // its own comment and write line here, or it will be left out of config.properties the
            // next time formatting is repaired.
            writer.write("# This file contains all configuration settings for the Discord Admin Plugin.\n");
            // Each setting ends with '\n\n', giving one blank line between entries, while comment
            // lines end with a single '\n'.
            writer.write("# Settings are grouped by function for easier navigation.\n\n");

            // Discord Bot Configuration
            writer.write("# =========================================================================\n");
            // Each title in REQUIRED_SECTIONS is written directly after a divider line, which lets
            // a freshly rewritten file pass hasProperFormatting on the next run. If none of those
            // four titles followed a divider, every run would rewrite the file again.
            writer.write("# Discord Bot Configuration\n");
            writer.write("# =========================================================================\n");
            writer.write("# Required settings for Discord bot functionality\n");
            writer.write("# Your Discord bot token (required) - Get this from the Discord Developer Portal\n");
            // Values are escaped, so Properties.load reads the written text back as the same
            // string.
            writer.write("discord.token=" + getProperty(config, "discord.token", "") + "\n\n");

            writer.write("# Discord channel ID for admin communications (required)\n");
            // With an empty default, an absent key is still written, as 'discord.admin.channel='
            // with no value, so the key remains in the file for the user to fill in.
            writer.write("discord.admin.channel=" + getProperty(config, "discord.admin.channel", "") + "\n\n");

            writer.write("# Bot activity status shown in Discord (e.g. \"Watching Rising World\")\n");
            writer.write("discord.bot.activity=" + getProperty(config, "discord.bot.activity", "Watching Rising World")
                    + "\n\n");

            // Chat Relay Settings
            writer.write("# =========================================================================\n");
            writer.write("# Chat Relay Settings\n");
            writer.write("# =========================================================================\n");
            // Section descriptions end with '\n\n', so a blank line separates each description
            // from the first setting under it.
            writer.write("# Configure communication between Discord and the game\n\n");

            writer.write("# Enable chat relay from game to Discord\n");
            writer.write("chat.relay.game_to_discord=" + getProperty(config, "chat.relay.game_to_discord", "true")
                    + "\n\n");

            writer.write("# Enable chat relay from Discord to game\n");
            writer.write("chat.relay.discord_to_game=" + getProperty(config, "chat.relay.discord_to_game", "true")
                    + "\n\n");

            writer.write("# Format for messages sent from Discord to game\n");
            writer.write("# Available placeholders: %author%, %message%\n");
            writer.write("chat.format.discord_to_game="
                    + getProperty(config, "chat.format.discord_to_game", "[Discord] %author%: %message%") + "\n\n");

            writer.write("# Format for messages sent from game to Discord\n");
            writer.write("# Available placeholders: %player%, %message%\n");
            writer.write("chat.format.game_to_discord="
                    + getProperty(config, "chat.format.game_to_discord", "[Game] %player%: %message%") + "\n\n");

            // Chat Filter Settings
            writer.write("# =========================================================================\n");
            // Chat Filter Settings is not in REQUIRED_SECTIONS, so this divider and title on their
            // own would not satisfy the formatting check.
            writer.write("# Chat Filter Settings\n");
            writer.write("# =========================================================================\n");
            writer.write("# Configure filtering of inappropriate content in chat\n\n");

            writer.write("# Enable the chat filter (true/false)\n");
            writer.write("chat.filter.enabled=" + getProperty(config, "chat.filter.enabled", "false") + "\n\n");

            writer.write("# Comma-separated list of words to filter from chat\n");
            writer.write("chat.filter.words=" + getProperty(config, "chat.filter.words", "badword1,badword2") + "\n\n");

            // Server Status Display Settings
            writer.write("# =========================================================================\n");
            writer.write("# Server Status Display Settings\n");
            writer.write("# =========================================================================\n");
            writer.write("# Configure how server status is displayed in Discord\n\n");

            writer.write("# Enable automatic status updates\n");
            writer.write("status.updates.enabled=" + getProperty(config, "status.updates.enabled", "true") + "\n\n");

            writer.write("# Status update interval in minutes\n");
            writer.write("status.updates.interval=" + getProperty(config, "status.updates.interval", "10") + "\n\n");

            writer.write("# Embed colors for different server states (hex format)\n");
            // The three colour keys share one comment and end with a single '\n', so they appear
            // as one block with no blank lines between them; only the last adds the blank line.
            writer.write("status.embed.online.color=" + getProperty(config, "status.embed.online.color", "#00FF00")
                    + "\n");
            writer.write("status.embed.offline.color=" + getProperty(config, "status.embed.offline.color", "#FF0000")
                    + "\n");
            writer.write("status.embed.restart.color=" + getProperty(config, "status.embed.restart.color", "#FFA500")
                    + "\n\n");

            writer.write("# Maximum number of players to display in status message\n");
            writer.write("status.embed.max_players=" + getProperty(config, "status.embed.max_players", "15") + "\n\n");

            writer.write("# Show admin status in player list (true/false)\n");
            writer.write(
                    "status.embed.show_admin=" + getProperty(config, "status.embed.show_admin", "false") + "\n\n");

            writer.write("# Show player connection time in player list (true/false)\n");
            writer.write("status.embed.show_player_time="
                    + getProperty(config, "status.embed.show_player_time", "false") + "\n\n");

            writer.write("# Always recreate status message on startup instead of reusing existing one (true/false)\n");
            writer.write("status.embed.recreate_on_startup="
                    + getProperty(config, "status.embed.recreate_on_startup", "false") + "\n\n");

            // Automatic Restart Configuration
            writer.write("# =========================================================================\n");
            writer.write("# Automatic Restart Configuration\n");
            writer.write("# =========================================================================\n");
            writer.write("# Configure scheduled server restarts\n\n");

            writer.write("# Enable daily automatic restarts (true/false)\n");
            writer.write("restart.daily.enabled=" + getProperty(config, "restart.daily.enabled", "true") + "\n\n");

            writer.write("# Daily restart time in 24-hour format (HH:MM)\n");
            writer.write("restart.daily.time=" + getProperty(config, "restart.daily.time", "04:00") + "\n\n");

            writer.write("# Timezone for restart scheduling (e.g. UTC, America/New_York)\n");
            // When the key is absent, the default is the JVM's default time zone ID, read at
            // rewrite time, so the same missing key can produce different values on hosts with
            // different zone settings.
            writer.write("restart.timezone=" + getProperty(config, "restart.timezone", TimeZone.getDefault().getID())
                    + "\n\n");

            writer.write("# Warning countdown in minutes before restart\n");
            writer.write("restart.countdown.minutes=" + getProperty(config, "restart.countdown.minutes", "30") + "\n\n");

            writer.write("# Warning times in minutes (comma-separated)\n");
            // The list is written as the single stored string; this method does not check that the
            // entries are numbers or in any particular order.
            writer.write("restart.warning.times=" + getProperty(config, "restart.warning.times", "20,15,10,5,3,1")
                    + "\n\n");

            writer.write("# Prefix for restart warning messages\n");
            writer.write("restart.broadcast.prefix="
                    + getProperty(config, "restart.broadcast.prefix", "⚠️ **SERVER RESTART**") + "\n\n");

            writer.write("# Create backup before restart (true/false)\n");
            writer.write("restart.pre_shutdown.backup=" + getProperty(config, "restart.pre_shutdown.backup", "true")
                    + "\n\n");

            writer.write("# Action to take when immediate restart is triggered: \"lock\" or \"kick\"\n");
            writer.write(
                    "restart.immediate_action=" + getProperty(config, "restart.immediate_action", "lock") + "\n\n");

            writer.write("# Server restart command\n");
            // As with the token and channel, an absent command is written as an empty value rather
            // than omitted.
            writer.write("restart.command=" + getProperty(config, "restart.command", "") + "\n\n");

            // Discord Message Management
            writer.write("# =========================================================================\n");
            writer.write("# Discord Message Management\n");
            writer.write("# =========================================================================\n");
            writer.write("# Configure how plugin messages are handled in Discord\n\n");

            writer.write("# Delay (in seconds) before deleting messages\n");
            writer.write("discord.message.delete.delay="
                    + getProperty(config, "discord.message.delete.delay", "300") + "\n\n");

            writer.write("# Message deletion mode: \"always\", \"on_restart\", or \"never\"\n");
            writer.write("discord.message.delete.mode=" + getProperty(config, "discord.message.delete.mode", "always")
                    + "\n\n");

            writer.write("# Send notifications about errors (true/false)\n");
            writer.write("discord.error.notification.enabled="
                    + getProperty(config, "discord.error.notification.enabled", "true") + "\n\n");

            writer.write("# Send notification when plugin starts (true/false)\n");
            writer.write("discord.startup.notification="
                    + getProperty(config, "discord.startup.notification", "true") + "\n\n");

            // Player Management
            writer.write("# =========================================================================\n");
            writer.write("# Player Management\n");
            writer.write("# =========================================================================\n");
            writer.write("# Configure player connection settings\n\n");

            writer.write("# Enable logging of player connections (true/false)\n");
            writer.write("player.connection.log.enabled="
                    + getProperty(config, "player.connection.log.enabled", "true") + "\n\n");

            writer.write("# Directory for player connection logs\n");
            writer.write("player.connection.log.directory="
                    + getProperty(config, "player.connection.log.directory", "player_connections") + "\n\n");

            writer.write("# Track time between player rejoins (true/false)\n");
            writer.write("player.rejoin.time.track=" + getProperty(config, "player.rejoin.time.track", "true") + "\n\n");

            writer.write("# Enable player history tracking (true/false)\n");
            writer.write("player.history.enabled=" + getProperty(config, "player.history.enabled", "true") + "\n\n");

            writer.write("# Maximum number of notes per player\n");
            writer.write("player.history.max_notes=" + getProperty(config, "player.history.max_notes", "50") + "\n\n");

            writer.write("# Enable welcome message for new players (true/false)\n");
            writer.write("player.welcome.message.enabled="
                    + getProperty(config, "player.welcome.message.enabled", "true") + "\n\n");

            writer.write("# Welcome message text (placeholder: %player%)\n");
            writer.write("player.welcome.message="
                    + getProperty(config, "player.welcome.message", "Welcome to the server, %player%!") + "\n\n");

            // Message Format Settings
            writer.write("# =========================================================================\n");
            writer.write("# Message Format Settings\n");
            writer.write("# =========================================================================\n");
            writer.write("# Format for various system messages\n\n");

            writer.write("# Player join message format (placeholder: %player%)\n");
            writer.write(
                    "message.join.format=" + getProperty(config, "message.join.format", "🟢 **%player% joined the server**")
                            + "\n\n");

            writer.write("# Player leave message format (placeholder: %player%)\n");
            writer.write(
                    "message.leave.format="
                            + getProperty(config, "message.leave.format", "🔴 **%player% left the server**") + "\n\n");

            // Discord Invite Management
            writer.write("# =========================================================================\n");
            writer.write("# Discord Invite Management\n");
            writer.write("# =========================================================================\n");
            writer.write("# Configure automatic role assignments and Discord invites\n\n");

            writer.write("# Automatically assign roles based on invite used\n");
            writer.write("invite.auto_assign_role=" + getProperty(config, "invite.auto_assign_role", "true") + "\n\n");

            writer.write("# Tracking window (in seconds) for invite usage detection\n");
            writer.write("invite.tracking_window=" + getProperty(config, "invite.tracking_window", "15") + "\n\n");

            writer.write("# Discord welcome message for new members (placeholder: %user%)\n");
            writer.write("invite.welcome_message="
                    + getProperty(config, "invite.welcome_message", "Welcome, %user%! Join our game server with /link")
                    + "\n\n");

            writer.write("# Master switch to enable/disable Discord invites completely\n");
            writer.write("invite.enabled=" + getProperty(config, "invite.enabled", "true") + "\n\n");

            writer.write("# Use dynamic invites with expiry (true) or permanent invites (false)\n");
            writer.write("invite.use_dynamic=" + getProperty(config, "invite.use_dynamic", "false") + "\n\n");

            writer.write("# Enable automatic Discord invite on player join (true/false)\n");
            writer.write("invite.auto_send_on_join=" + getProperty(config, "invite.auto_send_on_join", "true") + "\n\n");

            writer.write("# Default maximum uses for dynamic invites (0 for unlimited)\n");
            writer.write("invite.dynamic.max_uses=" + getProperty(config, "invite.dynamic.max_uses", "1") + "\n\n");

            writer.write("# Default expiration hours for dynamic invites (0 for never)\n");
            writer.write("invite.dynamic.expiration_hours="
                    + getProperty(config, "invite.dynamic.expiration_hours", "24") + "\n\n");

            writer.write("# Role ID to assign for dynamic invites (required)\n");
            writer.write("invite.dynamic.role_id=" + getProperty(config, "invite.dynamic.role_id", "") + "\n\n");

            // Backup Configuration
            writer.write("# =========================================================================\n");
            writer.write("# Backup Configuration\n");
            writer.write("# =========================================================================\n");
            writer.write("# Configure automatic backups\n\n");

            writer.write("# Directory for backups\n");
            writer.write("backup.directory=" + getProperty(config, "backup.directory", "backups") + "\n\n");

            writer.write("# Maximum number of backups to keep\n");
            writer.write("backup.max_count=" + getProperty(config, "backup.max_count", "10") + "\n\n");

            // Plugin Logging
            writer.write("# =========================================================================\n");
            writer.write("# Plugin Logging\n");
            writer.write("# =========================================================================\n");
            writer.write("# Configure plugin logging behavior\n\n");

            writer.write("# Maximum number of log files to keep\n");
            writer.write("logs.max_files=" + getProperty(config, "logs.max_files", "30") + "\n\n");

            writer.write("# Directory for log files\n");
            writer.write("logs.directory=" + getProperty(config, "logs.directory", "logs") + "\n\n");

            writer.write("# Log level (DEBUG, INFO, WARNING, SEVERE, CRITICAL)\n");
            writer.write("logs.level=" + getProperty(config, "logs.level", "INFO") + "\n\n");

            writer.write("# Enable console output for debug logs (true/false)\n");
            writer.write("logs.console.debug=" + getProperty(config, "logs.console.debug", "false") + "\n\n");

            // Command Cooldown Settings
            writer.write("# =========================================================================\n");
            writer.write("# Command Cooldown Settings\n");
            writer.write("# =========================================================================\n");
            writer.write("# Configure cooldowns for commands to prevent spam\n\n");

            writer.write("# Enable command cooldowns (true/false)\n");
            writer.write(
                    "command.cooldown.enabled=" + getProperty(config, "command.cooldown.enabled", "false") + "\n\n");

            writer.write("# Cooldown period in seconds\n");
            writer.write("command.cooldown.seconds=" + getProperty(config, "command.cooldown.seconds", "5") + "\n\n");

            writer.write("# Enable command permissions (true/false)\n");
            writer.write(
                    "command.permissions.enabled=" + getProperty(config, "command.permissions.enabled", "true") + "\n\n");

            // System Information
            writer.write("# =========================================================================\n");
            writer.write("# System Information\n");
            writer.write("# =========================================================================\n");
            writer.write("# Internal version tracking (do not modify)\n");
            // The last entry ends with a single '\n', so the file finishes without a trailing
            // blank line. The default '3.7' is used only when config has no config.version key at
            // all.
            writer.write("config.version=" + getProperty(config, "config.version", "3.7") + "\n");
        }
    }

    /**
     * Shortcut for accessing properties with default values
     */
    private String getProperty(Properties config, String key, String defaultValue) {
        // The default applies only when the key is absent. A key present with an empty value keeps
        // the empty value. The result is escaped for the properties line it is written to.
        return ConfigManager.escapeProperty(config.getProperty(key, defaultValue), false);
    }

    // Static inner class for file operations
    private static class FileUtils {
        /**
         * Declared static so it can be called without an instance of the enclosing class.
         */
        public static void copyFile(File source, File destination) throws IOException {
            // REPLACE_EXISTING lets repeated repairs reuse the same backup name. Without it,
            // Files.copy would throw FileAlreadyExistsException on the second repair, the catch
            // block would return false, and the rewrite would not run.
            Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}

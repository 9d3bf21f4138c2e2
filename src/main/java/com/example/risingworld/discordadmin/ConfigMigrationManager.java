package com.example.risingworld.discordadmin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.function.BiConsumer;
import java.util.logging.Level;

/**
 * ConfigMigrationManager - Handles configuration file version upgrades.
 *
 * This class is responsible for:
 * - Detecting configuration file versions
 * - Migrating settings from older versions to the current version
 * - Preserving user customizations during upgrades
 * - Saving migrated configurations
 */
public class ConfigMigrationManager {

    // Path to plugin directory
    private final String pluginPath;

    // Logger for plugin messages
    private final PluginLogger logger;

    // Reference to ConfigManager for formatting checks
    private ConfigManager configManager;

    // Version constants
    private static final String CURRENT_VERSION = "3.7.2";
    /**
     * This key is written into every managed file. Its value decides which migration entry
     * loadAndMigrateConfig uses.
     */
    private static final String VERSION_KEY = "config.version";

    // Migration strategies by config type and version
    private final Map<String, Map<String, BiConsumer<Properties, String>>> migrationStrategies = new HashMap<>();

    /**
     * Create a new ConfigMigrationManager.
     *
     * @param pluginPath Path where configuration files are stored
     * @param logger Logger for output messages
     */
    public ConfigMigrationManager(String pluginPath, PluginLogger logger) {
        this.pluginPath = pluginPath;
        this.logger = logger;
        // The strategy table is filled once here and never changed afterwards. The second lambda
        // argument is the config type and is used only in log text.
        initializeMigrationStrategies();
    }

    /**
     * Set the ConfigManager for checking and fixing formatting.
     * Call this after creating both ConfigManager and ConfigMigrationManager.
     *
     * @param configManager The ConfigManager instance
     */
    public void setConfigManager(ConfigManager configManager) {
        // This is optional. While it is null, main configs skip the post-migration formatting
        // check and saveConfig writes files directly.
        this.configManager = configManager;
    }

    /**
     * Initialize all migration strategies for different config types and versions.
     * This sets up the specific migration functions for each config type and version.
     */
    private void initializeMigrationStrategies() {
        // Main configuration migration strategies
        Map<String, BiConsumer<Properties, String>> mainConfigMigrations = new HashMap<>();

        // The chains are cumulative. Each entry calls every later addVersionXProperties itself
        // instead of delegating to the next entry, so a new release step must be added to every
        // main entry. All additions use setIfMissing and no two steps share a key, so their order
        // does not change the result.
        mainConfigMigrations.put("1.0", (config, type) -> {
            // Rename settings that changed
            migrateProperty(config, "discord.bot.token", "discord.token");
            migrateProperty(config, "discord.channel", "discord.admin.channel");

            // Add message.delete.delay
            setIfMissing(config, "discord.message.delete.delay", "300");

            // Add new settings for chat relay
            setIfMissing(config, "chat.relay.game_to_discord", "true");
            setIfMissing(config, "chat.relay.discord_to_game", "true");

            // Add restart configuration
            setIfMissing(config, "restart.countdown.minutes", "30");

            // Add status update configuration
            setIfMissing(config, "status.updates.enabled", "true");
            setIfMissing(config, "status.updates.interval", "10");

            // Add properties introduced in later versions
            addVersion3Properties(config);
            addVersion31Properties(config);
            addVersion32Properties(config);
            addVersion33Properties(config);
            addVersion34Properties(config);
            addVersion35Properties(config);
            addVersion36Properties(config);
            addVersion37Properties(config);

            logger.info("Migrated " + type + " from v1.0 to v3.7");
        });

        // This is the 1.0 chain without the renames and the early v1 defaults. A 2.0 file missing
        // those keys therefore does not get them.
        mainConfigMigrations.put("2.0", (config, type) -> {
            // Add properties introduced in versions 3.x
            addVersion3Properties(config);
            addVersion31Properties(config);
            addVersion32Properties(config);
            addVersion33Properties(config);
            addVersion34Properties(config);
            addVersion35Properties(config);
            addVersion36Properties(config);
            addVersion37Properties(config);

            logger.info("Migrated " + type + " from v2.0 to v3.7");
        });

        mainConfigMigrations.put("3.0", (config, type) -> {
            // Add properties introduced in minor versions
            addVersion31Properties(config);
            addVersion32Properties(config);
            addVersion33Properties(config);
            addVersion34Properties(config);
            addVersion35Properties(config);
            addVersion36Properties(config);
            addVersion37Properties(config);

            logger.info("Migrated " + type + " from v3.0 to v3.7");
        });

        mainConfigMigrations.put("3.1", (config, type) -> {
            // Add v3.2+ settings
            addVersion32Properties(config);
            addVersion33Properties(config);
            addVersion34Properties(config);
            addVersion35Properties(config);
            addVersion36Properties(config);
            addVersion37Properties(config);

            logger.info("Migrated " + type + " from v3.1 to v3.7");
        });

        mainConfigMigrations.put("3.2", (config, type) -> {
            // Add v3.3+ settings
            addVersion33Properties(config);
            addVersion34Properties(config);
            addVersion35Properties(config);
            addVersion36Properties(config);
            addVersion37Properties(config);

            logger.info("Migrated " + type + " from v3.2 to v3.7");
        });

        mainConfigMigrations.put("3.3", (config, type) -> {
            // Add v3.4+ settings
            addVersion34Properties(config);
            addVersion35Properties(config);
            addVersion36Properties(config);
            addVersion37Properties(config);

            logger.info("Migrated " + type + " from v3.3 to v3.7");
        });

        mainConfigMigrations.put("3.4", (config, type) -> {
            // Add v3.5+ settings
            addVersion35Properties(config);
            addVersion36Properties(config);
            addVersion37Properties(config);

            logger.info("Migrated " + type + " from v3.4 to v3.7");
        });

        mainConfigMigrations.put("3.5", (config, type) -> {
            // Add v3.6+ settings
            addVersion36Properties(config);
            addVersion37Properties(config);

            logger.info("Migrated " + type + " from v3.5 to v3.7");
        });

        mainConfigMigrations.put("3.6", (config, type) -> {
            // Add v3.7 settings
            addVersion37Properties(config);

            logger.info("Migrated " + type + " from v3.6 to v3.7");
        });

        migrationStrategies.put("main", mainConfigMigrations);

        // Admins configuration migration strategies
        Map<String, BiConsumer<Properties, String>> adminConfigMigrations = new HashMap<>();

        // Non-main types have no data changes. Migrating them only backs up the file, stamps the
        // version and rewrites the file.
        adminConfigMigrations.put("1.0", (config, type) -> {
            logger.info("Migrated " + type + " from v1.0 to v3.7");
        });
        adminConfigMigrations.put("2.0", (config, type) -> {
            logger.info("Migrated " + type + " from v2.0 to v3.7");
        });
        adminConfigMigrations.put("3.0", (config, type) -> {
            logger.info("Migrated " + type + " from v3.0 to v3.7");
        });
        adminConfigMigrations.put("3.1", (config, type) -> {
            logger.info("Migrated " + type + " from v3.1 to v3.7");
        });
        adminConfigMigrations.put("3.2", (config, type) -> {
            logger.info("Migrated " + type + " from v3.2 to v3.7");
        });
        adminConfigMigrations.put("3.3", (config, type) -> {
            logger.info("Migrated " + type + " from v3.3 to v3.7");
        });
        adminConfigMigrations.put("3.4", (config, type) -> {
            logger.info("Migrated " + type + " from v3.4 to v3.7");
        });
        adminConfigMigrations.put("3.5", (config, type) -> {
            logger.info("Migrated " + type + " from v3.5 to v3.7");
        });
        adminConfigMigrations.put("3.6", (config, type) -> {
            logger.info("Migrated " + type + " from v3.6 to v3.7");
        });

        migrationStrategies.put("admins", adminConfigMigrations);

        // Mappings configuration migration strategies
        Map<String, BiConsumer<Properties, String>> mappingsConfigMigrations = new HashMap<>();

        mappingsConfigMigrations.put("1.0", (config, type) -> {
            logger.info("Migrated " + type + " from v1.0 to v3.7");
        });
        mappingsConfigMigrations.put("2.0", (config, type) -> {
            logger.info("Migrated " + type + " from v2.0 to v3.7");
        });
        mappingsConfigMigrations.put("3.0", (config, type) -> {
            logger.info("Migrated " + type + " from v3.0 to v3.7");
        });
        mappingsConfigMigrations.put("3.1", (config, type) -> {
            logger.info("Migrated " + type + " from v3.1 to v3.7");
        });
        mappingsConfigMigrations.put("3.2", (config, type) -> {
            logger.info("Migrated " + type + " from v3.2 to v3.7");
        });
        mappingsConfigMigrations.put("3.3", (config, type) -> {
            logger.info("Migrated " + type + " from v3.3 to v3.7");
        });
        mappingsConfigMigrations.put("3.4", (config, type) -> {
            logger.info("Migrated " + type + " from v3.4 to v3.7");
        });
        mappingsConfigMigrations.put("3.5", (config, type) -> {
            logger.info("Migrated " + type + " from v3.5 to v3.7");
        });
        mappingsConfigMigrations.put("3.6", (config, type) -> {
            logger.info("Migrated " + type + " from v3.6 to v3.7");
        });

        migrationStrategies.put("mappings", mappingsConfigMigrations);

        // Invites configuration migration strategies
        Map<String, BiConsumer<Properties, String>> invitesMigration = new HashMap<>();
        invitesMigration.put("1.0", (config, type) -> {
            logger.info("Migrated " + type + " from v1.0 to v3.7");
        });
        invitesMigration.put("2.0", (config, type) -> {
            logger.info("Migrated " + type + " from v2.0 to v3.7");
        });
        invitesMigration.put("3.0", (config, type) -> {
            logger.info("Migrated " + type + " from v3.0 to v3.7");
        });
        invitesMigration.put("3.1", (config, type) -> {
            logger.info("Migrated " + type + " from v3.1 to v3.7");
        });
        invitesMigration.put("3.2", (config, type) -> {
            logger.info("Migrated " + type + " from v3.2 to v3.7");
        });
        invitesMigration.put("3.3", (config, type) -> {
            logger.info("Migrated " + type + " from v3.3 to v3.7");
        });
        invitesMigration.put("3.4", (config, type) -> {
            logger.info("Migrated " + type + " from v3.4 to v3.7");
        });
        invitesMigration.put("3.5", (config, type) -> {
            logger.info("Migrated " + type + " from v3.5 to v3.7");
        });
        invitesMigration.put("3.6", (config, type) -> {
            logger.info("Migrated " + type + " from v3.6 to v3.7");
        });

        migrationStrategies.put("invites", invitesMigration);

        // Connected players configuration migration strategies
        Map<String, BiConsumer<Properties, String>> connectedPlayersMigration = new HashMap<>();
        connectedPlayersMigration.put("1.0", (config, type) -> {
            logger.info("Migrated " + type + " from v1.0 to v3.7");
        });
        connectedPlayersMigration.put("2.0", (config, type) -> {
            logger.info("Migrated " + type + " from v2.0 to v3.7");
        });
        connectedPlayersMigration.put("3.0", (config, type) -> {
            logger.info("Migrated " + type + " from v3.0 to v3.7");
        });
        connectedPlayersMigration.put("3.1", (config, type) -> {
            logger.info("Migrated " + type + " from v3.1 to v3.7");
        });
        connectedPlayersMigration.put("3.2", (config, type) -> {
            logger.info("Migrated " + type + " from v3.2 to v3.7");
        });
        connectedPlayersMigration.put("3.3", (config, type) -> {
            logger.info("Migrated " + type + " from v3.3 to v3.7");
        });
        connectedPlayersMigration.put("3.4", (config, type) -> {
            logger.info("Migrated " + type + " from v3.4 to v3.7");
        });
        connectedPlayersMigration.put("3.5", (config, type) -> {
            logger.info("Migrated " + type + " from v3.5 to v3.7");
        });
        connectedPlayersMigration.put("3.6", (config, type) -> {
            logger.info("Migrated " + type + " from v3.6 to v3.7");
        });

        migrationStrategies.put("connected_players", connectedPlayersMigration);
    }

    /**
     * Add v3.7 properties to configuration.
     * Called by migration paths to ensure all upgrades get these settings.
     */
    private void addVersion37Properties(Properties config) {
        // Invite system
        setIfMissing(config, "invite.enabled", "true");
        setIfMissing(config, "invite.use_dynamic", "false");
        setIfMissing(config, "invite.auto_send_on_join", "true");
        setIfMissing(config, "invite.dynamic.max_uses", "1");
        setIfMissing(config, "invite.dynamic.expiration_hours", "24");
        // This is stored as an empty string. Because the key then exists, later setIfMissing calls
        // leave it empty.
        setIfMissing(config, "invite.dynamic.role_id", "");

        logger.fine("Added new v3.7 configuration properties");
    }

    /**
     * Add properties introduced in version 3.
     * Called by multiple migration paths to ensure all upgrades get these settings.
     */
    private void addVersion3Properties(Properties config) {
        // Add error handling configuration
        setIfMissing(config, "error.retry.max", "3");
        setIfMissing(config, "error.retry.delay", "1000");

        // Add logs configuration if it doesn't exist
        setIfMissing(config, "logs.max_files", "30");

        // Add command permissions if they don't exist
        setIfMissing(config, "command.permissions.enabled", "true");

        logger.fine("Added new v3.0 configuration properties");
    }

    /**
     * Add properties introduced in version 3.1.
     * Called by migration paths to ensure all upgrades get these settings.
     */
    private void addVersion31Properties(Properties config) {
        // Add consolidated configuration properties
        setIfMissing(config, "chat.format.discord_to_game", "[Discord] %author%: %message%");
        setIfMissing(config, "chat.format.game_to_discord", "[Game] %player%: %message%");
        setIfMissing(config, "status.embed.online.color", "#00FF00");
        setIfMissing(config, "status.embed.offline.color", "#FF0000");
        setIfMissing(config, "status.embed.restart.color", "#FFA500");
        setIfMissing(config, "status.embed.max_players", "15");
        setIfMissing(config, "restart.broadcast.prefix", "\u26a0\ufe0f **SERVER RESTART**");
        setIfMissing(config, "restart.warning.times", "20,15,10,5,3,1");
        setIfMissing(config, "message.join.format", "\ud83d\udfe2 **%player% joined the server**");
        setIfMissing(config, "message.leave.format", "\ud83d\udd34 **%player% left the server**");

        // Add player connection logging properties
        setIfMissing(config, "player.connection.log.enabled", "true");
        setIfMissing(config, "player.connection.log.directory", "player_connections");

        // Add invite properties if they don't exist
        setIfMissing(config, "invite.auto_assign_role", "true");
        setIfMissing(config, "invite.tracking_window", "15");

        // Add logs directory
        setIfMissing(config, "logs.directory", "logs");

        logger.fine("Added new v3.1 configuration properties");
    }

    /**
     * Add properties introduced in version 3.2.
     * Called by migration paths to ensure all upgrades get these settings.
     */
    private void addVersion32Properties(Properties config) {
        // Add new configuration properties for v3.2
        setIfMissing(config, "discord.message.delete.mode", "always");
    }

    /**
     * Add properties introduced in version 3.3.
     * Called by migration paths to ensure all upgrades get these settings.
     */
    private void addVersion33Properties(Properties config) {
        // The default is the JVM's time zone at migration time, so two hosts migrating the same
        // file may write different values.
        setIfMissing(config, "restart.timezone", TimeZone.getDefault().getID());
        setIfMissing(config, "restart.daily.enabled", "true");
    }

    /**
     * Add properties introduced in version 3.4.
     * Called by migration paths to ensure all upgrades get these settings.
     */
    private void addVersion34Properties(Properties config) {
        // Chat features
        setIfMissing(config, "chat.filter.enabled", "false");
        setIfMissing(config, "chat.filter.words", "badword1,badword2");

        // Player features
        setIfMissing(config, "player.history.enabled", "true");
        setIfMissing(config, "player.history.max_notes", "50");

        // Status options
        setIfMissing(config, "status.embed.show_admin", "false");
        setIfMissing(config, "status.embed.show_player_time", "false");

        // Discord features
        setIfMissing(config, "discord.error.notification.enabled", "true");
        setIfMissing(config, "discord.bot.activity", "Watching Rising World");
        setIfMissing(config, "discord.startup.notification", "true");

        // Player welcome
        setIfMissing(config, "player.welcome.message.enabled", "true");
        setIfMissing(config, "player.welcome.message", "Welcome to the server, %player%!");

        // Restart options
        setIfMissing(config, "restart.immediate_action", "lock");
        setIfMissing(config, "restart.pre_shutdown.backup", "true");

        logger.fine("Added new v3.4 configuration properties");
    }

    /**
     * Add properties introduced in version 3.5.
     * Called by migration paths to ensure all upgrades get these settings.
     */
    private void addVersion35Properties(Properties config) {
        setIfMissing(config, "logs.level", "INFO");
        setIfMissing(config, "logs.console.debug", "false");

        logger.fine("Added new v3.5 configuration properties");
    }

    /**
     * Add properties introduced in version 3.6.
     * Called by migration paths to ensure all upgrades get these settings.
     */
    private void addVersion36Properties(Properties config) {
        setIfMissing(config, "status.embed.recreate_on_startup", "false");

        logger.fine("Added new v3.6 configuration properties");
    }

    /**
     * Load a configuration file and perform migration if needed.
     *
     * @param filename The name of the configuration file
     * @param configType The type of configuration ("main", "admins", "mappings", etc.)
     * @param createDefaultIfMissing Whether to create a default config if the file is missing
     * @param defaultCreator A consumer that creates default properties if needed
     * @return The loaded and migrated Properties object
     */
    public Properties loadAndMigrateConfig(String filename, String configType,
                                           boolean createDefaultIfMissing,
                                           BiConsumer<Properties, File> defaultCreator) {
        Properties config = new Properties();
        File configFile = new File(pluginPath + File.separator + filename);

        if (configFile.exists()) {
            try (FileInputStream fis = new FileInputStream(configFile)) {
                config.load(new InputStreamReader(fis, StandardCharsets.UTF_8));

                // Check version and migrate if needed
                String version = config.getProperty(VERSION_KEY, "1.0");
                // Only a version below CURRENT_VERSION, such as "3.7", goes through
                // migrateConfiguration. A file of a newer release is loaded as it is.
                if (compareVersions(version, CURRENT_VERSION) < 0) {
                    migrateConfiguration(config, version, configFile, configType);
                    logger.info("Configuration upgraded from v" + version + " to v" + CURRENT_VERSION + ": " + filename);
                } else {
                    logger.info("Configuration loaded successfully: " + filename);
                }
            } catch (Exception e) {
                // This also catches exceptions thrown during migration. Whatever was loaded or
                // migrated before the failure is still returned, and a file that fails on load
                // yields an empty or partial Properties.
                logger.log(Level.SEVERE, "Error loading configuration: " + filename, e);
            }
        } else if (createDefaultIfMissing && defaultCreator != null) {
            // Ensure parent directory exists
            if (FileUtils.ensureParentDirectoryExists(configFile)) {
                // Create default configuration if requested
                defaultCreator.accept(config, configFile);
                // The version is set after defaultCreator runs, so the returned object always
                // reports CURRENT_VERSION whatever the creator stored. This method itself writes
                // nothing for new defaults.
                config.setProperty(VERSION_KEY, CURRENT_VERSION);
            } else {
                logger.severe("Failed to create parent directories for: " + configFile.getAbsolutePath());
            }
        }

        // With no file and no default creation, this is an empty Properties without a version key.
        return config;
    }

    /**
     * Migrate configuration from old version to current version.
     * Uses specific migration strategies for each config type and version.
     * Checks and fixes formatting for main config files.
     *
     * @param config The current configuration
     * @param oldVersion The old version identifier
     * @param configFile The file to save the migrated config to
     * @param configType The type of configuration ("main", "admins", "mappings", etc.)
     */
    private void migrateConfiguration(Properties config, String oldVersion, File configFile, String configType) {
        logger.info("Migrating " + configType + " configuration from version " + oldVersion + " to " + CURRENT_VERSION);

        // Create backup with version in filename
        File backupFile = new File(
                configFile.getParentFile(),
                configFile.getName().replace(".properties", "") + "_backup_v" + oldVersion + ".properties"
        );

        // The backup name keeps the old version; for example, "config.properties" from v3.1
        // becomes "config_backup_v3.1.properties". replace removes every ".properties" in the
        // name, not just the suffix. A failed backup is only logged, and migration continues.
        try {
            // Ensure parent directory exists for backup
            if (FileUtils.ensureParentDirectoryExists(backupFile)) {
                // The copy is made before anything is written back, so the backup holds the
                // pre-migration file. REPLACE_EXISTING means a later migration from the same
                // version overwrites that backup.
                Files.copy(
                        configFile.toPath(),
                        backupFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING
                );
                logger.info("Created backup of old configuration at: " + backupFile.getAbsolutePath());
            } else {
                logger.warning("Could not create parent directory for backup file: " + backupFile.getAbsolutePath());
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not create backup of configuration file", e);
        }

        // Update version number
        config.setProperty(VERSION_KEY, CURRENT_VERSION);

        // Get migration strategies for this config type
        Map<String, BiConsumer<Properties, String>> strategies = migrationStrategies.get(configType);
        if (strategies == null) {
            // The same happens for an unknown config type: the backup is made and the version is
            // stamped in memory, but nothing is written back.
            logger.warning("No migration strategies found for config type: " + configType);
            return;
        }

        // Get specific migration strategy for this version
        BiConsumer<Properties, String> migrationFunction = strategies.get(oldVersion);
        if (migrationFunction == null) {
            logger.warning("No migration function found for version " + oldVersion + " of " + configType);

            // Fall back to the closest known version older than the file's version
            List<String> versions = Arrays.asList("3.6", "3.5", "3.4", "3.3", "3.2", "3.1", "3.0", "2.0", "1.0");
            // Versions are tried in descending order and the loop stops at the first one older than
            // the file's version. For example, "3.6.5" and "3.7" pick "3.6", and "2.5" picks "2.0".
            for (String version : versions) {
                if (compareVersions(version, oldVersion) < 0 && strategies.containsKey(version)) {
                    migrationFunction = strategies.get(version);
                    logger.info("Using closest available migration: v" + version + " for v" + oldVersion);
                    break;
                }
            }

            // If still null, make minimal changes and finish
            if (migrationFunction == null) {
                // This is reached only when the version is not newer than any list entry, such as
                // "0.9". Returning here skips the save, so the file on disk keeps its old content
                // while the returned config already carries CURRENT_VERSION.
                logger.warning("Could not find suitable migration function. Making minimal changes.");
                return;
            }
        }

        // Execute the migration function
        migrationFunction.accept(config, configType);

        // Save migrated configuration directly
        saveConfigDirect(config, configFile, configType + " Configuration (Upgraded from v" + oldVersion + " to v" + CURRENT_VERSION + ")");

        // If this is a main config, check formatting after migration
        if ("main".equals(configType) && configManager != null) {
            // The formatting check runs only for "main" with a ConfigManager set, and only after
            // the migrated file has been saved. Its exceptions are logged and do not undo that
            // save.
            try {
                if (configManager.checkAndFixConfigFormatting(config)) {
                    logger.info("Fixed formatting in config file after migration");
                }
            } catch (Exception e) {
                logger.warning("Error checking config formatting after migration: " + e.getMessage());
            }
        }
    }

    /**
     * Compare two version strings.
     *
     * @param v1 First version
     * @param v2 Second version
     * @return negative if v1 < v2, 0 if equal, positive if v1 > v2
     */
    private int compareVersions(String v1, String v2) {
        // Integer.parseInt throws NumberFormatException on a non-numeric part such as "3.7-beta".
        // That exception is caught in loadAndMigrateConfig: from its version check before any
        // migration, or from migrateConfiguration after the backup and the in-memory version
        // change have already happened.
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");

        // Missing trailing parts count as 0, so "3.1" equals "3.1.0". For example,
        // compareVersions("3.6", "3.7.2") gives 6 - 7 = -1.
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            int p1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int p2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;

            if (p1 != p2) {
                return p1 - p2;
            }
        }
        return 0;
    }

    /**
     * Save configuration directly to a file without using ConfigManager.
     *
     * @param config The Properties object to save
     * @param configFile The file to save to
     * @param comment The comment to add to the file
     */
    private void saveConfigDirect(Properties config, File configFile, String comment) {
        // The version is stamped here as well, so every direct write carries CURRENT_VERSION
        // whichever method called it.
        config.setProperty(VERSION_KEY, CURRENT_VERSION);

        try (FileOutputStream fos = new FileOutputStream(configFile)) {
            config.store(fos, comment);
            logger.info("Configuration saved directly: " + configFile.getName());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Error directly saving configuration: " + configFile.getName(), e);
        }
    }

    /**
     * Save configuration with automatic comment and version.
     *
     * @param config The Properties object to save
     * @param filename The filename to save to
     * @param comment The comment to add to the file
     */
    public void saveConfig(Properties config, String filename, String comment) {
        // Always set the version
        config.setProperty(VERSION_KEY, CURRENT_VERSION);

        // Delegate to ConfigManager if available
        if (configManager != null) {
            try {
                // Any exception from ConfigManager, checked or unchecked, switches to a direct
                // write of the same file name.
                configManager.saveConfig(config, filename, comment);
            } catch (Exception e) {
                logger.warning("Error using ConfigManager to save, falling back to direct save: " + e.getMessage());
                // Fall back to direct save if ConfigManager fails
                File configFile = new File(pluginPath + File.separator + filename);
                saveConfigDirect(config, configFile, comment);
            }
        } else {
            // Ensure parent directory exists
            File configFile = new File(pluginPath + File.separator + filename);
            // Only this branch ensures the parent directory exists. The ConfigManager path and its
            // fallback write to the path as given.
            if (FileUtils.ensureParentDirectoryExists(configFile)) {
                saveConfigDirect(config, configFile, comment);
            } else {
                logger.severe("Failed to create parent directory for: " + configFile.getAbsolutePath());
            }
        }
    }

    /**
     * Migrate a property from an old key to a new key.
     *
     * @param config The properties to modify
     * @param oldKey The old property key
     * @param newKey The new property key
     */
    private void migrateProperty(Properties config, String oldKey, String newKey) {
        // If both keys are present, the old key's value replaces the new key's value and the old
        // key is dropped. With only the new key present, nothing changes.
        if (config.containsKey(oldKey)) {
            config.setProperty(newKey, config.getProperty(oldKey));
            config.remove(oldKey);
            logger.fine("Migrated property from " + oldKey + " to " + newKey);
        }
    }

    /**
     * Set a property only if it doesn't already exist.
     *
     * @param config The properties to modify
     * @param key The property key
     * @param value The default value
     */
    private void setIfMissing(Properties config, String key, String value) {
        // containsKey sees only entries stored in this Properties, not its defaults table. A key
        // present with an empty value counts as set and is left as is.
        if (!config.containsKey(key)) {
            config.setProperty(key, value);
        }
    }
}

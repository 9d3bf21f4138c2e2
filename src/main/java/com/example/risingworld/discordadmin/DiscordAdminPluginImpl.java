package com.example.risingworld.discordadmin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.exceptions.ErrorResponseException;
import net.dv8tion.jda.api.requests.ErrorResponse;
import net.risingworld.api.Plugin;
import net.risingworld.api.Server;
import net.risingworld.api.events.EventMethod;
import net.risingworld.api.events.Listener;
import net.risingworld.api.events.general.ShutdownEvent;
import net.risingworld.api.events.player.PlayerChatEvent;
import net.risingworld.api.events.player.PlayerCommandEvent;
import net.risingworld.api.events.player.PlayerConnectEvent;
import net.risingworld.api.events.player.PlayerDisconnectEvent;
import net.risingworld.api.objects.Player;

/**
 * This plugin integrates Rising World admin commands with Discord, providing command execution,
 * chat relay, and player management capabilities directly from Discord.
 * 
 * Main features:
 * - Execute admin commands from Discord
 * - Chat relay between game and Discord
 * - Player join/leave notifications
 * - Discord invites for joining players
 * - Live player count display in Discord status
 */
public class DiscordAdminPluginImpl extends Plugin implements Listener {
    public final String Version = "3.7.2";
    
    // Enhanced logger for plugin-wide logging with configurable levels
    private PluginLogger logger;
    
    // Manager classes for different plugin functionalities
    private ConfigManager configManager;
    /**
     * This is replaced by enableFullFeatures whenever it is missing or disconnected. The managers
     * that depend on it stay null until a connection succeeds, so every user of them checks for
     * null.
     */
    private DiscordService discordService;
    private CommandManager commandManager;
    private PlayerManager playerManager;
    private StatusManager statusManager;
    private RestartManager restartManager;
    private InviteManager inviteManager;
    private LibraryLoader libraryLoader;                 // Library loading system
    
    
    /**
     * This is created only in onEnable's connected branch. When it is null, join and leave
     * messages live only in memory, and nothing is left for a later start to clean up.
     */
    private DiscordMessagePersistence messagePersistence; // Persistence for Discord message IDs
    
    // Error handling and task scheduling
    private EnhancedErrorHandler errorHandler;
    /**
     * The scheduler is rebuilt once a StatusManager exists. Scheduling has to happen after that
     * rebuild to land on the instance that is kept.
     */
    private EnhancedScheduler enhancedScheduler;
    
    // Plugin configuration
    private Properties config;                  // Main configuration from config.properties
    private Properties authorizedAdmins;        // Admin users with their permissions
    
    // Discord join/leave messages tracked per player
    private final ConcurrentHashMap<String, List<Message>> playerJoinMessages = new ConcurrentHashMap<>();
    /**
     * Both maps are keyed by the lower-cased player name, built the same way in the connect and
     * disconnect handlers. A key is dropped once its list empties.
     */
    private final ConcurrentHashMap<String, List<Message>> playerLeaveMessages = new ConcurrentHashMap<>();
    
    // Scheduler management
    private final List<ScheduledFuture<?>> pendingMessageDeletions = new CopyOnWriteArrayList<>();
    
    // Plugin state
    private final AtomicBoolean isShuttingDown = new AtomicBoolean(false);
    /**
     * The two shutdown paths check this so the blocking deletes run at most once.
     */
    private final AtomicBoolean messagesDeleted = new AtomicBoolean(false);
    
    // Configuration values - cached for performance
    private int messageDeleteDelay;
    /**
     * These are read once in onEnable. Later edits to config.properties take effect only after the
     * plugin is enabled again.
     */
    private boolean relayGameChatToDiscord;
    private boolean relayDiscordToGame;
    private String playerJoinFormat;
    private String playerLeaveFormat;
    private String gameToDiscordFormat;
    private String discordToGameFormat;
    /**
     * Only "always", "on_restart" and "never" are tested. Any other value skips deletion at
     * shutdown like "never", yet still lets cleanupOldMessages prune by age.
     */
    private String messageDeleteMode;
    
    // Player history manager
    private PlayerHistoryManager playerHistoryManager;
    
    // Player connection logger
    private PlayerConnectionLogger connectionLogger;
    
    // Chat filter for word filtering
    private ChatFilter chatFilter;
    
    // Plugin path for file operations
    private String pluginPath;

    /**
     * Default constructor
     */
    public DiscordAdminPluginImpl() {
        // Logger will be initialized in onEnable
    }
    
    /**
     * Constructor that initializes the plugin with a file reference
     * 
     * @param pluginDirectory Plugin directory
     */
    public DiscordAdminPluginImpl(File pluginDirectory) {
        // Store plugin path for file operations
        if (pluginDirectory != null) {
            // This path is used only when the server's getPath() returns nothing.
            this.pluginPath = pluginDirectory.getAbsolutePath();
        }
    }
    
    /**
     * Method to manually set the plugin path
     * 
     * @param path The absolute path to the plugin directory
     */
    public void setPluginPath(String path) {
        // This takes effect in onEnable only when getPath() returns nothing. Managers already
        // built keep the path they were given.
        this.pluginPath = path;
    }
    
    /**
     * Schedules cleanup of old Discord messages
     */
    public void scheduleMessageCleanup() {
        // The cleanup runs once, 24 hours after this call. Nothing happens before a scheduler
        // exists, that is, before Discord has connected.
        if (enhancedScheduler != null) {
            enhancedScheduler.scheduleDelayedTask(this::cleanupOldMessages, 24, TimeUnit.HOURS);
        }
    }
    
    /**
     * Verify and fix the config.properties file formatting if needed
     * 
     * @return true if the config file had formatting issues that were fixed
     */
    public boolean verifyConfigFileFormatting() {
        // Returns false when configuration has not been loaded yet.
        if (configManager != null && config != null) {
            return configManager.checkAndFixConfigFormatting(config);
        }
        return false;
    }
    
    /**
     * Delete old Discord messages to prevent channel clutter
     */
    private void cleanupOldMessages() {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms. That fits in an int, well under the 2,147,483,647
        // limit, so the multiplication cannot overflow before it is widened to long.
        final long ONE_DAY_MS = 24 * 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        
        // Skip cleanup when deletion is disabled
        if ("never".equals(messageDeleteMode)) {
            // "on_restart" and unrecognised modes still pass here, so they get age-based pruning.
            return;
        }
        
        // Any exception aborts the rest of this pass. Entries not yet visited stay as they are.
        try {
            // Clean up join messages
            for (Map.Entry<String, List<Message>> entry : playerJoinMessages.entrySet()) {
                String playerName = entry.getKey();
                List<Message> messages = entry.getValue();
                List<Message> messagesToRemove = new ArrayList<>();
                
                for (Message message : messages) {
                    // The age test is strict. A message created 25 hours ago is 90,000,000 ms old
                    // and is removed, while one exactly 86,400,000 ms old is kept. Null entries
                    // are skipped and stay in the list.
                    if (message != null && (now - message.getTimeCreated().toInstant().toEpochMilli()) > ONE_DAY_MS) {
                        try {
                            // Just try to delete - no need to check if it exists
                            message.delete().queue();
                            
                            // Always remove from lists regardless of success/failure
                            messagesToRemove.add(message);
                            
                            // Update persistence
                            if (messagePersistence != null) {
                                messagePersistence.removeSpecificMessage("join", playerName, message.getId());
                            }
                        } catch (Exception e) {
                            logger.debug("Failed to delete old join message: " + e.getMessage());
                            // Still remove from our lists
                            messagesToRemove.add(message);
                        }
                    }
                }
                
                // Remove deleted messages from the list
                if (!messagesToRemove.isEmpty()) {
                    // Matches are collected first and removed afterwards in one call. The list is
                    // a CopyOnWriteArrayList, as delete callbacks change it on Discord threads.
                    messages.removeAll(messagesToRemove);
                    
                    // If no messages left, remove the entry from the map
                    if (messages.isEmpty()) {
                        // Removing a key while iterating a ConcurrentHashMap entry set is allowed.
                        // Its iterators are weakly consistent and do not throw.
                        playerJoinMessages.remove(playerName);
                    }
                }
            }
            
            // Clean up leave messages
            for (Map.Entry<String, List<Message>> entry : playerLeaveMessages.entrySet()) {
                String playerName = entry.getKey();
                List<Message> messages = entry.getValue();
                List<Message> messagesToRemove = new ArrayList<>();
                
                for (Message message : messages) {
                    // These are the same rules as the join pass, recorded in persistence under
                    // "leave".
                    if (message != null && (now - message.getTimeCreated().toInstant().toEpochMilli()) > ONE_DAY_MS) {
                        try {
                            // Just try to delete - no need to check if it exists
                            message.delete().queue();
                            
                            // Always remove from lists regardless of success/failure
                            messagesToRemove.add(message);
                            
                            // Update persistence
                            if (messagePersistence != null) {
                                messagePersistence.removeSpecificMessage("leave", playerName, message.getId());
                            }
                        } catch (Exception e) {
                            logger.debug("Failed to delete old leave message: " + e.getMessage());
                            // Still remove from our lists
                            messagesToRemove.add(message);
                        }
                    }
                }
                
                // Remove deleted messages from the list
                if (!messagesToRemove.isEmpty()) {
                    messages.removeAll(messagesToRemove);
                    
                    // If no messages left, remove the entry from the map
                    if (messages.isEmpty()) {
                        playerLeaveMessages.remove(playerName);
                    }
                }
            }
            
            // Count remaining messages
            int joinCount = 0;
            int leaveCount = 0;
            // The counts are taken after pruning and feed only the debug log.
            for (List<Message> messages : playerJoinMessages.values()) {
                joinCount += messages.size();
            }
            for (List<Message> messages : playerLeaveMessages.values()) {
                leaveCount += messages.size();
            }
            
            logger.debug("Message cleanup complete. Remaining: " + joinCount + 
                        " join messages and " + leaveCount + " leave messages");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error during message cleanup", e);
        }
    }
    
    /**
     * Enables full functionality after dependencies are loaded
     */
    public void enableFullFeatures() {
        // The logger is created in onEnable, so onEnable must have run before this is called.
        logger.debug("Enabling full plugin features now that dependencies are available");
        
        try {
            // Only initialize if not already connected
            if (discordService == null || !discordService.isConnected()) {
                // Initialize Discord service (pass logger to DiscordService)
                discordService = new DiscordService(pluginPath, logger, config);
                // A fresh service is built when the current one is missing or disconnected.
                boolean connected = discordService.initialize();
                
                if (connected) {
                    // Initialize services that depend on Discord
                    initializeDiscordDependentComponents();
                } else {
                    logger.warning("Discord connection still unavailable even after dependencies were loaded");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error enabling full features", e);
        }
    }
    
    /**
     * Initialize components that depend on the Discord connection
     */
    private void initializeDiscordDependentComponents() {
        try {
            // Initialize scheduler
            if (enhancedScheduler == null) {
                enhancedScheduler = new EnhancedScheduler(logger, null); // No status manager yet
            }
            
            // Initialize invite manager
            if (inviteManager == null) {
                inviteManager = new InviteManager(discordService.getJDA(), pluginPath, logger, configManager);
                discordService.addEventListener(inviteManager);
            }
            
            // Initialize status manager
            if (statusManager == null) {
                // StatusManager must exist before the scheduler is rebuilt and before
                // DiscordService and RestartManager receive it.
                statusManager = new StatusManager(discordService, logger, config);
                
                // Update scheduler with status manager
                enhancedScheduler = new EnhancedScheduler(logger, statusManager);
                
                // Give DiscordService access to StatusManager
                discordService.setStatusManager(statusManager);
                
                // Schedule status updates
                boolean statusEnabled = configManager.getConfigBoolean(config, "status.updates.enabled", true);
                if (statusEnabled) {
                    // The default is 10, in whatever unit scheduleStatusUpdates uses.
                    int interval = configManager.getConfigInt(config, "status.updates.interval", 10);
                    enhancedScheduler.scheduleStatusUpdates(interval);
                }
            }
            
            // Initialize plugin lifecycle manager
            if (restartManager == null) {
                restartManager = new RestartManager(logger, statusManager, configManager, config, pluginPath);
                
                // Schedule restarts if enabled
                boolean restartEnabled = configManager.getConfigBoolean(config, "restart.daily.enabled", true);
                if (restartEnabled) {
                    // The time is passed as text, and parsing is left to RestartManager.
                    String restartTime = configManager.getConfigString(config, "restart.daily.time", "04:00");
                    restartManager.scheduleDailyRestart(restartTime);
                }
            }
            
            // Schedule message cleanup
            scheduleMessageCleanup();
            
            // Initialize command manager
            if (commandManager == null) {
                // playerManager and playerHistoryManager come from onEnable, so onEnable must have
                // run before this.
                commandManager = new CommandManager(logger, discordService, playerManager, 
                        restartManager, statusManager, configManager, authorizedAdmins, pluginPath, inviteManager, playerHistoryManager);
                
                // Pass in the chat filter
                commandManager.setChatFilter(chatFilter);
                
                // Pass the message format to the command manager
                commandManager.setDiscordToGameFormat(discordToGameFormat);
                
                // Register command manager as event listener
                discordService.addEventListener(commandManager);
            }
            
            // Send startup notification if enabled
            boolean startupNotification = configManager.getConfigBoolean(config, "discord.startup.notification", true);
            if (startupNotification) {
                // The send is not awaited. exceptionally turns a failure into a warning, so it
                // never reaches the outer catch.
                discordService.sendAdminMessage("\ud83d\udfe2 **Server plugin started**: " + 
                                               "Discord Admin Plugin " + Version + " is now online.")
                    .exceptionally(e -> {
                        logger.warning("Could not send startup notification: " + e.getMessage());
                        return null;
                    });
            }
            
            logger.debug("Discord-dependent components fully initialized");
        } catch (Exception e) {
            // Components built before a failure are kept, and a later call builds only the rest.
            logger.log(Level.SEVERE, "Error initializing Discord-dependent components", e);
        }
    }
    
    /**
     * Called when the plugin is enabled by the Rising World server
     */
    @Override
    public void onEnable() {
        // Initialize the logger first with a default level
        logger = new PluginLogger(getName());
        // The logger is created before anything else because every later step, and the outer
        // catch, log through it.
        logger.info("Loading Discord Admin Plugin " + Version + "...");
        
        // Initialize the error handler
        try {
            errorHandler = new EnhancedErrorHandler(logger);
            errorHandler.tryRun("Plugin initialization", () -> {
                // Register this class as an event listener
                registerEventListener(this);
                
                // Get the plugin path
                if (getPath() != null && !getPath().isEmpty()) {
                    // The server-supplied path wins, then a path set by hand, then ".".
                    pluginPath = getPath();
                } else if (pluginPath != null && !pluginPath.isEmpty()) {
                    logger.debug("Using manually set plugin path: " + pluginPath);
                } else {
                    // Default to the current directory if path is not available
                    logger.severe("Plugin path not available. Some features may not work properly.");
                    // "." resolves against the process working directory, so file locations depend
                    // on where the server was started.
                    pluginPath = ".";
                }

                // Initialize the ConfigManager
                configManager = new ConfigManager(pluginPath, logger);
                
                // Load and validate configuration
                loadAllConfigurations();
                
                // Update logger configuration using the loaded config
                if (config != null) {
                    // Messages logged before this point use the logger's default level.
                    logger.configure(config);
                    logger.debug("Logger configured with level: " + logger.getLogLevelString());
                }
                
                // Cache frequently accessed configuration values
                messageDeleteDelay = configManager.getConfigInt(config, "discord.message.delete.delay", 300);
                relayGameChatToDiscord = configManager.getConfigBoolean(config, "chat.relay.game_to_discord", true);
                relayDiscordToGame = configManager.getConfigBoolean(config, "chat.relay.discord_to_game", true);
                // Join and leave formats accept %player%, %playercount% and %totalplayers%.
                playerJoinFormat = configManager.getConfigString(config, "message.join.format", "\ud83d\udfe2 **%player% joined the server**");
                playerLeaveFormat = configManager.getConfigString(config, "message.leave.format", "\ud83d\udd34 **%player% left the server**");
                gameToDiscordFormat = configManager.getConfigString(config, "chat.format.game_to_discord", "[Game] %player%: %message%");
                // This format accepts %author% and %message%.
                discordToGameFormat = configManager.getConfigString(config, "chat.format.discord_to_game", "[Discord] %author%: %message%");
                messageDeleteMode = configManager.getConfigString(config, "discord.message.delete.mode", "always");
                
                // Initialize chat filter
                chatFilter = new ChatFilter(logger);
                boolean filterEnabled = configManager.getConfigBoolean(config, "chat.filter.enabled", false);
                String filteredWords = configManager.getConfigString(config, "chat.filter.words", "");
                // In this class the filter applies only to Discord messages relayed into the game.
                // It is also handed to CommandManager.
                chatFilter.initialize(filteredWords, filterEnabled);
                
                // Initialize player history manager
                playerHistoryManager = new PlayerHistoryManager(pluginPath, logger);
                
                // Initialize player connection logger if enabled
                String connectionLogDir = configManager.getConfigString(config, "player.connection.log.directory", "player_connections");
                boolean logEnabled = configManager.getConfigBoolean(config, "player.connection.log.enabled", true);
                
                if (logEnabled) {
                    // The directory setting is appended to the plugin path with "/". With a plugin
                    // path of plugins/admin and the default, logs go under
                    // plugins/admin/player_connections.
                    connectionLogger = new PlayerConnectionLogger(pluginPath + "/" + connectionLogDir, logger);
                    logger.debug("Player connection logging enabled in: " + connectionLogDir);
                } else {
                    logger.debug("Player connection logging is disabled.");
                }
                
                // Initialize player manager
                playerManager = new PlayerManager(pluginPath, logger, configManager);
                
                // Try to initialize Discord service
                discordService = new DiscordService(pluginPath, logger, config);
                // When this returns false, none of the Discord-dependent managers are built.
                // enableFullFeatures can connect and build them later. Apart from message
                // persistence and the clean-up of earlier sessions, this branch repeats
                // initializeDiscordDependentComponents, so a change to one belongs in the other
                // too.
                boolean connected = discordService.initialize();
                
                // If Discord initialization successful, initialize dependent components
                if (connected) {
                    // Initialize scheduler first
                    enhancedScheduler = new EnhancedScheduler(logger, null);
                    
                    // Initialize invite manager
                    inviteManager = new InviteManager(discordService.getJDA(), pluginPath, logger, configManager);
                    discordService.addEventListener(inviteManager);
                    
                    // Initialize status manager
                    statusManager = new StatusManager(discordService, logger, config);
                    
                    // Update scheduler with status manager
                    enhancedScheduler = new EnhancedScheduler(logger, statusManager);
                    
                    // Give DiscordService access to StatusManager
                    discordService.setStatusManager(statusManager);
                    
                    // Schedule status updates
                    boolean statusEnabled = configManager.getConfigBoolean(config, "status.updates.enabled", true);
                    if (statusEnabled) {
                        int interval = configManager.getConfigInt(config, "status.updates.interval", 10);
                        enhancedScheduler.scheduleStatusUpdates(interval);
                    }
                    
                    // Initialize plugin lifecycle manager
                    restartManager = new RestartManager(logger, statusManager, configManager, config, pluginPath);
                    
                    // Initialize message persistence
                    messagePersistence = new DiscordMessagePersistence(logger, pluginPath);
                    
                    // Clean up any persisted messages from previous sessions
                    if (discordService != null && discordService.isConnected()) {
                        logger.info("Attempting to clean up persisted Discord messages from previous sessions...");
                        
                        int count = messagePersistence.getMessageCount();
                        if (count > 0) {
                            // The map holds one success flag per persisted message, and only the
                            // true ones are counted. With 5 persisted and 3 removed, the log reads
                            // "Cleaned up 3 of 5".
                            Map<String, Boolean> results = messagePersistence.deleteAllPersistedMessages(discordService, messageDeleteMode);
                            int successCount = (int)results.values().stream().filter(success -> success).count();
                            logger.info("Cleaned up " + successCount + " of " + count + " persisted Discord messages");
                        } else {
                            logger.debug("No persisted Discord messages to clean up");
                        }
                    }
                    
                    // Schedule restarts if enabled
                    boolean restartEnabled = configManager.getConfigBoolean(config, "restart.daily.enabled", true);
                    if (restartEnabled) {
                        String restartTime = configManager.getConfigString(config, "restart.daily.time", "04:00");
                        restartManager.scheduleDailyRestart(restartTime);
                    }
                    
                    // Schedule message cleanup
                    scheduleMessageCleanup();
                    
                    // Initialize command manager
                    commandManager = new CommandManager(logger, discordService, playerManager, 
                                                       restartManager, statusManager, configManager, authorizedAdmins, pluginPath, inviteManager, playerHistoryManager);
                    
                    // Pass in the chat filter
                    commandManager.setChatFilter(chatFilter);
                    
                    // Pass the message format to the command manager
                    commandManager.setDiscordToGameFormat(discordToGameFormat);
                    
                    // Register command manager as event listener
                    discordService.addEventListener(commandManager);
                    
                    // Send startup notification if enabled
                    boolean startupNotification = configManager.getConfigBoolean(config, "discord.startup.notification", true);
                    if (startupNotification) {
                        discordService.sendAdminMessage("\ud83d\udfe2 **Server plugin started**: " + 
                                                       "Discord Admin Plugin v3.5.0 is now online.")
                            .exceptionally(e -> {
                                logger.warning("Could not send startup notification: " + e.getMessage());
                                return null;
                            });
                    }
                }
                
                // This is logged even when Discord did not connect.
                logger.info("Discord Admin Plugin fully loaded and enabled.");
                
                // Run file system tests if debug mode is enabled
                boolean runTests = configManager.getConfigBoolean(config, "debug.run_file_tests", false);
                if (runTests) {
                    FileUtilsTester tester = new FileUtilsTester(logger, pluginPath);
                    boolean testsPassed = tester.runTests();
                    logger.info("FileUtils tests " + (testsPassed ? "passed" : "failed"));
                    
                    if (!testsPassed) {
                        logger.warning("Some FileUtils tests failed - check test results file for details");
                    }
                }
            });
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error during plugin initialization", e);
        }
    }
    
    /**
     * Called when the plugin is disabled by the Rising World server
     */
    @Override
    public void onDisable() {
        logger.info("Disabling Discord Admin Plugin...");
        // The flag is set first so the connect and disconnect handlers and delayedStatusUpdate
        // stop queuing new Discord work during teardown.
        isShuttingDown.set(true);
        
        try {
            // Save player data
            if (playerManager != null) {
                // Player data is saved first, before any Discord step that can block or fail.
                playerManager.saveAll();
            }
            
            // Clean up Discord messages before shutdown
            if (!messagesDeleted.get()) {
                // The blocking deletes need a live JDA connection, so they must come before
                // discordService.shutdown below.
                deleteRemainingDiscordMessages();
            }
            
            // Update status to offline
            if (statusManager != null) {
                // The offline status is set after the message pass and before the scheduler stops.
                try {
                    // Set server as offline
                    statusManager.setServerOffline();
                    
                    // Small delay to ensure the status update is sent
                    Thread.sleep(1000);
                } catch (Exception e) {
                    logger.warning("Error updating server status to offline: " + e.getMessage());
                }
            }
            
            // Cancel scheduled restarts
            if (restartManager != null) {
                restartManager.shutdown();
            }
            
            // Shutdown scheduler
            if (enhancedScheduler != null) {
                // Leave-message deletions still waiting to run do not run after this.
                enhancedScheduler.shutdown();
            }
            
            // Save invite mappings before shutting down Discord
            if (inviteManager != null) {
                // Invite mappings are saved while the Discord connection is still up.
                inviteManager.saveInviteMappings();
            }
            
            // Shutdown Discord service
            if (discordService != null) {
                try {
                    // Give DiscordService some time to complete any pending operations
                    Thread.sleep(2000);
                    // With a status manager and a Discord service present, onDisable sleeps at
                    // least 3 seconds in total: 1 second after the offline status and 2 seconds
                    // here.
                    discordService.shutdown();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored. In that case shutdown() is not reached,
                    // because the sleep throws first.
                    Thread.currentThread().interrupt();
                    logger.warning("Interrupted while waiting for Discord shutdown");
                } catch (Exception e) {
                    logger.warning("Error during Discord service shutdown: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error during plugin disable", e);
        }
        
        logger.info("Discord Admin Plugin disabled.");
    }
    
    /**
     * Loads all plugin configuration files through ConfigManager
     */
    private void loadAllConfigurations() {
        // Load main configuration
        config = configManager.loadMainConfig();
        
        // Check and fix config formatting if needed
        if (configManager.checkAndFixConfigFormatting(config)) {
            logger.info("Restored config.properties formatting during startup");
        }
        
        // Load authorized users
        authorizedAdmins = configManager.loadAuthorizedAdmins();
    }
    
    /**
     * Deletes all remaining Discord messages during plugin shutdown
     */
    private void deleteRemainingDiscordMessages() {
        // Use atomic boolean to ensure this method only runs once
        if (!messagesDeleted.compareAndSet(false, true)) {
            // compareAndSet makes the shutdown pass run at most once, even if onServerShutdown and
            // onDisable call it from different threads. The flag is set before any work, so a
            // failed pass is not retried.
            logger.debug("Attempted to delete Discord messages multiple times. Skipping.");
            return;
        }
        
        logger.debug("Cleaning up Discord messages during shutdown...");
        
        try {
            // If deletion mode is neither "always" nor "on_restart", just persist messages
            if (!"always".equals(messageDeleteMode) && !"on_restart".equals(messageDeleteMode)) {
                // This branch covers "never" and any unrecognised mode. Messages are only
                // persisted, and the next startup's deleteAllPersistedMessages decides what to do
                // with them under its own mode.
                logger.debug("Message deletion is disabled (mode: never). Skipping message cleanup.");
                
                // Make sure all messages are persisted
                if (messagePersistence != null) {
                    // Save join messages to persistence
                    for (Map.Entry<String, List<Message>> entry : playerJoinMessages.entrySet()) {
                        String playerName = entry.getKey();
                        List<Message> messages = entry.getValue();
                        
                        for (Message message : messages) {
                            messagePersistence.saveMessage("join", playerName, message);
                        }
                    }
                    
                    // Save leave messages to persistence
                    for (Map.Entry<String, List<Message>> entry : playerLeaveMessages.entrySet()) {
                        String playerName = entry.getKey();
                        List<Message> messages = entry.getValue();
                        
                        for (Message message : messages) {
                            messagePersistence.saveMessage("leave", playerName, message);
                        }
                    }
                }
            } else {
                // Handle join messages cleanup
                for (Map.Entry<String, List<Message>> entry : playerJoinMessages.entrySet()) {
                    String playerName = entry.getKey();
                    List<Message> messages = entry.getValue();
                    // The loop runs over a copy, because messages.remove below changes the live
                    // list that is being walked.
                    List<Message> messagesToDelete = new ArrayList<>(messages);
                    
                    for (Message message : messagesToDelete) {
                        if (message != null) {
                            try {
                                // Block until the deletion completes
                                message.delete().complete();
                                
                                logger.debug("Deleted join message for: " + playerName);
                                // A message leaves the in-memory list only after Discord confirms
                                // the delete. A failed one stays listed and is persisted below so
                                // the next start can retry it.
                                messages.remove(message);
                                
                                // Update persistence
                                if (messagePersistence != null) {
                                    messagePersistence.removeSpecificMessage("join", playerName, message.getId());
                                }
                            } catch (Exception e) {
                                logger.debug("Failed to delete join message for " + playerName + ": " + e.getMessage());
                                
                                // If deletion failed, make sure it's persisted
                                if (messagePersistence != null) {
                                    // The message is persisted so the next start can try deleting
                                    // it again.
                                    messagePersistence.saveMessage("join", playerName, message);
                                }
                            }
                        }
                    }
                    
                    // Remove player entry if no messages left
                    if (messages.isEmpty()) {
                        // The key is dropped only when every delete for that player succeeded.
                        playerJoinMessages.remove(playerName);
                    }
                }
                
                // Handle leave messages cleanup
                for (Map.Entry<String, List<Message>> entry : playerLeaveMessages.entrySet()) {
                    String playerName = entry.getKey();
                    List<Message> messages = entry.getValue();
                    List<Message> messagesToDelete = new ArrayList<>(messages);
                    
                    for (Message message : messagesToDelete) {
                        if (message != null) {
                            try {
                                // Block until the deletion completes
                                message.delete().complete();
                                
                                logger.debug("Deleted leave message for: " + playerName);
                                messages.remove(message);
                                
                                // Update persistence
                                if (messagePersistence != null) {
                                    messagePersistence.removeSpecificMessage("leave", playerName, message.getId());
                                }
                            } catch (Exception e) {
                                logger.debug("Failed to delete leave message for " + playerName + ": " + e.getMessage());
                                
                                // If deletion failed, make sure it's persisted
                                if (messagePersistence != null) {
                                    messagePersistence.saveMessage("leave", playerName, message);
                                }
                            }
                        }
                    }
                    
                    // Remove player entry if no messages left
                    if (messages.isEmpty()) {
                        playerLeaveMessages.remove(playerName);
                    }
                }
            }
            
            // Cancel and clear any pending message deletion tasks
            for (ScheduledFuture<?> task : pendingMessageDeletions) {
                if (task != null && !task.isDone() && !task.isCancelled()) {
                    // cancel(false) lets a task that has already started finish. Tasks still
                    // waiting are dropped, because their messages were either deleted or persisted
                    // above.
                    task.cancel(false);
                }
            }
            // The list is cleared even for tasks that had already finished.
            pendingMessageDeletions.clear();
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error during Discord message cleanup", e);
        }
        
        logger.debug("Discord message cleanup completed.");
    }
    
    /**
     * Handles server shutdown event
     * 
     * @param event Shutdown event
     */
    @EventMethod
    public void onServerShutdown(ShutdownEvent event) {
        logger.info("Server shutdown initiated.");
        // Whichever of this handler and onDisable runs first does the message pass, and the other
        // skips it through messagesDeleted. This handler sleeps 2 seconds in total.
        isShuttingDown.set(true);
        
        // Perform message cleanup first
        if (!messagesDeleted.get()) {
            deleteRemainingDiscordMessages();
        }
        
        // Brief pause to ensure operations complete
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the offline status update below still runs.
            Thread.currentThread().interrupt();
        }
        
        // Then perform Discord status update
        if (statusManager != null) {
            statusManager.setServerOffline();
        }
        
        // Finally, give a final chance for operations to complete
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Sends a Discord message for a player joining
     */
    private void sendPlayerJoinMessage(String playerName, String playerNameLower) {
        // Get current player count
        int playerCount = Server.getPlayerCount();
        // Both counts are read when the join event fires.
        int totalPlayers = Server.getTotalPlayerCount();
        
        // Create join message with replacement for placeholders
        String joinMessage = playerJoinFormat.replace("%player%", playerName);
        joinMessage = joinMessage.replace("%playercount%", String.valueOf(playerCount));
        joinMessage = joinMessage.replace("%totalplayers%", String.valueOf(totalPlayers));
        
        // Send message to admin channel
        discordService.getAdminChannel().sendMessage(joinMessage).queue(
            message -> {
                // Store message object for later deletion
                List<Message> playerMessages = playerJoinMessages.computeIfAbsent(
                    playerNameLower, k -> new CopyOnWriteArrayList<>());
                // The map key is lower-cased, but persistence records the name as given. Every
                // later removeSpecificMessage call uses the same split: playerName for persistence
                // and playerNameLower for the maps.
                playerMessages.add(message);
                logger.debug("Successfully sent join message for " + playerName);
                
                // Persist the message if persistence is enabled
                if (messagePersistence != null) {
                    messagePersistence.saveMessage("join", playerName, message);
                    logger.debug("Persisted join message for " + playerName);
                }
            },
            error -> {
                // On a failed send nothing is tracked or persisted, so there is no join message to
                // delete when the player leaves.
                logger.warning("Failed to send player join message for " + playerName + ": " + error.getMessage());
                // Log more details about the error
                if (error instanceof ErrorResponseException ere) {
                    logger.warning("Discord error code: " + ere.getErrorCode() + " - " + ere.getMeaning());
                }
            }
        );
    }
    
    /**
     * Handles automatic sending of Discord invites if enabled
     * 
     * @param event The player connect event
     * @return false if invites are disabled, true otherwise
     */
    private boolean handleinvites(PlayerConnectEvent event) {
        // The return value is false only when invites are disabled entirely. The caller ignores
        // it.
        Player player = event.getPlayer();
        String playerName = player.getName();
        
        // Check if invites are completely enabled or disabled
        boolean invitesEnabled = configManager.getConfigBoolean(config, "invite.enabled", true);
        if (!invitesEnabled) {
            logger.debug("Discord invites are completely disabled. No invite sent to: " + playerName);
            return false; // Exit early if invites are disabled
        }
        
        // Check if automatic invites are enabled
        boolean autoSendInvites = configManager.getConfigBoolean(config, "invite.auto_send_on_join", true);
        
        // Only send an invite if automatic invites are enabled and player isn't already connected
        if (autoSendInvites && !playerManager.hasDiscordConnection(playerName) && inviteManager != null) {
            // Check if dynamic invites are enabled
            boolean useDynamicInvite = configManager.getConfigBoolean(config, "invite.use_dynamic", false);
            
            // Every fallback path sends the permanent invite from getDiscordInviteCode(null). A
            // null code means no invite is sent and the player is not marked.
            if (useDynamicInvite) {
                // Get the configuration values
                int maxUses = configManager.getConfigInt(config, "invite.dynamic.max_uses", 1);
                // The defaults are one use and an expiry of 24 hours. Both are passed to
                // createDynamicInvite unchanged.
                int expirationHours = configManager.getConfigInt(config, "invite.dynamic.expiration_hours", 24);
                
                // Get the role ID from configuration (required)
                String roleId = configManager.getConfigString(config, "invite.dynamic.role_id", "");
                
                // Role ID is required
                if (roleId.isEmpty()) {
                    logger.warning("Cannot create dynamic invite: Role ID is required but not configured. Please set 'invite.dynamic.role_id' in the configuration.");
                    
                    // Fall back to permanent invite
                    String inviteCode = inviteManager.getDiscordInviteCode(null);
                    if (inviteCode != null) {
                        boolean inviteSent = discordService.sendDiscordInvite(player, inviteCode);
                        if (inviteSent) {
                            playerManager.markDiscordConnected(playerName);
                            logger.debug("Sent fallback permanent invite to: " + playerName);
                        }
                    }
                    return true;
                }
                
                // Get the admin channel for creating the invite
                TextChannel channel = discordService.getAdminChannel();
                if (channel == null) {
                    logger.warning("Cannot create dynamic invite: No admin channel available");
                    
                    // Fall back to permanent invite
                    String inviteCode = inviteManager.getDiscordInviteCode(null);
                    if (inviteCode != null) {
                        boolean inviteSent = discordService.sendDiscordInvite(player, inviteCode);
                        if (inviteSent) {
                            playerManager.markDiscordConnected(playerName);
                            logger.debug("Sent fallback permanent invite to: " + playerName);
                        }
                    }
                } else {
                    // Verify the role exists
                    Role role = channel.getGuild().getRoleById(roleId);
                    // A null result means the configured ID names no role in the admin channel's
                    // guild.
                    if (role == null) {
                        logger.warning("Cannot create dynamic invite: Role ID " + roleId + 
                                      " configured in 'invite.dynamic.role_id' does not exist");
                        
                        // Fall back to permanent invite
                        String inviteCode = inviteManager.getDiscordInviteCode(null);
                        if (inviteCode != null) {
                            boolean inviteSent = discordService.sendDiscordInvite(player, inviteCode);
                            if (inviteSent) {
                                playerManager.markDiscordConnected(playerName);
                                logger.debug("Sent fallback permanent invite to: " + playerName);
                            }
                        }
                        return true;
                    }
                    
                    // Create dynamic invite with configured role
                    inviteManager.createDynamicInvite(channel.getId(), roleId, maxUses, expirationHours).queue(
                        inviteCode -> {
                            // Send the invite to the player
                            boolean inviteSent = discordService.sendDiscordInvite(player, inviteCode);
                            
                            // Mark as connected if invite was sent successfully
                            if (inviteSent) {
                                // This runs in a JDA callback after onPlayerConnect has returned.
                                // The player is marked only when the invite was actually sent, so
                                // a failed send is retried on the next join.
                                playerManager.markDiscordConnected(playerName);
                                logger.debug("Sent dynamic invite to: " + playerName + " with role " + role.getName() + 
                                            " (max uses: " + maxUses + ", expires in: " + expirationHours + " hours)");
                            }
                        },
                        error -> {
                            logger.warning("Failed to create dynamic invite for " + playerName + ": " + error.getMessage());
                            
                            // Fall back to permanent invite if dynamic invite fails
                            String inviteCode = inviteManager.getDiscordInviteCode(null);
                            if (inviteCode != null) {
                                boolean inviteSent = discordService.sendDiscordInvite(player, inviteCode);
                                if (inviteSent) {
                                    playerManager.markDiscordConnected(playerName);
                                    logger.debug("Sent fallback permanent invite to: " + playerName);
                                }
                            }
                        }
                    );
                }
            } else {
                // Use the default permanent invite
                String inviteCode = inviteManager.getDiscordInviteCode(null);
                if (inviteCode != null) {
                    boolean inviteSent = discordService.sendDiscordInvite(player, inviteCode);
                    
                    // Mark as connected if invite was sent successfully
                    if (inviteSent) {
                        playerManager.markDiscordConnected(playerName);
                        logger.debug("Sent permanent invite to: " + playerName);
                    }
                }
            }
        } else if (!autoSendInvites) {
            // When the player already has a Discord connection, or no InviteManager exists,
            // nothing is sent and nothing is logged.
            logger.debug("Automatic Discord invites are disabled. No invite sent to: " + playerName);
        }
        
        return true;
    }
    /**
     * Handles player connect event
     * 
     * @param event Player connect event
     */
    @EventMethod
    public void onPlayerConnect(PlayerConnectEvent event) {
        if (isShuttingDown.get()) {
            return; // Ignore events during shutdown
        }
        
        Player player = event.getPlayer();
        String playerName = player.getName();
        // The disconnect handler must build this key the same way, or leave handling will not find
        // the player's join messages.
        String playerNameLower = playerName.toLowerCase();
        String uid = player.getUID().toString();
        
        // Log player connection if logger is configured
        if (connectionLogger != null) {
            connectionLogger.logPlayerConnect(playerName, uid);
        }
        
        // Update player connection in manager
        playerManager.handlePlayerConnect(player);
        
        // Send welcome message to player if enabled
        boolean welcomeEnabled = configManager.getConfigBoolean(config, "player.welcome.message.enabled", true);
        if (welcomeEnabled) {
            String welcomeMessage = configManager.getConfigString(config, "player.welcome.message", "Welcome to the server, %player%!");
            welcomeMessage = welcomeMessage.replace("%player%", playerName);
            player.sendTextMessage(welcomeMessage);
        }
        
        // Notify the player of recorded warnings
        int warningCount = 0;
        if (playerHistoryManager != null) {
            warningCount = playerHistoryManager.getWarningCount(playerName);
            if (warningCount > 0) {
                player.sendTextMessage("\u00a7cNote: You have " + warningCount + " warning(s) on record.");
            }
        }
        
        // Send Discord invite automatically if enabled
        handleinvites(event);
        
        // Update status after a small delay to ensure player count is updated
        delayedStatusUpdate();
        
        // Send join message to Discord
        if (discordService != null && discordService.getAdminChannel() != null && !isShuttingDown.get()) {
            // Shutdown is checked again here because the earlier steps take time. Exceptions are
            // caught so a failed Discord send does not escape into the server's event dispatch.
            try {
                // Send join message
                sendPlayerJoinMessage(playerName, playerNameLower);
            } catch (Exception e) {
                logger.severe("Error sending player join message: " + e.getMessage(), e);
            }
        }
    }
    
    /**
     * Handles player disconnect event
     * 
     * @param event Player disconnect event
     */
    @EventMethod
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        if (isShuttingDown.get()) {
            return; // Ignore events during shutdown
        }
        
        Player player = event.getPlayer();
        String playerName = player.getName();
        // This must match the key built in onPlayerConnect so the join messages are found on
        // leave.
        String playerNameLower = playerName.toLowerCase();
        String uid = player.getUID().toString();
        
        // Log player disconnection if logger is configured
        if (connectionLogger != null) {
            connectionLogger.logPlayerDisconnect(playerName, uid);
        }
        
        // Update player connection in manager
        playerManager.handlePlayerDisconnect(player);
        
        // Update status after a small delay to ensure player count is updated
        delayedStatusUpdate();
        
        // Send leave message to Discord
        if (!isShuttingDown.get() && discordService != null && discordService.getAdminChannel() != null) {
            sendPlayerLeaveMessage(playerName, playerNameLower);
        }
    }
    
    /**
     * Sends a Discord message for a player leaving
     */
    private void sendPlayerLeaveMessage(String playerName, String playerNameLower) {
        // Create leave message with replacement for placeholders
        String leaveMessage = playerLeaveFormat.replace("%player%", playerName);
        // One is subtracted from the server count, so a count of 5 is shown as 4. This relies on
        // the leaving player still being counted when the event fires. The join message applies no
        // such adjustment.
        leaveMessage = leaveMessage.replace("%playercount%", String.valueOf(Server.getPlayerCount() - 1));
        leaveMessage = leaveMessage.replace("%totalplayers%", String.valueOf(Server.getTotalPlayerCount()));
        
        // Send message to admin channel
        discordService.getAdminChannel().sendMessage(leaveMessage).queue(
            leaveMsg -> {
                // Store message for later deletion
                List<Message> leaveMessages = playerLeaveMessages.computeIfAbsent(
                    playerNameLower, k -> new CopyOnWriteArrayList<>());
                leaveMessages.add(leaveMsg);
                
                // Persist the message if persistence is enabled
                if (messagePersistence != null) {
                    messagePersistence.saveMessage("leave", playerName, leaveMsg);
                    logger.debug("Persisted leave message for " + playerName);
                }
                
                // Delete join message immediately
                try {
                    // Join messages are removed on leave only in "always" mode. With "on_restart"
                    // they stay until the shutdown pass or the daily age cleanup.
                    if ("always".equals(messageDeleteMode)) {
                        List<Message> joinMessages = playerJoinMessages.get(playerNameLower);
                        if (joinMessages != null && !joinMessages.isEmpty()) {
                            // Create a copy of the list to avoid concurrent modification
                            List<Message> messagesToDelete = new ArrayList<>(joinMessages);
                            
                            // Delete all join messages for this player
                            for (Message joinMessage : messagesToDelete) {
                                // Each delete is queued. Its callback later removes the message
                                // from the shared list and from persistence on a JDA thread, not
                                // on the thread running this loop.
                                joinMessage.delete().queue(
                                    success -> {
                                        logger.debug("Deleted join message for: " + playerName);
                                        // Remove message from the list after successful deletion
                                        joinMessages.remove(joinMessage);
                                        
                                        // Update persistence
                                        if (messagePersistence != null) {
                                            messagePersistence.removeSpecificMessage("join", playerName, joinMessage.getId());
                                        }
                                    },
                                    error -> {
                                        logger.debug("Failed to delete join message for " + playerName + ": " + error.getMessage());
                                        // If message doesn't exist (Unknown Message error), remove from list
                                        if (error instanceof ErrorResponseException ere) {
                                            // Only the Unknown Message code counts as already
                                            // gone. Any other failure leaves the message tracked
                                            // and persisted, so the shutdown pass or the next
                                            // start can try again.
                                            if (ere.getErrorCode() == ErrorResponse.UNKNOWN_MESSAGE.getCode()) {
                                                joinMessages.remove(joinMessage);
                                                
                                                // Update persistence
                                                if (messagePersistence != null) {
                                                    messagePersistence.removeSpecificMessage("join", playerName, joinMessage.getId());
                                                }
                                            }
                                        }
                                    }
                                );
                            }
                            
                            // If all join messages are deleted, remove the player from the map
                            if (joinMessages.isEmpty()) {
                                // This check runs right after the deletes are queued, before their
                                // callbacks have necessarily run.
                                playerJoinMessages.remove(playerNameLower);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.debug("Failed to delete join messages for " + playerName + ": " + e.getMessage());
                }
                
                // Schedule deletion of leave message
                if ("always".equals(messageDeleteMode) && 
                        enhancedScheduler != null && 
                        messageDeleteDelay > 0) {
                    
                    // The delay is in seconds. With the default of 300, the leave message is
                    // removed 5 minutes after it is posted. When the delay is 0 or below, or no
                    // scheduler exists, the message stays until shutdown or the daily cleanup.
                    ScheduledFuture<?> deletionTask = enhancedScheduler.scheduleDelayedTask(() -> {
                        try {
                            leaveMsg.delete().queue(
                                success -> {
                                    logger.debug("Successfully deleted scheduled leave message for " + playerName);
                                    
                                    // Remove from tracking lists
                                    List<Message> messages = playerLeaveMessages.get(playerNameLower);
                                    if (messages != null) {
                                        messages.remove(leaveMsg);
                                        if (messages.isEmpty()) {
                                            // The key is dropped once the last tracked leave
                                            // message for the player is gone.
                                            playerLeaveMessages.remove(playerNameLower);
                                        }
                                    }
                                    
                                    // Update persistence
                                    if (messagePersistence != null) {
                                        messagePersistence.removeSpecificMessage("leave", playerName, leaveMsg.getId());
                                    }
                                },
                                error -> {
                                    logger.debug("Failed to delete leave message for " + playerName + ": " + error.getMessage());
                                    
                                    // If message no longer exists, remove from tracking
                                    if (error instanceof ErrorResponseException ere) {
                                        // Same rule as for join messages. Only a message Discord
                                        // reports as unknown is dropped from tracking; other
                                        // errors keep it for a later pass.
                                        if (ere.getErrorCode() == ErrorResponse.UNKNOWN_MESSAGE.getCode()) {
                                            List<Message> messages = playerLeaveMessages.get(playerNameLower);
                                            if (messages != null) {
                                                messages.remove(leaveMsg);
                                                if (messages.isEmpty()) {
                                                    playerLeaveMessages.remove(playerNameLower);
                                                }
                                            }
                                            
                                            // Update persistence
                                            if (messagePersistence != null) {
                                                messagePersistence.removeSpecificMessage("leave", playerName, leaveMsg.getId());
                                            }
                                        }
                                    }
                                }
                            );
                        } catch (Exception e) {
                            logger.debug("Failed to schedule deletion of leave message for " + 
                                        playerName + ": " + e.getMessage());
                        }
                    }, messageDeleteDelay, TimeUnit.SECONDS);
                    
                    // Track the deletion task for cleanup on shutdown, dropping finished ones
                    pendingMessageDeletions.removeIf(ScheduledFuture::isDone);
                    pendingMessageDeletions.add(deletionTask);
                }
            },
            error -> {
                // Join-message removal and the delayed leave deletion both live in the success
                // callback. If this send fails, neither happens for this disconnect.
                logger.warning("Failed to send leave message for " + playerName + ": " + error.getMessage());
            }
        );
    }
    
    /**
     * Handles Discord message received event
     * 
     * @param event Message received event
     */
    @EventMethod
    public void onMessageReceived(MessageReceivedEvent event) {
        // Skip bot messages
        if (event.getAuthor().isBot()) return;
        
        // Skip if admin channel not available
        if (discordService.getAdminChannel() == null) return;
        
        // Only process messages in admin channel
        if (!event.getChannel().getId().equals(discordService.getAdminChannel().getId())) return;
        
        // Relay messages from Discord to game if enabled
        if (relayDiscordToGame && !event.getMessage().getContentRaw().startsWith("/")) {
            // Text starting with "/" is never broadcast and is left for command handling.
            String author = event.getAuthor().getName();
            // Raw content keeps Discord markup, so mentions reach the game in their raw form
            // rather than as display names.
            String content = event.getMessage().getContentRaw();
            
            // Apply word filter if enabled
            if (chatFilter != null && chatFilter.isEnabled()) {
                // The filter runs on the message body only, before formatting, so the author name
                // is not filtered.
                content = chatFilter.filterMessage(content);
            }
            
            // Format the message with the configurable format
            String formattedMessage = discordToGameFormat
                .replace("%author%", author)
                .replace("%message%", content);
            
            // Broadcast to game
            Server.broadcastTextMessage(formattedMessage);
        }
    }
    
    /**
     * Handles player chat event
     * 
     * @param event Player chat event
     */
    @EventMethod
    public void onPlayerChat(PlayerChatEvent event) {
        // Relay message to Discord if enabled
        if (discordService != null && relayGameChatToDiscord) {
            // Game chat is sent without the word filter, and its text is inserted into the format
            // as written.
            Player player = event.getPlayer();
            String message = event.getChatMessage();
            
            // Format the message using the configurable format
            String formattedMessage = gameToDiscordFormat
                .replace("%player%", player.getName())
                .replace("%message%", message);
            
            // Send to Discord
            discordService.sendChatMessage(formattedMessage);
        }
    }
    
    /**
     * Handles player command event
     * 
     * @param event Player command event
     */
    @EventMethod
    public void onPlayerCommand(PlayerCommandEvent event) {
        if (discordService == null) return;
        
        event.getPlayer();
    }
    
    /**
     * Schedules a status update with a 1-second delay
     */
    private void delayedStatusUpdate() {
        // The 1-second delay gives the server time to update its player count after the connect or
        // disconnect event.
        if (!isShuttingDown.get() && statusManager != null) {
            if (enhancedScheduler != null) {
                enhancedScheduler.scheduleDelayedTask(() -> statusManager.updatePlayerStatus(), 1, TimeUnit.SECONDS);
            } else {
                // Fallback if scheduler not available
                new Thread(() -> {
                    try {
                        Thread.sleep(1000);
                        statusManager.updatePlayerStatus();
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "Error in delayed status update", e);
                    }
                }).start();
            }
        }
    }
    
    /**
     * Checks if all required dependencies are available
     * 
     * @return true if all required dependencies are available, false otherwise
     */
    public boolean checkRequiredDependencies() {
        // Class.forName loads and initialises each class. The method returns false at the first
        // missing class, named in the log. Only ClassNotFoundException is caught, so other linkage
        // errors propagate.
        try {
            // Try to load critical dependencies
            Class.forName("gnu.trove.map.TLongObjectMap");
            Class.forName("net.dv8tion.jda.api.JDA");
            return true;
        } catch (ClassNotFoundException e) {
            logger.warning("Missing required dependency: " + e.getMessage());
            return false;
        }
    }
    
    // Plugin metadata methods
    
    public String getName() {
        // onEnable names the logger with this value, so changing it renames the log source.
        return "Discord Admin Integration";
    }
    
    public String getVersion() {
        return Version;
    }
    
    public String getDescription() {
        return "Integrates Rising World admin commands with Discord";
    }
    
    public String getAuthor() {
        return "Jordan Sample";
    }
}

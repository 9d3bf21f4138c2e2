/*
 * Connects a Discord bot to the Rising World server: registers slash commands with Discord,
 * decides per caller whether a command may run, hands each command to a handler acting on players,
 * restarts, invites or moderation history, and relays human messages from the admin channel into
 * game chat. Construction loads the main config and the command-permission file, then a separate
 * thread waits two seconds and calls registerCommands, which reschedules itself with growing
 * delays on failure. Each slash command is first deferred as an ephemeral reply, so every handler
 * answers through the interaction hook and returns a flag used only for logging. Promote and
 * demote rewrite the shared authorizedAdmins properties.
 */
package com.example.risingworld.discordadmin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.Command;
import net.dv8tion.jda.api.interactions.commands.DefaultMemberPermissions;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.OptionData;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;
import net.dv8tion.jda.api.requests.RestAction;
import net.risingworld.api.Server;
import net.risingworld.api.objects.Player;

/**
 * Receives JDA events through the two ListenerAdapter overrides; the collaborators passed to the
 * constructor stay fixed, while the permission map, cached config, retry counter and chat-bridge
 * settings change over the object's life.
 */
public class CommandManager extends ListenerAdapter {
    private final PluginLogger logger;
    private final DiscordService discordService;
    private final PlayerManager playerManager;
    private final RestartManager restartManager;
    private final StatusManager statusManager;
    private final ConfigManager configManager;
    private final InviteManager inviteManager;

    private ScheduledExecutorService commandScheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Counts retries scheduled since the last successful registration: retryCommandRegistration
     * increments it and derives the delay from it, and the success callback in registerCommands
     * puts it back to zero.
     */
    private int commandRegistrationRetries = 0;
    /**
     * Once the counter has reached five, the next failed attempt stops retrying and posts a notice
     * to the admin channel instead, so at most six registration attempts run in a row, the first
     * plus five retries.
     */
    private static final int MAX_REGISTRATION_RETRIES = 5;

    /**
     * Maps a Discord user ID to "true" or "false"; isAuthorized accepts only a case-insensitive
     * "true", and promote and demote write entries into this same object before saving it through
     * configManager.
     */
    private final Properties authorizedAdmins;
    /**
     * Holds "<command>.enabled" and "<command>.roles" entries that createCommand uses to override
     * each command's default Discord permissions; the whole map is replaced on every load or
     * default creation.
     */
    private Properties commandPermissions;
    /**
     * Resolved against pluginPath both when loading and when saving, so the file sits directly in
     * the plugin folder.
     */
    private static final String PERMISSIONS_FILENAME = "command_permissions.properties";
    private final String pluginPath;
    /**
     * Backs the warn, note, history and delete_note commands; this class only passes player and
     * staff names through and reports the returned flag or text.
     */
    private PlayerHistoryManager playerHistoryManager;
    
    // Chat Bridge Settings
    private boolean relayDiscordToGame = true;
    /**
     * Optional; when null or disabled, relayed Discord text reaches the game unchanged.
     */
    private ChatFilter chatFilter;
    /**
     * Template for relayed chat in which %author% and %message% are replaced literally;
     * onMessageReceived calls replace on it directly, so it must be set before the first relayable
     * message arrives.
     */
    private String discordToGameFormat;
    
    /**
     * Read again for each relayed message, so a new filter applies to the next message without
     * re-registering anything.
     */
    public void setChatFilter(ChatFilter chatFilter) {
        this.chatFilter = chatFilter;
    }
    
    /**
     * Example: the template "[Discord] %author%: %message%" with author Mod and text hi becomes
     * "[Discord] Mod: hi".
     */
    public void setDiscordToGameFormat(String format) {
        this.discordToGameFormat = format;
    }

    /**
     * Main config loaded once in the constructor; the relay flag comes from it,
     * toggle_discord_invites updates its invite.enabled, and send_discord_invite reads it, whereas
     * registerCommands and the other handlers load a fresh copy.
     */
    private Properties config;
    /**
     * Fallback defaults per command name; createCommand consults this map only when it is handed a
     * null default, and uses DISABLED for names absent from it. ENABLED leaves a command open to
     * every member, while enabledFor restricts it by the listed Discord permissions.
     */
    private static final Map<String, DefaultMemberPermissions> DEFAULT_COMMAND_PERMISSIONS = new HashMap<String, DefaultMemberPermissions>() {
        {
            // Basic commands
            put("players", DefaultMemberPermissions.ENABLED);
            put("link", DefaultMemberPermissions.ENABLED);

            // Admin commands
            put("kick", DefaultMemberPermissions.enabledFor(Permission.KICK_MEMBERS, Permission.ADMINISTRATOR));
            put("ban", DefaultMemberPermissions.enabledFor(Permission.BAN_MEMBERS, Permission.ADMINISTRATOR));
            put("unban", DefaultMemberPermissions.enabledFor(Permission.BAN_MEMBERS, Permission.ADMINISTRATOR));
            put("teleport", DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR));
            put("broadcast", DefaultMemberPermissions.enabledFor(Permission.MANAGE_SERVER, Permission.ADMINISTRATOR));
            put("promote", DefaultMemberPermissions.enabledFor(Permission.MANAGE_ROLES, Permission.ADMINISTRATOR));
            put("demote", DefaultMemberPermissions.enabledFor(Permission.MANAGE_ROLES, Permission.ADMINISTRATOR));

            // Server management
            put("restart", DefaultMemberPermissions.enabledFor(Permission.MANAGE_SERVER, Permission.ADMINISTRATOR));
            put("refresh_status",
                    DefaultMemberPermissions.enabledFor(Permission.MANAGE_SERVER, Permission.ADMINISTRATOR));
            put("reload_config", DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR));

            // Discord connection management
            put("reset_discord_connection", DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR));
            put("send_discord_invite", DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR));

            // Invite management
            put("create_invite",
                    DefaultMemberPermissions.enabledFor(Permission.CREATE_INSTANT_INVITE, Permission.ADMINISTRATOR));
            put("link_invite", DefaultMemberPermissions.enabledFor(Permission.MANAGE_CHANNEL, Permission.ADMINISTRATOR));
            put("delete_invite",
                    DefaultMemberPermissions.enabledFor(Permission.MANAGE_CHANNEL, Permission.ADMINISTRATOR));
            put("list_invites", DefaultMemberPermissions.enabledFor(Permission.MANAGE_CHANNEL, Permission.ADMINISTRATOR));
            put("set_default_invite", DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR));
        }
    };

    /**
     * Stores the collaborators, reads the chat relay flag, loads the command-permission file and
     * only then starts registration, because createCommand reads commandPermissions while building
     * the command list. The constructor returns without waiting for Discord; commands appear once
     * the background attempt or one of its retries succeeds.
     */
    public CommandManager(PluginLogger logger, DiscordService discordService,
            PlayerManager playerManager, RestartManager restartManager,
            StatusManager statusManager, ConfigManager configManager,
            Properties authorizedAdmins, String pluginPath, InviteManager inviteManager, 
            PlayerHistoryManager playerHistoryManager) {
        this.logger = logger;
        this.discordService = discordService;
        this.playerManager = playerManager;
        this.restartManager = restartManager;
        this.statusManager = statusManager;
        this.configManager = configManager;
        this.authorizedAdmins = authorizedAdmins;
        this.pluginPath = pluginPath;
        this.inviteManager = inviteManager;
        this.playerHistoryManager = playerHistoryManager;

        // Load the main config
        config = configManager.loadMainConfig();
        // The relay flag is read once here, with true as the fallback, so changing
        // chat.relay.discord_to_game on disk takes effect only when this object is rebuilt.
        relayDiscordToGame = configManager.getConfigBoolean(config, "chat.relay.discord_to_game", true);

        loadCommandPermissions();
        // Register commands on a separate thread with delay
        new Thread(() -> {
            try {
                // The first attempt runs after a fixed pause; if JDA has not reached CONNECTED by
                // then, registerCommands schedules the backoff retries rather than waiting here.
                Thread.sleep(2000); // 2 second delay
                registerCommands();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the thread; this path schedules no retry,
                // so commands stay unregistered until registration is triggered again.
                Thread.currentThread().interrupt();
                logger.warning("Initial command registration was interrupted");
            }
        }, "CommandRegistration-Initial").start();
    }

    /**
     * Loads command permissions from properties file
     */
    private void loadCommandPermissions() {
        // Starting from an empty map discards earlier entries; if the file exists but cannot be
        // read, the map stays empty or partly filled and createCommand keeps the defaults
        // registerCommands passes for every missing command.
        commandPermissions = new Properties();
        File permissionsFile = new File(pluginPath, PERMISSIONS_FILENAME);

        if (permissionsFile.exists()) {
            try (FileInputStream fis = new FileInputStream(permissionsFile)) {
                commandPermissions.load(fis);
                logger.info("Loaded command permissions configuration");
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Failed to load command permissions", e);
            }
        } else {
            // A missing file is replaced by a generated one, which also sets commandPermissions to
            // the generated defaults for this run.
            createDefaultCommandPermissions(permissionsFile);
        }
    }

    /**
     * Creates default command permissions file
     */
    private void createDefaultCommandPermissions(File file) {
        try {
            // Creates the plugin folder if needed so the FileOutputStream below can open the file;
            // mkdirs returns false without throwing when the folder already exists.
            file.getParentFile().mkdirs();
            commandPermissions = new Properties();

            // Default permissions configuration
            commandPermissions.setProperty("kick.enabled", "true");
            // Role entries are Discord Permission enum names, not server role names; this pair
            // turns into enabledFor(ADMINISTRATOR, KICK_MEMBERS) in createCommand.
            commandPermissions.setProperty("kick.roles", "ADMINISTRATOR,KICK_MEMBERS");

            commandPermissions.setProperty("ban.enabled", "true");
            commandPermissions.setProperty("ban.roles", "ADMINISTRATOR,BAN_MEMBERS");

            // Other default permissions...
            commandPermissions.setProperty("players.enabled", "true");
            // An empty roles value makes createCommand open the command to everyone.
            commandPermissions.setProperty("players.roles", "");

            // If writing fails, the defaults set above still apply in memory for this run, and the
            // next start tries to create the file again.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                commandPermissions.store(fos, "Discord Command Permissions Configuration");
                logger.info("Created default command permissions configuration");
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to create command permissions file", e);
        }
    }

    /**
     * Saves command permissions to file
     */
    public void saveCommandPermissions() {
        // Rewrites the whole file from the in-memory map with Properties.store, so hand-written
        // comments and key order are lost and a header plus timestamp line are written instead;
        // nothing is re-registered, so saved changes reach Discord only on the next
        // registerCommands run.
        File permissionsFile = new File(pluginPath, PERMISSIONS_FILENAME);
        try (FileOutputStream fos = new FileOutputStream(permissionsFile)) {
            commandPermissions.store(fos, "Discord Command Permissions Configuration");
            logger.info("Saved command permissions configuration");
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to save command permissions", e);
        }
    }

    /**
     * Registers slash commands with Discord
     */
    private void registerCommands() {
        // Each call is one attempt: every failure path, whether JDA is missing, not yet connected,
        // rejected by Discord or throwing here, ends in retryCommandRegistration, which decides
        // whether another attempt is scheduled.
        try {
            // Check if JDA is connected first
            JDA jda = discordService.getJDA();
            // A null JDA counts as a failed attempt and consumes one retry.
            if (jda == null) {
                logger.warning("Cannot register commands: JDA is null");
                retryCommandRegistration();
                return;
            }

            // Check if JDA is connected
            if (jda.getStatus() != JDA.Status.CONNECTED) {
                // Any status other than CONNECTED also consumes a retry instead of registering
                // against a session that is not ready.
                logger.warning("JDA not fully connected yet, scheduling command registration for later");
                retryCommandRegistration();
                return;
            }

            // Time choices for ban command (pre-generate these)
            List<Command.Choice> timeChoices = createTimeChoices();

            // Get config
            Properties config = configManager.loadMainConfig();
            // Read from a fresh load on each attempt with true as the fallback, so a changed
            // invite.enabled decides which commands exist only when registration next runs.
            boolean invitesEnabled = configManager.getConfigBoolean(config, "invite.enabled", true);

            // Commands to register
            List<SlashCommandData> commandsToRegister = new ArrayList<>();

            // Basic commands (always available)
            commandsToRegister
                    .add(createCommand("players", "List all online players", DefaultMemberPermissions.ENABLED));
            // Explicit defaults here win over DEFAULT_COMMAND_PERMISSIONS, which createCommand
            // reads only for a null default; refresh_status therefore needs ADMINISTRATOR here
            // although the map also lists MANAGE_SERVER. A command disabled through the permission
            // file is still added, only with DISABLED default permissions.
            commandsToRegister.add(createCommand("refresh_status", "Refresh the server status message",
                    DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR)));

            // Admin commands
            commandsToRegister.add(createCommand("kick", "Kick a player from the server",
                    DefaultMemberPermissions.enabledFor(Permission.KICK_MEMBERS, Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "player", "Player name", true)
                    .addOption(OptionType.STRING, "reason", "Reason for kick", false));

            // The time option accepts only the preset minute values from createTimeChoices;
            // leaving it out makes handleBanCommand use -1, a permanent ban.
            commandsToRegister.add(createCommand("ban", "Ban a player from the server",
                    DefaultMemberPermissions.enabledFor(Permission.BAN_MEMBERS, Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "player", "Player name", true)
                    .addOption(OptionType.STRING, "reason", "Reason for ban", false)
                    .addOptions(new OptionData(OptionType.INTEGER, "time",
                            "Ban duration in minutes (-1 for permanent)")
                            .addChoices(timeChoices)
                            .setRequired(false)));

            commandsToRegister.add(createCommand("unban", "Unban a player from the server",
                    DefaultMemberPermissions.enabledFor(Permission.BAN_MEMBERS, Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "player", "Player name", true));

            // All position options are optional on the Discord side; handleTeleportCommand demands
            // either all three coordinates or a target player and rejects anything else.
            commandsToRegister.add(createCommand("teleport", "Teleport a player",
                    DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "player", "Player name", true)
                    .addOption(OptionType.NUMBER, "x", "X coordinate", false)
                    .addOption(OptionType.NUMBER, "y", "Y coordinate", false)
                    .addOption(OptionType.NUMBER, "z", "Z coordinate", false)
                    .addOption(OptionType.STRING, "target", "Target player", false));

            commandsToRegister.add(createCommand("broadcast", "Broadcast a message to all players",
                    DefaultMemberPermissions.enabledFor(Permission.MANAGE_SERVER, Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "message", "Message to broadcast", true));

            commandsToRegister.add(createCommand("restart", "Schedule server restart",
                    DefaultMemberPermissions.enabledFor(Permission.MANAGE_SERVER, Permission.ADMINISTRATOR)));

            commandsToRegister.add(createCommand("reload_config", "Reload plugin configuration files",
                    DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR)));
                    
            // Registered outside the invite block, so it stays available while invites are
            // disabled.
            commandsToRegister.add(createCommand("toggle_discord_invites", "Enable or disable Discord invites completely",
                    DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR))
                    .addOption(OptionType.BOOLEAN, "enabled", "Whether Discord invites should be enabled", true));

            commandsToRegister.add(createCommand("promote", "Promote a player to admin",
                    DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "player", "Player name", true));

            commandsToRegister.add(createCommand("demote", "Demote a player from admin",
                    DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "player", "Player name", true));
                    
            commandsToRegister.add(createCommand("restart_enable", "Enable or disable automatic server restarts",
                    DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR))
                    .addOption(OptionType.BOOLEAN, "enabled", "Whether restarts should be enabled", true));
                    
            // The string is checked against an HH:MM pattern in handleRestartTimeCommand, not by
            // Discord.
            commandsToRegister.add(createCommand("restart_time", "Set the daily restart time",
                    DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "time", "Time in HH:MM format (24-hour)", true));
                    
            // Any string is accepted here; restartManager.setRestartTimezone decides validity and
            // the handler reports a false result as an invalid ID.
            commandsToRegister.add(createCommand("restart_timezone", "Set the timezone for restarts",
                    DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "timezone", "Timezone ID", true));
                    
            commandsToRegister.add(createCommand("list_timezones", "List available timezones",
                    DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR))
                    .addOption(OptionType.BOOLEAN, "common_only", "Show only common timezones", false));
                    
            // Discord enforces options marked required, which is why the warn, note, history and
            // delete_note handlers call getAsString on them without a null check.
            commandsToRegister.add(createCommand("warn", "Add a warning to a player",
                    DefaultMemberPermissions.enabledFor(Permission.KICK_MEMBERS, Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "player", "Player name", true)
                    .addOption(OptionType.STRING, "reason", "Warning reason", true));
                    
            commandsToRegister.add(createCommand("note", "Add a note to a player's history",
                    DefaultMemberPermissions.enabledFor(Permission.KICK_MEMBERS, Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "player", "Player name", true)
                    .addOption(OptionType.STRING, "note", "Note text", true));
                    
            commandsToRegister.add(createCommand("history", "View a player's history",
                    DefaultMemberPermissions.enabledFor(Permission.KICK_MEMBERS, Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "player", "Player name", true));
                    
            commandsToRegister.add(createCommand("delete_note", "Delete a note from a player's history",
                    DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "player", "Player name", true)
                    .addOption(OptionType.STRING, "note_id", "Note ID to delete", true));

            // Discord Invite commands (only if enabled in config)
            if (invitesEnabled) {
                // When invites are disabled, link, set_invite_type and the eight other invite
                // commands are left out, and since updateCommands replaces the bot's whole global
                // command list, those commands disappear from Discord rather than merely being
                // skipped.
                logger.debug("Registering Discord invite commands (enabled in config)");

                // Player linking command
                commandsToRegister.add(createCommand("link", "Link your Discord account to your game account",
                        DefaultMemberPermissions.ENABLED)
                        .addOption(OptionType.STRING, "username", "Your in-game username", true));

                // Discord connection management commands
                commandsToRegister.add(createCommand("reset_discord_connection",
                        "Reset Discord connection status for a player",
                        DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR))
                        .addOption(OptionType.STRING, "player", "Player name", true));

                // The dynamic, role, max_uses and expiration_hours options are used only when
                // dynamic is true, and invite_code only when it is not;
                // handleSendDiscordInviteCommand checks for the role itself at run time.
                commandsToRegister.add(createCommand("send_discord_invite", "Send Discord invite to a specific player",
                        DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR))
                        .addOption(OptionType.STRING, "player", "Player name", true)
                        .addOption(OptionType.STRING, "invite_code", "Discord invite code (without discord.gg/)", false)
                        .addOption(OptionType.BOOLEAN, "dynamic", "Create a dynamic invite", false)
                        .addOption(OptionType.STRING, "role", "Role ID to assign for dynamic invite", false)
                        .addOption(OptionType.INTEGER, "max_uses", "Maximum uses for dynamic invite", false)
                        .addOption(OptionType.INTEGER, "expiration_hours", "Hours until expiration for dynamic invite", false));

                // Invite management commands
                commandsToRegister.add(createCommand("create_invite", "Create an invite link that assigns a role",
                        DefaultMemberPermissions.enabledFor(Permission.CREATE_INSTANT_INVITE, Permission.ADMINISTRATOR))
                        .addOption(OptionType.STRING, "channel", "Channel ID to create invite for", true)
                        .addOption(OptionType.STRING, "role", "Role ID to assign", true)
                        .addOption(OptionType.INTEGER, "max_uses", "Maximum number of uses (0 for unlimited)", false)
                        .addOption(OptionType.INTEGER, "expiration_hours", "Hours until expiration (0 for never)", false));

                // Same options as create_invite, but the handlers differ in defaults: an omitted
                // expiration means 24 hours for this command and 0 for create_invite.
                commandsToRegister.add(createCommand("create_dynamic_invite", "Create a dynamic invite with expiry",
                        DefaultMemberPermissions.enabledFor(Permission.CREATE_INSTANT_INVITE, Permission.ADMINISTRATOR))
                        .addOption(OptionType.STRING, "channel", "Channel ID to create invite for", true)
                        .addOption(OptionType.STRING, "role", "Role ID to assign", true)
                        .addOption(OptionType.INTEGER, "max_uses", "Maximum number of uses (0 for unlimited)", false)
                        .addOption(OptionType.INTEGER, "expiration_hours", "Hours until expiration (0 for never)", false));

                commandsToRegister.add(createCommand("link_invite", "Link an existing invite with a role",
                        DefaultMemberPermissions.enabledFor(Permission.MANAGE_CHANNEL, Permission.ADMINISTRATOR))
                        .addOption(OptionType.STRING, "channel", "Channel ID where the invite exists", true)
                        .addOption(OptionType.STRING, "code", "Invite code to link", true)
                        .addOption(OptionType.STRING, "role", "Role ID to assign", true));

                commandsToRegister.add(createCommand("delete_invite", "Delete a role invite",
                        DefaultMemberPermissions.enabledFor(Permission.MANAGE_CHANNEL, Permission.ADMINISTRATOR))
                        .addOption(OptionType.STRING, "code", "Invite code to delete", true));

                commandsToRegister.add(createCommand("list_invites", "List all role invites",
                        DefaultMemberPermissions.enabledFor(Permission.MANAGE_CHANNEL, Permission.ADMINISTRATOR)));

                commandsToRegister.add(createCommand("set_default_invite",
                        "Set the default Discord invite for automatic player invites",
                        DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR))
                        .addOption(OptionType.STRING, "invite_code", "Discord invite code (without discord.gg/)", true));

                commandsToRegister.add(createCommand("set_invite_type", "Set whether to use dynamic or permanent invites",
                        DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR))
                        .addOption(OptionType.STRING, "type", "Invite type: dynamic or permanent", true));
            } else {
                logger.debug("Discord invite commands not registered (disabled in config)");
            }

            // Register all commands
            jda.updateCommands()
                    .addCommands(commandsToRegister)
                    .queue(
                            success -> {
                                // Reset retry counter once the commands are registered
                                commandRegistrationRetries = 0;
                                // Runs on a JDA callback thread once Discord accepts the list; the
                                // logged count is 30 with invites enabled and 20 without, because
                                // commands disabled by configuration are still included.
                                logger.info("Successfully registered " + commandsToRegister.size() + " slash commands");
                            },
                            error -> {
                                // A rejected update goes through the same backoff as a local
                                // failure.
                                logger.log(Level.SEVERE, "Failed to register slash commands: " + error.getMessage(), error);
                                retryCommandRegistration();
                            });

        } catch (Exception e) {
            // An exception thrown while building the list also consumes a retry; since the same
            // list is built again, such an error recurs until the retries run out unless the
            // config changed meanwhile.
            logger.log(Level.SEVERE, "Error registering commands", e);
            retryCommandRegistration();
        }
    }

    /**
     * Asks inviteManager for an invite on the given channel that assigns the given role; channel
     * and role are required options, while an omitted max_uses becomes 0 and an omitted
     * expiration_hours becomes 24. The reply comes from the queued callback, so a true result only
     * means the request was sent, not that the invite exists.
     */
    private boolean handleCreateDynamicInviteCommand(SlashCommandInteractionEvent event) {
        String channelId = event.getOption("channel").getAsString();
        String roleId = event.getOption("role").getAsString();
        // Example: with neither limit given the reply ends with "Maximum uses: unlimited" and
        // "Expires in: 24 hours"; a max_uses of 5 prints "Maximum uses: 5".
        int maxUses = event.getOption("max_uses") != null ? event.getOption("max_uses").getAsInt() : 0;
        int expirationHours = event.getOption("expiration_hours") != null
                ? event.getOption("expiration_hours").getAsInt()
                : 24;

        // A null action means inviteManager refused the request before contacting Discord, which
        // is handled after this block.
        RestAction<String> action = inviteManager.createDynamicInvite(channelId, roleId, maxUses, expirationHours);
        
        if (action != null) {
            action.queue(
                    inviteCode -> {
                        // The callback receives only the code, so the link is built here from the
                        // discord.gg prefix.
                        String inviteUrl = "https://discord.gg/" + inviteCode;
                        
                        // Build a more detailed response
                        String message = "Created dynamic invite: " + inviteUrl;

                        // Add role name if possible
                        Guild guild = discordService.getJDA().getTextChannelById(channelId).getGuild();
                        // The role is resolved in the guild that owns the requested channel; if it
                        // is not found there, the reply shows the raw role ID instead of a name.
                        Role role = guild.getRoleById(roleId);
                        if (role != null) {
                            message += "\nRole assignment: " + role.getName();
                        } else {
                            message += "\nRole assignment: ID " + roleId;
                        }

                        // Add settings info
                        if (maxUses > 0) {
                            message += "\nMaximum uses: " + maxUses;
                        } else {
                            message += "\nMaximum uses: unlimited";
                        }

                        // Zero or a negative number both print "Expiration: never", in line with
                        // the option description that treats 0 as no expiry.
                        if (expirationHours > 0) {
                            message += "\nExpires in: " + expirationHours + " hours";
                        } else {
                            message += "\nExpiration: never";
                        }

                        event.getHook().sendMessage(message).setEphemeral(true).queue();
                    },
                    error -> {
                        event.getHook().sendMessage("Failed to create invite: " + error.getMessage())
                                .setEphemeral(true)
                                .queue();
                        logger.warning("Error creating dynamic invite: " + error.getMessage());
                    });

            return true;
        }

        // Reached only when createDynamicInvite returned null; the reply points the caller at the
        // channel and role IDs.
        event.getHook().sendMessage("Failed to create invite. Check channel ID and role ID.")
                .setEphemeral(true)
                .queue();
        return false;
    }
    
    /**
     * Handle the set_invite_type command
     */
    private boolean handleSetInviteTypeCommand(SlashCommandInteractionEvent event) {
        // Lower-casing lets "Dynamic" or "PERMANENT" pass the check below, and the lowered value
        // is what the reply echoes.
        String type = event.getOption("type").getAsString().toLowerCase();

        if (!type.equals("dynamic") && !type.equals("permanent")) {
            event.getHook().sendMessage("Invalid invite type. Use 'dynamic' or 'permanent'.")
                    .setEphemeral(true)
                    .queue();
            return false;
        }

        boolean useDynamic = type.equals("dynamic");

        // Update invite manager
        inviteManager.setUseDynamicInvites(useDynamic);

        // Save to config
        Properties config = configManager.loadMainConfig();
        // The setting is written into a freshly loaded config and saved as config.properties
        // through the migration manager; inviteManager was already switched in memory, so the
        // running plugin uses the new type without reloading the file.
        config.setProperty("invite.use_dynamic", String.valueOf(useDynamic));
        configManager.getMigrationManager().saveConfig(config, "config.properties",
                "Discord Admin Plugin Configuration - Updated invite type");

        // Example: type "Dynamic" produces "Invite type set to dynamic. Dynamic invites with
        // expiry will be used."
        String message = "Invite type set to " + type + ". ";
        message += useDynamic
                ? "Dynamic invites with expiry will be used."
                : "Permanent invites will be used.";

        event.getHook().sendMessage(message).setEphemeral(true).queue();
        return true;
    }
    
    /**
     * Handle the toggle_discord_invites command
     */
    private boolean handleToggleDiscordInvitesCommand(SlashCommandInteractionEvent event) {
        // Required boolean option, so getOption is not null here.
        boolean enabled = event.getOption("enabled").getAsBoolean();
        
        // Update config
        Properties config = configManager.loadMainConfig();
        // The fresh copy is what gets saved; registerCommands is not called, so invite commands
        // appear or vanish in Discord only when registration next runs.
        config.setProperty("invite.enabled", String.valueOf(enabled));
        // The cached config is what send_discord_invite checks
        this.config.setProperty("invite.enabled", String.valueOf(enabled));
        configManager.getMigrationManager().saveConfig(config, "config.properties", 
                "Discord Admin Plugin Configuration - Updated invite enabled state");
        
        String message = enabled ? 
                "Discord invites have been enabled." : 
                "Discord invites have been disabled. Players will no longer receive invites.";
        
        event.getHook().sendMessage(message).setEphemeral(true).queue();
        return true;
    }

    /**
     * Retry command registration with exponential backoff
     */
    private void retryCommandRegistration() {
        // The limit is checked before incrementing, so the sixth consecutive failure lands here
        // and stops retrying.
        if (commandRegistrationRetries >= MAX_REGISTRATION_RETRIES) {
            logger.severe("Failed to register commands after " + MAX_REGISTRATION_RETRIES + " attempts. Giving up.");

            // Send notification to admin channel if possible
            if (discordService != null && discordService.getAdminChannel() != null) {
                discordService.sendAdminMessage(
                        "❌ **ERROR**: Failed to register Discord commands after multiple attempts. " +
                                "Please check bot permissions and try restarting the server or using `/reload_config`.")
                        .exceptionally(e -> {
                            logger.warning("Could not send command registration failure notification: " + e.getMessage());
                            return null;
                        });
            }
            return;
        }

        commandRegistrationRetries++;
        // Exponential backoff: 2^retries seconds
        int baseDelay = (int) Math.pow(2, commandRegistrationRetries);
        // Add jitter: random value below the base delay, at most 30 seconds
        int jitter = (int) (Math.random() * Math.min(30, baseDelay));
        // Worked delays: retry 1 has base 2 and jitter 0 or 1, so 2–3 s; retry 3 has base 8 and
        // jitter 0–7, so 8–15 s; retry 5 has base 32 and jitter below 30, so 32–61 s. With five
        // retries at most, the two-minute cap below is never reached.
        int delaySeconds = baseDelay + jitter;

        // Cap max delay to 2 minutes
        delaySeconds = Math.min(delaySeconds, 120);

        // The logged attempt number is the retry count, so the initial attempt is not counted in
        // "of 5".
        logger.info("Will retry command registration in " + delaySeconds + " seconds (attempt " +
                commandRegistrationRetries + " of " + MAX_REGISTRATION_RETRIES + ")");

        // Create a new scheduler for this retry
        ScheduledExecutorService retryScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            // Each retry gets its own daemon thread, so a pending retry does not keep the JVM
            // alive at shutdown; the thread name carries the retry number current when the thread
            // is created.
            Thread t = new Thread(r, "CommandRegistration-Retry-" + commandRegistrationRetries);
            t.setDaemon(true);
            return t;
        });

        // The task runs once after the delay; the finally block shuts down this scheduler after
        // the attempt, while any further retry requested during that attempt starts on a new
        // scheduler.
        retryScheduler.schedule(() -> {
            try {
                registerCommands();
            } catch (Exception e) {
                logger.warning("Command registration retry " + commandRegistrationRetries +
                        " failed: " + e.getMessage());
                retryCommandRegistration();
            } finally {
                // Always clean up this scheduler
                retryScheduler.shutdown();
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }

    /**
     * Create time choices for ban command
     */
    private List<Command.Choice> createTimeChoices() {
        // Choice values are minutes, matching the ban time option; "Permanent" uses -1, which
        // handleBanCommand's reply treats as permanent like any value of zero or below.
        List<Command.Choice> timeChoices = new ArrayList<>();
        timeChoices.add(new Command.Choice("1 minute", 1L));
        timeChoices.add(new Command.Choice("5 minutes", 5L));
        timeChoices.add(new Command.Choice("15 minutes", 15L));
        timeChoices.add(new Command.Choice("30 minutes", 30L));
        timeChoices.add(new Command.Choice("1 hour", 60L));
        timeChoices.add(new Command.Choice("6 hours", 360L));
        timeChoices.add(new Command.Choice("12 hours", 720L));
        timeChoices.add(new Command.Choice("1 day", 1440L));
        // One week is 7 × 1440 = 10080 minutes; one day is 24 × 60 = 1440.
        timeChoices.add(new Command.Choice("1 week", 10080L));
        timeChoices.add(new Command.Choice("Permanent", -1L));
        return timeChoices;
    }

    /**
     * Creates a command with appropriate permissions based on config
     */
    private SlashCommandData createCommand(String name, String description, DefaultMemberPermissions defaultPermissions) {
        // Decides the default permissions in this order: a null argument becomes the
        // DEFAULT_COMMAND_PERMISSIONS entry or DISABLED; then, only if "<name>.enabled" exists in
        // the permission file, false gives DISABLED, and true with a "<name>.roles" key gives
        // ENABLED for an empty value or enabledFor the listed permissions. Without the enabled key
        // the roles key is ignored.
        String enabledKey = name + ".enabled";
        String rolesKey = name + ".roles";

        // Default permission if command not found in DEFAULT_COMMAND_PERMISSIONS
        if (!DEFAULT_COMMAND_PERMISSIONS.containsKey(name) && defaultPermissions == null) {
            defaultPermissions = DefaultMemberPermissions.DISABLED;
        } else if (defaultPermissions == null) {
            defaultPermissions = DEFAULT_COMMAND_PERMISSIONS.get(name);
        }

        if (commandPermissions.containsKey(enabledKey)) {
            // parseBoolean treats anything other than a case-insensitive "true" as false, so "yes"
            // or "1" disables the command.
            boolean isEnabled = Boolean.parseBoolean(commandPermissions.getProperty(enabledKey, "false"));

            if (!isEnabled) {
                defaultPermissions = DefaultMemberPermissions.DISABLED;
                logger.info("Command disabled by configuration: " + name);
                // The command is still returned and registered, only with DISABLED defaults;
                // options added by registerCommands attach to it as usual.
                return Commands.slash(name, description).setDefaultPermissions(defaultPermissions);
            }

            // If enabled but has a role filter
            if (commandPermissions.containsKey(rolesKey)) {
                String rolesString = commandPermissions.getProperty(rolesKey, "");
                // Example: "ADMINISTRATOR, KICK_MEMBERS," splits into three pieces; trimming
                // removes the space and the empty tail is skipped. A value of only spaces is not
                // empty here, yields no permissions and ends as DISABLED.
                String[] roles = rolesString.split(",");

                // If roles is empty, command is enabled for everyone
                if (rolesString.isEmpty()) {
                    defaultPermissions = DefaultMemberPermissions.ENABLED;
                    logger.info("Command enabled for everyone: " + name);
                    return Commands.slash(name, description).setDefaultPermissions(defaultPermissions);
                }

                // Parse specific roles
                List<Permission> parsedPermissions = new ArrayList<>();
                for (String role : roles) {
                    role = role.trim();
                    if (!role.isEmpty()) {
                        try {
                            // valueOf needs the exact upper-case enum name, so "kick_members" or a
                            // server role name is logged as invalid and skipped.
                            Permission permission = Permission.valueOf(role);
                            parsedPermissions.add(permission);
                            logger.fine("Added permission " + permission + " for command: " + name);
                        } catch (IllegalArgumentException e) {
                            logger.warning("Invalid permission '" + role + "' for command: " + name);
                        }
                    }
                }

                // With at least one valid name the command opens to holders of those permissions;
                // if every name was invalid it is closed rather than falling back to the code
                // default.
                if (!parsedPermissions.isEmpty()) {
                    defaultPermissions = DefaultMemberPermissions
                            .enabledFor(parsedPermissions.toArray(new Permission[0]));
                    logger.info("Applied custom permissions for command: " + name);
                } else {
                    defaultPermissions = DefaultMemberPermissions.DISABLED;
                    logger.warning("No valid permissions for command: " + name + ", defaulting to DISABLED");
                }
            }
        }

        // Reached when the file has no enabled key for the command, or enables it without a roles
        // key; either way the default chosen above is kept.
        return Commands.slash(name, description).setDefaultPermissions(defaultPermissions);
    }

    /**
     * Handles only messages from non-bot users in the admin channel, matched by channel ID; every
     * other message is ignored. Messages there are relayed to the game when the relay flag is on
     * and the raw text does not start with "/"; the filtered text is placed into the format
     * template and broadcast to all players.
     */
    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        // Intercept chat for Discord -> Game bridge
        if (!event.getAuthor().isBot() && 
            discordService.getAdminChannel() != null && 
            event.getChannel().getId().equals(discordService.getAdminChannel().getId())) 
        {
            // Raw content is used, so Discord mentions reach the game in their raw markup rather
            // than as display names.
            if (relayDiscordToGame && !event.getMessage().getContentRaw().startsWith("/")) {
                // getName gives the account user name, not the server nickname.
                String author = event.getAuthor().getName();
                String content = event.getMessage().getContentRaw();
                
                // Filter if needed
                if (chatFilter != null && chatFilter.isEnabled()) {
                    // The filter runs only on the message text; the author name is inserted
                    // unfiltered.
                    content = chatFilter.filterMessage(content);
                }
                
                String formattedMessage = discordToGameFormat
                        .replace("%author%", author)
                        .replace("%message%", content);
                        
                Server.broadcastTextMessage(formattedMessage);
            }
            // Admin channel messages are not processed any further
            return;
        }
    }

    /**
     * Every command is deferred as ephemeral first, which acknowledges the interaction within
     * Discord's three-second window; all later replies are follow-ups through the hook.
     * Authorization runs before the switch for every command, including players and link.
     */
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // Defer the reply immediately
        event.deferReply(true).queue();

        try {
            String commandName = event.getName();
            logger.fine("Received slash command: " + commandName);

            // Verify user authorization
            if (!isAuthorized(event.getUser().getId())) {
                // The denial is sent as a follow-up and the attempt is logged with the caller's
                // user name; no handler runs.
                event.getHook().sendMessage("You are not authorized to use this command.").setEphemeral(true).queue();
                logger.warning("Unauthorized command attempt: " + commandName + " by " + event.getUser().getName());
                return;
            }

            // Process command
            boolean success = false;
            // Every name registerCommands can build has a case here; the returned flag only
            // controls the success log line below.
            switch (commandName) {
                // Basic commands
                case "players":
                    success = handlePlayersCommand(event);
                    break;
                case "refresh_status":
                    success = handleRefreshStatusCommand(event);
                    break;

                // Admin commands
                case "kick":
                    success = handleKickCommand(event);
                    break;
                case "ban":
                    success = handleBanCommand(event);
                    break;
                case "unban":
                    success = handleUnbanCommand(event);
                    break;
                case "teleport":
                    success = handleTeleportCommand(event);
                    break;
                case "broadcast":
                    success = handleBroadcastCommand(event);
                    break;
                case "restart":
                    success = handleRestartCommand(event);
                    break;
                case "reload_config":
                    success = handleReloadConfigCommand(event);
                    break;
                case "link":
                    success = handleLinkCommand(event);
                    break;
                case "promote":
                    success = handlePromoteCommand(event);
                    break;
                    
                // Dynamic invite commands
                case "create_dynamic_invite":
                    success = handleCreateDynamicInviteCommand(event);
                    break;
                case "set_invite_type":
                    success = handleSetInviteTypeCommand(event);
                    break;
                    
                // Discord invite commands
                case "toggle_discord_invites":
                    success = handleToggleDiscordInvitesCommand(event);
                    break;

                case "demote":
                    success = handleDemoteCommand(event);
                    break;

                // Discord invite commands
                case "reset_discord_connection":
                    success = handleResetDiscordConnectionCommand(event);
                    break;
                case "send_discord_invite":
                    success = handleSendDiscordInviteCommand(event);
                    break;
                case "create_invite":
                    success = handleCreateInviteCommand(event);
                    break;
                case "link_invite":
                    success = handleLinkInviteCommand(event);
                    break;
                case "delete_invite":
                    success = handleDeleteInviteCommand(event);
                    break;
                case "list_invites":
                    success = handleListInvitesCommand(event);
                    break;
                case "set_default_invite":
                    success = handleSetDefaultInviteCommand(event);
                    break;
                    
                // Restart management commands
                case "restart_enable":
                    success = handleRestartEnableCommand(event);
                    break;
                case "restart_time":
                    success = handleRestartTimeCommand(event);
                    break;
                case "restart_timezone":
                    success = handleRestartTimezoneCommand(event);
                    break;
                case "list_timezones":
                    success = handleListTimezonesCommand(event);
                    break;
                    
                // Player history and moderation
                case "warn":
                    success = handleWarnCommand(event);
                    break;
                case "note":
                    success = handleNoteCommand(event);
                    break;
                case "history":
                    success = handleHistoryCommand(event);
                    break;
                case "delete_note":
                    success = handleDeleteNoteCommand(event);
                    break;

                // Reached only for a name that registerCommands does not build.
                default:
                    event.getHook().sendMessage("Unknown command: " + commandName).setEphemeral(true).queue();
            }

            if (success) {
                logger.info("User " + event.getUser().getName() + " executed command: " + commandName);
            }

        } catch (Exception e) {
            // Any exception from a handler ends here; the caller sees the exception message, and a
            // failure to send that reply is only logged.
            logger.log(Level.SEVERE, "Error processing command: " + event.getName(), e);
            try {
                event.getHook().sendMessage("An error occurred: " + e.getMessage()).setEphemeral(true).queue();
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Failed to send error message", ex);
            }
        }
    }
    
    /**
     * Handle the restart_enable command
     */
    private boolean handleRestartEnableCommand(SlashCommandInteractionEvent event) {
        // The change goes straight to restartManager; nothing here saves it, and the reply is sent
        // whatever the previous state was.
        boolean enabled = event.getOption("enabled").getAsBoolean();
        
        // Update the restart manager
        restartManager.setRestartEnabled(enabled);
        
        String status = enabled ? "enabled" : "disabled";
        event.getHook().sendMessage("Automatic server restarts have been " + status + ".")
                .setEphemeral(true)
                .queue();
        
        return true;
    }
    
    /**
     * Handle the restart_time command
     */
    private boolean handleRestartTimeCommand(SlashCommandInteractionEvent event) {
        String time = event.getOption("time").getAsString();
        
        // Validate time format
        if (!time.matches("^([0-1]?[0-9]|2[0-3]):[0-5][0-9]$")) {
            event.getHook().sendMessage("Invalid time format. Please use HH:MM format (24-hour).")
                    .setEphemeral(true)
                    .queue();
            return false;
        }
        
        // Update the restart manager
        boolean success = restartManager.setRestartTime(time);
        
        if (success) {
            // The reply names the zone restartManager is using, so the time is read in that zone;
            // a second follow-up warns when automatic restarts are off.
            TimeZone tz = restartManager.getTimeZone();
            event.getHook().sendMessage("Daily restart time set to: " + time + " " + tz.getID() + 
                    " (" + tz.getDisplayName() + ")")
                    .setEphemeral(true)
                    .queue();
                    
            // Warn if restarts are disabled
            if (!restartManager.isRestartEnabled()) {
                event.getHook().sendMessage("Note: Automatic restarts are currently disabled. Use `/restart_enable enabled:true` to enable them.")
                        .setEphemeral(true)
                        .queue();
            }
        } else {
            event.getHook().sendMessage("Failed to set restart time.")
                    .setEphemeral(true)
                    .queue();
        }
        
        return success;
    }
    
    /**
     * Handle the restart_timezone command
     */
    private boolean handleRestartTimezoneCommand(SlashCommandInteractionEvent event) {
        // Validity of the ID is left to restartManager; on success the reply reads back its
        // current zone rather than echoing the input.
        String timezoneId = event.getOption("timezone").getAsString();
        
        // Update the timezone
        boolean success = restartManager.setRestartTimezone(timezoneId);
        
        if (success) {
            TimeZone tz = restartManager.getTimeZone();
            event.getHook().sendMessage("Restart timezone set to: " + tz.getID() + 
                    " (" + tz.getDisplayName() + ")")
                    .setEphemeral(true)
                    .queue();
                    
            // Warn if restarts are disabled
            if (!restartManager.isRestartEnabled()) {
                event.getHook().sendMessage("Note: Automatic restarts are currently disabled. Use `/restart_enable enabled:true` to enable them.")
                        .setEphemeral(true)
                        .queue();
            }
        } else {
            event.getHook().sendMessage("Invalid timezone ID: " + timezoneId + "\nUse `/list_timezones` to see available timezones.")
                    .setEphemeral(true)
                    .queue();
        }
        
        return success;
    }
    
    /**
     * Handle the warn command
     */
    private boolean handleWarnCommand(SlashCommandInteractionEvent event) {
        String playerName = event.getOption("player").getAsString();
        String reason = event.getOption("reason").getAsString();
        // staffName is the caller's Discord account name, stored with the warning.
        String staffName = event.getUser().getName();
        
        // Add warning to player history
        boolean success = playerHistoryManager.addPlayerWarning(playerName, staffName, reason);
        
        if (success) {
            // Try to notify the player if online
            Player player = Server.getPlayerByName(playerName);
            if (player != null) {
                player.sendTextMessage("§c[WARNING] §f" + reason);
            }
            
            event.getHook().sendMessage("Warning added to " + playerName + "'s history.")
                    .setEphemeral(true)
                    .queue();
        } else {
            event.getHook().sendMessage("Failed to add warning to player: " + playerName)
                    .setEphemeral(true)
                    .queue();
        }
        
        return success;
    }
    
    /**
     * Handle the note command
     */
    private boolean handleNoteCommand(SlashCommandInteractionEvent event) {
        String playerName = event.getOption("player").getAsString();
        String note = event.getOption("note").getAsString();
        String staffName = event.getUser().getName();
        
        // Add note to player history
        boolean success = playerHistoryManager.addPlayerNote(playerName, staffName, note, "note");
        
        // Notes are stored with the type "note" and the caller as author; nothing is sent to the
        // player.
        if (success) {
            event.getHook().sendMessage("Note added to " + playerName + "'s history.")
                    .setEphemeral(true)
                    .queue();
        } else {
            event.getHook().sendMessage("Failed to add note to player: " + playerName)
                    .setEphemeral(true)
                    .queue();
        }
        
        return success;
    }
    
    /**
     * Handle the history command
     */
    private boolean handleHistoryCommand(SlashCommandInteractionEvent event) {
        String playerName = event.getOption("player").getAsString();
        
        // Generate moderation report
        String report = playerHistoryManager.generateModerationReport(playerName);
        
        // The report goes out as one message; unlike list_timezones it is not split into parts.
        event.getHook().sendMessage(report)
                .setEphemeral(true)
                .queue();
        
        return true;
    }
    
    /**
     * Handle the delete_note command
     */
    private boolean handleDeleteNoteCommand(SlashCommandInteractionEvent event) {
        String playerName = event.getOption("player").getAsString();
        String noteId = event.getOption("note_id").getAsString();
        String staffName = event.getUser().getName();
        
        // Delete the note
        boolean success = playerHistoryManager.deleteNote(playerName, noteId, staffName);
        
        // The caller's name is handed to deleteNote along with the ID; a false result is reported
        // as a missing note ID whatever the cause.
        if (success) {
            event.getHook().sendMessage("Note deleted from " + playerName + "'s history.")
                    .setEphemeral(true)
                    .queue();
        } else {
            event.getHook().sendMessage("Failed to delete note. Make sure the note ID exists.")
                    .setEphemeral(true)
                    .queue();
        }
        
        return success;
    }
    
    /**
     * Handle the list_timezones command
     */
    private boolean handleListTimezonesCommand(SlashCommandInteractionEvent event) {
        // An omitted common_only option counts as false and lists every zone.
        boolean commonOnly = event.getOption("common_only") != null && 
                event.getOption("common_only").getAsBoolean();
        
        String[] timezones;
        if (commonOnly) {
            timezones = restartManager.getCommonTimezones();
        } else {
            timezones = restartManager.getAvailableTimezones();
        }
        
        // Create primary response
        StringBuilder sb = new StringBuilder();
        sb.append("**Available Timezones");
        // The bold marker opens in the first append and closes in either branch, giving
        // "**Available Timezones (Common)**" or "**Available Timezones**".
        if (commonOnly) {
            sb.append(" (Common)**");
        } else {
            sb.append("**");
        }
        sb.append("\n");
        
        // Add current timezone and format with current time
        TimeZone currentTz = restartManager.getTimeZone();
        // The current time is formatted in the restart zone, not the server's default zone.
        SimpleDateFormat currentFormat = new SimpleDateFormat("HH:mm");
        currentFormat.setTimeZone(currentTz);
        String currentTime = currentFormat.format(new Date());
        
        if (commonOnly) {
            // For common zones, show with current time for each zone
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            
            sb.append("Current timezone: ").append(currentTz.getID()).append(" (")
              .append(currentTz.getDisplayName()).append(")")
              .append(" - Current time: ").append(currentTime).append("\n\n");
            
            // One formatter is reused by switching its zone per entry; TimeZone.getTimeZone
            // returns GMT for an unknown ID, so a bad entry shows GMT time rather than failing.
            for (String tzId : timezones) {
                TimeZone tz = TimeZone.getTimeZone(tzId);
                sdf.setTimeZone(tz);
                String tzTime = sdf.format(new Date());
                sb.append("• `").append(tzId).append("` - ")
                  .append(tz.getDisplayName()).append(" - ")
                  .append("Current time: ").append(tzTime);
                
                // Marks the entry whose ID equals the restart zone's ID exactly.
                if (tzId.equals(currentTz.getID())) {
                    sb.append(" (current)");
                }
                sb.append("\n");
            }
            sb.append("\nUse `/restart_timezone timezone:\"timezone_id\"` to set timezone.");
            
        } else {
            // For all timezones, organize by region but use a compact format
            sb.append("Current timezone: ").append(currentTz.getID())
              .append(" - Current time: ").append(currentTime).append("\n\n");
            
            // Group by region
            Map<String, List<String>> regionMap = new HashMap<>();
            for (String tzId : timezones) {
                // The region is the text before the first slash: "America/Argentina/Salta" goes
                // under America, while "UTC" goes under Other. A HashMap holds the groups, so
                // regions print in no fixed order.
                String region = tzId.contains("/") ? tzId.substring(0, tzId.indexOf('/')) : "Other";
                regionMap.computeIfAbsent(region, k -> new ArrayList<>()).add(tzId);
            }
            
            // For each region, show all zones
            for (String region : regionMap.keySet()) {
                sb.append("**").append(region).append("**:\n");
                int count = 0;
                for (String tzId : regionMap.get(region)) {
                    // Compact format: ID only, three per line
                    sb.append("`").append(tzId).append("` ");
                    
                    count++;
                    // Example: a region of seven zones gets a line break after the third and
                    // sixth; the leftover seventh needs the break below, then a blank line
                    // separates regions.
                    if (count % 3 == 0) {
                        sb.append("\n");
                    }
                }
                if (count % 3 != 0) {
                    sb.append("\n");
                }
                sb.append("\n");
            }
            
            sb.append("For a shorter list, use `/list_timezones common_only:true`\n");
            sb.append("Use `/restart_timezone timezone:\"timezone_id\"` to set timezone.");
        }
        
        // Check if the message is too long for Discord (2000 character limit)
        String fullMessage = sb.toString();
        // Discord's content limit, 2000 characters in JDA.
        int maxLength = Message.MAX_CONTENT_LENGTH;
        
        if (fullMessage.length() <= maxLength) {
            // If it fits, send it directly
            event.getHook().sendMessage(fullMessage).setEphemeral(true).queue();
        } else {
            // If too long, we need to split it, leaving room for the part header
            int chunkLength = maxLength - 40;
            // Ceiling division: a 4500-character list with 1960-character chunks gives (4500 +
            // 1959) / 1960 = 3 parts, covering 0–1960, 1960–3920 and 3920–4500.
            int totalParts = (fullMessage.length() + chunkLength - 1) / chunkLength;
            
            for (int i = 0; i < totalParts; i++) {
                int startIdx = i * chunkLength;
                int endIdx = Math.min(startIdx + chunkLength, fullMessage.length());
                
                // Parts are cut by character count, so a line or a backtick-quoted ID can be split
                // across two messages.
                String part = fullMessage.substring(startIdx, endIdx);
                
                // Prefix each part with its number
                if (totalParts > 1) {
                    // This branch runs only for text over the limit, so there are at least two
                    // parts and each gets a header; "**Part 1 of 3**" plus two newlines is 17
                    // characters, within the 40 kept free.
                    part = "**Part " + (i+1) + " of " + totalParts + "**\n\n" + part;
                }
                
                // Each part is queued as its own ephemeral follow-up.
                event.getHook().sendMessage(part).setEphemeral(true).queue();
            }
        }
        
        return true;
    }

    /**
     * Checks if a Discord user is authorized to use admin commands
     */
    private boolean isAuthorized(String discordId) {
        // Fast path for null/empty IDs
        if (discordId == null || discordId.trim().isEmpty())
            return false;

        // Check explicitly authorized admins
        if (authorizedAdmins.containsKey(discordId)) {
            // Only a case-insensitive "true" grants access here; a "false" entry left by demote
            // denies nothing and falls through to the checks below.
            String value = authorizedAdmins.getProperty(discordId);
            if (value != null && value.equalsIgnoreCase("true")) {
                return true;
            }
        }

        try {
            // Check if the user has Discord server admin permissions
            if (discordService != null && discordService.getJDA() != null &&
                    discordService.getAdminChannel() != null) {

                // Get the guild and member
                Guild guild = discordService.getAdminChannel().getGuild();
                // Membership is checked in the guild of the admin channel; getMemberById reads
                // JDA's member cache, so a member missing from the cache returns null and falls
                // through.
                Member member = guild.getMemberById(discordId);

                // Check for admin or manage server permission
                if (member != null && (member.hasPermission(Permission.ADMINISTRATOR) ||
                        member.hasPermission(Permission.MANAGE_SERVER))) {
                    logger.fine("User " + member.getUser().getName() + " authorized via Discord server permissions");
                    return true;
                }
            }
        } catch (Exception e) {
            // Failures in the Discord check are logged at fine level only, and the game-account
            // check still runs.
            logger.fine("Error checking Discord permissions: " + e.getMessage());
            // Continue to other checks
        }

        // Get linked username only if needed
        String gameUsername = playerManager.getLinkedGameAccount(discordId);
        // Without a linked game name the caller is refused.
        if (gameUsername == null || gameUsername.trim().isEmpty())
            return false;

        // Check if game account is admin
        Player player = Server.getPlayerByName(gameUsername);
        // An online player's admin state is read from the live player object; for an offline
        // player the server is asked by name.
        if (player != null) {
            return player.isAdmin();
        } else {
            return Server.isPlayerAdmin(gameUsername);
        }
    }

    /**
     * Handle the players command
     */
    private boolean handlePlayersCommand(SlashCommandInteractionEvent event) {
        // Example: with two players online the reply lists both names, one per line, and ends with
        // "**Total: 2 players**"; with none it is just the header and "**Total: 0 players**". The
        // list is sent as one message.
        StringBuilder playerList = new StringBuilder("**Online players:**\n");
        int count = 0;

        for (Player player : playerManager.getOnlinePlayers()) {
            playerList.append("- ").append(player.getName()).append("\n");
            count++;
        }

        playerList.append("**Total: ").append(count).append(" players**");
        event.getHook().sendMessage(playerList.toString()).setEphemeral(true).queue();
        return true;
    }

    /**
     * Handle the refresh_status command
     */
    private boolean handleRefreshStatusCommand(SlashCommandInteractionEvent event) {
        if (statusManager != null) {
            // Refreshing reruns statusManager.initialize; the reply does not wait for or reflect
            // the outcome.
            statusManager.initialize();
            event.getHook().sendMessage("Server status message refreshed.").setEphemeral(true).queue();
            return true;
        } else {
            event.getHook().sendMessage("Status manager is not initialized.").setEphemeral(true).queue();
            return false;
        }
    }

    /**
     * Handle the kick command
     */
    private boolean handleKickCommand(SlashCommandInteractionEvent event) {
        String playerName = event.getOption("player").getAsString();
        // The optional reason falls back to "Kicked by admin"; whenever kickPlayer returns false
        // the reply says "Player not found".
        String reason = event.getOption("reason") != null ? event.getOption("reason").getAsString() : "Kicked by admin";

        boolean success = playerManager.kickPlayer(playerName, reason);

        if (success) {
            event.getHook().sendMessage("Kicked player: " + playerName + " for: " + reason).setEphemeral(true).queue();
        } else {
            event.getHook().sendMessage("Player not found: " + playerName).setEphemeral(true).queue();
        }

        return success;
    }

    /**
     * Handle the ban command
     */
    private boolean handleBanCommand(SlashCommandInteractionEvent event) {
        String playerName = event.getOption("player").getAsString();
        String reason = event.getOption("reason") != null ? event.getOption("reason").getAsString() : "Banned by admin";
        // An omitted time means -1. The raw value reaches banPlayer; the reply shows minutes for a
        // positive value and calls the ban permanent for 0 or below.
        int banTime = event.getOption("time") != null ? event.getOption("time").getAsInt() : -1;

        boolean success = playerManager.banPlayer(playerName, reason, banTime);

        if (success) {
            if (banTime > 0) {
                event.getHook()
                        .sendMessage("Banned player: " + playerName + " for " + banTime + " minutes. Reason: " + reason)
                        .setEphemeral(true).queue();
            } else {
                event.getHook()
                        .sendMessage("Permanently banned player: " + playerName + ". Reason: " + reason)
                        .setEphemeral(true).queue();
            }
        } else {
            // A false result is reported as a player never seen while the plugin was active,
            // whatever banPlayer's actual reason.
            event.getHook()
                    .sendMessage("Player not found: " + playerName
                            + ". They need to have connected at least once while this plugin was active.")
                    .setEphemeral(true).queue();
        }

        return success;
    }

    /**
     * Handle the unban command
     */
    private boolean handleUnbanCommand(SlashCommandInteractionEvent event) {
        String playerName = event.getOption("player").getAsString();

        // As with ban, the name is resolved by playerManager and a false result gets the same
        // "connected at least once" explanation.
        boolean success = playerManager.unbanPlayer(playerName);

        if (success) {
            event.getHook().sendMessage("Unbanned player: " + playerName).setEphemeral(true).queue();
        } else {
            event.getHook()
                    .sendMessage("Player not found in UID mapping: " + playerName
                            + ". They need to have connected at least once while this plugin was active.")
                    .setEphemeral(true).queue();
        }

        return success;
    }

    /**
     * Handle the teleport command
     */
    private boolean handleTeleportCommand(SlashCommandInteractionEvent event) {
        String playerName = event.getOption("player").getAsString();
        // The player to move is resolved through playerManager; a null result stops the command
        // before any options are read.
        Player player = playerManager.getPlayer(playerName);

        if (player == null) {
            event.getHook().sendMessage("Player not found: " + playerName).setEphemeral(true).queue();
            return false;
        }

        // Check if coordinates were provided
        OptionMapping xOption = event.getOption("x");
        OptionMapping yOption = event.getOption("y");
        OptionMapping zOption = event.getOption("z");
        OptionMapping targetOption = event.getOption("target");

        // Coordinates win when all three are given, even if a target is also set; with one or two
        // coordinates and a target, the target is used, and with neither a full set nor a target
        // the command fails.
        if (xOption != null && yOption != null && zOption != null) {
            // Teleport to coordinates
            float x = (float) xOption.getAsDouble();
            float y = (float) yOption.getAsDouble();
            float z = (float) zOption.getAsDouble();

            player.setPosition(x, y, z);
            event.getHook()
                    .sendMessage("Teleported " + playerName + " to coordinates: " + x + ", " + y + ", " + z)
                    .setEphemeral(true).queue();
            return true;
        } else if (targetOption != null) {
            // Teleport to another player
            String targetName = targetOption.getAsString();
            Player target = playerManager.getPlayer(targetName);

            if (target == null) {
                event.getHook().sendMessage("Target player not found: " + targetName).setEphemeral(true).queue();
                return false;
            }

            // Moves the player to the target's current position only; the target is not moved.
            player.setPosition(target.getPosition());
            event.getHook().sendMessage("Teleported " + playerName + " to " + targetName).setEphemeral(true).queue();
            return true;
        } else {
            event.getHook().sendMessage("Please provide either coordinates (x, y, z) or a target player.")
                    .setEphemeral(true).queue();
            return false;
        }
    }

    /**
     * Handle the broadcast command
     */
    private boolean handleBroadcastCommand(SlashCommandInteractionEvent event) {
        String message = event.getOption("message").getAsString();
        // Every broadcast carries the "[Admin] " prefix, and the text is passed through without
        // the chat filter.
        Server.broadcastTextMessage("[Admin] " + message);
        event.getHook().sendMessage("Broadcast message sent to all players.").setEphemeral(true).queue();
        return true;
    }

    /**
     * Handle the restart command
     */
    private boolean handleRestartCommand(SlashCommandInteractionEvent event) {
        if (restartManager != null) {
            // scheduleRestart is called directly; the reply only confirms the call, not when the
            // restart happens.
            restartManager.scheduleRestart();
            event.getHook().sendMessage("Server restart sequence initiated.").setEphemeral(true).queue();
            return true;
        } else {
            event.getHook().sendMessage("Restart manager is not initialized.").setEphemeral(true).queue();
            return false;
        }
    }

    /**
     * Handle the reload_config command
     */
    private boolean handleReloadConfigCommand(SlashCommandInteractionEvent event) {
        try {
            // Reload the plugin
            Server.sendInputCommand("reloadplugins");
            // The reply only confirms that the console command was issued; the catch sees only
            // exceptions thrown by the call itself.
            event.getHook().sendMessage("Configuration reloaded successfully.").setEphemeral(true).queue();
            return true;
        } catch (Exception e) {
            event.getHook().sendMessage("Error reloading configuration: " + e.getMessage()).setEphemeral(true).queue();
            logger.log(Level.SEVERE, "Error reloading configuration", e);
            return false;
        }
    }

    /**
     * Handle the link command
     */
    private boolean handleLinkCommand(SlashCommandInteractionEvent event) {
        String username = event.getOption("username").getAsString();
        String discordId = event.getUser().getId();

        // The caller's own Discord ID is linked to whatever name was typed; linkDiscordAccount
        // returns nothing, so success is reported unconditionally.
        playerManager.linkDiscordAccount(discordId, username);
        event.getHook().sendMessage("Linked Discord account to game username: " + username).setEphemeral(true).queue();
        return true;
    }

    /**
     * Handle the promote command
     */
    private boolean handlePromoteCommand(SlashCommandInteractionEvent event) {
        String playerName = event.getOption("player").getAsString();
        // The game-side admin flag is changed first; the authorizedAdmins update below follows
        // only when that succeeds.
        boolean success = playerManager.setPlayerAdmin(playerName, true);

        if (success) {
            event.getHook().sendMessage("Promoted " + playerName + " to admin").setEphemeral(true).queue();

            // Update the authorizedAdmins properties
            for (Map.Entry<String, String> entry : playerManager.getDiscordToGameMappings().entrySet()) {
                // Only the first Discord ID mapped to this name, compared without case, is marked
                // "true" and saved; with no mapping only the game admin flag changes.
                if (entry.getValue().equalsIgnoreCase(playerName)) {
                    authorizedAdmins.setProperty(entry.getKey(), "true");
                    configManager.saveAuthorizedAdmins(authorizedAdmins);
                    break;
                }
            }
            return true;
        } else {
            event.getHook().sendMessage("Player not found: " + playerName).setEphemeral(true).queue();
            return false;
        }
    }

    /**
     * Handle the demote command
     */
    private boolean handleDemoteCommand(SlashCommandInteractionEvent event) {
        String playerName = event.getOption("player").getAsString();
        boolean success = playerManager.setPlayerAdmin(playerName, false);

        if (success) {
            event.getHook().sendMessage("Demoted " + playerName + " from admin").setEphemeral(true).queue();

            // Update the authorizedAdmins properties
            for (Map.Entry<String, String> entry : playerManager.getDiscordToGameMappings().entrySet()) {
                // As with promote, only the first matching Discord ID is changed, and an unlinked
                // player leaves authorizedAdmins untouched.
                if (entry.getValue().equalsIgnoreCase(playerName)) {
                    // The entry stays, set to false rather than removed
                    authorizedAdmins.setProperty(entry.getKey(), "false");
                    configManager.saveAuthorizedAdmins(authorizedAdmins);
                    break;
                }
            }
            return true;
        } else {
            event.getHook().sendMessage("Player not found: " + playerName).setEphemeral(true).queue();
            return false;
        }
    }

    /**
     * Handle the reset_discord_connection command
     */
    private boolean handleResetDiscordConnectionCommand(SlashCommandInteractionEvent event) {
        String playerName = event.getOption("player").getAsString();

        // A false result is reported as the player missing from the connection records.
        boolean success = playerManager.resetDiscordConnection(playerName);

        if (success) {
            event.getHook()
                    .sendMessage("Reset Discord connection status for player: " + playerName
                            + ". They will receive an invite next time they connect.")
                    .setEphemeral(true).queue();
        } else {
            event.getHook()
                    .sendMessage("Player not found in Discord connection records: " + playerName)
                    .setEphemeral(true).queue();
        }

        return success;
    }

    /**
     * Handle the send_discord_invite command
     */
    private boolean handleSendDiscordInviteCommand(SlashCommandInteractionEvent event) {
        // Check if Discord invites are enabled
        if (!configManager.getConfigBoolean(config, "invite.enabled", true)) {
            // Reads the cached config, so an invite.enabled edited on disk is not seen until this
            // object is rebuilt; only toggle_discord_invites updates this copy in place.
            event.getHook().sendMessage("Discord invites are currently disabled in the configuration.")
                    .setEphemeral(true)
                    .queue();
            return false;
        }

        String playerName = event.getOption("player").getAsString();

        // Find the player
        Player player = playerManager.getPlayer(playerName);
        if (player == null) {
            event.getHook().sendMessage("Player not found: " + playerName).setEphemeral(true).queue();
            return false;
        }

        // Is a custom invite code provided?
        String inviteCode = event.getOption("invite_code") != null ? event.getOption("invite_code").getAsString()
                : null;

        // Check if dynamic invite is requested
        boolean useDynamic = event.getOption("dynamic") != null && event.getOption("dynamic").getAsBoolean();

        // The dynamic path ignores invite_code, and its defaults differ from
        // create_dynamic_invite: an omitted max_uses means 1 use, not unlimited, and
        // expiration_hours defaults to 24.
        if (useDynamic) {
            // For dynamic invite, we need a role ID
            String roleId = event.getOption("role") != null ? event.getOption("role").getAsString() : null;
            if (roleId == null || roleId.isEmpty()) {
                event.getHook().sendMessage("Role ID is required for dynamic invites. Please provide a role ID.")
                        .setEphemeral(true)
                        .queue();
                return false;
            }

            // Get max uses and expiration hours from options, with defaults
            int maxUses = event.getOption("max_uses") != null ? event.getOption("max_uses").getAsInt() : 1;
            int expirationHours = event.getOption("expiration_hours") != null
                    ? event.getOption("expiration_hours").getAsInt()
                    : 24;

            // Get the channel
            TextChannel channel = discordService.getAdminChannel();
            // The invite is created in the admin channel rather than one the caller chooses, so a
            // missing admin channel stops the command.
            if (channel == null) {
                event.getHook().sendMessage("No Discord channel available for creating invite.")
                        .setEphemeral(true)
                        .queue();
                return false;
            }

            // Validate role exists
            Role role = channel.getGuild().getRoleById(roleId);
            // The role must exist in the admin channel's guild; checking it here means no invite
            // is created for a role that cannot be found.
            if (role == null) {
                event.getHook().sendMessage("Invalid Role ID: " + roleId + ". Role not found.")
                        .setEphemeral(true)
                        .queue();
                return false;
            }

            // Create dynamic invite
            inviteManager.createDynamicInvite(channel.getId(), roleId, maxUses, expirationHours)
                    .queue(
                            dynamicCode -> {
                                // Send the invite to the player
                                boolean success = discordService.sendDiscordInvite(player, dynamicCode);

                                // Runs in the invite callback: the player is marked as connected
                                // only after sendDiscordInvite reports success, and both outcomes
                                // are reported to the caller from here.
                                if (success) {
                                    playerManager.markDiscordConnected(playerName);
                                    String message = "Dynamic Discord invite sent to player: " + playerName;
                                    message += " with role: " + role.getName();

                                    if (maxUses > 0) {
                                        message += " (max uses: " + maxUses + ")";
                                    }

                                    if (expirationHours > 0) {
                                        message += " (expires in: " + expirationHours + " hours)";
                                    }

                                    event.getHook().sendMessage(message).setEphemeral(true).queue();
                                } else {
                                    event.getHook()
                                            .sendMessage("Failed to send Discord invite to player: " + playerName)
                                            .setEphemeral(true)
                                            .queue();
                                }
                            },
                            error -> {
                                event.getHook().sendMessage("Failed to create dynamic invite: " + error.getMessage())
                                        .setEphemeral(true)
                                        .queue();
                                logger.warning("Error creating dynamic invite: " + error.getMessage());
                            });

            // True means the request was queued; the outcome arrives later through the callbacks
            // above.
            return true;
        } else {
            // Get the Discord invite code
            String code = inviteManager.getDiscordInviteCode(inviteCode);
            if (code == null) {
                event.getHook().sendMessage("No valid invite available. Please create an invite first.")
                        .setEphemeral(true)
                        .queue();
                return false;
            }

            // Send the invite to the player
            boolean success = discordService.sendDiscordInvite(player, code);

            if (success) {
                // Mark the player as connected
                playerManager.markDiscordConnected(playerName);
                event.getHook().sendMessage("Discord invite sent to player: " + playerName).setEphemeral(true).queue();
                return true;
            } else {
                event.getHook().sendMessage("Failed to send Discord invite to player: " + playerName).setEphemeral(true)
                        .queue();
                return false;
            }
        }
    }

    /**
     * Handle the create_invite command
     */
    private boolean handleCreateInviteCommand(SlashCommandInteractionEvent event) {
        String channelId = event.getOption("channel").getAsString();
        String roleId = event.getOption("role").getAsString();
        // Omitted limits default to 0, which the option descriptions present as unlimited uses and
        // no expiry, unlike the 24-hour default of create_dynamic_invite.
        int maxUses = event.getOption("max_uses") != null ? event.getOption("max_uses").getAsInt() : 0;
        int expirationHours = event.getOption("expiration_hours") != null
                ? event.getOption("expiration_hours").getAsInt()
                : 0;

        // createRoleInvite returns null when it refuses the request up front; otherwise the URL is
        // replied from the callback and true only means the request was queued.
        RestAction<String> action = inviteManager.createRoleInvite(channelId, roleId, maxUses, expirationHours);

        if (action != null) {
            action.queue(
                    inviteCode -> {
                        String inviteUrl = "https://discord.gg/" + inviteCode;
                        event.getHook().sendMessage("Created role invite: " + inviteUrl).setEphemeral(true).queue();
                    },
                    error -> {
                        event.getHook().sendMessage("Failed to create invite: " + error.getMessage())
                                .setEphemeral(true)
                                .queue();
                        logger.warning("Error creating invite: " + error.getMessage());
                    });

            return true;
        }

        event.getHook().sendMessage("Failed to create invite. Check channel and role IDs.").setEphemeral(true).queue();
        return false;
    }

    /**
     * Handle link_invite command
     */
    private boolean handleLinkInviteCommand(SlashCommandInteractionEvent event) {
        String channelId = event.getOption("channel").getAsString();
        String inviteCode = event.getOption("code").getAsString();
        String roleId = event.getOption("role").getAsString();

        // A false result is reported with one message covering channel, code and role, since the
        // flag does not say which was wrong.
        boolean success = inviteManager.linkExistingInvite(channelId, inviteCode, roleId);

        if (success) {
            event.getHook()
                    .sendMessage("Linked existing invite `" + inviteCode
                            + "` with specified role. Users joining with this invite will now receive the role.")
                    .setEphemeral(true)
                    .queue();
            return true;
        }

        event.getHook()
                .sendMessage(
                        "Failed to link invite. Please check that the channel ID, invite code, and role ID are all valid.")
                .setEphemeral(true)
                .queue();
        return false;
    }

    /**
     * Handle delete_invite command
     */
    private boolean handleDeleteInviteCommand(SlashCommandInteractionEvent event) {
        String inviteCode = event.getOption("code").getAsString();

        // The code is taken as typed, without the URL prefix stripping that set_default_invite
        // does.
        boolean success = inviteManager.deleteRoleInvite(inviteCode);

        if (success) {
            event.getHook().sendMessage("Deleted invite: " + inviteCode).setEphemeral(true).queue();
            return true;
        }

        event.getHook().sendMessage("Failed to delete invite. Check the invite code.").setEphemeral(true).queue();
        return false;
    }

    /**
     * Handle list_invites command
     */
    private boolean handleListInvitesCommand(SlashCommandInteractionEvent event) {
        // Each entry's key is printed as an invite link and its value after the arrow as
        // inviteManager stores it; the whole list goes out as one message.
        Map<String, String> invites = inviteManager.listRoleInvites();

        if (invites.isEmpty()) {
            event.getHook().sendMessage("No role invites found.").setEphemeral(true).queue();
            return true;
        }

        StringBuilder response = new StringBuilder("**Role Invites:**\n");

        for (Map.Entry<String, String> entry : invites.entrySet()) {
            response.append("- https://discord.gg/").append(entry.getKey())
                    .append(" → ").append(entry.getValue()).append("\n");
        }
        
        // Show default invite if set
        String defaultInvite = inviteManager.getDefaultInviteCode();
        // The default invite is shown only when it is set and non-empty.
        if (defaultInvite != null && !defaultInvite.isEmpty()) {
            response.append("\nDefault invite for automatic player invites: **")
                   .append(defaultInvite).append("**");
        } else {
            response.append("\nNo default invite set.");
        }

        event.getHook().sendMessage(response.toString()).setEphemeral(true).queue();
        return true;
    }
    
    /**
     * Handle set_default_invite command
     */
    private boolean handleSetDefaultInviteCommand(SlashCommandInteractionEvent event) {
        String inviteCode = event.getOption("invite_code").getAsString();
        
        // Clean up the invite code if it starts with discord.gg/
        if (inviteCode.startsWith("https://discord.gg/")) {
            inviteCode = inviteCode.substring("https://discord.gg/".length());
        } else if (inviteCode.startsWith("discord.gg/")) {
            inviteCode = inviteCode.substring("discord.gg/".length());
        }
        
        // Try to set it as default
        boolean success = inviteManager.setDefaultInviteCode(inviteCode);
        
        if (success) {
            event.getHook().sendMessage("Default Discord invite set to: " + inviteCode + " (https://discord.gg/" + inviteCode + ")")
                    .setEphemeral(true)
                    .queue();
            return true;
        } else {
            event.getHook().sendMessage("Failed to set default invite. Make sure the invite exists in managed invites (check with /list_invites).")
                    .setEphemeral(true)
                    .queue();
            return false;
        }
    }
}

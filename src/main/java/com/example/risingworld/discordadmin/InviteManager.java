package com.example.risingworld.discordadmin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Invite;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.guild.invite.GuildInviteCreateEvent;
import net.dv8tion.jda.api.events.guild.invite.GuildInviteDeleteEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberJoinEvent;
import net.dv8tion.jda.api.exceptions.ErrorResponseException;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.requests.RestAction;

/**
 * Manages Discord invite to Discord role mappings with dynamic invite support
 */
public class InviteManager extends ListenerAdapter {
    private final JDA jda;
    private final PluginLogger logger;
    private final String pluginPath;
    private final ConfigManager configManager;
    private boolean useDynamicInvites;

    // Store mappings between Discord invites and Discord role IDs
    private final ConcurrentHashMap<String, String> inviteToRoleMap = new ConcurrentHashMap<>();
    // Track invite usage for validation
    private final ConcurrentHashMap<String, Integer> inviteUsageCount = new ConcurrentHashMap<>();
    // Track invite creation time for validation
    private final ConcurrentHashMap<String, Long> inviteCreationTimes = new ConcurrentHashMap<>();
    // Store guilds by invite code for verification
    private final ConcurrentHashMap<String, Guild> inviteGuildMap = new ConcurrentHashMap<>();
    // Default fallback invite code
    private String defaultInviteCode;
    // Default dynamic invite code
    private String defaultDynamicInviteCode;
    // Time window to consider an invite as recently used (in seconds)
    private final int inviteTrackingWindow;
    // Whether to automatically assign roles based on invites
    private final boolean autoAssignRole;

    /**
     * Name of the mapping file handed to the migration manager for both loading and saving.
     */
    private static final String MAPPINGS_FILENAME = "invite_role_mappings.properties";

    /**
     * Mappings are loaded before a default is chosen because selection reads only the mapping map.
     * Invite caching is only queued here, so usage counts may still be missing when the first
     * joins arrive.
     */
    public InviteManager(JDA jda, String pluginPath, PluginLogger logger, ConfigManager configManager) {
        this.jda = jda;
        this.logger = logger;
        this.pluginPath = pluginPath;
        this.configManager = configManager;

        // Read configuration
        Properties config = configManager.loadMainConfig();
        this.useDynamicInvites = configManager.getConfigBoolean(config, "invite.use_dynamic", false);
        // Seconds, default 15. Compared with the whole-second age computed on each join.
        this.inviteTrackingWindow = configManager.getConfigInt(config, "invite.tracking_window", 15);
        this.autoAssignRole = configManager.getConfigBoolean(config, "invite.auto_assign_role", true);

        // Load saved invite mappings
        loadInviteMappings();

        // Preload existing invites for all guilds
        cacheExistingInvites();

        // Try to select a default invite
        selectDefaultInvite();
    }

    /**
     * Sets whether to use dynamic invites
     */
    public void setUseDynamicInvites(boolean useDynamic) {
        this.useDynamicInvites = useDynamic;
    }

    /**
     * Checks if dynamic invites are enabled
     */
    public boolean useDynamicInvites() {
        return useDynamicInvites;
    }

    /**
     * Gets the default dynamic invite code
     */
    public String getDefaultDynamicInviteCode() {
        return defaultDynamicInviteCode;
    }

    /**
     * Creates a dynamic invite with the specified role, max uses, and expiration
     *
     * @param channelId Discord channel ID
     * @param roleId Discord role ID
     * @param maxUses Maximum number of uses (0 = unlimited)
     * @param expirationHours Invite expiration in hours (0 = never)
     * @return RestAction that resolves to the invite code
     */
    public RestAction<String> createDynamicInvite(String channelId, String roleId, int maxUses, int expirationHours) {
        // Returns null instead of an action when the channel is missing, the role ID is null or
        // empty, or the role is not in the channel's guild; callers must check before queuing.
        // Nothing is stored until Discord creates the invite. The map step then records the code,
        // rewrites the mapping file and makes the code the dynamic default.
        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            logger.warning("Cannot create dynamic invite: Channel ID " + channelId + " not found");
            return null;
        }

        // Validate role ID exists
        if (roleId == null || roleId.isEmpty()) {
            logger.warning("Cannot create dynamic invite: Role ID is required");
            return null;
        }

        Role role = channel.getGuild().getRoleById(roleId);
        if (role == null) {
            logger.warning("Cannot create dynamic invite: Role ID " + roleId + " not found");
            return null;
        }

        return channel.createInvite()
                .setMaxUses(maxUses)
                .setMaxAge(expirationHours > 0 ? expirationHours * 60 * 60 : 0) // Convert hours to seconds
                .map(invite -> {
                    String inviteCode = invite.getCode();
                    inviteUsageCount.put(inviteCode, 0);
                    inviteGuildMap.put(inviteCode, channel.getGuild());
                    inviteCreationTimes.put(inviteCode, System.currentTimeMillis());

                    // Store the role mapping
                    inviteToRoleMap.put(inviteCode, roleId);
                    // Rewrites the whole file from the current map. This runs on JDA callback
                    // threads, not the caller's.
                    saveInviteMappings();

                    // Set as default dynamic invite
                    defaultDynamicInviteCode = inviteCode;

                    logger.info("Created dynamic invite: " + inviteCode + " with role assignment"
                            + (maxUses > 0 ? " (max uses: " + maxUses + ")" : "")
                            + (expirationHours > 0 ? " (expires in: " + expirationHours + " hours)" : ""));

                    return inviteCode;
                });
    }

    /**
     * Load saved invite to role mappings
     */
    private void loadInviteMappings() {
        Properties mappings = configManager.getMigrationManager().loadAndMigrateConfig(
                MAPPINGS_FILENAME,
                "invites",
                true,
                this::createEmptyMappingsFile
        );

        for (String key : mappings.stringPropertyNames()) {
            // The version key is not an invite code. Letting it through would list it as a mapping
            // and make it a candidate default.
            if (!key.equals("config.version")) {
                inviteToRoleMap.put(key, mappings.getProperty(key));
            }
        }

        logger.info("Loaded " + inviteToRoleMap.size() + " invite-role mappings");
    }

    /**
     * Create an empty mappings file with default content
     */
    private void createEmptyMappingsFile(Properties updated, File configFile) {
        // Failures are logged and not rethrown to the caller.
        try {
            configFile.getParentFile().mkdirs();

            try (FileOutputStream fos = new FileOutputStream(configFile)) {
                updated.store(fos, "Discord Invite to Role ID Mappings");
                logger.info("Created default empty invite-role mappings file");
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to create mappings file", e);
        }
    }

    /**
     * Save invite to role mappings to file
     */
    public void saveInviteMappings() {
        // Rebuilt from the full map on every save, so removed codes drop out of the file.
        Properties mappings = new Properties();
        // Add all current mappings
        for (Map.Entry<String, String> entry : inviteToRoleMap.entrySet()) {
            mappings.setProperty(entry.getKey(), entry.getValue());
        }

        configManager.getMigrationManager().saveConfig(
                mappings,
                MAPPINGS_FILENAME,
                "Discord Invite to Role ID Mappings"
        );
    }

    /**
     * Cache existing invites for all guilds to track usage
     */
    private void cacheExistingInvites() {
        // One asynchronous request per guild. If a guild's request fails, its invites have no
        // cached count, so joins there cannot be matched by count until a later successful
        // refresh.
        for (Guild guild : jda.getGuilds()) {
            guild.retrieveInvites().queue(
                    invites -> {
                        for (Invite invite : invites) {
                            String code = invite.getCode();
                            inviteUsageCount.put(code, invite.getUses());
                            inviteGuildMap.put(code, guild);
                            inviteCreationTimes.put(code, System.currentTimeMillis());
                            logger.fine("Cached existing invite: " + code + " with " + invite.getUses() + " uses");
                        }
                    },
                    error -> {
                        // Report Discord API errors with their code and meaning
                        if (error instanceof ErrorResponseException ere) {
                            logger.warning("Discord API error retrieving invites from guild " + guild.getName() +
                                    ": Code " + ere.getErrorCode() + " - " + ere.getMeaning());
                        } else {
                            logger.log(Level.WARNING, "Failed to retrieve invites from guild " + guild.getName(), error);
                        }
                    }
            );
        }
    }

    /**
     * Create a new invite with role mapping
     *
     * @param channelId Discord channel ID
     * @param roleId Discord role ID
     * @param maxUses Maximum number of uses (0 = unlimited)
     * @param expirationHours Invite expiration in hours (0 = never)
     * @return RestAction that resolves to the invite code
     */
    public RestAction<String> createRoleInvite(String channelId, String roleId, int maxUses, int expirationHours) {
        // Like createDynamicInvite, this returns null when the channel or role is missing, but a
        // null or empty role ID is not rejected up front. The new code does not become the dynamic
        // default.
        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            logger.warning("Cannot create invite: Channel ID " + channelId + " not found");
            return null;
        }

        // Validate role ID exists
        Role role = channel.getGuild().getRoleById(roleId);
        if (role == null) {
            logger.warning("Cannot create invite: Role ID " + roleId + " not found");
            return null;
        }

        return channel.createInvite()
                .setMaxUses(maxUses)
                .setMaxAge(expirationHours > 0 ? expirationHours * 60 * 60 : 0) // Convert hours to seconds
                .map(invite -> {
                    String code = invite.getCode();
                    inviteToRoleMap.put(code, roleId);
                    inviteUsageCount.put(code, 0);
                    inviteGuildMap.put(code, channel.getGuild());
                    inviteCreationTimes.put(code, System.currentTimeMillis());
                    saveInviteMappings();
                    logger.info("Created role invite: " + code + " for role: " + role.getName());
                    return code;
                });
    }

    /**
     * Link an existing invite to a role
     *
     * @param channelId Discord channel ID
     * @param inviteCode Discord invite code
     * @param roleId Discord role ID
     * @return true if the link request was started
     */
    public boolean linkExistingInvite(String channelId, String inviteCode, String roleId) {
        // True only means the lookup was queued. A code that is not among this guild's invites is
        // only logged. The mapping is made only for the guild that owns the given channel.
        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            logger.warning("Cannot link invite: Channel ID " + channelId + " not found");
            return false;
        }

        // Validate role ID exists
        Role role = channel.getGuild().getRoleById(roleId);
        if (role == null) {
            logger.warning("Cannot link invite: Role ID " + roleId + " not found");
            return false;
        }

        // Check if invite exists
        Guild guild = channel.getGuild();
        guild.retrieveInvites().queue(invites -> {
            boolean found = false;
            for (Invite invite : invites) {
                if (invite.getCode().equals(inviteCode)) {
                    found = true;
                    // Store the mapping
                    inviteToRoleMap.put(inviteCode, roleId);
                    inviteUsageCount.put(inviteCode, invite.getUses());
                    inviteGuildMap.put(inviteCode, guild);
                    inviteCreationTimes.put(inviteCode, System.currentTimeMillis());
                    saveInviteMappings();
                    logger.info("Linked existing invite: " + inviteCode + " to role: " + role.getName());
                    break;
                }
            }

            if (!found) {
                logger.warning("Cannot link invite: Invite code " + inviteCode + " not found");
            }
        }, error -> {
            logger.warning("Failed to retrieve invites: " + error.getMessage());
        });

        return true; // Optimistically return true, actual verification happens async
    }

    /**
     * Delete a role invite
     *
     * @param inviteCode Discord invite code to delete
     * @return true once the deletion has been started
     */
    public boolean deleteRoleInvite(String inviteCode) {
        // First, try to get the guild directly from our map
        Guild guild = inviteGuildMap.get(inviteCode);

        // With no cached guild, every guild is asked for its invites, and the remote delete
        // happens in whichever one holds the code.
        if (guild == null) {
            // Try to find the invite by retrieving it
            for (Guild g : jda.getGuilds()) {
                g.retrieveInvites().queue(invites -> {
                    for (Invite invite : invites) {
                        if (invite.getCode().equals(inviteCode)) {
                            // Found the invite, delete it
                            invite.delete().queue(
                                    success -> {
                                        // Remove from our tracking
                                        inviteToRoleMap.remove(inviteCode);
                                        inviteUsageCount.remove(inviteCode);
                                        inviteGuildMap.remove(inviteCode);
                                        inviteCreationTimes.remove(inviteCode);
                                        saveInviteMappings();
                                        logger.info("Deleted role invite: " + inviteCode);
                                    },
                                    error -> {
                                        logger.warning("Failed to delete invite: " + error.getMessage());
                                    }
                            );
                            // Leaves only the current guild's callback; the other guilds are still
                            // scanned.
                            return; // Exit the lambda
                        }
                    }
                }, error -> {
                });
            }

            // Remove from our tracking right away, independent of the async lookups
            if (inviteToRoleMap.containsKey(inviteCode)) {
                // Local tracking is dropped now, while any remote delete is still pending, so the
                // mapping is gone even if Discord later refuses the delete.
                inviteToRoleMap.remove(inviteCode);
                inviteUsageCount.remove(inviteCode);
                inviteCreationTimes.remove(inviteCode);
                saveInviteMappings();
                logger.info("Removed tracked invite: " + inviteCode);
            }
        } else {
            // We know which guild the invite belongs to, try to delete it
            guild.retrieveInvites().queue(invites -> {
                boolean found = false;
                for (Invite invite : invites) {
                    if (invite.getCode().equals(inviteCode)) {
                        found = true;
                        invite.delete().queue(
                                success -> {
                                    // Remove from our tracking
                                    inviteToRoleMap.remove(inviteCode);
                                    inviteUsageCount.remove(inviteCode);
                                    inviteGuildMap.remove(inviteCode);
                                    inviteCreationTimes.remove(inviteCode);
                                    saveInviteMappings();
                                    logger.info("Deleted role invite: " + inviteCode);
                                },
                                error -> {
                                    logger.warning("Failed to delete invite: " + error.getMessage());
                                }
                        );
                        break;
                    }
                }

                // A code Discord no longer lists, and a failed lookup below, still drop local
                // tracking, so the code is no longer mapped and is not picked as a default.
                if (!found) {
                    logger.warning("Could not find invite with code: " + inviteCode);
                    // Just remove from our tracking anyway
                    inviteToRoleMap.remove(inviteCode);
                    inviteUsageCount.remove(inviteCode);
                    inviteGuildMap.remove(inviteCode);
                    inviteCreationTimes.remove(inviteCode);
                    saveInviteMappings();
                    logger.info("Removed tracked invite: " + inviteCode);
                }
            }, error -> {
                logger.warning("Failed to retrieve invites: " + error.getMessage());
                // Try to remove from our tracking anyway
                inviteToRoleMap.remove(inviteCode);
                inviteUsageCount.remove(inviteCode);
                inviteGuildMap.remove(inviteCode);
                inviteCreationTimes.remove(inviteCode);
                saveInviteMappings();
                logger.info("Removed tracked invite: " + inviteCode);
            });
        }

        // If this was our default invite, clear it; its mapping may still be pending removal, so
        // the new default is picked among the other codes
        if (inviteCode.equals(defaultInviteCode)) {
            defaultInviteCode = null;
            inviteToRoleMap.keySet().stream().filter(code -> !code.equals(inviteCode)).findFirst()
                    .ifPresent(this::setDefaultInviteCode);
        }

        // Always true; the real outcome appears only in the logs.
        return true;
    }

    /**
     * Get all role invite mappings
     *
     * @return Map of invite codes to role names
     */
    public Map<String, String> listRoleInvites() {
        Map<String, String> result = new HashMap<>();

        for (Map.Entry<String, String> entry : inviteToRoleMap.entrySet()) {
            String inviteCode = entry.getKey();
            String roleId = entry.getValue();

            // These placeholders remain when no guild has a role with this ID. Values look like
            // "Member (Example Server)". When the invite's guild is unknown, the first guild
            // holding the role ID supplies both names. The result is a new map; editing it does
            // not change tracking.
            String roleName = "Unknown Role";
            String guildName = "Unknown Server";

            // Try to find the guild this invite belongs to
            Guild guild = inviteGuildMap.get(inviteCode);
            if (guild == null) {
                // Check each guild for this role ID
                for (Guild g : jda.getGuilds()) {
                    Role role = g.getRoleById(roleId);
                    if (role != null) {
                        roleName = role.getName();
                        guildName = g.getName();
                        break;
                    }
                }
            } else {
                // We know which guild this invite belongs to
                guildName = guild.getName();
                Role role = guild.getRoleById(roleId);
                if (role != null) {
                    roleName = role.getName();
                }
            }

            result.put(inviteCode, roleName + " (" + guildName + ")");
        }

        return result;
    }

    /**
     * Gets the default fallback invite code
     *
     * @return Default invite code or null if none available
     */
    public String getDefaultInviteCode() {
        return defaultInviteCode;
    }

    /**
     * Sets the default fallback invite code
     *
     * @param inviteCode New default invite code
     * @return true if successful
     */
    public boolean setDefaultInviteCode(String inviteCode) {
        // Null or empty clears the default and returns false. Only codes that are already mapped
        // are accepted.
        if (inviteCode == null || inviteCode.isEmpty()) {
            defaultInviteCode = null;
            return false;
        }

        // We're still tracking this invite code
        if (inviteToRoleMap.containsKey(inviteCode)) {
            defaultInviteCode = inviteCode;
            logger.info("Set default invite code to: " + inviteCode);
            return true;
        } else {
            logger.warning("Cannot set default invite: code not found in tracked invites");
            return false;
        }
    }

    /**
     * Selects an invite to use as the default fallback
     */
    private String selectDefaultInvite() {
        if (inviteToRoleMap.isEmpty()) {
            logger.warning("No role invites available to use as default");
            return null;
        }

        // Get the first invite code from our mappings if available
        String code = inviteToRoleMap.keySet().iterator().next();
        defaultInviteCode = code;
        logger.info("Selected default Discord invite: " + code);
        return code;
    }

    /**
     * Get the appropriate Discord invite code, either from dynamic invites or default invite
     *
     * @param specificInviteCode Optional specific invite code to use
     * @return Discord invite code, or null if none is available
     */
    public String getDiscordInviteCode(String specificInviteCode) {
        // A specific code is returned as given, without checking that it is tracked. The dynamic
        // code is used only while dynamic invites are enabled. An empty string counts as absent at
        // every step.
        String inviteCode;

        // Priority 1: Use specific requested invite code if provided
        if (specificInviteCode != null && !specificInviteCode.isEmpty()) {
            inviteCode = specificInviteCode;
        }
        // Priority 2: Use dynamic invite if enabled and available
        else if (useDynamicInvites && defaultDynamicInviteCode != null && !defaultDynamicInviteCode.isEmpty()) {
            inviteCode = defaultDynamicInviteCode;
            logger.debug("Using dynamic invite: " + inviteCode);
        }
        // Priority 3: Fall back to default invite
        else if (defaultInviteCode != null && !defaultInviteCode.isEmpty()) {
            inviteCode = defaultInviteCode;
        }
        // No invite available
        else {
            return null;
        }

        return inviteCode;
    }

    /**
     * Event handler for when a user joins a guild
     */
    @Override
    public void onGuildMemberJoin(GuildMemberJoinEvent event) {
        // Skip if auto role assignment is disabled
        if (!autoAssignRole) {
            // When disabled, joins do not refresh the cached counts either. They then change only
            // through invite events, the startup cache and the create or link methods.
            logger.fine("Auto role assignment disabled, skipping invite tracking");
            return;
        }

        Guild guild = event.getGuild();
        Member member = event.getMember();
        long joinTime = System.currentTimeMillis();

        // Try to detect which invite was used
        final String[] usedInviteCode = new String[1];
        final String[] usedRoleId = new String[1];

        // Get current invite usage counts and compare with our cached counts
        guild.retrieveInvites().queue(
                currentInvites -> {
                    // Find the invite that has increased its usage count
                    for (Invite invite : currentInvites) {
                        String code = invite.getCode();
                        int currentUses = invite.getUses();
                        Integer previousUses = inviteUsageCount.get(code);

                        // If this invite's use count increased, it's likely the one used
                        if (previousUses != null && currentUses > previousUses) {
                            usedInviteCode[0] = code;
                            // Update our cached value
                            inviteUsageCount.put(code, currentUses);
                            // Get the role ID for this invite
                            usedRoleId[0] = inviteToRoleMap.get(code);
                            break;
                        }
                    }

                    // If we couldn't find a specific invite that increased its count,
                    // fall back to time-based detection
                    if (usedInviteCode[0] == null) {
                        // Check for recently used invites as a fallback
                        for (Invite invite : currentInvites) {
                            String code = invite.getCode();

                            // Check if this invite was created recently (within tracking window)
                            Long creationTime = inviteCreationTimes.get(code);
                            if (creationTime != null && invite.getUses() > 0) {
                                // Calculate age in seconds
                                long ageSeconds = (joinTime - creationTime) / 1000;

                                // If the invite was created within our tracking window,
                                // it might have been used for this join
                                if (ageSeconds <= inviteTrackingWindow) {
                                    usedInviteCode[0] = code;
                                    usedRoleId[0] = inviteToRoleMap.get(code);
                                    break;
                                }
                            }
                        }
                    }

                    // Assign role if available
                    if (usedRoleId[0] != null) {
                        Role role = guild.getRoleById(usedRoleId[0]);
                        if (role != null) {
                            // Assign the role to the member
                            guild.addRoleToMember(member, role).queue(
                                    success -> logger.info("Added role " + role.getName() +
                                            " to " + member.getUser().getName() +
                                            " via invite " + usedInviteCode[0]),
                                    error -> logger.warning("Failed to add role: " + error.getMessage())
                            );
                        }
                    }

                    // Update all our invite usage caches to keep them fresh
                    for (Invite invite : currentInvites) {
                        String code = invite.getCode();
                        inviteUsageCount.put(code, invite.getUses());
                        inviteGuildMap.put(code, guild);
                    }
                },
                error -> {
                    logger.warning("Failed to retrieve invites on member join: " + error.getMessage());
                }
        );
    }

    /**
     * Event handler for when a new invite is created
     */
    @Override
    public void onGuildInviteCreate(GuildInviteCreateEvent event) {
        String code = event.getCode();
        // Starting at zero means the first join through this invite raises the count to 1 and is
        // matched by the count comparison in onGuildMemberJoin. Invites made by createRoleInvite
        // and createDynamicInvite also raise this event, which writes the same starting values.
        inviteUsageCount.put(code, 0); // New invite starts at 0 uses
        inviteGuildMap.put(code, event.getGuild());
        inviteCreationTimes.put(code, System.currentTimeMillis());
        logger.fine("Tracked new invite: " + code);
    }

    /**
     * Event handler for when an invite is deleted
     */
    @Override
    public void onGuildInviteDelete(GuildInviteDeleteEvent event) {
        // Usage, guild and time entries are always dropped. The file is rewritten only when a
        // mapping existed, so deleting an unmapped invite causes no write.
        String code = event.getCode();
        inviteUsageCount.remove(code);
        inviteGuildMap.remove(code);
        inviteCreationTimes.remove(code);

        // Also remove from role mappings if it exists
        if (inviteToRoleMap.containsKey(code)) {
            inviteToRoleMap.remove(code);
            saveInviteMappings();
            logger.fine("Removed role mapping for deleted invite: " + code);
        }

        // If this was our default invite, clear it
        if (code.equals(defaultInviteCode)) {
            defaultInviteCode = null;
            selectDefaultInvite(); // Try to select a new default
        }

        // If this was our default dynamic invite, clear it
        if (code.equals(defaultDynamicInviteCode)) {
            defaultDynamicInviteCode = null;
        }
    }
}

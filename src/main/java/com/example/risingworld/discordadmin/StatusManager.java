package com.example.risingworld.discordadmin;

import java.awt.Color;
import java.time.Instant;
import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.requests.RestAction;
import net.risingworld.api.Server;
import net.risingworld.api.objects.Player;

/**
 * Shows the server state in Discord: the bot's presence with the player count, and a status
 * message (an embed) in the admin channel that is edited as players come and go.
 */
public class StatusManager {
    /** Title of the status embed; it identifies the bot's status message in the channel history. */
    private static final String STATUS_TITLE = "Server Status";
    /** How many recent admin channel messages are searched for the previous status message. */
    private static final int HISTORY_LIMIT = 50;
    /** Upper bound for a Discord request that is waited for. */
    private static final long REQUEST_TIMEOUT_SECONDS = 10;

    private enum State { ONLINE, OFFLINE, RESTARTING }

    private final DiscordService discordService;
    private final PluginLogger logger;
    private final String activityText;
    private final Color onlineColor;
    private final Color offlineColor;
    private final Color restartColor;
    private final int maxPlayers;
    private final boolean showAdmin;
    private final boolean showPlayerTime;
    private final boolean recreateOnStartup;

    private volatile String statusMessageId;
    private volatile State state = State.ONLINE;

    /**
     * Reads the status.embed.* settings and sets up the status message right away.
     *
     * @param discordService The connected Discord service
     * @param logger The plugin logger
     * @param config The main configuration
     */
    public StatusManager(DiscordService discordService, PluginLogger logger, Properties config) {
        this.discordService = discordService;
        this.logger = logger;
        this.activityText = config.getProperty("discord.bot.activity", "Watching Rising World");
        this.onlineColor = readColor(config, "status.embed.online.color", "#00FF00");
        this.offlineColor = readColor(config, "status.embed.offline.color", "#FF0000");
        this.restartColor = readColor(config, "status.embed.restart.color", "#FFA500");
        int max = 15;
        try {
            max = Integer.parseInt(config.getProperty("status.embed.max_players", "15").trim());
        } catch (NumberFormatException e) {
            logger.warning("Invalid status.embed.max_players, using 15");
        }
        this.maxPlayers = max;
        this.showAdmin = Boolean.parseBoolean(config.getProperty("status.embed.show_admin", "false").trim());
        this.showPlayerTime = Boolean.parseBoolean(config.getProperty("status.embed.show_player_time", "false").trim());
        this.recreateOnStartup = Boolean.parseBoolean(
                config.getProperty("status.embed.recreate_on_startup", "false").trim());

        initialize();
    }

    /**
     * Reads a hex colour such as #00FF00, falling back to the default when it cannot be read.
     */
    private Color readColor(Properties config, String key, String defaultValue) {
        String value = config.getProperty(key, defaultValue).trim();
        try {
            return Color.decode(value);
        } catch (NumberFormatException e) {
            logger.warning("Invalid colour '" + value + "' for " + key + ", using " + defaultValue);
            return Color.decode(defaultValue);
        }
    }

    /**
     * Finds the bot's last status message in the admin channel and edits it, or posts a new one.
     * With status.embed.recreate_on_startup=true the old message is deleted and a new one posted.
     */
    public synchronized void initialize() {
        TextChannel channel = discordService.getAdminChannel();
        if (channel == null) {
            logger.warning("Status message not set up: Discord admin channel is not available");
            return;
        }
        try {
            Message existing = findStatusMessage(channel);
            if (existing != null && recreateOnStartup) {
                await(existing.delete());
                logger.debug("Deleted previous status message " + existing.getId());
                existing = null;
            }
            if (existing != null) {
                statusMessageId = existing.getId();
                await(channel.editMessageEmbedsById(statusMessageId, buildEmbed()));
                logger.info("Reusing status message " + statusMessageId);
            } else {
                statusMessageId = await(channel.sendMessageEmbeds(buildEmbed())).getId();
                logger.info("Posted new status message " + statusMessageId);
            }
            updatePresence();
        } catch (Exception e) {
            logger.warning("Could not set up the status message: " + e.getMessage());
        }
    }

    /**
     * Looks through recent admin channel history for the bot's own message with the status embed.
     */
    private Message findStatusMessage(TextChannel channel) throws Exception {
        long selfId = channel.getJDA().getSelfUser().getIdLong();
        for (Message message : await(channel.getHistory().retrievePast(HISTORY_LIMIT))) {
            if (message.getAuthor().getIdLong() == selfId && !message.getEmbeds().isEmpty()
                    && STATUS_TITLE.equals(message.getEmbeds().get(0).getTitle())) {
                return message;
            }
        }
        return null;
    }

    /**
     * Updates the status message and the bot's presence with the current players.
     */
    public synchronized void updatePlayerStatus() {
        TextChannel channel = discordService.getAdminChannel();
        if (channel == null) {
            return;
        }
        if (statusMessageId == null) {
            initialize();
            return;
        }
        updatePresence();
        channel.editMessageEmbedsById(statusMessageId, buildEmbed()).queue(null, error -> {
            logger.warning("Could not update the status message: " + error.getMessage());
        });
    }

    /**
     * Marks the server offline in the status message, waiting (bounded) for Discord to apply it.
     */
    public synchronized void setServerOffline() {
        state = State.OFFLINE;
        TextChannel channel = discordService.getAdminChannel();
        if (channel == null || statusMessageId == null) {
            return;
        }
        try {
            await(channel.editMessageEmbedsById(statusMessageId, buildEmbed()));
            logger.info("Server status set to offline");
        } catch (Exception e) {
            logger.warning("Could not set the status message to offline: " + e.getMessage());
        }
    }

    /**
     * Marks the server as restarting in the status message (restart colour).
     */
    public synchronized void setServerRestarting() {
        state = State.RESTARTING;
        updatePlayerStatus();
    }

    /**
     * Shows the player count in the bot's presence.
     */
    private void updatePresence() {
        JDA jda = discordService.getJDA();
        if (jda != null) {
            int count = Server.getAllPlayers().size();
            jda.getPresence().setActivity(DiscordService.toActivity(activityText + " (" + count + " online)"));
        }
    }

    /**
     * Builds the status embed for the current state.
     */
    private MessageEmbed buildEmbed() {
        EmbedBuilder embed = new EmbedBuilder()
                .setTitle(STATUS_TITLE)
                .setFooter("Last updated")
                .setTimestamp(Instant.now());
        if (state == State.OFFLINE) {
            return embed.setColor(offlineColor).setDescription("\ud83d\udd34 Server is offline").build();
        }
        if (state == State.RESTARTING) {
            embed.setColor(restartColor).setDescription("\ud83d\udfe0 Server is restarting");
        } else {
            embed.setColor(onlineColor).setDescription("\ud83d\udfe2 Server is online");
        }

        Collection<Player> players = Server.getAllPlayers();
        StringBuilder list = new StringBuilder();
        int shown = 0;
        long now = System.currentTimeMillis();
        for (Player player : players) {
            if (shown >= maxPlayers) {
                list.append("... and ").append(players.size() - shown).append(" more");
                break;
            }
            list.append("\u2022 ").append(player.getName());
            if (showAdmin && player.isAdmin()) {
                list.append(" (Admin)");
            }
            if (showPlayerTime) {
                long minutes = (now - player.getConnectionTime()) / 60000;
                list.append(" - ").append(minutes >= 60 ? (minutes / 60) + "h " + (minutes % 60) + "m" : minutes + "m");
            }
            list.append('\n');
            shown++;
        }
        embed.addField("Players online", String.valueOf(players.size()), true);
        embed.addField("Player list", players.isEmpty() ? "No players online" : list.toString(), false);
        return embed.build();
    }

    /**
     * Runs a Discord request and waits for its result, at most REQUEST_TIMEOUT_SECONDS.
     */
    private static <T> T await(RestAction<T> action) throws Exception {
        try {
            return action.submit().get(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}

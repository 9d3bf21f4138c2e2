package com.example.risingworld.discordadmin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.risingworld.api.Server;
import net.risingworld.api.objects.Player;

/**
 * Keeps track of online players, their UIDs, Discord account links and
 * which players were already sent a Discord invite.
 * Player names are used in lower case as keys, so look-ups ignore letter case.
 */
public class PlayerManager {
    private static final String CONNECTED_PLAYERS_FILENAME = "connected_players.properties";

    private final PluginLogger logger;
    private final ConfigManager configManager;

    // Online players by lower-case name
    private final Map<String, Player> onlinePlayers = new ConcurrentHashMap<>();
    // Discord user ID -> game name
    private final Map<String, String> discordToGame = new ConcurrentHashMap<>();
    // Lower-case game name -> UID the player had when last seen
    private final Map<String, String> playerUids = new ConcurrentHashMap<>();
    // Lower-case game name -> "true" once an invite was sent, "false" after a reset
    private final Properties connectedPlayers;

    /**
     * Creates the player manager, loads the saved links, UIDs and invite marks,
     * and takes over the players already online (e.g. after a plugin reload).
     *
     * @param pluginPath The plugin's directory path
     * @param logger The plugin logger
     * @param configManager Config manager used to load and save the files
     */
    public PlayerManager(String pluginPath, PluginLogger logger, ConfigManager configManager) {
        this.logger = logger;
        this.configManager = configManager;

        configManager.loadDiscordMappings(discordToGame);
        configManager.loadPlayerUidMappings(playerUids);
        connectedPlayers = configManager.loadConfigWithStructure(CONNECTED_PLAYERS_FILENAME,
                "connected_players", true, this::createConnectedPlayersFile);

        for (Player player : Server.getAllPlayers()) {
            onlinePlayers.put(player.getName().toLowerCase(), player);
        }
    }

    /**
     * Creates an empty connected players file.
     */
    private void createConnectedPlayersFile(Properties properties, File file) {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("# Players who were sent a Discord invite (name=true)\n\n");
            writer.write("config.version=3.7.2\n");
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Error creating " + file.getName(), e);
        }
    }

    /**
     * Records a player who joined the game and the UID they joined with.
     *
     * @param player The connected player
     */
    public void handlePlayerConnect(Player player) {
        String key = player.getName().toLowerCase();
        onlinePlayers.put(key, player);

        String uid = player.getUID().toString();
        if (!uid.equals(playerUids.put(key, uid))) {
            savePlayerUids();
        }
    }

    /**
     * Removes a player who left the game from the online players.
     *
     * @param player The disconnected player
     */
    public void handlePlayerDisconnect(Player player) {
        onlinePlayers.remove(player.getName().toLowerCase());
    }

    /**
     * @return The players currently online
     */
    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(onlinePlayers.values());
    }

    /**
     * Finds an online player by name, ignoring letter case.
     *
     * @param name The player name
     * @return The player, or null if not online
     */
    public Player getPlayer(String name) {
        return onlinePlayers.get(name.toLowerCase());
    }

    /**
     * Kicks an online player.
     *
     * @param name The player name
     * @param reason The reason shown to the player
     * @return true if the player was online and kicked
     */
    public boolean kickPlayer(String name, String reason) {
        Player player = getPlayer(name);
        if (player == null) {
            return false;
        }
        player.kick(reason);
        logger.info("Kicked player " + player.getName() + ": " + reason);
        return true;
    }

    /**
     * Bans a player by the UID they had when last seen.
     *
     * @param name The player name
     * @param reason The ban reason
     * @param minutes Ban duration in minutes, -1 for a permanent ban
     * @return true if the player's UID is known and the ban was issued
     */
    public boolean banPlayer(String name, String reason, int minutes) {
        String uid = playerUids.get(name.toLowerCase());
        if (uid == null) {
            logger.warning("Cannot ban " + name + ": no UID known for this player");
            return false;
        }
        Server.banPlayer(Long.parseLong(uid), reason, minutes);
        logger.info("Banned player " + name + " (UID " + uid + ")"
                + (minutes > 0 ? " for " + minutes + " minutes" : " permanently") + ": " + reason);
        return true;
    }

    /**
     * Unbans a player by the UID they had when last seen.
     *
     * @param name The player name
     * @return true if the player's UID is known and the unban was issued
     */
    public boolean unbanPlayer(String name) {
        String uid = playerUids.get(name.toLowerCase());
        if (uid == null) {
            logger.warning("Cannot unban " + name + ": no UID known for this player");
            return false;
        }
        Server.unbanPlayer(Long.parseLong(uid));
        logger.info("Unbanned player " + name + " (UID " + uid + ")");
        return true;
    }

    /**
     * Grants or removes admin rights of an online player.
     *
     * @param name The player name
     * @param admin true to make the player an admin
     * @return true if the player was online
     */
    public boolean setPlayerAdmin(String name, boolean admin) {
        Player player = getPlayer(name);
        if (player == null) {
            return false;
        }
        player.setAdmin(admin);
        logger.info((admin ? "Promoted " : "Demoted ") + player.getName());
        return true;
    }

    /**
     * Links a Discord account to a game account and saves the links.
     *
     * @param discordId The Discord user ID
     * @param gameName The game player name
     */
    public void linkDiscordAccount(String discordId, String gameName) {
        discordToGame.put(discordId, gameName);
        saveDiscordMappings();
        logger.info("Linked Discord account " + discordId + " to " + gameName);
    }

    /**
     * @param discordId The Discord user ID
     * @return The linked game name, or null if none
     */
    public String getLinkedGameAccount(String discordId) {
        return discordToGame.get(discordId);
    }

    /**
     * @return All links from Discord user ID to game name
     */
    public Map<String, String> getDiscordToGameMappings() {
        return new HashMap<>(discordToGame);
    }

    /**
     * @param name The player name
     * @return true if the player was already sent a Discord invite
     */
    public boolean hasDiscordConnection(String name) {
        return "true".equals(connectedPlayers.getProperty(name.toLowerCase()));
    }

    /**
     * Marks a player as sent a Discord invite and saves the marks.
     *
     * @param name The player name
     */
    public void markDiscordConnected(String name) {
        connectedPlayers.setProperty(name.toLowerCase(), "true");
        saveConnectedPlayers();
    }

    /**
     * Clears a player's invite mark so the next join sends an invite again.
     *
     * @param name The player name
     * @return true if the player had a record
     */
    public boolean resetDiscordConnection(String name) {
        String key = name.toLowerCase();
        if (!connectedPlayers.containsKey(key)) {
            return false;
        }
        // The record stays, set to false rather than removed
        connectedPlayers.setProperty(key, "false");
        saveConnectedPlayers();
        logger.info("Reset Discord connection for " + name);
        return true;
    }

    /**
     * Saves the links, UIDs and invite marks.
     */
    public void saveAll() {
        saveDiscordMappings();
        savePlayerUids();
        saveConnectedPlayers();
    }

    private synchronized void saveDiscordMappings() {
        configManager.saveDiscordMappings(discordToGame);
    }

    private synchronized void savePlayerUids() {
        configManager.savePlayerUidMappings(playerUids);
    }

    private synchronized void saveConnectedPlayers() {
        configManager.saveConfigPreservingStructure(connectedPlayers, CONNECTED_PLAYERS_FILENAME,
                "Players who were sent a Discord invite");
    }
}

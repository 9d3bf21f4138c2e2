package com.example.risingworld.discordadmin;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import net.risingworld.api.objects.Player;
/** SKELETON */
public class PlayerManager {
    public PlayerManager(String pluginPath, PluginLogger logger, ConfigManager configManager) { }
    public void handlePlayerConnect(Player player) { }
    public void handlePlayerDisconnect(Player player) { }
    public Collection<Player> getOnlinePlayers() { return List.of(); }
    public Player getPlayer(String name) { return null; }
    public boolean kickPlayer(String name, String reason) { return false; }
    public boolean banPlayer(String name, String reason, int minutes) { return false; }
    public boolean unbanPlayer(String name) { return false; }
    public boolean setPlayerAdmin(String name, boolean admin) { return false; }
    public void linkDiscordAccount(String discordId, String gameName) { }
    public String getLinkedGameAccount(String discordId) { return null; }
    public Map<String, String> getDiscordToGameMappings() { return Map.of(); }
    public boolean hasDiscordConnection(String name) { return false; }
    public void markDiscordConnected(String name) { }
    public boolean resetDiscordConnection(String name) { return false; }
    public void saveAll() { }
}

package com.example.risingworld.discordadmin;
import java.util.Properties;
/** SKELETON */
public class StatusManager {
    public StatusManager(DiscordService discordService, PluginLogger logger, Properties config) { }
    public void initialize() { }
    public void updatePlayerStatus() { }
    public void setServerOffline() { }
    public void setServerRestarting() { }
}

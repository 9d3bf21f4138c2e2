package com.example.risingworld.discordadmin;
/** SKELETON */
public class PlayerConnectionLogger {
    public PlayerConnectionLogger(String directory, PluginLogger logger) { }
    public void logPlayerConnect(String playerName, String uid) { }
    public void logPlayerDisconnect(String playerName, String uid) { }
}

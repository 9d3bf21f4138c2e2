package com.example.risingworld.discordadmin;
/** SKELETON */
public class PlayerHistoryManager {
    public PlayerHistoryManager(String pluginPath, PluginLogger logger) { }
    public boolean addPlayerWarning(String playerName, String staffName, String reason) { return false; }
    public boolean addPlayerNote(String playerName, String staffName, String note, String type) { return false; }
    public int getWarningCount(String playerName) { return 0; }
    public String generateModerationReport(String playerName) { return ""; }
    public boolean deleteNote(String playerName, String noteId, String staffName) { return false; }
}

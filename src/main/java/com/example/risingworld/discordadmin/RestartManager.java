package com.example.risingworld.discordadmin;
import java.util.Properties;
import java.util.TimeZone;
/** SKELETON */
public class RestartManager {
    public RestartManager(PluginLogger logger, StatusManager statusManager, ConfigManager configManager, Properties config, String pluginPath) { }
    public void scheduleDailyRestart(String time) { }
    public void scheduleRestart() { }
    public void setRestartEnabled(boolean enabled) { }
    public boolean isRestartEnabled() { return false; }
    public boolean setRestartTime(String time) { return false; }
    public boolean setRestartTimezone(String id) { return false; }
    public TimeZone getTimeZone() { return TimeZone.getDefault(); }
    public String[] getAvailableTimezones() { return new String[0]; }
    public String[] getCommonTimezones() { return new String[0]; }
    public void shutdown() { }
}

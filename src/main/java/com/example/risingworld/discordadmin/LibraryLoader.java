package com.example.risingworld.discordadmin;
/** SKELETON */
public class LibraryLoader {
    public LibraryLoader(PluginLogger logger, String pluginPath) { }
    public boolean initialize() { return true; }
    public boolean checkDependencies() { return true; }
    public void setDependencyCallback(Runnable callback) { }
    public String generateEnvironmentReport() { return ""; }
    public void shutdown() { }
}

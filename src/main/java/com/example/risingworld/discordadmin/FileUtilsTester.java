package com.example.risingworld.discordadmin;
/** SKELETON */
public class FileUtilsTester {
    public FileUtilsTester(PluginLogger logger, String pluginPath) { }
    public boolean runTests() { return true; }
}

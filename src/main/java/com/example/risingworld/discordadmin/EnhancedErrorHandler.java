package com.example.risingworld.discordadmin;
/** SKELETON */
public class EnhancedErrorHandler {
    public EnhancedErrorHandler(PluginLogger logger) { }
    public void tryRun(String what, Runnable task) { task.run(); }
}

package com.example.risingworld.discordadmin;
/** SKELETON */
public class ChatFilter {
    public ChatFilter(PluginLogger logger) { }
    public void initialize(String words, boolean enabled) { }
    public boolean isEnabled() { return false; }
    public String filterMessage(String message) { return message; }
}

package com.example.risingworld.discordadmin;
import java.util.Properties;
import java.util.logging.Level;
/** SKELETON */
public class PluginLogger {
    public PluginLogger(String name) { }
    public void info(String m) { System.out.println(m); }
    public void warning(String m) { System.out.println(m); }
    public void severe(String m) { System.out.println(m); }
    public void severe(String m, Throwable t) { System.out.println(m); }
    public void debug(String m) { }
    public void fine(String m) { }
    public void log(Level l, String m) { System.out.println(m); }
    public void log(Level l, String m, Throwable t) { System.out.println(m); }
    public void configure(Properties config) { }
    public String getLogLevelString() { return "INFO"; }
}

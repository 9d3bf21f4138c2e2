package com.example.risingworld.discordadmin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Plugin-wide logger with a configurable level. Lines go to the console in the form
 * "[name] LEVEL: message" and, once configured, to one log file per day.
 * It uses no library classes, so the bootstrap can create it before the libraries are loaded.
 */
public class PluginLogger {
    // Ordered from lowest to highest; the index is the level's rank
    private static final String[] LEVELS = {"DEBUG", "INFO", "WARNING", "SEVERE", "CRITICAL"};
    private static final int DEBUG = 0, INFO = 1, WARNING = 2, SEVERE = 3;
    private static final String FILE_PREFIX = "plugin-";
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final String name;
    private volatile int level = INFO;
    private volatile boolean consoleDebug = false;
    private File logDirectory; // null until configured: console only
    private int maxFiles = 30;

    /**
     * Creates a logger that writes INFO and above to the console only.
     * @param name The name shown in front of each line
     */
    public PluginLogger(String name) {
        this.name = name;
    }

    /**
     * Applies logs.level, logs.console.debug, logs.directory and logs.max_files.
     * A relative directory resolves against the server's working directory.
     * @param config The main configuration
     */
    public void configure(Properties config) {
        int index = Arrays.asList(LEVELS).indexOf(config.getProperty("logs.level", "INFO").trim().toUpperCase());
        level = index >= 0 ? index : INFO;
        consoleDebug = Boolean.parseBoolean(config.getProperty("logs.console.debug", "false").trim());
        File directory = new File(config.getProperty("logs.directory", "logs").trim()).getAbsoluteFile();
        synchronized (this) {
            try {
                maxFiles = Integer.parseInt(config.getProperty("logs.max_files", "30").trim());
            } catch (NumberFormatException e) {
                maxFiles = 30;
            }
            logDirectory = directory;
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            warning("Could not create log directory: " + directory.getPath());
        }
        removeOldFiles();
    }

    /**
     * @return The name of the level in force, e.g. "INFO"
     */
    public String getLogLevelString() {
        return LEVELS[level];
    }

    /** Logs a debug message. */
    public void debug(String message) {
        write(DEBUG, message, null);
    }

    /** Logs a fine message; it counts as DEBUG. */
    public void fine(String message) {
        write(DEBUG, message, null);
    }

    /** Logs an informational message. */
    public void info(String message) {
        write(INFO, message, null);
    }

    /** Logs a warning. */
    public void warning(String message) {
        write(WARNING, message, null);
    }

    /** Logs a severe error. */
    public void severe(String message) {
        write(SEVERE, message, null);
    }

    /** Logs a severe error followed by the stack trace of the throwable. */
    public void severe(String message, Throwable thrown) {
        write(SEVERE, message, thrown);
    }

    /**
     * Logs at a java.util.logging level: FINE and below count as DEBUG.
     */
    public void log(Level julLevel, String message) {
        write(toRank(julLevel), message, null);
    }

    /**
     * Logs at a java.util.logging level, followed by the stack trace of the throwable.
     */
    public void log(Level julLevel, String message, Throwable thrown) {
        write(toRank(julLevel), message, thrown);
    }

    private static int toRank(Level julLevel) {
        int value = julLevel.intValue();
        if (value >= Level.SEVERE.intValue()) return SEVERE;
        if (value >= Level.WARNING.intValue()) return WARNING;
        if (value >= Level.INFO.intValue()) return INFO;
        return DEBUG;
    }

    private void write(int rank, String message, Throwable thrown) {
        if (rank < level) return;
        // Debug lines reach the console only when logs.console.debug is true
        if (rank > DEBUG || consoleDebug) {
            System.out.println("[" + name + "] " + LEVELS[rank] + ": " + message);
            if (thrown != null) thrown.printStackTrace(System.out);
        }
        writeToFile(rank, message, thrown);
    }

    private synchronized void writeToFile(int rank, String message, Throwable thrown) {
        if (logDirectory == null) return;
        File file = new File(logDirectory, FILE_PREFIX + LocalDate.now() + ".log");
        boolean newFile = !file.exists();
        try (PrintWriter out = new PrintWriter(new FileWriter(file, StandardCharsets.UTF_8, true))) {
            out.println(LocalDateTime.now().format(TIME_FORMAT) + " [" + LEVELS[rank] + "] " + message);
            if (thrown != null) thrown.printStackTrace(out);
        } catch (IOException e) {
            // Stop writing files so the failure is not repeated on every line
            logDirectory = null;
            System.out.println("[" + name + "] WARNING: Could not write log file " + file.getPath() + ": " + e.getMessage());
            return;
        }
        if (newFile) removeOldFiles();
    }

    /**
     * Deletes the oldest log files so that at most logs.max_files remain.
     */
    private synchronized void removeOldFiles() {
        if (logDirectory == null || maxFiles <= 0) return;
        File[] files = logDirectory.listFiles((dir, fileName) -> fileName.startsWith(FILE_PREFIX) && fileName.endsWith(".log"));
        if (files == null) return;
        // The date in the name sorts oldest first
        Arrays.sort(files);
        for (int i = 0; i < files.length - maxFiles; i++) {
            files[i].delete();
        }
    }
}

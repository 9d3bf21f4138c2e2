package com.example.risingworld.discordadmin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

/**
 * Writes one line per player connect and disconnect, with time, name and UID,
 * into one file per day (connections_yyyy-MM-dd.log) in the given directory.
 */
public class PlayerConnectionLogger {
    private final File directory;
    private final PluginLogger logger;

    /**
     * Creates the connection logger.
     *
     * @param directory Directory for the log files
     * @param logger The plugin logger
     */
    public PlayerConnectionLogger(String directory, PluginLogger logger) {
        this.directory = new File(directory);
        this.logger = logger;
    }

    /**
     * Logs a player connecting.
     *
     * @param playerName The player name
     * @param uid The player's UID
     */
    public void logPlayerConnect(String playerName, String uid) {
        writeLine("CONNECT", playerName, uid);
    }

    /**
     * Logs a player disconnecting.
     *
     * @param playerName The player name
     * @param uid The player's UID
     */
    public void logPlayerDisconnect(String playerName, String uid) {
        writeLine("DISCONNECT", playerName, uid);
    }

    private synchronized void writeLine(String event, String playerName, String uid) {
        Date now = new Date();
        File file = new File(directory, "connections_" + new SimpleDateFormat("yyyy-MM-dd").format(now) + ".log");
        if (!FileUtils.ensureParentDirectoryExists(file)) {
            logger.warning("Failed to create connection log directory: " + directory.getAbsolutePath());
            return;
        }
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now) + " " + event + " "
                    + playerName + " (UID " + uid + ")" + System.lineSeparator());
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to write connection log", e);
        }
    }
}

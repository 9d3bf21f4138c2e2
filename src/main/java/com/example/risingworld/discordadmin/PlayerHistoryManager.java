package com.example.risingworld.discordadmin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * Keeps warnings and notes per player, one properties file per player
 * in the player_history folder of the plugin.
 * Each entry is stored as id.type, id.time, id.staff and id.text.
 */
public class PlayerHistoryManager {
    private static final String HISTORY_DIRECTORY = "player_history";
    private static final String NEXT_ID_KEY = "next.id";

    private final PluginLogger logger;
    private final File historyDirectory;

    /**
     * Creates the history manager.
     *
     * @param pluginPath The plugin's directory path
     * @param logger The plugin logger
     */
    public PlayerHistoryManager(String pluginPath, PluginLogger logger) {
        this.logger = logger;
        this.historyDirectory = new File(pluginPath, HISTORY_DIRECTORY);
    }

    /**
     * Adds a warning to a player's history.
     *
     * @param playerName The player name
     * @param staffName The staff member who gave the warning
     * @param reason The reason for the warning
     * @return true if the warning was saved
     */
    public boolean addPlayerWarning(String playerName, String staffName, String reason) {
        return addPlayerNote(playerName, staffName, reason, "warning");
    }

    /**
     * Adds an entry of the given type to a player's history.
     *
     * @param playerName The player name
     * @param staffName The staff member who added the entry
     * @param note The entry text
     * @param type The entry type, e.g. "note" or "warning"
     * @return true if the entry was saved
     */
    public synchronized boolean addPlayerNote(String playerName, String staffName, String note, String type) {
        Properties history = loadHistory(playerName);
        String id = history.getProperty(NEXT_ID_KEY, "1");
        history.setProperty(NEXT_ID_KEY, String.valueOf(Integer.parseInt(id) + 1));
        history.setProperty(id + ".type", type);
        history.setProperty(id + ".time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        history.setProperty(id + ".staff", staffName);
        history.setProperty(id + ".text", note);

        if (!saveHistory(playerName, history)) {
            return false;
        }
        logger.info("Added " + type + " #" + id + " to " + playerName + " by " + staffName);
        return true;
    }

    /**
     * @param playerName The player name
     * @return The number of warnings in the player's history
     */
    public synchronized int getWarningCount(String playerName) {
        return countWarnings(loadHistory(playerName));
    }

    /**
     * Builds a text listing all warnings and notes of a player with their ids.
     *
     * @param playerName The player name
     * @return The report, or a line saying there is no history
     */
    public synchronized String generateModerationReport(String playerName) {
        Properties history = loadHistory(playerName);
        TreeSet<Integer> ids = getIds(history);
        if (ids.isEmpty()) {
            return "No warnings or notes recorded for " + playerName + ".";
        }

        StringBuilder report = new StringBuilder("**History of " + playerName + "** ("
                + countWarnings(history) + " warning(s))\n");
        for (Integer id : ids) {
            report.append("#").append(id)
                    .append(" [").append(history.getProperty(id + ".type")).append("] ")
                    .append(history.getProperty(id + ".time"))
                    .append(" by ").append(history.getProperty(id + ".staff"))
                    .append(": ").append(history.getProperty(id + ".text")).append("\n");
        }
        return report.toString();
    }

    /**
     * Deletes an entry from a player's history.
     *
     * @param playerName The player name
     * @param noteId The id of the entry
     * @param staffName The staff member deleting the entry
     * @return true if the entry existed and was deleted
     */
    public synchronized boolean deleteNote(String playerName, String noteId, String staffName) {
        Properties history = loadHistory(playerName);
        if (!history.containsKey(noteId + ".type")) {
            return false;
        }
        history.remove(noteId + ".type");
        history.remove(noteId + ".time");
        history.remove(noteId + ".staff");
        history.remove(noteId + ".text");

        if (!saveHistory(playerName, history)) {
            return false;
        }
        logger.info("Deleted history entry #" + noteId + " of " + playerName + " by " + staffName);
        return true;
    }

    /**
     * Returns the entry ids of a history in ascending order.
     */
    private TreeSet<Integer> getIds(Properties history) {
        TreeSet<Integer> ids = new TreeSet<>();
        for (String key : history.stringPropertyNames()) {
            if (key.endsWith(".type")) {
                ids.add(Integer.valueOf(key.substring(0, key.length() - ".type".length())));
            }
        }
        return ids;
    }

    /**
     * Counts the warnings of a history.
     */
    private int countWarnings(Properties history) {
        int count = 0;
        for (Integer id : getIds(history)) {
            if ("warning".equals(history.getProperty(id + ".type"))) {
                count++;
            }
        }
        return count;
    }

    private File getHistoryFile(String playerName) {
        return new File(historyDirectory, playerName.toLowerCase() + ".properties");
    }

    private Properties loadHistory(String playerName) {
        Properties history = new Properties();
        File file = getHistoryFile(playerName);
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                history.load(fis);
            } catch (IOException e) {
                logger.log(Level.WARNING, "Failed to load history of " + playerName, e);
            }
        }
        return history;
    }

    private boolean saveHistory(String playerName, Properties history) {
        File file = getHistoryFile(playerName);
        if (!FileUtils.ensureParentDirectoryExists(file)) {
            logger.severe("Failed to create directory for: " + file.getAbsolutePath());
            return false;
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            history.store(fos, "History of " + playerName);
            return true;
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to save history of " + playerName, e);
            return false;
        }
    }
}

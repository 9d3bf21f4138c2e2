package com.example.risingworld.discordadmin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.exceptions.ErrorResponseException;
import net.dv8tion.jda.api.requests.ErrorResponse;

/**
 * Handles persistence of Discord messages for join/leave notifications to ensure
 * they can be properly deleted even after plugin restarts.
 */
public class DiscordMessagePersistence {
    private final PluginLogger logger;
    private final String pluginPath;
    private static final String MESSAGES_FILENAME = "discord_messages.properties";
    
    // Message type constants
    public static final String TYPE_JOIN = "join";
    public static final String TYPE_LEAVE = "leave";
    
    // Store messages in a thread-safe map
    // Key format: "type_playername" (e.g., "join_player1")
    // Value: list of MessageInfo entries with message ID and channel ID
    private final ConcurrentHashMap<String, List<MessageInfo>> persistedMessages = new ConcurrentHashMap<>();
    
    /**
     * Creates a new message persistence manager.
     * @param logger The plugin logger
     * @param pluginPath The plugin's directory path
     */
    public DiscordMessagePersistence(PluginLogger logger, String pluginPath) {
        // The constructor reads the file, so the map already holds earlier runs' messages once
        // construction returns.
        this.logger = logger;
        this.pluginPath = pluginPath;
        
        // Load any persisted messages
        loadMessages();
    }
    
    /**
     * Load persisted message data from file.
     * This is called on plugin initialization to restore any persisted message data.
     */
    public void loadMessages() {
        Properties properties = new Properties();
        File messagesFile = new File(pluginPath, MESSAGES_FILENAME);
        
        // If file doesn't exist, there's nothing to load
        if (!messagesFile.exists()) {
            logger.debug("Discord messages persistence file does not exist yet");
            return;
        }
        
        try (FileInputStream fis = new FileInputStream(messagesFile)) {
            properties.load(fis);
            
            // Process each entry in the properties file
            for (String key : properties.stringPropertyNames()) {
                // Skip version entries
                if (key.equals("version") || key.equals("config.version")) {
                    continue;
                }
                
                // The key format should be "type_playername" (e.g., "join_player1")
                String[] parts = key.split("_", 2);
                if (parts.length != 2) {
                    continue; // Invalid key format
                }
                
                String type = parts[0];
                String playerName = parts[1];
                String value = properties.getProperty(key);
                
                // Get or create list of messages for this key
                List<MessageInfo> messageInfoList = persistedMessages.computeIfAbsent(key, 
                        k -> new ArrayList<>());
                
                // The value is stored as "messageId:channelId;messageId:channelId;..."
                String[] messageEntries = value.split(";");
                for (String entry : messageEntries) {
                    String[] valueParts = entry.split(":", 2);
                    if (valueParts.length == 2) {
                        String messageId = valueParts[0];
                        String channelId = valueParts[1];
                        messageInfoList.add(new MessageInfo(type, playerName, messageId, channelId));
                    }
                }
            }
            
            // Log the total number of restored messages
            int totalMessages = 0;
            for (List<MessageInfo> messages : persistedMessages.values()) {
                totalMessages += messages.size();
            }
            
            logger.info("Loaded " + totalMessages + " persisted Discord messages for " + 
                    persistedMessages.size() + " player entries");
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to load Discord messages", e);
        }
    }
    
    /**
     * Saves a message ID to the persistence system for a specific player and message type.
     * This allows the message to be deleted later even after plugin restarts.
     * 
     * @param type The message type (join or leave)
     * @param playerName The player's name
     * @param message The Discord message
     */
    public synchronized void saveMessage(String type, String playerName, Message message) {
        // Null arguments are ignored without logging.
        if (message == null || playerName == null || type == null) {
            return;
        }
        
        // Lowercasing makes "Alice" and "alice" share one key.
        String key = type + "_" + playerName.toLowerCase();
        String messageId = message.getId();
        String channelId = message.getChannel().getId();
        
        // Get or create list of messages for this key
        List<MessageInfo> messages = persistedMessages.computeIfAbsent(key, 
                k -> new ArrayList<>());
        
        // Add this message info to the list if it doesn't already exist
        MessageInfo info = new MessageInfo(type, playerName, messageId, channelId);
        boolean exists = false;
        // Duplicates are detected by message ID within this key only.
        for (MessageInfo existing : messages) {
            if (existing.messageId.equals(messageId)) {
                exists = true;
                break;
            }
        }
        
        if (!exists) {
            messages.add(info);
            logger.debug("Added message " + messageId + " to persistence for " + 
                    playerName + " (" + type + ")");
        }
        
        // Save to file
        saveToFile();
    }
    
    private void saveToFile() {
        Properties properties = new Properties();
        File messagesFile = new File(pluginPath, MESSAGES_FILENAME);
        
        // Ensure directory exists
        if (!FileUtils.ensureParentDirectoryExists(messagesFile)) {
            logger.warning("Failed to create parent directory for discord messages file");
            return;
        }
        
        // Add version
        properties.setProperty("config.version", "3.6.1");
        
        // Convert each list of message infos to a string format
        for (Map.Entry<String, List<MessageInfo>> entry : persistedMessages.entrySet()) {
            List<MessageInfo> messageList = entry.getValue();
            // Empty lists are not written, so they disappear after the next load.
            if (messageList.isEmpty()) {
                continue;
            }
            
            // Format as "messageId:channelId;messageId:channelId;..."
            StringBuilder valueBuilder = new StringBuilder();
            for (int i = 0; i < messageList.size(); i++) {
                MessageInfo info = messageList.get(i);
                valueBuilder.append(info.messageId).append(":").append(info.channelId);
                
                // The separator goes between entries only, giving "111:222;333:444" with no
                // trailing ';'.
                if (i < messageList.size() - 1) {
                    valueBuilder.append(";");
                }
            }
            
            properties.setProperty(entry.getKey(), valueBuilder.toString());
        }
        
        // Save to file
        try (FileOutputStream fos = new FileOutputStream(messagesFile)) {
            // The file is replaced entirely with the current map contents.
            properties.store(fos, "Discord Messages for Deletion");
            
            // Count total messages
            int totalMessages = 0;
            for (List<MessageInfo> messages : persistedMessages.values()) {
                totalMessages += messages.size();
            }
            
            logger.debug("Saved " + totalMessages + " Discord messages across " + 
                    persistedMessages.size() + " player entries to persistence file");
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to save Discord messages", e);
        }
    }
    
    /**
     * Remove all stored message IDs for a specific player.
     * 
     * @param type The message type (join or leave)
     * @param playerName The player's name
     */
    public void removeMessage(String type, String playerName) {
        // A null playerName throws here. The file is rewritten only when something was actually
        // removed.
        String key = type + "_" + playerName.toLowerCase();
        List<MessageInfo> removed = persistedMessages.remove(key);
        
        if (removed != null && !removed.isEmpty()) {
            logger.debug("Removed " + removed.size() + " persisted messages for " + 
                    playerName + " (" + type + ")");
            saveToFile();
        }
    }
    
    /**
     * Clear all stored messages without attempting to delete them from Discord.
     * This is used when message deletion is disabled and the messages
     * should just be forgotten.
     */
    public void clearAllMessages() {
        persistedMessages.clear();
        logger.debug("Cleared all persisted messages without deletion");
        // After this the file holds only the version key.
        saveToFile();
    }
    
    /**
     * Delete all persisted Discord messages.
     * 
     * @param discordService The Discord service to use for deletion
     * @param messageDeleteMode The configured message delete mode
     * @return A map of player names to success status
     */
    public Map<String, Boolean> deleteAllPersistedMessages(DiscordService discordService, String messageDeleteMode) {
        Map<String, Boolean> results = new HashMap<>();
        
        // Safety check
        if (discordService == null || !discordService.isConnected()) {
            logger.warning("Cannot delete persisted messages: Discord service is not connected");
            return results;
        }
        
        // If delete mode is "never", just clear the persistence without trying to delete
        if ("never".equals(messageDeleteMode)) {
            logger.info("Message deletion is disabled (mode: never). Clearing message persistence without deleting messages.");
            clearAllMessages();
            return results;
        }
        
        JDA jda = discordService.getJDA();
        if (jda == null) {
            logger.warning("Cannot delete persisted messages: JDA is null");
            return results;
        }
        
        // Create a copy of the entries to avoid concurrent modification
        for (Map.Entry<String, List<MessageInfo>> entry : new HashMap<>(persistedMessages).entrySet()) {
            String key = entry.getKey();
            List<MessageInfo> infoList = entry.getValue();
            
            if (infoList.isEmpty()) {
                continue;
            }
            
            // Get the player name from the first entry
            String playerName = infoList.get(0).playerName;
            boolean playerSuccess = true;
            
            // Create a copy of the list to avoid concurrent modification
            List<MessageInfo> toProcess = new ArrayList<>(infoList);
            
            for (MessageInfo info : toProcess) {
                try {
                    TextChannel channel = jda.getTextChannelById(info.channelId);
                    if (channel == null) {
                        logger.debug("Channel not found for message: " + info.messageId);
                        playerSuccess = false;
                        continue;
                    }
                    
                    try {
                        // Try to retrieve and delete the message
                        channel.retrieveMessageById(info.messageId).complete().delete().complete();
                        logger.debug("Successfully deleted persisted " + info.type + " message for " + 
                                playerName + " (ID: " + info.messageId + ")");
                        
                        // Remove just this specific message from persistence
                        removeSpecificMessage(info.type, playerName, info.messageId);
                    } catch (Exception e) {
                        playerSuccess = false;
                        logger.debug("Failed to delete persisted " + info.type + " message for " + 
                                playerName + ": " + e.getMessage());
                        
                        if (e instanceof ErrorResponseException ere) {
                            // If we get Unknown Message error, remove this specific message from persistence
                            if (ere.getErrorCode() == ErrorResponse.UNKNOWN_MESSAGE.getCode()) {
                                removeSpecificMessage(info.type, playerName, info.messageId);
                            }
                        }
                    }
                } catch (Exception e) {
                    playerSuccess = false;
                    logger.debug("Error processing persisted message for " + playerName + ": " + e.getMessage());
                }
            }
            
            // Join and leave entries for the same player share one result slot, which stays true
            // only if both succeeded.
            results.merge(playerName, playerSuccess, Boolean::logicalAnd);
        }
        
        return results;
    }
    
    // Inner class to store message info
    private static class MessageInfo {
        final String type;
        final String playerName;
        final String messageId;
        final String channelId;
        
        public MessageInfo(String type, String playerName, String messageId, String channelId) {
            this.type = type;
            this.playerName = playerName;
            this.messageId = messageId;
            this.channelId = channelId;
        }
    }
    
    /**
     * Get all message IDs for a specific player and message type.
     * 
     * @param type The message type (join or leave)
     * @param playerName The player's name
     * @return List of message IDs, or empty list if none found
     */
    public List<String> getMessageIds(String type, String playerName) {
        String key = type + "_" + playerName.toLowerCase();
        List<MessageInfo> messages = persistedMessages.get(key);
        
        if (messages == null || messages.isEmpty()) {
            // A fresh list is returned, so callers can modify it without affecting stored state.
            return new ArrayList<>();
        }
        
        // Extract just the message IDs
        List<String> messageIds = new ArrayList<>();
        for (MessageInfo info : messages) {
            messageIds.add(info.messageId);
        }
        
        return messageIds;
    }
    
    /**
     * Remove a specific message ID from the persistence system.
     * 
     * @param type The message type (join or leave)
     * @param playerName The player's name
     * @param messageId The message ID to remove
     */
    public synchronized void removeSpecificMessage(String type, String playerName, String messageId) {
        // Every entry with this ID is removed. If the key's list becomes empty, the key is dropped
        // too. Delete callbacks call this on Discord threads while the clean-up passes and joins
        // run on others, so this and saveMessage are synchronized.
        String key = type + "_" + playerName.toLowerCase();
        List<MessageInfo> messages = persistedMessages.get(key);
        
        if (messages == null) {
            return;
        }
        
        // Find and remove messages with the specified ID
        List<MessageInfo> toRemove = new ArrayList<>();
        for (MessageInfo info : messages) {
            if (info.messageId.equals(messageId)) {
                toRemove.add(info);
            }
        }
        
        if (!toRemove.isEmpty()) {
            messages.removeAll(toRemove);
            logger.debug("Removed " + toRemove.size() + " messages with ID " + messageId + 
                    " from persistence for " + playerName + " (" + type + ")");
            
            // If all messages for this player are removed, remove the entry
            if (messages.isEmpty()) {
                persistedMessages.remove(key);
            }
            
            // Save the updated state
            saveToFile();
        }
    }
    
    /**
     * Get the number of players with persisted messages.
     * 
     * @return Number of players with persisted messages
     */
    public int getPlayerCount() {
        // This counts keys, not distinct players. A player with both a join and a leave record
        // counts as 2.
        return persistedMessages.size();
    }
    
    /**
     * Get the total number of persisted messages.
     * 
     * @return Total number of persisted messages across all players
     */
    public int getMessageCount() {
        int count = 0;
        for (List<MessageInfo> messages : persistedMessages.values()) {
            count += messages.size();
        }
        return count;
    }
    
    /**
     * Check if a specific player has a persisted message.
     * 
     * @param type The message type (join or leave)
     * @param playerName The player name
     * @return true if the player has a persisted message of the specified type
     */
    public boolean hasMessage(String type, String playerName) {
        // Names are lowercased to match the keys built in saveMessage.
        String key = type + "_" + playerName.toLowerCase();
        List<MessageInfo> messages = persistedMessages.get(key);
        return messages != null && !messages.isEmpty();
    }
}

package com.example.risingworld.discordadmin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Masks configured words in messages with asterisks, ignoring letter case.
 */
public class ChatFilter {
    private final PluginLogger logger;
    private final List<Pattern> patterns = new ArrayList<>();
    private boolean enabled;

    /**
     * Creates the chat filter.
     *
     * @param logger The plugin logger
     */
    public ChatFilter(PluginLogger logger) {
        this.logger = logger;
    }

    /**
     * Sets the filtered words and whether the filter is on.
     *
     * @param words Comma-separated words to mask
     * @param enabled true to enable the filter
     */
    public void initialize(String words, boolean enabled) {
        this.enabled = enabled;
        patterns.clear();
        for (String word : words.split(",")) {
            if (!word.trim().isEmpty()) {
                patterns.add(Pattern.compile(Pattern.quote(word.trim()),
                        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
            }
        }
        logger.debug("Chat filter " + (enabled ? "enabled" : "disabled") + " with " + patterns.size() + " words");
    }

    /**
     * @return true if the filter is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Replaces each filtered word in the message, in any letter case, with asterisks.
     *
     * @param message The message
     * @return The filtered message
     */
    public String filterMessage(String message) {
        for (Pattern pattern : patterns) {
            message = pattern.matcher(message).replaceAll(m -> "*".repeat(m.group().length()));
        }
        return message;
    }
}

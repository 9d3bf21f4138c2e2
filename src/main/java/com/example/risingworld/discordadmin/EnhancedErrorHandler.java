package com.example.risingworld.discordadmin;

/**
 * Runs tasks and logs their failures with what was being done.
 */
public class EnhancedErrorHandler {
    private final PluginLogger logger;

    /**
     * @param logger The plugin logger
     */
    public EnhancedErrorHandler(PluginLogger logger) {
        this.logger = logger;
    }

    /**
     * Runs a task; an exception is logged as severe, with its stack trace, instead of thrown.
     * @param what What the task does, for the log line
     * @param task The task to run
     */
    public void tryRun(String what, Runnable task) {
        try {
            task.run();
        } catch (Exception e) {
            logger.severe("Error during " + what + ": " + e.getMessage(), e);
        }
    }
}

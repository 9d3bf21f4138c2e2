package com.example.risingworld.discordadmin;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs delayed and periodic plugin tasks on daemon threads, so an instance that is
 * dropped without shutdown never keeps the server running. Failing tasks are logged.
 */
public class EnhancedScheduler {
    private final PluginLogger logger;
    private final StatusManager statusManager;
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "PluginScheduler");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * @param logger The plugin logger
     * @param statusManager The status manager for periodic updates, or null
     */
    public EnhancedScheduler(PluginLogger logger, StatusManager statusManager) {
        this.logger = logger;
        this.statusManager = statusManager;
    }

    /**
     * Runs a task once after a delay.
     * @param task The task
     * @param delay The delay
     * @param unit The unit of the delay
     * @return The future of the task, which can be cancelled
     */
    public ScheduledFuture<?> scheduleDelayedTask(Runnable task, long delay, TimeUnit unit) {
        return executor.schedule(logFailures(task), delay, unit);
    }

    /**
     * Updates the player status now and then every given number of minutes.
     * Nothing is scheduled without a status manager or with an interval below 1.
     * @param minutes The interval in minutes
     */
    public void scheduleStatusUpdates(int minutes) {
        if (statusManager == null || minutes < 1) {
            logger.debug("Periodic status updates not scheduled");
            return;
        }
        executor.scheduleAtFixedRate(logFailures(statusManager::updatePlayerStatus), 0, minutes, TimeUnit.MINUTES);
        logger.debug("Status updates scheduled every " + minutes + " minutes");
    }

    /**
     * Stops the scheduler; tasks still waiting do not run.
     */
    public void shutdown() {
        executor.shutdownNow();
    }

    // A periodic task that throws would stop repeating, and a delayed one would fail unseen
    private Runnable logFailures(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                logger.severe("Scheduled task failed: " + t.getMessage(), t);
            }
        };
    }
}

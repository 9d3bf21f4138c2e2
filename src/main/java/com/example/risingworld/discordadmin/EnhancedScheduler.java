package com.example.risingworld.discordadmin;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
/** SKELETON */
public class EnhancedScheduler {
    private final ScheduledExecutorService s = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });
    public EnhancedScheduler(PluginLogger logger, StatusManager statusManager) { }
    public ScheduledFuture<?> scheduleDelayedTask(Runnable task, long delay, TimeUnit unit) { return s.schedule(task, delay, unit); }
    public void scheduleStatusUpdates(int minutes) { }
    public void shutdown() { s.shutdownNow(); }
}

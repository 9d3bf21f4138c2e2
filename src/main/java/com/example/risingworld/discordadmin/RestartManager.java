package com.example.risingworld.discordadmin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.risingworld.api.Server;

/**
 * Schedules the daily restart and the manual /restart countdown: in-game warnings, restarting
 * status, backup of the plug-in's data files and the restart command.
 */
public class RestartManager {
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("H:mm");
    private static final String[] COMMON_TIMEZONES = {
            "UTC", "Europe/London", "Europe/Paris", "Europe/Berlin", "Europe/Moscow",
            "America/New_York", "America/Chicago", "America/Denver", "America/Los_Angeles",
            "America/Sao_Paulo", "Asia/Kolkata", "Asia/Shanghai", "Asia/Tokyo",
            "Australia/Sydney", "Pacific/Auckland"
    };

    private final PluginLogger logger;
    private final StatusManager statusManager;
    private final ConfigManager configManager;
    private final Properties config;
    private final String pluginPath;
    private final ScheduledExecutorService scheduler;
    private final List<ScheduledFuture<?>> dailyTasks = new ArrayList<>();
    private final List<ScheduledFuture<?>> manualTasks = new ArrayList<>();
    private String restartTime;

    /**
     * Creates the manager; nothing is scheduled until scheduleDailyRestart or scheduleRestart.
     */
    public RestartManager(PluginLogger logger, StatusManager statusManager, ConfigManager configManager,
                          Properties config, String pluginPath) {
        this.logger = logger;
        this.statusManager = statusManager;
        this.configManager = configManager;
        this.config = config;
        this.pluginPath = pluginPath;
        this.restartTime = configManager.getConfigString(config, "restart.daily.time", "04:00");
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "DiscordAdmin-Restart");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Schedules the next daily restart at the given time (HH:MM) in restart.timezone, replacing
     * any earlier daily schedule. Nothing is scheduled while restart.daily.enabled is false.
     *
     * @param time restart time in 24-hour HH:MM format
     */
    public synchronized void scheduleDailyRestart(String time) {
        cancel(dailyTasks);
        restartTime = time;
        if (!isRestartEnabled()) {
            logger.info("Daily restarts are disabled");
            return;
        }
        try {
            ZoneId zone = getTimeZone().toZoneId();
            ZonedDateTime now = ZonedDateTime.now(zone);
            ZonedDateTime next = now.with(LocalTime.parse(time.trim(), TIME_FORMAT));
            if (!next.isAfter(now)) {
                next = next.plusDays(1);
            }
            long delay = Duration.between(now, next).toMillis();
            scheduleSequence(delay, dailyTasks, true);
            logger.info("Next daily restart scheduled for " + next);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not schedule daily restart at '" + time + "'", e);
        }
    }

    /**
     * Starts a restart countdown of restart.countdown.minutes, replacing a countdown already running.
     */
    public synchronized void scheduleRestart() {
        cancel(manualTasks);
        int minutes = configManager.getConfigInt(config, "restart.countdown.minutes", 30);
        scheduleSequence(TimeUnit.MINUTES.toMillis(minutes), manualTasks, false);
        logger.info("Server restart scheduled in " + minutes + " minute(s)");
    }

    /**
     * Schedules the warnings inside the countdown, the restarting status and the restart itself.
     */
    private void scheduleSequence(long delay, List<ScheduledFuture<?>> tasks, boolean daily) {
        String prefix = configManager.getConfigString(config, "restart.broadcast.prefix", "⚠️ **SERVER RESTART**");
        long statusAt = delay;
        for (String part : configManager.getConfigString(config, "restart.warning.times", "20,15,10,5,3,1").split(",")) {
            int minutes;
            try {
                minutes = Integer.parseInt(part.trim());
            } catch (NumberFormatException e) {
                logger.warning("Invalid restart warning time: " + part);
                continue;
            }
            long at = delay - TimeUnit.MINUTES.toMillis(minutes);
            if (minutes > 0 && at >= 0) {
                String message = prefix + " Server restart in " + minutes + (minutes == 1 ? " minute" : " minutes");
                tasks.add(scheduler.schedule(() -> Server.broadcastTextMessage(message), at, TimeUnit.MILLISECONDS));
                statusAt = Math.min(statusAt, at);
            }
        }
        if (!daily) {
            statusAt = 0;
        }
        tasks.add(scheduler.schedule(statusManager::setServerRestarting, statusAt, TimeUnit.MILLISECONDS));
        tasks.add(scheduler.schedule(() -> {
            Server.broadcastTextMessage(prefix + " Server is restarting now");
            performRestart();
            if (daily) {
                scheduleDailyRestart(restartTime);
            }
        }, delay, TimeUnit.MILLISECONDS));
    }

    /**
     * Backs up the data files if restart.pre_shutdown.backup is true, then runs restart.command.
     */
    private void performRestart() {
        if (configManager.getConfigBoolean(config, "restart.pre_shutdown.backup", true)) {
            backupDataFiles();
        }
        String command = configManager.getConfigString(config, "restart.command", "").trim();
        if (command.isEmpty()) {
            logger.warning("restart.command is empty; no restart command was run");
            return;
        }
        boolean windows = System.getProperty("os.name").toLowerCase().contains("windows");
        ProcessBuilder builder = windows
                ? new ProcessBuilder("cmd", "/c", command)
                : new ProcessBuilder("sh", "-c", command);
        try {
            builder.inheritIO().start();
            logger.info("Restart command started: " + command);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to run restart command: " + command, e);
        }
    }

    /**
     * Copies the plug-in's *.properties files into a new dated folder under backup.directory and
     * keeps only the newest backup.max_count folders.
     */
    private void backupDataFiles() {
        File backupRoot = new File(pluginPath, configManager.getConfigString(config, "backup.directory", "backups"));
        String name = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        File target = new File(backupRoot, name);
        File[] files = new File(pluginPath).listFiles((dir, file) -> file.endsWith(".properties"));
        try {
            Files.createDirectories(target.toPath());
            if (files != null) {
                for (File file : files) {
                    Files.copy(file.toPath(), new File(target, file.getName()).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
            logger.info("Backed up " + (files == null ? 0 : files.length) + " data files to " + target.getPath());
        } catch (IOException e) {
            logger.log(Level.WARNING, "Backup before restart failed", e);
            return;
        }

        int maxCount = configManager.getConfigInt(config, "backup.max_count", 10);
        File[] backups = backupRoot.listFiles(File::isDirectory);
        if (backups == null || backups.length <= maxCount) {
            return;
        }
        Arrays.sort(backups);
        for (int i = 0; i < backups.length - maxCount; i++) {
            File[] contents = backups[i].listFiles();
            if (contents != null) {
                for (File file : contents) {
                    file.delete();
                }
            }
            if (backups[i].delete()) {
                logger.info("Deleted old backup " + backups[i].getName());
            }
        }
    }

    /**
     * Enables or disables the daily restart, saves it and schedules or cancels it.
     *
     * @param enabled true to restart daily
     */
    public synchronized void setRestartEnabled(boolean enabled) {
        save("restart.daily.enabled", String.valueOf(enabled));
        scheduleDailyRestart(restartTime);
    }

    /**
     * @return true if restart.daily.enabled is true
     */
    public boolean isRestartEnabled() {
        return configManager.getConfigBoolean(config, "restart.daily.enabled", true);
    }

    /**
     * Sets, saves and reschedules the daily restart time.
     *
     * @param time time in 24-hour HH:MM format
     * @return true on success, false if the time cannot be parsed
     */
    public synchronized boolean setRestartTime(String time) {
        String formatted;
        try {
            formatted = LocalTime.parse(time.trim(), TIME_FORMAT).format(DateTimeFormatter.ofPattern("HH:mm"));
        } catch (Exception e) {
            logger.warning("Invalid restart time: " + time);
            return false;
        }
        save("restart.daily.time", formatted);
        scheduleDailyRestart(formatted);
        return true;
    }

    /**
     * Sets, saves and reschedules the restart timezone.
     *
     * @param id a zone id such as Europe/Berlin
     * @return true on success, false if the zone id is unknown
     */
    public synchronized boolean setRestartTimezone(String id) {
        if (id == null || !ZoneId.getAvailableZoneIds().contains(id)) {
            logger.warning("Unknown timezone: " + id);
            return false;
        }
        save("restart.timezone", id);
        scheduleDailyRestart(restartTime);
        return true;
    }

    /**
     * @return the timezone used for the daily restart (GMT if restart.timezone is unknown)
     */
    public TimeZone getTimeZone() {
        return TimeZone.getTimeZone(configManager.getConfigString(config, "restart.timezone",
                TimeZone.getDefault().getID()));
    }

    /**
     * @return all known zone ids, sorted
     */
    public String[] getAvailableTimezones() {
        return ZoneId.getAvailableZoneIds().stream().sorted().toArray(String[]::new);
    }

    /**
     * @return a short list of common zone ids
     */
    public String[] getCommonTimezones() {
        return COMMON_TIMEZONES.clone();
    }

    /**
     * Cancels every scheduled warning and restart and stops the scheduler.
     */
    public synchronized void shutdown() {
        cancel(dailyTasks);
        cancel(manualTasks);
        scheduler.shutdownNow();
    }

    private void cancel(List<ScheduledFuture<?>> tasks) {
        for (ScheduledFuture<?> task : tasks) {
            task.cancel(false);
        }
        tasks.clear();
    }

    /**
     * Sets the value in memory and in config.properties, read fresh so that settings changed
     * elsewhere are not overwritten.
     */
    private void save(String key, String value) {
        config.setProperty(key, value);
        Properties fileConfig = configManager.loadMainConfig();
        fileConfig.setProperty(key, value);
        configManager.saveConfig(fileConfig, "config.properties",
                "Discord Admin Plugin Configuration - Updated " + key);
    }
}

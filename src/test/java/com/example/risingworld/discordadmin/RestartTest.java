package com.example.risingworld.discordadmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.example.standin.discord.DiscordStandIn;

/** Job 13 (restarts) and the restart commands of job 10, with structure-keeping saves (job 2). */
class RestartTest {

    @Test
    void dailyRestartWarnsShowsRestartingBacksUpAndRunsTheCommandAndRestartCountsDown() throws Exception {
        // The steps of PluginRun.start are done by hand here, so that the old backup folders below
        // are in place before connect loads the backup settings.
        try (PluginRun run = PluginRun.firstStart(true)) {
            run.host.run("reloadplugins");
            Path saves = run.folder.resolve("saves");
            // The two old backups are named as timestamps, so name order is age order; with
            // backup.max_count 2, the older of them is the one that must go.
            for (String old : new String[] {"2000-01-01_00-00-00", "2000-01-02_00-00-00"}) {
                Files.writeString(Files.createDirectories(saves.resolve(old)).resolve("config.properties"), "old");
            }
            Path done = run.server.resolve("restarted");
            // A zone other than the machine's: the restart comes only if the zone is honoured
            ZoneId zone = ZoneId.of("Asia/Kolkata");
            // This puts the restart 80 to 140 seconds from now. For example, 10:15:30 plus 80 s is
            // 10:16:50, which truncates to 10:16, and adding a minute gives 10:17. The 3-minute
            // warning time has then already passed and only the 1-minute one lies ahead, which the
            // two checks below rely on.
            ZonedDateTime at = ZonedDateTime.now(zone).plusSeconds(80).truncatedTo(ChronoUnit.MINUTES).plusMinutes(1);
            // The colour #123456 is looked for below as embed colour 0x123456. restart.command
            // touches a file in the server folder, so its running can be seen. The countdown of 3
            // minutes is the full length the manual /restart warns for at the end.
            run.connect("restart.daily.time", at.format(DateTimeFormatter.ofPattern("HH:mm")),
                    "restart.timezone", zone.getId(), "restart.warning.times", "3,1", "restart.countdown.minutes", "3",
                    "restart.broadcast.prefix", "[RESTART]", "restart.command", "touch " + done,
                    "backup.directory", "saves", "backup.max_count", "2", "status.embed.restart.color", "#123456");

            // List.contains compares whole lines, so the broadcast must be printed exactly as
            // written, prefix included. awaitLong allows 170 s, more than the 140 s the restart
            // can be away.
            awaitLong(() -> run.output().contains("[broadcast] [RESTART] Server restart in 1 minute"));
            // The 3-minute mark had passed before the settings were loaded, so that warning must
            // never have been broadcast.
            assertFalse(run.output().stream().anyMatch(line -> line.contains("Server restart in 3 minutes")));
            // The status embed must carry the colour from status.embed.restart.color.
            run.awaitMessage("restarting status", m -> m.embeds().stream()
                    .anyMatch(e -> e.color() == 0x123456 && e.description().contains("restarting")));
            awaitLong(() -> run.output().contains("[broadcast] [RESTART] Server is restarting now"));
            // The file appears only once the plug-in has run restart.command.
            PluginRun.await("restart command run", () -> Files.exists(done));

            List<Path> kept;
            try (Stream<Path> dirs = Files.list(saves)) {
                // Sorting by name sorts by age, since the names are timestamps; the new backup
                // sorts after the folder from the year 2000.
                kept = dirs.sorted().collect(Collectors.toList());
            }
            // Two folders remain because max_count 2 counts the new backup, so the 2000-01-01
            // folder was removed.
            assertEquals(2, kept.size(), kept.toString());
            assertEquals("2000-01-02_00-00-00", kept.get(0).getFileName().toString());
            // The new backup holds the plug-in's files by name at its top level, with the same
            // contents as the live files.
            for (String file : new String[] {"config.properties", "admins.properties", "discord_mappings.properties"}) {
                assertEquals(run.read(file), Files.readString(kept.get(1).resolve(file)), file);
            }

            // The manual countdown: reply, and at once the warning for its full length
            assertEquals("Server restart sequence initiated.", run.command(run.admin, "restart"));
            // awaitOutput matches part of a line. The daily restart broadcast no 3-minute warning,
            // so a match here can only come from this countdown.
            run.awaitOutput("[broadcast] [RESTART] Server restart in 3 minutes");
        }
    }

    @Test
    void restartCommandsChangeOnlyTheirLineAndHoldAfterReload() throws Exception {
        // A value with backslashes, such as a Windows path, is written back as it was
        try (PluginRun run = PluginRun.start("restart.command", "C:\\\\srv\\\\restart.bat")) {
            // The file as start wrote it, kept so it can be compared line by line after the
            // commands.
            Path file = run.folder.resolve("config.properties");
            List<String> before = Files.readAllLines(file);
            // A single-digit hour is accepted and stored padded as 05:30, as the file check below
            // expects.
            assertTrue(run.command(run.admin, "restart_time", "time", "5:30").startsWith("Daily restart time set to: 5:30"));
            // Hour 25 is out of range and gets the fixed format error.
            assertEquals("Invalid time format. Please use HH:MM format (24-hour).",
                    run.command(run.admin, "restart_time", "time", "25:00"));
            assertTrue(run.command(run.admin, "restart_timezone", "timezone", "Asia/Tokyo")
                    .startsWith("Restart timezone set to: Asia/Tokyo"));
            // An unknown zone ID is refused and named in the reply.
            assertTrue(run.command(run.admin, "restart_timezone", "timezone", "Mars/Olympus")
                    .startsWith("Invalid timezone ID: Mars/Olympus"));
            assertEquals("Automatic server restarts have been disabled.",
                    run.command(run.admin, "restart_enable", "enabled", false));

            // The header gives the time in the chosen zone, not the machine's (UTC here)
            DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
            ZoneId tokyo = ZoneId.of("Asia/Tokyo");
            // This is read before the commands run. If the minute turns meanwhile, the printed
            // times can match either this reading or the one taken afterwards.
            String timeBefore = ZonedDateTime.now(tokyo).format(hhmm);
            String common = run.command(run.admin, "list_timezones", "common_only", true);
            assertTrue(common.startsWith("**Available Timezones (Common)**"), common);
            // If the pattern finds no such line, replaceFirst returns the whole reply. That reply
            // matches neither clock reading, so the check below fails.
            String headerTime = common.replaceFirst("(?s).*\nCurrent timezone: Asia/Tokyo \\([^\n]*\\) - Current time: (\\d\\d:\\d\\d)\n.*", "$1");
            String lineTime = common.replaceFirst("(?s).*\n• `Asia/Tokyo`[^\n]* - Current time: (\\d\\d:\\d\\d) \\(current\\)\n.*", "$1");
            // Without common_only, the list comes as replies headed **Part n of N**, and the first
            // reply gives N.
            DiscordStandIn.CommandRun all = run.discord.runCommand(run.admin, "list_timezones", Map.of());
            String first = all.awaitReplies(1, PluginRun.WAIT).get(0);
            int parts = Integer.parseInt(first.replaceAll("(?s)^\\*\\*Part \\d+ of (\\d+)\\*\\*.*", "$1"));
            // awaitReplies returns whatever has arrived when the timeout passes, so the count is
            // checked again.
            List<String> replies = all.awaitReplies(parts, PluginRun.WAIT);
            assertEquals(parts, replies.size());
            // The parts are put in order by their number, each must stay within 2000 characters,
            // and they are joined with their headers stripped.
            String joined = replies.stream().sorted(Comparator.comparingInt(
                    r -> Integer.parseInt(r.replaceAll("(?s)^\\*\\*Part (\\d+) of.*", "$1"))))
                    .peek(r -> assertTrue(r.length() <= 2000))
                    .map(r -> r.replaceFirst("^\\*\\*Part \\d+ of " + parts + "\\*\\*\n\n", ""))
                    .collect(Collectors.joining());
            // Every zone ID the JVM knows must appear in backticks somewhere in the joined list.
            for (String id : ZoneId.getAvailableZoneIds()) {
                assertTrue(joined.contains("`" + id + "`"), id);
            }
            String allTime = joined.replaceFirst("(?s).*\nCurrent timezone: Asia/Tokyo - Current time: (\\d\\d:\\d\\d)\n.*", "$1");
            // All three printed times must equal the Tokyo time read either before or after the
            // commands.
            assertTrue(List.of(timeBefore, ZonedDateTime.now(tokyo).format(hhmm)).containsAll(List.of(headerTime, lineTime, allTime)),
                    headerTime + " " + lineTime + " " + allTime);

            // Only the three value lines changed; comments and order stay
            Map<String, String> changed = Map.of("restart.daily.time", "05:30", "restart.timezone", "Asia/Tokyo",
                    "restart.daily.enabled", "false");
            // Changed values are rewritten in place, so the line count stays the same, with
            // nothing appended or dropped.
            List<String> after = Files.readAllLines(file);
            assertEquals(before.size(), after.size());
            for (int i = 0; i < before.size(); i++) {
                // The key is the text before the first '='. A comment or blank line gives a key
                // not in the map, so it must stay as it was, and so must the backslash
                // restart.command line.
                String key = before.get(i).split("=", 2)[0];
                assertEquals(changed.containsKey(key) ? key + "=" + changed.get(key) : before.get(i), after.get(i));
            }

            run.host.run("reloadplugins");
            // The reload in connect posted the first start message, and this reload must post a
            // second one.
            PluginRun.await("restarted plug-in", () -> run.discord.messages().stream()
                    .filter(m -> m.content().contains("Server plugin started")).count() == 2);
            // Reloading reads the settings without rewriting the file.
            assertEquals(after, Files.readAllLines(file));
            // Only lines printed after this mark are searched, so the check sees the schedule made
            // on re-enabling.
            int mark = run.output().size();
            assertEquals("Automatic server restarts have been enabled.",
                    run.command(run.admin, "restart_enable", "enabled", true));
            // Tokyo has no daylight saving, so 05:30 there always prints with the offset +09:00 in
            // the ISO form matched here.
            PluginRun.await("restart rescheduled from the reloaded settings", () -> run.output().subList(mark,
                    run.output().size()).stream().anyMatch(line -> line.contains("T05:30+09:00[Asia/Tokyo]")));
            // The file is read as properties, so the value is checked as the plug-in itself will
            // load it.
            assertEquals("true", run.properties("config.properties").getProperty("restart.daily.enabled"));
        }
    }

    /**
     * 170 s covers the at most 140 s until the daily restart plus time for the plug-in to act; on
     * timeout the assertion gives no message.
     */
    private static void awaitLong(java.util.function.Supplier<Boolean> condition) {
        assertTrue(DiscordStandIn.await(condition, Duration.ofSeconds(170)));
    }
}

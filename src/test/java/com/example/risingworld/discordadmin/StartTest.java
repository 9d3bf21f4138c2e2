package com.example.risingworld.discordadmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import com.example.standin.discord.DiscordStandIn;

/** Jobs 1, 3, 16 and 17: start, Discord connection, logging, file self-test. */
class StartTest {

    @Test
    void installedPluginWritesItsFilesConnectsAndRegistersCommands() throws Exception {
        try (PluginRun run = PluginRun.start()) {
            // The first start creates each of these seven files in the plug-in folder.
            for (String file : new String[] {"config.properties", "admins.properties", "command_permissions.properties",
                    "discord_mappings.properties", "player_uid_mappings.properties", "connected_players.properties",
                    "invite_role_mappings.properties"}) {
                assertTrue(Files.exists(run.folder.resolve(file)), file);
            }
            run.awaitMessage("**Server plugin started**");
            // connect returns once any command is registered; here the full set of 30 is awaited.
            PluginRun.await("all commands", () -> run.discord.commandNames().size() == 30);
        }
    }

    @Test
    void missingLibrariesGiveAReportAndThePluginStartsOnceTheyArePut() throws Exception {
        // Without lib/, the environment report names the JDA class as missing.
        try (PluginRun run = PluginRun.firstStart(false)) {
            String report = run.read("environment_report.txt");
            assertTrue(report.contains("net.dv8tion.jda.api.JDA: MISSING"), report);
            // The loading line was never printed.
            assertFalse(run.output().stream().anyMatch(line -> line.contains("Loading Discord Admin Plugin")));

            // No host command follows, so the plug-in must pick up the added libraries by itself;
            // 45 s allows for that.
            run.addLibraries();
            assertTrue(DiscordStandIn.await(() -> run.output().stream()
                    .anyMatch(line -> line.contains("Discord Admin Plugin fully loaded")), Duration.ofSeconds(45)));
            // A joining player is greeted, which shows the game side loaded as well.
            run.host.run("connect Alice");
            run.awaitOutput("[to Alice] Welcome to the server, Alice!");
        }
    }

    @Test
    void emptyOrRefusedTokenIsLoggedAndTheGameSideKeepsWorking() throws Exception {
        try (PluginRun run = PluginRun.firstStart(true)) {
            // The first start has no token yet, and it logs a line naming the discord.token
            // setting.
            run.awaitOutput("discord.token");
            run.host.run("reloadplugins");
            // set is used rather than connect, because connect waits for command registration,
            // which a refused token never reaches.
            run.set("discord.token", "wrong-token", "discord.admin.channel", run.discord.channelId(),
                    "discord.api.url", run.discord.apiUrl(), "discord.gateway.url", run.discord.gatewayUrl());
            run.host.run("reloadplugins");
            run.awaitOutput("token");
            // The refusal is logged as a warning that mentions the token.
            assertTrue(run.output().stream().anyMatch(line -> line.contains("WARNING") && line.contains("token")));
            run.host.run("connect Alice");
            run.awaitOutput("[to Alice] Welcome to the server, Alice!");
            // The admin channel stays empty, so nothing was posted with the refused token.
            assertTrue(run.discord.messages().isEmpty());
        }
    }

    @Test
    void logLevelAndLogFilesFollowTheSettings() throws Exception {
        Path logs = Files.createTempDirectory("logs");
        // These are three old daily files; with logs.max_files 2 and today's file added, only two
        // may remain.
        for (String day : new String[] {"2020-01-01", "2020-01-02", "2020-01-03"}) {
            Files.writeString(logs.resolve("plugin-" + day + ".log"), "old\n");
        }
        try (PluginRun run = PluginRun.firstStart(true)) {
            run.host.run("reloadplugins");
            run.set("logs.level", "WARNING", "logs.directory", logs.toString(), "logs.max_files", "2",
                    "debug.run_file_tests", "true");
            int before = run.output().size();
            run.host.run("reloadplugins");
            // At level WARNING, the INFO line of a full load must not be printed after this
            // reload.
            assertFalse(run.output().subList(before, run.output().size()).stream()
                    .anyMatch(line -> line.contains("INFO: Discord Admin Plugin fully loaded")));
            try (var files = Files.list(logs)) {
                assertEquals(2, files.count());
            }
            assertFalse(Files.exists(logs.resolve("plugin-2020-01-02.log")));
            // Today's file is named by the machine's date, must exist, and must hold warnings.
            assertTrue(Files.readString(logs.resolve("plugin-" + java.time.LocalDate.now() + ".log")).contains("WARNING"));
            // The file self-test wrote its results
            assertTrue(run.read("file_tests_results.txt").contains("PASS"));
            assertFalse(run.read("file_tests_results.txt").contains("FAIL"));
        }
    }
}

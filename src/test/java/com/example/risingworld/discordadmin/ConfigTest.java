/*
 * Checks the two rewrites of config.properties made at the first start, each of which keeps a copy
 * of the file as it was. startWith writes the file before "loadplugins", so that first read sees
 * the test's content. An old-version file has its keys renamed, gets missing defaults and the
 * current version, and is copied to a versioned backup. A current file without its comments gets
 * the section comments back and keeps every value, including escaped backslashes.
 */
package com.example.risingworld.discordadmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Job 2: version migration and formatting restore of config.properties, each with its backup. */
class ConfigTest {

    /** Installs the plug-in, writes config.properties before its first start, and starts it. */
    private static void startWith(PluginRun run, String config) throws Exception {
        Files.writeString(run.folder.resolve("config.properties"), config);
        run.host.run("loadplugins");
    }

    /**
     * Points the plug-in at run.discord's API and gateway URLs; both tests append these lines so
     * the plug-in can start and post its notice.
     */
    private static String discordLines(PluginRun run) {
        return "discord.api.url=" + run.discord.apiUrl() + "\ndiscord.gateway.url=" + run.discord.gatewayUrl() + "\n";
    }

    @Test
    void oldConfigIsMigratedToTheNewNamesWithABackup() throws Exception {
        // Created with the flag true and not started; startWith starts it once the file is in
        // place.
        try (PluginRun run = new PluginRun(true)) {
            String old = "# old settings\ndiscord.bot.token=" + run.discord.token() + "\ndiscord.channel="
                    + run.discord.channelId() + "\n" + discordLines(run) + "chat.relay.game_to_discord=false\n"
                    + "config.version=1.0\n";
            startWith(run, old);
            // The backup is named after the old version and holds the original text unchanged.
            assertEquals(old, run.read("config_backup_v1.0.properties"));
            Properties config = run.properties("config.properties");
            assertEquals(run.discord.token(), config.getProperty("discord.token"));
            assertEquals(run.discord.channelId(), config.getProperty("discord.admin.channel"));
            assertFalse(config.containsKey("discord.bot.token") || config.containsKey("discord.channel"));
            assertEquals("false", config.getProperty("chat.relay.game_to_discord"));
            // The key is absent from the old file and gets 30 as its default value.
            assertEquals("30", config.getProperty("restart.countdown.minutes"));
            assertEquals("3.7.2", config.getProperty("config.version"));
            assertTrue(run.read("config.properties").contains("# Discord Bot Configuration\n"));
            // The migrated token and channel are the ones used
            run.awaitMessage("**Server plugin started**");
        }
    }

    @Test
    void configStrippedOfItsCommentsGetsThemBackWithABackupAndItsValues() throws Exception {
        try (PluginRun run = new PluginRun(true)) {
            String stripped = "discord.token=" + run.discord.token() + "\ndiscord.admin.channel="
                    + run.discord.channelId() + "\n" + discordLines(run) + "player.welcome.message=Hi %player%\n"
                    + "restart.command=C:\\\\srv\\\\restart.bat\nconfig.version=3.7.2\n";
            startWith(run, stripped);
            assertEquals(stripped, run.read("config.properties.unformatted.bak"));
            String restored = run.read("config.properties");
            for (String section : new String[] {"Discord Bot Configuration", "Chat Relay Settings",
                    "Server Status Display Settings", "Automatic Restart Configuration"}) {
                assertTrue(restored.contains("# " + section + "\n"), section);
            }
            Properties config = run.properties("config.properties");
            assertEquals(run.discord.token(), config.getProperty("discord.token"));
            assertEquals("Hi %player%", config.getProperty("player.welcome.message"));
            assertEquals("C:\\srv\\restart.bat", config.getProperty("restart.command"));
            run.awaitMessage("**Server plugin started**");
            run.host.run("connect Alice");
            // The restored welcome text is used, with %player% replaced by the joining player's
            // name.
            run.awaitOutput("[to Alice] Hi Alice");
        }
    }
}

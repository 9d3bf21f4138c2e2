/*
 * Runs the plug-in through PluginRun and checks the slash-command replies, console output and
 * properties files it leaves behind. Each test opens its run in try-with-resources, so the run is
 * closed even when an assertion fails. Game events are driven with host console lines such as
 * "connect Kim". Commands are sent as a Discord user id through run.command, and the reply text is
 * compared exactly or by prefix. The first test covers who may run commands: a user listed in
 * admins.properties, the admin user, or a user linked to a game admin.
 */
package com.example.risingworld.discordadmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;

/** Jobs 9 and 10: who may run slash commands, and the player, moderation and reload commands. */
class CommandsTest {
    /**
     * Exact reply for a refused command, so the refusal checks compare with equality rather than
     * with contains.
     */
    private static final String REFUSED = "You are not authorized to use this command.";

    @Test
    void adminsListedAdministratorsAndLinkedGameAdminsAreAllowedOthersRefused() throws Exception {
        try (PluginRun run = PluginRun.firstStart(true)) {
            run.host.run("reloadplugins");
            String listed = run.discord.addUser("listed", false);
            String plain = run.discord.addUser("plain", false);
            // Appends rather than rewrites, so entries already in admins.properties stay; the new
            // line marks the id returned by addUser as true, and it is written before
            // run.connect().
            Files.writeString(run.folder.resolve("admins.properties"), listed + "=true\n", StandardOpenOption.APPEND);
            run.connect();
            // The "admin" argument makes Alice a game admin; the link made further down ties the
            // listed user to her, which is the second way in once the listing is removed.
            run.host.run("connect Alice admin");

            assertTrue(run.command(run.admin, "players").contains("- Alice"));
            // The plain user is neither listed nor linked; besides the reply, the refusal is
            // logged with the command name and the Discord user name.
            assertEquals(REFUSED, run.command(plain, "link", "username", "Carol"));
            run.awaitOutput("Unauthorized command attempt: link by plain");
            // The link reply ends with the linked game name, so only its end is checked.
            assertTrue(run.command(listed, "link", "username", "Alice").endsWith("Alice"));

            // Unlisted again (the file is read at start), the user is still allowed as Alice's link
            Path admins = run.folder.resolve("admins.properties");
            // Flips the entry to false instead of removing it, then reloads so the plug-in reads
            // the file again.
            Files.writeString(admins, run.read("admins.properties").replace(listed + "=true", listed + "=false"));
            run.host.run("reloadplugins");
            // Waits until two startup notices exist, one from the first start and one from this
            // reload, so the commands below reach the reloaded plug-in.
            PluginRun.await("second startup notice", () -> run.discord.messages().stream()
                    .filter(m -> m.content().contains("**Server plugin started**")).count() == 2);
            // Only Alice is online; the listed user gets through here only because its link points
            // at a game admin.
            assertTrue(run.command(listed, "players").contains("**Total: 1 players**"));
            run.command(run.admin, "demote", "player", "Alice");
            // After the demotion the link no longer grants access, so the formerly listed user is
            // refused like the plain one.
            assertEquals(REFUSED, run.command(listed, "players"));
            assertEquals(REFUSED, run.command(plain, "players"));
        }
    }

    @Test
    void playerCommandsActInGameAndAnswerInDiscord() throws Exception {
        try (PluginRun run = PluginRun.start()) {
            run.host.run("connect Kim");
            run.host.run("connect Lou");
            String a = run.admin;

            String players = run.command(a, "players");
            assertTrue(players.contains("- Kim") && players.contains("- Lou") && players.contains("Total: 2"), players);

            // Counts earlier "Reusing status message" lines; refresh_status must add one, showing
            // it edited the existing status message instead of posting a new one.
            long reused = run.output().stream().filter(l -> l.contains("Reusing status message")).count();
            assertEquals("Server status message refreshed.", run.command(a, "refresh_status"));
            assertTrue(run.output().stream().filter(l -> l.contains("Reusing status message")).count() > reused);
            // The "Players online" field holds the player count as text, so two connected players
            // give "2".
            run.awaitMessage("status embed with 2 players", m -> !m.embeds().isEmpty()
                    && "2".equals(m.embeds().get(0).fields().get("Players online")));

            // Integer arguments 2 and -3 come back as 2.0 and -3.0, and the console line confirms
            // that the move happened in game.
            assertEquals("Teleported Kim to coordinates: 1.5, 2.0, -3.0",
                    run.command(a, "teleport", "player", "Kim", "x", 1.5, "y", 2, "z", -3));
            run.awaitOutput("[position] Kim at 1.5, 2.0, -3.0");
            // Teleporting to a target uses Kim's position, so Lou lands on the same 1.5, 2.0,
            // -3.0.
            assertEquals("Teleported Lou to Kim", run.command(a, "teleport", "player", "Lou", "target", "Kim"));
            run.awaitOutput("[position] Lou at 1.5, 2.0, -3.0");
            // A missing target and a missing player give different replies, so both cases are
            // checked.
            assertEquals("Target player not found: Zed", run.command(a, "teleport", "player", "Lou", "target", "Zed"));
            assertEquals("Player not found: Zed", run.command(a, "teleport", "player", "Zed", "x", 0, "y", 0, "z", 0));

            assertEquals("Broadcast message sent to all players.", run.command(a, "broadcast", "message", "Hello all"));
            run.awaitOutput("[broadcast] [Admin] Hello all");

            assertEquals("Kicked player: Lou for: spam", run.command(a, "kick", "player", "Lou", "reason", "spam"));
            run.awaitOutput("[kick] Lou: spam");
            assertEquals("Player not found: Zed", run.command(a, "kick", "player", "Zed"));

            // UIDs are read before the bans, keyed by lowercase name, because the ban and unban
            // output names the uid rather than the player.
            String louUid = run.properties("player_uid_mappings.properties").getProperty("lou");
            String kimUid = run.properties("player_uid_mappings.properties").getProperty("kim");
            assertEquals("Banned player: Lou for 60 minutes. Reason: griefing",
                    run.command(a, "ban", "player", "Lou", "reason", "griefing", "time", 60));
            run.awaitOutput("[ban] uid " + louUid + " for 60 minutes: griefing");
            // A lowercase name still finds Kim; with no reason or time the ban is permanent with
            // reason "Banned by admin", and Kim is also kicked.
            assertEquals("Permanently banned player: kim. Reason: Banned by admin", run.command(a, "ban", "player", "kim"));
            run.awaitOutput("[ban] uid " + kimUid + " permanently: Banned by admin");
            run.awaitOutput("[kick] Kim: Banned by admin");
            // Only the start is compared, because the not-found reply goes on after its first
            // sentence.
            assertTrue(run.command(a, "ban", "player", "Zed").startsWith("Player not found: Zed."));

            // Lou is already offline after the kick, so the unban goes through the UID mapping;
            // Zed, who is absent from that mapping, gets its own reply.
            assertEquals("Unbanned player: Lou", run.command(a, "unban", "player", "Lou"));
            run.awaitOutput("[unban] uid " + louUid);
            assertTrue(run.command(a, "unban", "player", "Zed").startsWith("Player not found in UID mapping: Zed."));
        }
    }

    @Test
    void accountAndModerationCommandsKeepTheirFiles() throws Exception {
        try (PluginRun run = PluginRun.start()) {
            run.host.run("connect Alice");
            String a = run.admin;

            // The link is stored as Discord user id to game name.
            assertEquals("Linked Discord account to game username: Alice", run.command(a, "link", "username", "Alice"));
            assertEquals("Alice", run.properties("discord_mappings.properties").getProperty(a));

            assertEquals("Promoted Alice to admin", run.command(a, "promote", "player", "Alice"));
            run.awaitOutput("[admin] Alice is now an admin");
            // The promotion is stored under the admin's Discord id, the account linked to Alice
            // just above.
            assertEquals("true", run.properties("admins.properties").getProperty(a));
            assertEquals("Player not found: Zed", run.command(a, "promote", "player", "Zed"));
            assertEquals("Demoted Alice from admin", run.command(a, "demote", "player", "Alice"));
            run.awaitOutput("[admin] Alice is no longer an admin");
            // A missing entry also passes, so a demotion may either remove the entry or store a
            // value other than true.
            assertNotEquals("true", run.properties("admins.properties").getProperty(a));
            assertEquals("Player not found: Zed", run.command(a, "demote", "player", "Zed"));

            // The code is sent to Alice in game as a full invite link, and her entry in
            // connected_players.properties becomes true.
            assertEquals("Discord invite sent to player: Alice",
                    run.command(a, "send_discord_invite", "player", "Alice", "invite_code", "abcd1234"));
            run.awaitOutput("[to Alice] Join our Discord server: https://discord.gg/abcd1234");
            assertEquals("true", run.properties("connected_players.properties").getProperty("alice"));
            assertEquals("Player not found: Zed", run.command(a, "send_discord_invite", "player", "Zed"));
            assertTrue(run.command(a, "reset_discord_connection", "player", "Alice")
                    .startsWith("Reset Discord connection status for player: Alice."));
            // The reset keeps Alice's entry and sets it to false.
            assertEquals("false", run.properties("connected_players.properties").getProperty("alice"));
            assertEquals("Player not found in Discord connection records: Zed",
                    run.command(a, "reset_discord_connection", "player", "Zed"));

            assertEquals("Warning added to Alice's history.", run.command(a, "warn", "player", "Alice", "reason", "spam"));
            run.awaitOutput("[to Alice] §c[WARNING] §fspam");
            // Warnings and notes go into one numbered history per lowercase player name, with keys
            // such as "1.type".
            assertEquals("Note added to Alice's history.", run.command(a, "note", "player", "Alice", "note", "watch"));
            assertEquals("warning", run.properties("player_history/alice.properties").getProperty("1.type"));
            // The history shows the warning count, each entry's number and type, and its author,
            // here the admin user named boss.
            String history = run.command(a, "history", "player", "Alice");
            assertTrue(history.contains("(1 warning(s))") && history.contains("#1 [warning]")
                    && history.contains("by boss: spam") && history.contains("#2 [note]"), history);
            // delete_note takes an entry number, so it removes warning #1 as well; the later
            // history no longer shows "#1".
            assertEquals("Note deleted from Alice's history.", run.command(a, "delete_note", "player", "Alice", "note_id", "1"));
            assertFalse(run.command(a, "history", "player", "Alice").contains("#1"));
            assertEquals("Failed to delete note. Make sure the note ID exists.",
                    run.command(a, "delete_note", "player", "Zed", "note_id", "2"));
            assertEquals("No warnings or notes recorded for Zed.", run.command(a, "history", "player", "Zed"));
        }
    }

    @Test
    void reloadConfigReloadsThePluginThroughTheServerConsole() throws Exception {
        try (PluginRun run = PluginRun.start()) {
            run.awaitMessage("**Server plugin started**");
            // The reply comes first; the reload itself runs as a "reloadplugins" console command,
            // and the second startup notice marks it as done.
            assertEquals("Configuration reloaded successfully.", run.command(run.admin, "reload_config"));
            run.awaitOutput("[console] reloadplugins");
            PluginRun.await("second startup notice", () -> run.discord.messages().stream()
                    .filter(m -> m.content().contains("**Server plugin started**")).count() == 2);
            run.host.run("connect Alice");
            assertTrue(run.command(run.admin, "players").contains("- Alice"));
        }
    }
}

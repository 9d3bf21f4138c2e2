/*
 * Runs players through joining, leaving and chatting, and checks what reaches the game, the files
 * and run.discord. Joins and leaves post notices whose ids are stored in
 * discord_messages.properties under keys such as join_ada; the delete mode and delay decide when
 * those notices are removed. The status embed built by StatusManager is found by its "Server
 * Status" title, and the bot presence carries the player count. The helpers at the end read the
 * messages, their ids and the console output, and each returns null, empty or zero instead of
 * failing, so that await conditions simply retry.
 */
package com.example.risingworld.discordadmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.example.standin.discord.DiscordStandIn.Embed;
import com.example.standin.discord.DiscordStandIn.Message;

/** Jobs 5-8, 12, 14 and 15: players joining and leaving, chat relay, status message, notices, shutdown. */
class PlayerFlowTest {

    @Test
    void joiningAndLeavingPlayerIsLoggedGreetedInvitedAnnouncedAndShownInStatus() throws Exception {
        // A delete delay of 1 lets the leave notice disappear while the test is still running.
        try (PluginRun run = PluginRun.start("discord.message.delete.delay", "1")) {
            // Ada is warned before she ever joins, so her first greeting reports 1 warning.
            assertEquals("Warning added to Ada's history.", run.command(run.admin, "warn", "player", "Ada", "reason", "grief"));
            String created = run.command(run.admin, "create_invite", "channel", run.discord.channelId(),
                    "role", run.discord.plainRoleId());
            String code = created.substring(created.lastIndexOf('/') + 1);
            assertTrue(run.command(run.admin, "set_default_invite", "invite_code", code).startsWith("Default Discord invite set"));

            run.host.run("connect Ada");
            run.awaitOutput("[to Ada] Welcome to the server, Ada!");
            run.awaitOutput("Note: You have 1 warning(s) on record.");
            run.awaitOutput("[to Ada] Join our Discord server: https://discord.gg/" + code);
            assertEquals("true", run.properties("connected_players.properties").getProperty("ada"));
            // Connection log lines go to a file named after today's date in ISO form.
            String log = "player_connections/connections_" + LocalDate.now() + ".log";
            assertTrue(run.read(log).contains("CONNECT Ada (UID "), run.read(log));
            Message join = run.awaitMessage("\ud83d\udfe2 **Ada joined the server**");
            PluginRun.await("join notice persisted", () -> persisted(run, "join_ada").contains(join.id()));
            run.awaitMessage("status listing Ada", m -> String.valueOf(playerList(m)).contains("Ada"));
            // The presence is the activity text plus " (" + count + " online)", so one player
            // gives "... (1 online)".
            PluginRun.await("presence with 1 online", () -> String.valueOf(run.discord.presence().activity()).contains("(1 online)"));

            run.host.run("disconnect Ada");
            assertTrue(run.read(log).contains("DISCONNECT Ada (UID "), run.read(log));
            Message leave = run.awaitMessage("\ud83d\udd34 **Ada left the server**");
            // On leaving, the join notice is deleted at once and the leave notice after the delay;
            // both keys are then cleared.
            PluginRun.await("join notice deleted", () -> !ids(run).contains(join.id()));
            PluginRun.await("leave notice deleted after the delay", () -> !ids(run).contains(leave.id()));
            PluginRun.await("notices dropped from the file", () -> persisted(run, "join_ada").isEmpty()
                    && persisted(run, "leave_ada").isEmpty());
            // With no one online, the player list field reads "No players online".
            run.awaitMessage("status without Ada", m -> "No players online".equals(playerList(m)));
            PluginRun.await("presence with 0 online", () -> String.valueOf(run.discord.presence().activity()).contains("(0 online)"));

            // A player who was sent an invite gets none at the next join
            run.host.run("connect Ada");
            PluginRun.await("second welcome", () -> count(run, "[to Ada] Welcome") == 2);
            // The invite count stays at one because connected_players.properties already marks
            // Ada.
            assertEquals(1, count(run, "[to Ada] Join our Discord server"));
            run.host.run("disconnect Ada");
        }
    }

    @Test
    void chatIsRelayedBothWaysFilteredAndSwitchable() throws Exception {
        try (PluginRun run = PluginRun.start("chat.filter.enabled", "true", "chat.filter.words", "darn,heck")) {
            run.host.run("connect Cid");
            run.host.run("chat Cid hello from the game");
            run.awaitMessage("[Game] Cid: hello from the game");

            run.discord.write(run.admin, "Darn it, what the HECK");
            // Matching ignores case: "Darn" and "HECK" are each replaced by four asterisks.
            run.awaitOutput("[broadcast] [Discord] boss: **** it, what the ****");
            // Slash-command text is not relayed; nor is the bot's own message (the relayed game chat)
            run.discord.write(run.admin, "/players");
            // "last" is written after "/players" and then awaited, so once it is relayed the
            // earlier line has been handled, and the zero counts below are meaningful.
            run.discord.write(run.admin, "last");
            run.awaitOutput("[broadcast] [Discord] boss: last");
            assertEquals(0, count(run, "[broadcast] [Discord] boss: /players"));
            assertEquals(0, count(run, "[broadcast] [Discord] StandInBot"));
            // Relay to the game switched off: the chat is dropped (the command reply shows it was handled)
            run.set("chat.relay.discord_to_game", "false");
            run.host.run("reloadplugins");
            run.discord.write(run.admin, "not relayed");
            // The command reply serves as a marker that the chat line before it was processed.
            run.command(run.admin, "players");
            assertEquals(0, count(run, "[broadcast] [Discord] boss: not relayed"));
            run.host.run("disconnect Cid");
        }
    }

    @Test
    void statusMessageIsReusedRecreatedOnRequestAndOfflineAtShutdown() throws Exception {
        try (PluginRun run = PluginRun.start()) {
            run.awaitMessage("status message", m -> playerList(m) != null);
            String first = statusIds(run).get(0);

            run.host.run("reloadplugins");
            PluginRun.await("status back online", () -> statusEmbed(run, first) != null
                    && statusEmbed(run, first).description().contains("online"));
            // The reload reuses the same message, so there is still exactly one status message.
            assertEquals(List.of(first), statusIds(run));

            run.set("status.embed.recreate_on_startup", "true");
            run.host.run("reloadplugins");
            List<String> recreated = statusIds(run);
            // With recreate_on_startup the old message is deleted and a new one posted, so the
            // count stays at one with a new id.
            assertEquals(1, recreated.size());
            assertNotEquals(first, recreated.get(0));

            // Invite mappings are written again at shutdown, and the Discord session ends
            String created = run.command(run.admin, "create_invite", "channel", run.discord.channelId(),
                    "role", run.discord.plainRoleId());
            String code = created.substring(created.lastIndexOf('/') + 1);
            PluginRun.await("mapping saved", () -> Files.exists(run.folder.resolve("invite_role_mappings.properties")));
            // The file is deleted before shutdown, so its presence afterwards shows that shutdown
            // writes it again.
            Files.delete(run.folder.resolve("invite_role_mappings.properties"));
            run.shutdown();
            Embed offline = statusEmbed(run, recreated.get(0));
            // 0xFF0000 is the default offline colour "#FF0000"; setServerOffline waits for the
            // edit, so the check can run right after shutdown.
            assertEquals(0xFF0000, offline.color());
            assertEquals("Server Status", offline.title());
            assertTrue(offline.description().contains("offline"), offline.description());
            assertEquals(run.discord.plainRoleId(), run.properties("invite_role_mappings.properties").getProperty(code));
            // awaitSession with a zero wait reports whether a session is open at that moment.
            PluginRun.await("no Discord session", () -> !run.discord.awaitSession(Duration.ZERO));
        }
    }

    @Test
    void noticesAreForgottenOrDeletedAtTheNextStartByModeAndDeletedAtShutdown() throws Exception {
        try (PluginRun run = PluginRun.start("discord.message.delete.mode", "never")) {
            run.host.run("connect Dot");
            Message join = run.awaitMessage("Dot joined the server");
            run.host.run("disconnect Dot");
            Message leave = run.awaitMessage("Dot left the server");
            PluginRun.await("notices persisted", () -> persisted(run, "join_dot").contains(join.id())
                    && persisted(run, "leave_dot").contains(leave.id()));

            // Mode "never": the next start forgets them and leaves them in Discord
            run.host.run("reloadplugins");
            assertTrue(ids(run).containsAll(List.of(join.id(), leave.id())));
            // Under mode "never" the restart drops the stored notices and leaves only
            // config.version in the file.
            assertEquals(List.of("config.version"), List.copyOf(run.properties("discord_messages.properties").stringPropertyNames()));

            // Persisted under "never", deleted by the next start under "always"
            run.host.run("connect Eve");
            Message eve = run.awaitMessage("Eve joined the server");
            PluginRun.await("Eve's notice persisted", () -> persisted(run, "join_eve").contains(eve.id()));
            run.set("discord.message.delete.mode", "always");
            run.host.run("reloadplugins");
            assertFalse(ids(run).contains(eve.id()));
            assertEquals("", persisted(run, "join_eve"));
            // Dot's join notice was forgotten at the previous start, so the "always" start does
            // not delete it.
            assertTrue(ids(run).contains(join.id()));

            // Mode "always": notices still there at shutdown are deleted
            run.host.run("connect Fay");
            Message fay = run.awaitMessage("Fay joined the server");
            PluginRun.await("Fay's notice persisted", () -> persisted(run, "join_fay").contains(fay.id()));
            run.shutdown();
            // Under "always" a notice still stored at shutdown is deleted and its key cleared.
            assertFalse(ids(run).contains(fay.id()));
            assertEquals("", persisted(run, "join_fay"));
        }
    }

    private static String persisted(PluginRun run, String key) {
        try {
            // An unknown key or a failed read gives "", so the await conditions retry.
            return run.properties("discord_messages.properties").getProperty(key, "");
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private static List<String> ids(PluginRun run) {
        return run.discord.messages().stream().map(Message::id).collect(Collectors.toList());
    }

    private static long count(PluginRun run, String text) {
        return run.output().stream().filter(line -> line.contains(text)).count();
    }

    /** The "Player list" field of a status message, null for other messages. */
    private static String playerList(Message m) {
        // Matches the same "Server Status" title that StatusManager sets on its embed.
        return m.embeds().isEmpty() || !"Server Status".equals(m.embeds().get(0).title()) ? null
                : m.embeds().get(0).fields().get("Player list");
    }

    private static List<String> statusIds(PluginRun run) {
        // Ids of every status message, in the order of run.discord's message list.
        return run.discord.messages().stream().filter(m -> !m.embeds().isEmpty()
                && "Server Status".equals(m.embeds().get(0).title())).map(Message::id).collect(Collectors.toList());
    }

    private static Embed statusEmbed(PluginRun run, String id) {
        // Null once the message is gone, which lets the online-again wait keep polling.
        return run.discord.messages().stream().filter(m -> m.id().equals(id) && !m.embeds().isEmpty())
                .map(m -> m.embeds().get(0)).findFirst().orElse(null);
    }
}
